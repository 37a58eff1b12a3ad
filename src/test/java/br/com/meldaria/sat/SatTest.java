/*
 * Tests the SAT fiscal-equipment calls of the tray on a machine that is not Windows. The first
 * test checks the refusal from the websocket and HTTP entry points, then calls SatMessageHandler
 * and SatUtils directly so the emulator configured by Bandeja answers. The second test checks LAN
 * sharing against a second HTTP server on port 9096. Both rely on the properties set once by
 * Bandeja.iniciar, including the activation code 12345678 that the valid sales carry.
 */
package br.com.meldaria.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.dorriro.server.DorriRoServer;
import br.com.meldaria.snktrayprinter.Bandeja;
import br.com.meldaria.snktrayprinter.server.HttpPrinterServerManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SAT calls. The websocket and the HTTP listener refuse every OS but Windows, so the run goes on
 * behind that check with the handler they call, on the SAT emulator (sat.implementacao); LAN sharing reaches
 * another web connection's HTTP listener, whose own check answers.
 */
public class SatTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		// Starts the shared web connection once per JVM and sets the emulator class and activation
		// code the handler uses.
		Bandeja.iniciar();
	}

	/**
	 * Builds an enviarDadosVenda command with one item and one payment both equal to valor; for
	 * "10.00" the returned CFe is expected to contain <vCFe>10.00</vCFe>.
	 */
	private static String venda(String numNota, String codAtivacao, String valor) {
		String cfe = "<CFe><infCFe><ide><signAC>AC</signAC></ide><emit><CNPJ>11222333000181</CNPJ></emit><det nItem=\"1\"><prod><qCom>1</qCom>"
				+ "<vUnCom>" + valor + "</vUnCom></prod></det><pgto><MP><cMP>01</cMP><vMP>" + valor + "</vMP></MP></pgto></infCFe></CFe>";
		JsonObject nota = JsonParser.parseString("{\"modelo\":\"DIMEP\",\"comando\":\"enviarDadosVenda\",\"dadosMensagem\":{}}").getAsJsonObject();
		nota.addProperty("numNota", numNota);
		nota.getAsJsonObject("dadosMensagem").addProperty("codAtivacao", codAtivacao);
		nota.getAsJsonObject("dadosMensagem").addProperty("dadosVenda", cfe);
		return nota.toString();
	}

	@Test
	public void consultarEEnviarDadosVenda() throws Throwable {
		String consultar = "{\"params\":{\"modelo\":\"DIMEP\",\"comando\":\"consultar\",\"dadosMensagem\":{\"codAtivacao\":\"12345678\"}}}";
		// Both entry points take the command Base64-encoded in a params field.
		String params = Base64.getEncoder().encodeToString(consultar.getBytes(StandardCharsets.UTF_8));
		// Waits up to 10 seconds for one answer; get(0) fails the test if none arrives.
		JsonObject ws = JsonParser.parseString(Bandeja.ws("/sat", "{\"params\":\"" + params + "\"}", 1, 10).get(0)).getAsJsonObject();
		assertEquals(0, ws.get("status").getAsInt());
		assertEquals("Os equipamentos SAT e MFE são utilizados apenas no sistema operacional Windows.", ws.get("errorMessage").getAsString());
		// The Base64 text is URL-encoded because it can hold '+', '/' and '='.
		JsonObject http = JsonParser.parseString(Bandeja.get("/x.sat?params=" + Bandeja.url(params), null).body()).getAsJsonObject();
		assertEquals(0, http.get("status").getAsInt());
		String mensagem = http.get("errorMessage").getAsString();
		assertTrue(mensagem, mensagem.contains("apenas no sistema operacional Windows") && !mensagem.contains("\\u00E3"));

		// Calling the handler directly skips the OS check, so the emulator answers the query.
		assertEquals("{\"data\":\"SAT em operação.\"}", new SatMessageHandler().processaMensagem(consultar));

		SatResponse resposta = new SatResponse();
		JsonArray notas = JsonParser.parseString("[" + venda("101", "12345678", "10.00") + "," + venda("102", "12345678", "20.00") + ","
				+ venda("103", "00000000", "5.00") + "]").getAsJsonArray();
		// uma venda sem numNota é processada como as outras
		JsonObject semNumero = JsonParser.parseString(venda("104", "12345678", "7.00")).getAsJsonObject();
		semNumero.remove("numNota");
		notas.add(semNumero);
		// Four sales are processed in order: 101 and 102 with the valid code, 103 with a wrong
		// code and one with no numNota.
		SatUtils.processaDadosVendas(notas, resposta, new SatMessageHandler());
		// The overall result is "confirmado" even though one sale was refused.
		assertEquals("confirmado", resposta.retorno);
		JsonArray retornos = resposta.jsonObject.getAsJsonArray("retornoDadosVendas");
		String[] totais = { "<vCFe>10.00</vCFe>", "<vCFe>20.00</vCFe>" };
		// For i = 0 and 1, nunota is "101" and "102", and each Base64-decoded CFe holds its own
		// total.
		for (int i = 0; i < 2; i++) {
			JsonObject retorno = retornos.get(i).getAsJsonObject();
			assertEquals("10" + (i + 1), retorno.get("nunota").getAsString());
			String cfe = new String(Base64.getDecoder().decode(retorno.get("retornoDadosVendas").getAsString()), StandardCharsets.UTF_8);
			assertTrue(cfe, cfe.contains(totais[i]));
		}
		// A refused sale returns plain error text instead of a Base64 CFe.
		assertEquals("Código de ativação inválido.", retornos.get(2).getAsJsonObject().get("retornoDadosVendas").getAsString());
		// The sale without numNota still yields a CFe with its 7.00 total.
		assertTrue(new String(Base64.getDecoder().decode(retornos.get(3).getAsJsonObject().get("retornoDadosVendas").getAsString()),
				StandardCharsets.UTF_8).contains("<vCFe>7.00</vCFe>"));
	}

	/**
	 * LAN sharing: a call naming another machine (ipCompartilhamento) goes to that machine's web connection, GET
	 * :9096/.sat; here a second HTTP server of the tray on 9096 takes it, and its SAT listener refuses (not Windows).
	 */
	@Test
	public void compartilhamento() throws Exception {
		// Binding and releasing 9096 shows it is free; if it is busy the test is skipped instead
		// of failing.
		try (ServerSocket livre = new ServerSocket(9096)) {
		} catch (IOException e) {
			Assume.assumeNoException("porta 9096 ocupada", e);
		}
		DorriRoServer outraMaquina = new HttpPrinterServerManager().getServer(9096, false);
		outraMaquina.start();
		try {
			SatResponse resposta = EquipFiscalClient.requestEquipFiscalByHttpWebconnection(
					"{\"modelo\":\"DIMEP\",\"comando\":\"consultar\",\"ipCompartilhamento\":\"127.0.0.1\"}", "127.0.0.1");
			assertEquals(0, resposta.status);
			assertEquals("Os equipamentos SAT e MFE são utilizados apenas no sistema operacional Windows.", resposta.errorMessage);
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			outraMaquina.stop();
		}
	}
}
