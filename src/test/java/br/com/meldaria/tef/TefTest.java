package br.com.meldaria.tef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dispositivos.tef.AuttarCtfClientEmulado;
import br.com.meldaria.snktrayprinter.Bandeja;
import br.com.meldaria.tef.gateway.GatewayConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * T7: a card sale and its confirmation through the /tef websocket, with the Auttar gateway and its
 * CTFClient stand-in on a free port of this machine.
 */
public class TefTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		Bandeja.iniciar();
		int porta;
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		AuttarCtfClientEmulado.main(new String[] { String.valueOf(porta) });
		GatewayConfig.getIsntance().setAuttarCtfClientPort(porta);
	}

	private static JsonObject tef(String pedido) throws Exception {
		return JsonParser.parseString(Bandeja.ws("/tef", pedido, 1, 30).get(0)).getAsJsonObject();
	}

	@Test
	public void t7VendaEConfirmacao() throws Exception {
		JsonObject venda = tef("{\"gateway\":\"AUTTAR\",\"operacao\":\"112\",\"valorTransacao\":\"1050\",\"numeroParcelas\":\"1\","
				+ "\"dataTransacao\":\"17/12/2026 10:30:00\",\"identificacao\":\"1\"}");
		assertEquals(venda.toString(), "0", venda.get("retorno").getAsString());
		assertEquals("P", venda.get("statusTransacao").getAsString());
		assertEquals("TRANSACAO APROVADA", venda.getAsJsonArray("display").get(0).getAsJsonObject().get("mensagem").getAsString());
		assertTrue(venda.getAsJsonArray("cupomCliente").size() > 0);
		String nsu = venda.get("nsuCTF").getAsString();

		JsonObject confirmacao = tef("{\"gateway\":\"AUTTAR\",\"operacao\":\"6\",\"nsuCTF\":\"" + nsu + "\",\"identificacao\":\"1\"}");
		assertEquals(confirmacao.toString(), "0", confirmacao.get("retorno").getAsString());
		assertEquals("TRANSACAO CONFIRMADA", confirmacao.getAsJsonArray("display").get(0).getAsJsonObject().get("mensagem").getAsString());

		// refused: total undoing is blocked by the web connection's setting (on by default)
		JsonObject desfazer = tef("{\"gateway\":\"AUTTAR\",\"operacao\":\"191\",\"nsuCTF\":\"" + nsu + "\"}");
		assertEquals("Operação de desfazimento total bloqueada pelo WebConnection. ", desfazer.get("erro").getAsString());
	}
}
