/*
 * Sends card operations through the /tef websocket of the server that Bandeja.iniciar starts, and
 * checks the JSON answers. The class setup runs in a fixed order. It starts the Auttar emulator on
 * a free port and points GatewayConfig at that port, sets request and response folders under
 * Bandeja.PASTA/tef for PayGo, SiTef and Cappta, and finally starts the file client emulator. Each
 * test then exchanges one request and one answer per call of tef.
 */
package br.com.meldaria.tef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dispositivos.tef.AuttarCtfClientEmulado;
import br.com.meldaria.dispositivos.tef.ClienteTefArquivoEmulado;
import br.com.meldaria.snktrayprinter.Bandeja;
import br.com.meldaria.tef.gateway.GatewayConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Card payments through the /tef websocket: Auttar with its CTFClient stand-in on a free port of this
 * machine; PayGo, SiTef and Cappta through the exchange files ClienteTefArquivoEmulado answers (in target/bandeja/tef).
 */
public class TefTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		Bandeja.iniciar();
		int porta;
		// Port 0 lets the OS pick a free port. The socket is closed before the emulator starts so
		// that the emulator can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		AuttarCtfClientEmulado.main(new String[] { String.valueOf(porta) });
		// getIsntance is the config accessor as named; all settings below go to the object it
		// returns.
		GatewayConfig config = GatewayConfig.getIsntance();
		config.setAuttarCtfClientPort(porta);
		File pasta = new File(Bandeja.PASTA, "tef");
		config.setPayGoReqDir(new File(pasta, "paygo/req").getPath());
		config.setPayGoRespDir(new File(pasta, "paygo/resp").getPath());
		config.setSiTefReqDir(new File(pasta, "sitef/req").getPath());
		config.setSiTefRespDir(new File(pasta, "sitef/resp").getPath());
		config.setCapptaReqDir(new File(pasta, "cappta/req").getPath());
		config.setCapptaRespDir(new File(pasta, "cappta/resp").getPath());
		// The file client emulator is started last, after every exchange folder is set in
		// GatewayConfig.
		ClienteTefArquivoEmulado.main(new String[0]);
	}

	private static JsonObject tef(String pedido) throws Exception {
		// Sends one request, waits up to 30 seconds for a single answer and parses it as a JSON
		// object.
		return JsonParser.parseString(Bandeja.ws("/tef", pedido, 1, 30).get(0)).getAsJsonObject();
	}

	@Test
	public void vendaEConfirmacao() throws Exception {
		// Operation 112 is a sale of valorTransacao 1050 in one instalment. A "0" retorno with
		// status "P" and an NSU is expected, and that NSU is what the confirmation (operation 6)
		// quotes.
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

	/** Sale, confirmation, cancellation and the administrative menu (reprint) as TEFHelper sends them to a file gateway. */
	private static void vendaConfirmacaoCancelamento(String gateway) throws Exception {
		// g is the opening shared by every request, so each request only adds its own fields and
		// the closing brace; identificacao is "7" throughout.
		String g = "{\"gateway\":\"" + gateway + "\",\"identificacao\":\"7\",";
		JsonObject venda = tef(g + "\"operacao\":\"112\",\"valorTransacao\":\"1050\",\"numeroParcelas\":\"1\",\"dataTransacao\":\"17/12/2026 10:30:00\"}");
		assertEquals(venda.toString(), "0", venda.get("retorno").getAsString());
		assertEquals("P", venda.get("statusTransacao").getAsString());
		assertEquals("1050", venda.get("valorTransacao").getAsString());
		assertTrue(venda.getAsJsonArray("cupomCliente").toString().contains("VIA CLIENTE"));
		String nsu = venda.get("nsuCTF").getAsString();
		JsonObject confirmacao = tef(g + "\"operacao\":\"6\",\"nsuCTF\":\"" + nsu + "\"}");
		assertEquals(confirmacao.toString(), "0", confirmacao.get("retorno").getAsString());
		// A cancellation (128) quoting the value and the sale's NSU comes back with status "Z" and
		// a receipt naming the original NSU.
		JsonObject cancelamento = tef(g + "\"operacao\":\"128\",\"valorTransacao\":\"1050\",\"nsuCTF\":\"" + nsu + "\"}");
		assertEquals(cancelamento.toString(), "Z", cancelamento.get("statusTransacao").getAsString());
		assertTrue(cancelamento.getAsJsonArray("cupomCliente").toString().contains("NSU ORIGINAL: " + nsu));
		// The administrative menu (-99) reprints the last receipt, and its NSU matches the
		// cancellation's, so the reprint follows the most recent transaction, not the sale.
		JsonObject adm = tef(g + "\"operacao\":\"-99\"}");
		assertEquals("REIMPRESSAO DO ULTIMO COMPROVANTE", adm.getAsJsonArray("display").get(0).getAsJsonObject().get("mensagem").getAsString());
		assertEquals(cancelamento.get("nsuCTF"), adm.get("nsuCTF"));
	}

	@Test
	public void payGo() throws Exception {
		vendaConfirmacaoCancelamento("PAYGO");
	}

	@Test
	public void siTef() throws Exception {
		vendaConfirmacaoCancelamento("SITEF");
	}

	/** TEFHelper hands Cappta the request unchanged and its answer back unconverted: the page speaks Cappta's own fields. */
	@Test
	public void cappta() throws Exception {
		// Requests use Cappta's own numbered fields. "001-000" is the request ID that the last
		// check omits, and "003-000" is the value.
		String g = "{\"gateway\":\"CAPPTA\",\"001-000\":\"21\",\"003-000\":\"1050\",";
		JsonObject venda = tef(g + "\"operacao\":\"112\"}");
		assertEquals(venda.toString(), "0", venda.get("009-000").getAsString());
		assertEquals("TRANSACAO APROVADA", venda.get("030-000").getAsString());
		assertTrue(venda.get("713-").getAsString().contains("VIA CLIENTE"));
		// The sale's "012-000" is carried into the confirmation and the cancellation, which
		// answers "CNF" in "000-000" and its own message in "030-000".
		String nsu = ",\"012-000\":\"" + venda.get("012-000").getAsString() + "\"}";
		assertEquals("CNF", tef(g + "\"operacao\":\"6\"" + nsu).get("000-000").getAsString());
		assertEquals("CANCELAMENTO APROVADO", tef(g + "\"operacao\":\"128\"" + nsu).get("030-000").getAsString());
		// a hora do comprovante no relógio de 24 horas
		assertEquals("153000", br.com.meldaria.tef.util.TEFUtil.formatTimestampHHMMSS(java.sql.Timestamp.valueOf("2026-12-17 15:30:00")));
		// refused: without a request ID no answer of the client matches it
		assertEquals("-999999999", tef("{\"gateway\":\"CAPPTA\",\"operacao\":\"112\",\"003-000\":\"1050\"}").get("009-000").getAsString());
	}
}
