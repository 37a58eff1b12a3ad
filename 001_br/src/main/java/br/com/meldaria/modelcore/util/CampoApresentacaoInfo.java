package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.CampoVO;

/**
 * Apresentação de um campo ligado um-para-um a outra instância: o nome e a descrição dessa instância e o seu
 * campo de apresentação.
 */
public class CampoApresentacaoInfo implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String nomeInstancia;
	private final String descInstancia;
	private final CampoVO campoApres;

	public CampoApresentacaoInfo(String nomeInstancia, String descInstancia, CampoVO campoApres) {
		this.nomeInstancia = nomeInstancia;
		this.descInstancia = descInstancia;
		this.campoApres = campoApres;
	}

	public String getNomeInstancia() {
		return nomeInstancia;
	}

	public String getDescInstancia() {
		return descInstancia;
	}

	public CampoVO getCampoApres() {
		return campoApres;
	}
}
