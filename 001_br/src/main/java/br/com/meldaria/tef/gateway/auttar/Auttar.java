/*
 * Bridges the TEF key/value map and JSON messages sent to a CTF client over a WebSocket.
 * requestPayment, cancelPayment, confirmTransaction, undoTransaction and doTransaction follow the
 * same order. First, buildRequest turns the TEF into a JsonObject. Next, a new CTFClientEndpoint
 * is opened at the host and port from GatewayConfig, sends the object and waits for one reply. The
 * connection is closed in a finally block. Finally, buildResponse copies the reply's fields into a
 * new TEF. A failure while building or sending returns a TEF from buildError with INTERNAL_ERROR
 * and a message instead of throwing. The cellphone, digital and Pix-cancel entry points return
 * null.
 */
package br.com.meldaria.tef.gateway.auttar;

import br.com.meldaria.tef.GatewayPayment;
import br.com.meldaria.tef.TEF;
import br.com.meldaria.tef.gateway.GatewayConfig;
import br.com.meldaria.tef.util.TEFUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Auttar implements GatewayPayment {
	protected static final Logger LOG = Logger.getLogger(Auttar.class.getSimpleName());
	
	/**
	 * These strings are keys in the TEF and property names in the JSON, and buildResponse looks up
	 * reply fields by them.
	 */
	public static final String OPERACAO = "operacao";
	public static final String NUM_TRANSACAO = "numeroTransacao";
	public static final String NUM_PARCELAS = "numeroParcelas";
	public static final String DT_TRANSACAO = "dataTransacao";
	
	public static final String RETORNO = "retorno";
	public static final String COD_ERRO = "codigoErro";
	public static final String COD_RESP_AUTORIZADORA = "codigoRespAutorizadora";
	public static final String VALOR_TRANSACAO = "valorTransacao";
	public static final String COD_APROVACAO = "codigoAprovacao";
	public static final String NSU_CTF = "nsuCTF";
	public static final String NSU_AUTORIZADORA = "nsuAutorizadora";
	public static final String REDE_ADQUIRENTE = "redeAdquirente";
	public static final String COD_REDE_ADQUIRENTE = "codRedeAdquirente";
	public static final String BANDEIRA = "bandeira";
	public static final String CARTAO = "cartao";
	public static final String CUPOM_ESTABELECIMENTO = "cupomEstabelecimento";
	public static final String CUPOM_CLIENTE = "cupomCliente";
	public static final String CUPOM_REDUZIDO  = "cupomReduzido";
	public static final String ESTABELECIMENTO = "estabelecimento";
	
	public static final String MENSAGEM = "mensagem";
	public static final String DISPLAY = "display";
	public static final String LINHA = "linha";
	public static final String RETORNO_CPF_PINPAD = "retornoCpfPinPad";
	
	/**
	 * Payment entry point; it differs from the other operations only in clearing some fields
	 * first, depending on the operation code.
	 */
	@Override
	public TEF requestPayment(TEF req) {
		JsonObject jsonRequest = null;
		JsonObject jsonResponse = null;
		CTFClientEndpoint ctfClient = null;
		
		
		try {
			// String.valueOf lets the code be stored as a number or as text. A missing code
			// becomes "null", and parseInt then throws, so the catch below returns a build error.
			int operacao = Integer.parseInt(String.valueOf(req.get(OPERACAO)));
			// For codes 103, 104 and 105 the date is set to null, and buildRequest skips null
			// values, so dataTransacao is left out of the JSON.
			if (isDebitoParcelado(operacao) || isDebitoPreDatado(operacao)) {
				req.set(DT_TRANSACAO, null);
			}
			// Only the installment debit codes 104 and 105 also drop numeroParcelas from the
			// request.
			if (isDebitoParcelado(operacao)) {
				req.set(NUM_PARCELAS, null);
			}
			
			jsonRequest = buildRequest(req);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao processar requisição de pagamento.");
		}
		
		try {
			// The socket is opened only after the request has built, so a bad request never opens
			// a connection.
			ctfClient = builfCTFClient();
			jsonResponse = ctfClient.send(jsonRequest);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao enviar requisição de pagamento.");
		} finally {
			// Runs on success and on failure; closeCTFClient accepts null for the case where the
			// constructor itself threw.
			closeCTFClient(ctfClient);
		}
		
		return buildResponse(jsonResponse);
	}
	
	@Override
	public TEF requestPaymentCel(TEF tef) {
		return null;
	}
	
	@Override
	public TEF requestPaymentDigital(TEF request) {
		return null;
	}
	
	/**
	 * Same build, send, close and map sequence as requestPayment, with no fields cleared.
	 */
	@Override
	public TEF cancelPayment(TEF req) {
		JsonObject jsonRequest = null;
		JsonObject jsonResponse = null;
		CTFClientEndpoint ctfClient = null;
		
		try {
			jsonRequest = buildRequest(req);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao processar requisição de cancelamento.");
		}

		try {
			ctfClient = builfCTFClient();
			jsonResponse = ctfClient.send(jsonRequest);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao enviar requisição de cancelamento.");
		} finally {
			closeCTFClient(ctfClient);
		}
		
		return buildResponse(jsonResponse);
	}

	@Override
	public TEF confirmTransaction(TEF req) {
		JsonObject jsonRequest = null;
		JsonObject jsonResponse = null;
		CTFClientEndpoint ctfClient = null;
		
		try {
			jsonRequest = buildRequest(req);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao processar requisição de confirmação.");
		}

		try {
			ctfClient = builfCTFClient();
			jsonResponse = ctfClient.send(jsonRequest);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao enviar requisição de confirmação.");
		} finally {
			closeCTFClient(ctfClient);
		}
		
		return buildResponse(jsonResponse);		
	}

	@Override
	public TEF undoTransaction(TEF req) {
		JsonObject jsonRequest = null;
		JsonObject jsonResponse = null;
		CTFClientEndpoint ctfClient = null;
		
		try {
			jsonRequest = buildRequest(req);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao processar requisição de desfazimento.");
		}

		try {
			ctfClient = builfCTFClient();
			jsonResponse = ctfClient.send(jsonRequest);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao enviar requisição de desfazimento.");
		} finally {
			closeCTFClient(ctfClient);
		}
		
		return buildResponse(jsonResponse);			
	}

	@Override
	public TEF doTransaction(TEF req) {
		JsonObject jsonRequest = null;
		JsonObject jsonResponse = null;
		CTFClientEndpoint ctfClient = null;
		
		try {
			jsonRequest = buildRequest(req);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao processar requisição de pagamento.");
		}

		try {
			ctfClient = builfCTFClient();
			jsonResponse = ctfClient.send(jsonRequest);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Requisição: %s", req.toString()), e);
			return buildError(req, "Erro ao enviar requisição de pagamento.");
		} finally {
			closeCTFClient(ctfClient);
		}	
		
		return buildResponse(jsonResponse);		
	}
	
	@Override
	public TEF cancelPixPayment(TEF request) {
		return null;
	}
	
	/**
	 * True only when retorno is present and numerically zero. compareTo treats "0.00" as zero,
	 * which BigDecimal.equals would not.
	 */
	public static boolean isTransactionOK(TEF resp) {
		return resp != null && resp.asBigDecimal(RETORNO) != null && resp.asBigDecimal(RETORNO).compareTo(BigDecimal.ZERO) == 0;
	}	
	
	public static boolean isConfirmacao(int operacao) {
		return operacao == Operacao.CONFIRMACAO;
	}
	
	/**
	 * Codes 104 and 105 count as installment debit; any other code returns false.
	 */
	public static boolean isDebitoParcelado(int operacao) {
		switch (operacao) {
		case Operacao.DEBITO_PARCELADO:
		case Operacao.DEBITO_PARCELADO_PARCELA_A_VISTA:
			return true;
		}
		
		return false;
	}
	
	public static boolean isDebitoPreDatado(int operacao) {
		return operacao == Operacao.DEBITO_PRE_DATADO;
	}
	
	private CTFClientEndpoint builfCTFClient() {
		String host = GatewayConfig.getIsntance().getAuttarCtfClientHost();
		int port = GatewayConfig.getIsntance().getAuttarCtfClientPort();

		CTFClientEndpoint ctfClient = null;

		try {
			ctfClient = new CTFClientEndpoint(new URI(String.format("ws://%s:%d", host, port)));
		} catch (URISyntaxException e) {
			IllegalArgumentException error = new IllegalArgumentException("URL de comunicação inválida.");
			error.initCause(e);

			throw error;
		}

		return ctfClient;
	}

	private void closeCTFClient(CTFClientEndpoint ctfClient) {
		if (ctfClient != null) {
			ctfClient.close();
		}
	}
	
	/**
	 * Every non-null entry becomes a string property. A BigDecimal valorTransacao goes through
	 * TEFUtil.formatValue, a timestamp dataTransacao goes through formatTimestampDDMMYY, and
	 * anything else uses toString. Skipping nulls is what removes the fields cleared in
	 * requestPayment.
	 */
	private JsonObject buildRequest(TEF req) {
		JsonObject json = new JsonObject();
		
		for (Iterator<Map.Entry<String, Object>> it = req.iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			String name = entry.getKey();
			Object value = entry.getValue();
			
			if (value == null) {
				continue;
			}
			
			if (VALOR_TRANSACAO.equals(name) && req.isBigDecimal(VALOR_TRANSACAO)) {
				json.addProperty(VALOR_TRANSACAO, TEFUtil.formatValue(req.asBigDecimalOrZero(VALOR_TRANSACAO)));
			} else if (DT_TRANSACAO.equals(name) && req.isTimestamp(DT_TRANSACAO)) {
				json.addProperty(DT_TRANSACAO, TEFUtil.formatTimestampDDMMYY(req.asTimestamp(DT_TRANSACAO))); 
			} else {
				json.addProperty(name, value.toString()); 
			}
		}
		
		return json;
	}
	
	/**
	 * A key missing from the reply gives null in the TEF. operacao, numeroTransacao and retorno
	 * are parsed as BigDecimal, and the other scalar fields are kept as strings.
	 */
	public static TEF buildResponse(JsonObject json) {
		TEF data = new TEF();
		
		data.set(OPERACAO, getValueAsBigDecimal(json, OPERACAO));
		data.set(NUM_TRANSACAO, getValueAsBigDecimal(json, NUM_TRANSACAO));
		data.set(RETORNO, getValueAsBigDecimal(json, RETORNO));
		data.set(COD_ERRO, getValueAsString(json, COD_ERRO));
		data.set(COD_RESP_AUTORIZADORA, getValueAsString(json, COD_RESP_AUTORIZADORA));
		data.set(COD_APROVACAO, getValueAsString(json, COD_APROVACAO));	
		data.set(VALOR_TRANSACAO, TEFUtil.buildValue(getValueAsString(json, VALOR_TRANSACAO)));
		data.set(NSU_CTF, getValueAsString(json, NSU_CTF));
		data.set(NSU_AUTORIZADORA, getValueAsString(json, NSU_AUTORIZADORA));

		data.set(BANDEIRA, getValueAsString(json, BANDEIRA));
		data.set(REDE_ADQUIRENTE, getValueAsString(json, REDE_ADQUIRENTE));
		data.set(COD_REDE_ADQUIRENTE, getValueAsString(json, COD_REDE_ADQUIRENTE));
		data.set(CARTAO, getValueAsString(json, CARTAO));
		// The reply's display array is joined into one message, taking the "mensagem" property of
		// each entry.
		data.set(MENSAGEM, buildCupom(json, DISPLAY, MENSAGEM));

		// Each receipt is an array of objects whose "linha" values are joined into one text.
		data.set(CUPOM_ESTABELECIMENTO, buildCupom(json, CUPOM_ESTABELECIMENTO, LINHA));
		data.set(CUPOM_CLIENTE, buildCupom(json, CUPOM_CLIENTE, LINHA));
		data.set(CUPOM_REDUZIDO, buildCupom(json, CUPOM_REDUZIDO, LINHA));

		return data;
	}
	
	/**
	 * Copies the identifying fields from the request so the caller can match the error to what it
	 * sent. retorno is stored as a BigDecimal, as buildResponse does, so isTransactionOK reads
	 * both the same way.
	 */
	private TEF buildError(TEF req, String msg) {
		TEF data = new TEF();
		
		data.set(OPERACAO, req.get(OPERACAO));
		data.set(NUM_TRANSACAO, req.get(NUM_TRANSACAO));
		data.set(RETORNO, BigDecimal.valueOf(INTERNAL_ERROR));
		data.set(COD_ERRO, INTERNAL_ERROR);
		data.set(VALOR_TRANSACAO, req.get(VALOR_TRANSACAO));
		data.set(NSU_CTF, req.get(NSU_CTF));
		data.set(MENSAGEM, msg);

		return data;
	}
	
	/**
	 * Returns null when the property is absent and "" for an empty array. For example,
	 * [{"linha":"A"},{"linha":"B"}] gives "A\nB".
	 */
	private static String buildCupom(JsonObject json, String prop, String lineProp) {
		JsonArray array = json.getAsJsonArray(prop);
		if (array == null) {
			return null;
		}

		StringBuffer buff = new StringBuffer();
		for (JsonElement jsonValue : array) {
			// The newline goes only between lines, so there is no trailing newline.
			if (buff.length() > 0) {
				buff.append("\n");
			}

			buff.append(jsonValue.getAsJsonObject().get(lineProp).getAsString());
		}

		return buff.toString();
	}

	private static String getValueAsString(JsonObject json, String nome) {
		JsonElement value = json.get(nome);

		return value == null ? null : value.getAsString();
	}

	private static BigDecimal getValueAsBigDecimal(JsonObject json, String nome) {
		JsonElement value = json.get(nome);

		// Parsing from the string keeps the scale exactly, so "10.50" stays 10.50. Text that is
		// not a number throws NumberFormatException.
		return value == null ? null : new BigDecimal(value.getAsString());
	}	
	
	/**
	 * Operation codes carried in the operacao field. requestPayment checks 103, 104 and 105 to
	 * decide which fields to drop, and isConfirmacao compares against 6.
	 */
	public interface Operacao {
		public static final int CREDITO_A_VISTA = 112;
		public static final int CREDITO_PARCELADO_SEM_JUROS = 113;
		public static final int CREDITO_PARCELADO_COM_JUROS = 114;
		public static final int DEBITO = 101;
		public static final int DEBITO_PRE_DATADO = 103;
		public static final int DEBITO_PARCELADO = 104;
		public static final int DEBITO_PARCELADO_PARCELA_A_VISTA = 105;
		public static final int VOUCHER = 106;
		
		public static final int PIX = 422;

		public static final int CANCELAMENTO = 128; 
		public static final int CONFIRMACAO = 6;
		public static final int DESFAZIMENTO_TOTAL = 191;
		public static final int DIGITA_CPF = 300;
	}
}
