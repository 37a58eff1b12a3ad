package br.com.meldaria.sat;

import com.sun.jna.win32.StdCallLibrary;

/**
 * JNA binds each method to the DLL export of the same name, using the stdcall convention, so names
 * and parameter order must match the native functions. int passes as 32 bits and String as a C
 * string. Every call takes the session number first, and ComunicacaoSat passes random values from
 * 0 to 999999.
 */
public interface FuncoesDllSat extends StdCallLibrary {

	// Envio de dados da venda para extração do CF-e.
	// Retorno: Resposta do equipamento.
	String EnviarDadosVenda(int nuSessao, String codAtivacao, String dadosVenda) throws Exception;

	// Solicitar o cancelamento de um CF-e.
	// Retorno: Resposta do equipamento.
	String CancelarUltimaVenda(int nuSessao, String codAtivacao, String chaveCFe, String dadosCancelamento) throws Exception;

	// Verifica se o equipamento está com a emissão liberada.
	// Retorno: Resposta do equipamento.
	String ConsultarSAT(int nuSessao) throws Exception;

	// Enviar certificado para ativação do equipamento.
	// Retorno: Resposta do equipamento.
	String AtivarSAT(int nuSessao, int nuCertificado, String codAtivacao, String CNPJ, int UF) throws Exception;

	// Status operacional.
	// Retorno: Resposta do equipamento.
	String ConsultarStatusOperacional(int nuSessao, String codAtivacao) throws Exception;

	// Número da sessão CFe.
	// Retorno: Resposta do equipamento.
	String ConsultarNumeroSessao(int nuSessao, String codAtivacao, int nuSessaoConsultada) throws Exception;

	// Teste ponta a ponta.
	// Retorno: Resposta do equipamento.
	String TesteFimAFim(int nuSessao, String codAtivacao, String dadosVenda) throws Exception;

	// Extrai logs do equipamento.
	// Retorno: Resposta do equipamento.
	String ExtrairLogs(int nuSessao, String codAtivacao) throws Exception;

	// Atualizar software SAT.
	// Retorno: Resposta do equipamento.
	String AtualizarSoftwareSAT(int nuSessao, String codAtivacao) throws Exception;

	// Associar assinatura do aplicativo comercial.
	// Retorno: Resposta do equipamento.
	String AssociarAssinatura(int nuSessao, String codAtivacao, String cnpjSoftHouseEmitente, String assinaturaCNPJs) throws Exception;

	// Consultar a última sessão fiscal.
	String ConsultarUltimaSessaoFiscal(int nuSessao, String codAtivacao) throws Exception;

}
