/*
 * Answers each request at once with one reply, without reading a card, asking for a PIN or showing
 * any screen but the single display line, unlike a real TEF client, which waits for the card on a
 * PIN pad. Any positive amount is approved; only the emulated network's own checks (amount, known
 * NSU) can refuse.
 */
package br.com.meldaria.dispositivos.tef;

import br.com.meldaria.dispositivos.tef.AutorizadoraTefEmulada.Transacao;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.math.BigDecimal;
import java.util.List;

/**
 * Stand-in for the Auttar CTFClient: a websocket peer on localhost that answers each JSON request of
 * the Auttar gateway (CTFClientEndpoint) with one JSON reply, as Auttar.buildResponse reads it. Sales
 * (operations 101 to 114, 422), confirmation (6), total undoing (191), cancellation (128, by nsuCTF and
 * amount) and the administrative menu (-99: reprint of the last receipts) go to AutorizadoraTefEmulada;
 * other operations are refused. Amounts are in cents.
 * Arguments: [port, default 2500, the port of GatewayConfig].
 */
public class AuttarCtfClientEmulado {

	public static void main(String[] args) {
		Undertow servidor = Undertow.builder().addHttpListener(args.length > 0 ? Integer.parseInt(args[0]) : 2500, "localhost")
				.setHandler(Handlers.websocket((exchange, canal) -> {
					canal.getReceiveSetter().set(new AbstractReceiveListener() {
						@Override
						protected void onFullTextMessage(WebSocketChannel canal, BufferedTextMessage mensagem) {
							WebSockets.sendText(responder(mensagem.getData()), canal, null);
						}
					});
					canal.resumeReceives();
				})).build();
		servidor.start();
	}

	public static String responder(String mensagem) {
		JsonObject pedido = JsonParser.parseString(mensagem).getAsJsonObject();
		int operacao = pedido.has("operacao") ? pedido.get("operacao").getAsInt() : 0;
		JsonObject resposta = new JsonObject();
		resposta.addProperty("operacao", operacao);
		if (pedido.has("numeroTransacao")) {
			resposta.add("numeroTransacao", pedido.get("numeroTransacao"));
		}
		String aviso;
		try {
			if (operacao == 6) {
				AutorizadoraTefEmulada.confirmar(texto(pedido, "nsuCTF"));
				aviso = "TRANSACAO CONFIRMADA";
			} else if (operacao == 191) {
				AutorizadoraTefEmulada.desfazer(texto(pedido, "nsuCTF"));
				aviso = "TRANSACAO DESFEITA";
			} else if (operacao == 128) {
				aviso = aprovar(resposta, AutorizadoraTefEmulada.cancelar(texto(pedido, "nsuCTF"), valor(texto(pedido, "valorTransacao"))), "CANCELAMENTO APROVADO");
			} else if (operacao == -99) {
				aviso = aprovar(resposta, AutorizadoraTefEmulada.ultima(), "REIMPRESSAO DO ULTIMO COMPROVANTE");
			} else if (operacao >= 101 && operacao <= 114 || operacao == 422) {
				String parcelas = texto(pedido, "numeroParcelas");
				Transacao venda = AutorizadoraTefEmulada.vender(valor(texto(pedido, "valorTransacao")), parcelas == null ? 1 : Integer.parseInt(parcelas));
				aviso = aprovar(resposta, venda, "TRANSACAO APROVADA");
			} else {
				throw new IllegalArgumentException("OPERACAO NAO DISPONIVEL");
			}
			resposta.addProperty("retorno", 0);
			resposta.addProperty("codigoErro", "0");
		} catch (IllegalArgumentException e) {
			resposta.addProperty("retorno", 1);
			resposta.addProperty("codigoErro", "1");
			aviso = e.getMessage();
		}
		resposta.add("display", linhas("mensagem", List.of(aviso)));
		return resposta.toString();
	}

	private static String aprovar(JsonObject resposta, Transacao transacao, String aviso) {
		resposta.addProperty("valorTransacao", transacao.valor.movePointRight(2).setScale(0).toPlainString());
		// Always "00": the card network here never refuses a sale for the card or its balance.
		resposta.addProperty("codigoRespAutorizadora", "00");
		resposta.addProperty("codigoAprovacao", transacao.autorizacao);
		resposta.addProperty("nsuCTF", transacao.nsu);
		resposta.addProperty("nsuAutorizadora", transacao.nsu);
		resposta.addProperty("redeAdquirente", AutorizadoraTefEmulada.REDE);
		resposta.add("cupomEstabelecimento", linhas("linha", AutorizadoraTefEmulada.cupom(transacao, "ESTABELECIMENTO")));
		resposta.add("cupomCliente", linhas("linha", AutorizadoraTefEmulada.cupom(transacao, "CLIENTE")));
		resposta.add("cupomReduzido", linhas("linha", AutorizadoraTefEmulada.cupom(transacao, null)));
		return aviso;
	}

	private static JsonArray linhas(String nome, List<String> linhas) {
		JsonArray array = new JsonArray();
		for (String linha : linhas) {
			JsonObject objeto = new JsonObject();
			objeto.addProperty(nome, linha);
			array.add(objeto);
		}
		return array;
	}

	private static String texto(JsonObject pedido, String nome) {
		return pedido.has(nome) && !pedido.get(nome).isJsonNull() ? pedido.get(nome).getAsString() : null;
	}

	private static BigDecimal valor(String centavos) {
		return centavos == null || centavos.trim().isEmpty() ? null : new BigDecimal(centavos.trim()).movePointLeft(2);
	}
}
