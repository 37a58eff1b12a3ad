package br.com.meldaria.snktrayprinter;

import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The web connection as the tests reach it: started once per JVM by its own main, on free ports read from
 * its web_conn.conf (in target/bandeja), with the printers of the print stand-in and the SAT emulator; a
 * small ERP server on localhost answers what the program asks of the web program. Files the program reads
 * from the working folder (ini.txt, files/, ...) are put there by {@link #noDiretorio} and put back at exit.
 */
public class Bandeja {

	public static final File PASTA = new File("target/bandeja").getAbsoluteFile();
	public static final File IMPRESSORAS = new File(PASTA, "impressoras");
	public static final File PORTA_SERIAL = new File(PASTA, "ttyBalanca");
	public static final Map<String, byte[]> RESPOSTAS_ERP = new ConcurrentHashMap<String, byte[]>();
	public static final BlockingQueue<String[]> PEDIDOS_ERP = new LinkedBlockingQueue<String[]>();
	public static int porta;
	public static int portaWebSocket;
	public static int portaErp;
	private static final Map<File, byte[]> ORIGINAIS = new LinkedHashMap<File, byte[]>();
	private static final String FECHADO = new String("fechado");
	private static final HttpClient CLIENTE = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public static synchronized void iniciar() throws Exception {
		if (porta != 0) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		System.setProperty("impressoras.pasta", IMPRESSORAS.getPath());
		System.setProperty("impressoras.nomes", "Impressora,PDV2");
		System.setProperty("sat.implementacao", "br.com.meldaria.sat.SatEmulado");
		System.setProperty("sat.codigoAtivacao", "12345678");
		PASTA.mkdirs();
		HttpServer erp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		erp.createContext("/", troca -> {
			PEDIDOS_ERP.add(new String[] { troca.getRequestURI().toString(), troca.getRequestHeaders().getFirst("Cookie"),
					new String(troca.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) });
			byte[] resposta = RESPOSTAS_ERP.getOrDefault(troca.getRequestURI().getPath(), new byte[0]);
			troca.sendResponseHeaders(200, resposta.length == 0 ? -1 : resposta.length);
			try (OutputStream saida = troca.getResponseBody()) {
				saida.write(resposta);
			}
		});
		erp.start();
		portaErp = erp.getAddress().getPort();
		int http = portaLivre(1, 100);
		int ws = portaLivre(100);
		Files.write(new File(PASTA, "web_conn.conf").toPath(),
				Arrays.asList("-Dporta=" + http, "-DportaWebSocket=" + ws, "-DintegrBalanca=\"TCP/IP\""));
		SnkLocalAppConfig.getInstance(PASTA.getPath() + File.separator);
		Runtime.getRuntime().addShutdownHook(new Thread(Bandeja::restaurar));
		WebConnectionMain.main(new String[0]);
		porta = http;
		portaWebSocket = ws;
	}

	/** A free port whose neighbours at the given distances are free too (and clear of DorriRoServer's 9196). */
	static int portaLivre(int... distancias) throws IOException {
		while (true) {
			int p;
			try (ServerSocket s = new ServerSocket(0)) {
				p = s.getLocalPort();
			}
			boolean livres = p + 100 < 65535 && p + 100 != 9196 && p != 9196;
			for (int d : distancias) {
				try (ServerSocket s = new ServerSocket(p + d)) {
				} catch (IOException e) {
					livres = false;
				}
			}
			if (livres) {
				return p;
			}
		}
	}

	/** Writes a file of the working folder, keeping what was there to put back at exit. */
	public static synchronized void noDiretorio(File arquivo, String conteudo) throws IOException {
		if (!ORIGINAIS.containsKey(arquivo)) {
			ORIGINAIS.put(arquivo, arquivo.exists() ? Files.readAllBytes(arquivo.toPath()) : null);
			if (arquivo.getParentFile() != null && arquivo.getParentFile().mkdirs()) {
				arquivo.getParentFile().deleteOnExit();
			}
		}
		Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
	}

	private static synchronized void restaurar() {
		for (Map.Entry<File, byte[]> original : ORIGINAIS.entrySet()) {
			try {
				if (original.getValue() == null) {
					original.getKey().delete();
				} else {
					Files.write(original.getKey().toPath(), original.getValue());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String url(String texto) {
		return URLEncoder.encode(texto, StandardCharsets.UTF_8);
	}

	public static HttpResponse<String> get(String caminho, String origin) throws Exception {
		HttpRequest.Builder pedido = HttpRequest.newBuilder(URI.create("http://localhost:" + porta + caminho)).timeout(java.time.Duration.ofSeconds(30));
		if (origin != null) {
			pedido.header("Origin", origin);
		}
		return CLIENTE.send(pedido.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	public static String origemErp() {
		return "http://localhost:" + portaErp;
	}

	/** Sends one message to a websocket of the program and returns what it answers, up to quantas messages or the socket closing. */
	public static List<String> ws(String caminho, String mensagem, int quantas, int segundos) throws Exception {
		BlockingQueue<String> recebidas = new LinkedBlockingQueue<String>();
		StringBuilder parte = new StringBuilder();
		WebSocket socket = CLIENTE.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + portaWebSocket + caminho), new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket w, CharSequence dados, boolean ultima) {
				parte.append(dados);
				if (ultima) {
					recebidas.add(parte.toString());
					parte.setLength(0);
				}
				w.request(1);
				return null;
			}

			public CompletionStage<?> onClose(WebSocket w, int codigo, String motivo) {
				recebidas.add(FECHADO);
				return null;
			}

			public void onError(WebSocket w, Throwable erro) {
				recebidas.add(FECHADO);
			}
		}).get(10, TimeUnit.SECONDS);
		socket.sendText(mensagem, true);
		List<String> lista = new ArrayList<String>();
		long fim = System.currentTimeMillis() + segundos * 1000L;
		while (lista.size() < quantas) {
			String m = recebidas.poll(Math.max(0, fim - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (m == null || m == FECHADO) {
				break;
			}
			lista.add(m);
		}
		socket.abort();
		return lista;
	}

	/** The jobs a printer of the stand-in has written, oldest first. */
	public static List<File> trabalhos(String impressora) {
		File[] arquivos = new File(IMPRESSORAS, impressora).listFiles();
		List<File> lista = new ArrayList<File>(arquivos == null ? new ArrayList<File>() : Arrays.asList(arquivos));
		lista.sort(null);
		return lista;
	}
}
