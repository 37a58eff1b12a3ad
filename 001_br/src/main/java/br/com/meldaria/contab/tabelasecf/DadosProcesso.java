/*
 * Process result: success until setErro records a message and marks failure, with no way back to
 * success.
 */
package br.com.meldaria.contab.tabelasecf;

public class DadosProcesso {

	private boolean isSucesso = true; 
	
	private String msgErro = ""; 
	
	public boolean isSucesso() {
		return isSucesso;
	}
	
	public String getMsgErro() {
		return msgErro;
	}
	
	public void setErro(String msgErro) {
		isSucesso = false; 
		this.msgErro = msgErro;
	}
	
}
