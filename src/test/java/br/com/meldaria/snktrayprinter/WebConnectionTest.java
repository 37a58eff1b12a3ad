/*
 * Drives the running web connection the way a browser page would, over plain HTTP, HTTPS and
 * websockets, and checks three things: the answers, the configuration file it saves, and the print
 * jobs it leaves as files for each printer. All tests share the one server that Bandeja.iniciar
 * starts for the class. Print tests count a printer's jobs before acting and compare afterwards,
 * because jobs from earlier tests stay in the same folders.
 */
package br.com.meldaria.snktrayprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.dorriro.server.DorriRoServer;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContexts;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web connection's HTTP listeners and websockets as a browser page calls them.
 */
public class WebConnectionTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		Bandeja.iniciar();
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so the text compared is exactly the bytes the printer
	 * received, whatever the platform's default charset.
	 */
	private static String conteudo(File arquivo) throws Exception {
		return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void configuracaoInfoEArquivos() throws Exception {
		SnkLocalAppConfig config = SnkLocalAppConfig.getInstance();
		// The scale model starts as "TCP/IP", and the saved file below is expected to hold it in
		// quotes, unlike the other values.
		assertEquals("TCP/IP", config.getIntegrBalanca());
		String info = Bandeja.get("/x.info", null).body();
		assertTrue(info, info.startsWith("dados do sistema: ") && info.contains("versao: " + config.getVersao()) && info.contains("uptime: "));
		// With webcn=true the same path answers just "false" instead of the system data.
		assertEquals("false", Bandeja.get("/x.info?webcn=true", null).body());

		// The system info only comes back as JSON when Bandeja.origemErp() is passed; the same
		// request without it gets an empty body. The client IP is the loopback address because the
		// request comes from this machine.
		JsonObject sistema = JsonParser.parseString(Bandeja.get("/x.systemInfo", Bandeja.origemErp()).body()).getAsJsonObject();
		assertEquals("127.0.0.1", sistema.get("clientIp").getAsString());
		assertEquals(System.getProperty("user.name"), sistema.get("userName").getAsString());
		assertEquals("", Bandeja.get("/x.systemInfo", null).body());

		config.setTimeOutPrint("12");
		config.setImpressoraBalancaPdv("PDV2");
		config.setPortaComunicacaoBalancaPdv("/dev/ttyS1");
		// saveConfigurations writes web_conn.conf in Bandeja.PASTA as one -D option per line, and
		// each setter lands under its own option name, e.g. setTimeOutPrint("12") gives
		// -Dtimeout_print=12.
		assertTrue(config.saveConfigurations());
		List<String> linhas = Files.readAllLines(new File(Bandeja.PASTA, "web_conn.conf").toPath());
		assertTrue(linhas.toString(), linhas.contains("-Dporta=" + Bandeja.porta) && linhas.contains("-DportaWebSocket=" + Bandeja.portaWebSocket)
				&& linhas.contains("-DintegrBalanca=\"TCP/IP\"") && linhas.contains("-Dtimeout_print=12")
				&& linhas.contains("-Dimpressora_abertura_pdv=PDV2") && linhas.contains("-Dporta_comunicacao_balanca_pdv=/dev/ttyS1"));

		// A page placed under files/ is served at the root path.
		Bandeja.noDiretorio(new File("files/teste-bandeja.html"), "<html>bandeja</html>");
		assertEquals("<html>bandeja</html>", Bandeja.get("/teste-bandeja.html", null).body());
		assertEquals(404, Bandeja.get("/nao-existe.html", null).statusCode());
		// An encoded "..", which would climb to the project's pom.xml, is refused with 403 rather
		// than 404, and an unknown x. action gives 500.
		assertEquals(403, Bandeja.get("/%2e%2e/pom.xml", null).statusCode());
		assertEquals(500, Bandeja.get("/x.naoExiste", null).statusCode());
	}

	/** Over TLS: HTTPS on the HTTP port + 100 and WSS on the websocket port + 100, with the keystore the build puts beside DorriRoServer. */
	@Test
	public void tls() throws Exception {
		// The client trusts the keystore the server uses, loaded from the classpath, so the TLS
		// handshake succeeds without a certificate from a public authority.
		SSLContext ssl = SSLContexts.custom().loadTrustMaterial(DorriRoServer.class.getResource("server.jks"), "KEYSTORE_PASSWORD".toCharArray()).build();
		HttpClient cliente = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
		URI info = URI.create("https://localhost:" + (Bandeja.porta + 100) + "/x.info");
		assertTrue(cliente.send(HttpRequest.newBuilder(info).build(), HttpResponse.BodyHandlers.ofString()).body().startsWith("dados do sistema: "));
		CompletableFuture<String> resposta = new CompletableFuture<String>();
		WebSocket socket = cliente.newWebSocketBuilder().buildAsync(URI.create("wss://localhost:" + (Bandeja.portaWebSocket + 100) + "/balanca/pesagem"),
				new WebSocket.Listener() {
					// Only the first text frame is kept. The default onOpen requests one message
					// and nothing requests more, so later frames are not delivered; returning null
					// releases the data at once.
					public CompletionStage<?> onText(WebSocket w, CharSequence dados, boolean ultima) {
						resposta.complete(dados.toString());
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		socket.sendText("{\"comando\":\"outro\"}", true);
		// An unknown command on the scale socket is answered with an error text. abort then drops
		// the connection without a close handshake.
		assertTrue(resposta.get(10, TimeUnit.SECONDS).contains("comando invalido"));
		socket.abort();
	}

	@Test
	public void impressoras() throws Exception {
		assertEquals("[\"Impressora\",\"PDV2\"]", Bandeja.get("/x.pList", null).body());
		assertEquals("Impressora", Bandeja.get("/x.pDefaultPrinter", null).body());

		int antes = Bandeja.trabalhos("Impressora").size();
		// The params are "session|text": the text after the bar is printed verbatim as one raw job
		// on Impressora, and the answer is just "response". The new job is at index antes, so
		// trabalhos lists older jobs first.
		assertEquals("response", Bandeja.get("/x.impressaoDiretaTexto?params=" + Bandeja.url("sessao|Linha de teste"), null).body());
		List<File> trabalhos = Bandeja.trabalhos("Impressora");
		assertEquals(antes + 1, trabalhos.size());
		assertEquals("Linha de teste", conteudo(trabalhos.get(antes)));

		// RESPOSTAS_ERP sets what the fake ERP server returns for a path, and PEDIDOS_ERP records
		// each request it receives as {URL, cookie}. Clearing it first makes the poll below see
		// only this request.
		Bandeja.RESPOSTAS_ERP.put("/mge/visualizadorArquivos.mge", "Documento do servidor".getBytes(StandardCharsets.ISO_8859_1));
		Bandeja.PEDIDOS_ERP.clear();
		// "sessao1|CHAVE1:PDV2" is the session, then the file key and printer. The web connection
		// fetches the file from the ERP using that key and the session as JSESSIONID cookie, then
		// prints the bytes it got on PDV2.
		Bandeja.get("/x.localPrinting?params=" + Bandeja.url("sessao1|CHAVE1:PDV2"), Bandeja.origemErp());
		// poll waits up to five seconds rather than assuming the ERP request has already arrived
		// when get returns.
		String[] pedido = Bandeja.PEDIDOS_ERP.poll(5, TimeUnit.SECONDS);
		assertTrue(pedido[0], pedido[0].contains("chaveArquivo=CHAVE1"));
		assertEquals("JSESSIONID=sessao1", pedido[1]);
		List<File> pdv2 = Bandeja.trabalhos("PDV2");
		assertEquals("Documento do servidor", conteudo(pdv2.get(pdv2.size() - 1)));

		// refused: no parameters, or a printer the machine does not have
		antes = Bandeja.trabalhos("Impressora").size() + pdv2.size();
		// A request without params still answers "response"; the proof that it was refused is the
		// job count.
		assertEquals("response", Bandeja.get("/x.impressaoDiretaTexto", null).body());
		Bandeja.get("/x.localPrinting?params=" + Bandeja.url("sessao1|CHAVE1:Inexistente"), Bandeja.origemErp());
		assertEquals(antes, Bandeja.trabalhos("Impressora").size() + Bandeja.trabalhos("PDV2").size());
	}

	@Test
	public void gaveta() throws Exception {
		int antes = Bandeja.trabalhos("Impressora").size();
		assertTrue(Bandeja.ws("/gaveta", "abrir", 1, 10).isEmpty());
		List<File> trabalhos = Bandeja.trabalhos("Impressora");
		assertEquals(antes + 1, trabalhos.size());
		// The drawer command reaches Impressora as one raw job of exactly these five bytes.
		assertArrayEquals(new byte[] { 27, 112, 0, 10, 100 }, Files.readAllBytes(trabalhos.get(antes).toPath()));
	}

	@Test
	public void cadastroPdv() throws Exception {
		JsonObject resposta = JsonParser.parseString(Bandeja.ws("/cadastroPdv", "{\"comando\":\"getPdvMaquina\"}", 1, 10).get(0)).getAsJsonObject();
		// By default the machine ID is some non-empty value; with useHostnameOnly set it must be
		// the bare host name. The property is cleared in finally so no later test sees it.
		assertFalse(resposta.get("idMaquina").getAsString().isEmpty());
		System.setProperty("br.com.meldaria.webconnection.useHostnameOnly", "true");
		try {
			resposta = JsonParser.parseString(Bandeja.ws("/cadastroPdv", "{\"comando\":\"getPdvMaquina\"}", 1, 10).get(0)).getAsJsonObject();
			assertEquals(InetAddress.getLocalHost().getHostName(), resposta.get("idMaquina").getAsString());
		} finally {
			System.clearProperty("br.com.meldaria.webconnection.useHostnameOnly");
		}
		// An unknown command is echoed back with an "Erro" field, and the list holds this single
		// answer.
		assertEquals("[{\"comando\":\"outro\",\"Erro\":\"comando invalido\"}]", Bandeja.ws("/cadastroPdv", "{\"comando\":\"outro\"}", 2, 10).toString());
	}

	@Test
	public void assistenteDeLigacao() throws Exception {
		// The fake ERP's service.sbr returns a call record as XML attributes.
		Bandeja.RESPOSTAS_ERP.put("/mge/service.sbr", ("<serviceResponse status=\"1\"><responseBody><ligacao nomeParc=\"Cliente A\" telefone=\"1133334444\""
				+ " codParc=\"7\"/></responseBody></serviceResponse>").getBytes(StandardCharsets.UTF_8));
		// initialize tells the web connection the session and where the ERP listens (this machine,
		// Bandeja.portaErp). The answer relays the record's attributes as JSON with action
		// "ligacao".
		String inicio = "{\"action\":\"initialize\",\"mgeSessionId\":\"sessao8\",\"protocol\":\"http\",\"host\":\"localhost\",\"port\":\"" + Bandeja.portaErp + "\"}";
		JsonObject ligacao = JsonParser.parseString(Bandeja.ws("/callAssistant", inicio, 1, 10).get(0)).getAsJsonObject();
		assertEquals("ligacao", ligacao.get("action").getAsString());
		assertEquals("Cliente A", ligacao.get("nomeParc").getAsString());
		assertEquals("1133334444", ligacao.get("telefone").getAsString());
	}
}
