/*
 * Turns a JSON command for a SAT device into a call on ComunicacaoSat and shapes the device's
 * pipe-delimited reply into the answer. processaMensagem parses the request, reads the model,
 * command and data, then dispatches to one processa method per command. Eight of them pass the raw
 * reply to getRetornoSat to pick one field and wrap it with processaMensagemResposta. The sale and
 * cancellation commands use getArquivoCFeBase64 and return the bare field. The static flag
 * identificaStatusOperacional, read inside getRetornoSat, switches that method to building a
 * labelled table through descricaoStatusOperacional.
 */
package br.com.meldaria.sat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class SatMessageHandler {

	/**
	 * Instance fields acao, dadosMensagem and sat are reassigned on every processaMensagem call,
	 * so they hold the latest request's values.
	 */
	private String acao;
	/**
	 * Static and shared by all instances; it is written only while the class lock is held, the
	 * same lock the static synchronized getRetornoSat takes, so other getRetornoSat callers never
	 * see it set.
	 */
	private static String identificaStatusOperacional = "";
	/**
	 * Either the request's own dadosMensagem object or one built from flat fields; each handler
	 * reads its arguments from it by key.
	 */
	private JsonObject dadosMensagem;
	private ComunicacaoSat sat;
	private static Logger log = Logger.getLogger(SatMessageHandler.class);

	public String processaMensagem(String mensagem) throws Throwable {

		String msgRetorno = null;

		JsonObject requestObj;

		try {
			requestObj = new JsonParser().parse(mensagem).getAsJsonObject();
		} catch (Exception e) {
			// Text that is a JSON string whose content is itself JSON makes the first
			// getAsJsonObject fail, so the string is unwrapped and parsed again; text in neither
			// form makes this retry throw out of the method.
			requestObj = new JsonParser().parse(new JsonParser().parse(mensagem).getAsString()).getAsJsonObject();
		}

		JsonObject comandoObj;
		// Commands come either flat at the top level or nested under params; a top-level modelo
		// marks the flat form.
		if (requestObj.has("modelo")) {
			comandoObj = requestObj;
		} else {
			comandoObj = requestObj.get("params").getAsJsonObject();
		}

		sat = new ComunicacaoSat(comandoObj.get("modelo").getAsString());
		acao = comandoObj.get("comando").getAsString();

		// Without a dadosMensagem object, codAtivacao, dadosVenda and numSessao must all be on the
		// command object, since a missing key makes get return null and the chained getter throw.
		// numSessao is stored as numeroSessao, so processaEnvioDadosVenda then takes its
		// session-number branch.
		if (!comandoObj.has("dadosMensagem")) {
			dadosMensagem = new JsonObject();
			dadosMensagem.addProperty("codAtivacao", comandoObj.get("codAtivacao").getAsString());
			dadosMensagem.addProperty("dadosVenda", comandoObj.get("dadosVenda").getAsString());
			dadosMensagem.addProperty("numeroSessao", (comandoObj.get("numSessao").getAsInt()));
		} else {
			dadosMensagem = comandoObj.get("dadosMensagem").getAsJsonObject();
		}

		switch (acao) {
			case "consultar":
				msgRetorno = processaConsulta();
				break;
			case "ativar":
				msgRetorno = processaAtivacao(dadosMensagem);
				break;
			case "statusOperacional":
				// The call sets the flag just before getRetornoSat, so it returns the labelled
				// status table instead of a single field.
				msgRetorno = processaConsultaStatusOperacionais(dadosMensagem);
				break;
			case "associarAssinatura":
				msgRetorno = processaAssociarAssinatura(dadosMensagem);
				break;
			case "atualizarSoftwareSat":
				msgRetorno = processaAtualizacaoSoftwareSat(dadosMensagem);
				break;
			case "extrairLogs":
				msgRetorno = processaExtracaoLogs(dadosMensagem);
				break;
			case "testeFimAFim":
				msgRetorno = processaTesteFimAFim(dadosMensagem);
				break;
			case "consultarUltimaSessaoFiscal":
				msgRetorno = processaConsultaUltimaSessaoFiscal(dadosMensagem);
				break;
			case "enviarDadosVenda":
				msgRetorno = processaEnvioDadosVenda(dadosMensagem);
				break;
			case "cancelamento":
				msgRetorno = processaCancelamentoUltimaVendaSat(dadosMensagem);
				break;
			default:
				// An unknown comando fails here, before any handler runs.
				throw new IllegalArgumentException("Comando ou ação não suportada pelo SAT");
		}

		return msgRetorno;
	}

	private String processaConsulta() throws Exception {
		String retorno = getRetornoSat(sat.ConsultarSAT(), 2);
		return processaMensagemResposta(retorno);
	}

	private String processaAtivacao(JsonObject dadosMensagem) throws Exception {
		String retorno = getRetornoSat(sat.AtivarSat(dadosMensagem.get("codAtivacao").getAsString(),
				dadosMensagem.get("cnpj").getAsString(), dadosMensagem.get("uf").getAsString()), 2);
		return processaMensagemResposta(retorno);
	}

	private String processaConsultaStatusOperacionais(JsonObject dadosMensagem) throws Exception {
		String resposta = sat.ConsultarStatusOperacional(dadosMensagem.get("codAtivacao").getAsString());
		String retorno;
		// Only the flag set, the parse and the reset are under the lock; the device call above
		// runs outside it. The finally clears the flag even when getRetornoSat throws before its
		// own reset, as on an empty reply, so a later call is not read as a status reply.
		synchronized (SatMessageHandler.class) {
			identificaStatusOperacional = "statusOperacional";
			try {
				retorno = getRetornoSat(resposta, 2);
			} finally {
				identificaStatusOperacional = "";
			}
		}
		return processaMensagemResposta(retorno);
	}

	private String processaEnvioDadosVenda(JsonObject dadosMensagem) throws Exception {
		String codAtivacao = dadosMensagem.get("codAtivacao").getAsString();
		String dadosVenda = dadosMensagem.get("dadosVenda").getAsString();

		// With numeroSessao present the session-number overload is used; otherwise the device call
		// gets only the activation code and sale data.
		if (dadosMensagem.has("numeroSessao")) {
			return getArquivoCFeBase64(sat.EnviarDadosVenda(dadosMensagem.get("numeroSessao").getAsInt(), codAtivacao, dadosVenda));
		} else {
			return getArquivoCFeBase64(sat.EnviarDadosVenda(codAtivacao, dadosVenda));
		}

	}

	private String processaAssociarAssinatura(JsonObject dadosMensagem) throws Exception {
		String retorno = getRetornoSat(sat.AssociarAssinatura(dadosMensagem.get("codAtivacao").getAsString(),
				dadosMensagem.get("cnpj").getAsString(), dadosMensagem.get("assinatura").getAsString()), 2);
		return processaMensagemResposta(retorno);
	}

	private String processaAtualizacaoSoftwareSat(JsonObject dadosMensagem) throws Exception {
		String retorno = getRetornoSat(sat.AtualizarSoftwareSAT(dadosMensagem.get("codAtivacao").getAsString()), 2);
		return processaMensagemResposta(retorno);
	}

	private String processaExtracaoLogs(JsonObject dadosMensagem) throws Exception {
		// Field 5 holds Base64 text, which is decoded before wrapping, so the data value is the
		// decoded log text.
		String retorno = getRetornoSat(sat.ExtrairLogs(dadosMensagem.get("codAtivacao").getAsString()), 5);
		return processaMensagemResposta(decodeBase64Sat(retorno));
	}

	private String decodeBase64Sat(String retorno) throws UnsupportedEncodingException {
		byte[] decoded = Base64.decodeBase64(retorno);
		// Decoded bytes are read as UTF-8 and a trailing newline is appended.
		return new String(decoded, StandardCharsets.UTF_8) + "\n";
	}

	private String processaTesteFimAFim(JsonObject dadosMensagem) throws Exception {
		String retorno = getRetornoSat(sat.TesteFimAFim(dadosMensagem.get("codAtivacao").getAsString(),
				dadosMensagem.get("xmlTesteFimAFim").getAsString()), 2);
		return processaMensagemResposta(retorno);
	}

	private String processaConsultaUltimaSessaoFiscal(JsonObject dadosMensagem) throws Exception {
		// Takes field 3 of the reply instead of field 2.
		String retorno = getRetornoSat(sat.ConsultarUltimaSessaoFiscal(dadosMensagem.get("codAtivacao").getAsString()), 3);
		return processaMensagemResposta(retorno);
	}

	private String processaCancelamentoUltimaVendaSat(JsonObject dadosMensagem) throws Exception {
		return getArquivoCFeBase64(sat.CancelarUltimaVenda(dadosMensagem.get("codAtivacao").getAsString(),
				dadosMensagem.get("chave").getAsString(), dadosMensagem.get("dadosCancelamento").getAsString()));
	}

	/**
	 * Gson escapes quotes and newlines, so multi-line text such as the status table or the logs
	 * stays one JSON string value under data.
	 */
	public String processaMensagemResposta(String resposta) {
		JsonObject respostaOBJ = new JsonObject();

		respostaOBJ.addProperty("data", resposta);

		return respostaOBJ.toString();
	}

	/**
	 * Static synchronized, so it holds the class lock that processaConsultaStatusOperacionais also
	 * takes around the flag.
	 */
	public static synchronized String getRetornoSat(String retorno, int posicao) throws Exception {
		String[] resposta = null;

		if (retorno == null || retorno.equals("")) {
			throw new Exception("Erro desconhecido na comunicação com aparelho. Revise os drivers e tente novamente!");
		} else {
			// Pattern.quote makes the pipe literal rather than a regex alternation, and limit -1
			// keeps trailing empty fields so indexes stay aligned; "a|b||" gives four fields.
			resposta = retorno.split(Pattern.quote("|"), -1);

			if (identificaStatusOperacional.equals("statusOperacional")) {
				// The flag is cleared here as well, so it affects a single parse only.
				identificaStatusOperacional = "";
				StringBuilder valor = new StringBuilder();
				List<String> valores = new ArrayList<>(Arrays.asList(resposta));
				Map<String, String> statusOperacional = descricaoStatusOperacional(valores);
				for (String valoresStatus : statusOperacional.keySet()) {
					valor.append(valoresStatus).append(" : ").append(statusOperacional.get(valoresStatus)).append("\n");
				}
				return valor.toString();
			} else {

				// A reply with no pipe has one field and is returned whole whatever posicao is,
				// e.g. "Erro" gives "Erro"; with pipes, "0|1|texto|x" and posicao 2 give "texto",
				// and a posicao at or past the field count throws ArrayIndexOutOfBoundsException.
				return resposta[(resposta.length > 1) ? posicao : 0];
			}
		}
	}

	/**
	 * Returns field 6 of the reply when it exists and is non-empty; otherwise throws an Exception
	 * whose message is field 3. "1|2|3|falha" has four fields, so it throws "falha"; a reply with
	 * fewer than four fields makes resposta[3] throw ArrayIndexOutOfBoundsException instead.
	 */
	public static String getArquivoCFeBase64(String arquivoCFeBase64) throws Exception {
		String[] resposta = null;
		if (arquivoCFeBase64 == null || arquivoCFeBase64.equals("")) {
			throw new Exception("Erro de comunicação com o aparelho.");
		} else {
			resposta = arquivoCFeBase64.split(Pattern.quote("|"), -1);

			if (resposta.length > 6 && !resposta[6].isEmpty()) {
				return resposta[6];
			} else {
				throw new Exception(resposta[3]);
			}
		}
	}

	/**
	 * Labels the first 28 fields in reply order, showing an empty field as "--"; fewer than 28
	 * elements make get throw IndexOutOfBoundsException, and later fields are ignored.
	 * LinkedHashMap keeps insertion order, so the table getRetornoSat prints follows field order.
	 */
	public static Map<String, String> descricaoStatusOperacional(List<String> valor) {
		Map<String, String> descricaoCompleta = new LinkedHashMap<>();
		descricaoCompleta.put("Numero sessão", Objects.equals(valor.get(0), "") ? "--" : valor.get(0));
		descricaoCompleta.put("EEEEE", Objects.equals(valor.get(1), "") ? "--" : valor.get(1));
		descricaoCompleta.put("Mensagem", Objects.equals(valor.get(2), "") ? "--" : valor.get(2));
		descricaoCompleta.put("Código de referência de cada mensagem SEFAZ", Objects.equals(valor.get(3), "") ? "--" : valor.get(3));
		descricaoCompleta.put("Mensagem SEFAZ", Objects.equals(valor.get(4), "") ? "--" : valor.get(4));
		descricaoCompleta.put("NRO Serie", Objects.equals(valor.get(5), "") ? "--" : valor.get(5));
		descricaoCompleta.put("Tipo LAN", Objects.equals(valor.get(6), "") ? "--" : valor.get(6));
		descricaoCompleta.put("Endereço IP LAN", Objects.equals(valor.get(7), "") ? "--" : valor.get(7));
		descricaoCompleta.put("Endereço MAC", Objects.equals(valor.get(8), "") ? "--" : valor.get(8));
		descricaoCompleta.put("Mascara da sub-rede", Objects.equals(valor.get(9), "") ? "--" : valor.get(9));
		descricaoCompleta.put("Endereço GATEWAY", Objects.equals(valor.get(10), "") ? "--" : valor.get(10));
		descricaoCompleta.put("Endereço DNS1", Objects.equals(valor.get(11), "") ? "--" : valor.get(11));
		descricaoCompleta.put("Endereço DNS2", Objects.equals(valor.get(12), "") ? "--" : valor.get(12));
		descricaoCompleta.put("Status da rede", Objects.equals(valor.get(13), "") ? "--" : valor.get(13));
		descricaoCompleta.put("Nivel da bateria", Objects.equals(valor.get(14), "") ? "--" : valor.get(14));
		descricaoCompleta.put("Memória de trabalho total", Objects.equals(valor.get(15), "") ? "--" : valor.get(15));
		descricaoCompleta.put("Memória de trabalho usada", Objects.equals(valor.get(16), "") ? "--" : valor.get(16));
		descricaoCompleta.put("Data e HR Atual", Objects.equals(valor.get(17), "") ? "--" : valor.get(17));
		descricaoCompleta.put("Versão do Software", Objects.equals(valor.get(18), "") ? "--" : valor.get(18));
		descricaoCompleta.put("Versão do layout da tabela de informações", Objects.equals(valor.get(19), "") ? "--" : valor.get(19));
		descricaoCompleta.put("Número sequencial do Último CF-e-SAT Emitido", Objects.equals(valor.get(20), "") ? "--" : valor.get(20));
		descricaoCompleta.put("Número sequencial do primeiro CF-e-SAT armazenado", Objects.equals(valor.get(21), "") ? "--" : valor.get(21));
		descricaoCompleta.put("Número sequencial do primeiro CF-e-SAT armazenado na memoria final", Objects.equals(valor.get(22), "") ? "--" : valor.get(22));
		descricaoCompleta.put("Data e hora da última transmissão de CF-e-SAT para SEFAZ", Objects.equals(valor.get(23), "") ? "--" : valor.get(23));
		descricaoCompleta.put("Última comunicação com a SEFAZ", Objects.equals(valor.get(24), "") ? "--" : valor.get(24));
		descricaoCompleta.put("Data de emissão do certificado instalado", Objects.equals(valor.get(25), "") ? "--" : valor.get(25));
		descricaoCompleta.put("Data de vencimento do certificado instalado", Objects.equals(valor.get(26), "") ? "--" : valor.get(26));
		// This label spans several lines, so in the printed table its value appears after the
		// label's final line.
		descricaoCompleta.put("Estado de Operação do SAT (vide 2.1.14)\n0=DESBLOQUEADO\n1= BLOQUEIO\nSEFAZ\n2= BLOQUEIO\nCONTRIBUINTE\n3= BLOQUEIO\nAUTÔNOMO\n4= BLOQUEIO\nEstatus Retornado", Objects.equals(valor.get(27), "") ? "--" : valor.get(27));
		return descricaoCompleta;
	}
}
