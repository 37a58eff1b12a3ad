/*
 * Tests two startups. In the first, settings are saved as the settings window saves them, and a
 * second tray JVM is launched in target/bandeja. The ECF table upload it sends is caught by the
 * small ERP server that Bandeja started, through the shared PEDIDOS_ERP queue. In the second,
 * DorriRoServer.main is started and its HTTPS pages are read on port 9196.
 */
package br.com.meldaria.snktrayprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.dorriro.server.DorriRoServer;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.ssl.SSLContexts;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The upload of the ECF tables when the tray starts, and DorriRoServer's own main.
 */
public class ProgramasTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		// Starts the shared web connection and its ERP server, whose port the settings below point
		// to.
		Bandeja.iniciar();
	}

	/** The settings saved as the settings window saves them; the tray started again with them sends the year's ECF tables. */
	@Test
	public void envioTabelasEcfAoIniciar() throws Exception {
		// Only the 2023 file fits the configured import year; the 2022 file must be left out of
		// the upload.
		File tabelas = new File(Bandeja.PASTA, "ecf");
		tabelas.mkdirs();
		String nome = "SPEDECF_DINAMICO$SPEDECF_DINAMICO_2023_L100A_PLANO.txt";
		Files.write(new File(tabelas, nome).toPath(), "|L100A|1|".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(tabelas, "SPEDECF_DINAMICO$SPEDECF_DINAMICO_2022_L300A_OUTRO.txt").toPath(), "|L300A|".getBytes(StandardCharsets.ISO_8859_1));
		// An empty list means no table has been sent yet, so the 2023 file is due.
		Files.write(new File(Bandeja.PASTA, "lista.tabelas.ecf.conf").toPath(), new byte[0]);
		SnkLocalAppConfig config = SnkLocalAppConfig.getInstance();
		config.setUsaSPEDECF("true");
		// Points the tray at Bandeja's ERP server so the upload lands in PEDIDOS_ERP.
		config.setSkwHost("localhost:" + Bandeja.portaErp);
		config.setDirECF(tabelas.getPath());
		config.setAnoImportacaoSpedECF("2023");
		File saida = new File(Bandeja.PASTA, "reinicio.txt");
		Process bandeja = null;
		try {
			// The child process reads these saved settings from its working folder; the queue is
			// cleared afterwards so only its requests count.
			assertTrue(config.saveConfigurations());
			Bandeja.PEDIDOS_ERP.clear();
			// A separate JVM on the same classpath, started in PASTA on its own free ports so it
			// does not clash with the running tray; its output goes to reinicio.txt.
			bandeja = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp",
					System.getProperty("java.class.path"), WebConnectionMain.class.getName(), "-Dporta=" + Bandeja.portaLivre(1, 100),
					"-DportaWebSocket=" + Bandeja.portaLivre(100)).directory(Bandeja.PASTA).redirectErrorStream(true).redirectOutput(saida).start();
			String[] envio;
			// Skips requests with an empty body (index 2) and fails if none arrives within 60
			// seconds of a poll.
			do {
				envio = Bandeja.PEDIDOS_ERP.poll(60, TimeUnit.SECONDS);
				assertNotNull("nada enviado", envio);
			} while (envio[2].isEmpty());
			assertEquals("/FileUploadWT", envio[0]);
			// The body was read as ISO-8859-1, which maps each byte to one char, so encoding it
			// back restores the zip bytes.
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(envio[2].getBytes(StandardCharsets.ISO_8859_1)));
			assertEquals(nome, zip.getNextEntry().getName());
			assertEquals(null, zip.getNextEntry());
			// a lista das tabelas enviadas passa a ter o arquivo enviado
			File lista = new File(Bandeja.PASTA, "lista.tabelas.ecf.conf");
			// Waits up to 100 × 100 ms, 10 seconds, for the tray to write the list after the
			// upload.
			for (int i = 0; i < 100 && lista.length() == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(nome, new String(Files.readAllBytes(lista.toPath()), StandardCharsets.ISO_8859_1).trim());
			// the tray's loggers have their settings (log4j.properties beside DorriRoServer)
			String log = new String(Files.readAllBytes(saida.toPath()), StandardCharsets.ISO_8859_1);
			// The log must show the server waiting on its port with no NullPointerException.
			assertTrue(log, log.contains(" INFO  DorriRoServer - Aguardando na porta") && !log.contains("NullPointerException"));
		} finally {
			if (bandeja != null) {
				// Kills the child and waits for it, then resets the in-memory settings changed
				// above.
				bandeja.destroyForcibly().waitFor();
			}
			config.setUsaSPEDECF("false");
			config.setSkwHost(null);
		}
	}

	/** Status and body of a GET. */
	private static String obter(String url) throws IOException {
		// Returns "status body" over HTTPS, trusting the keystore beside DorriRoServer; for status
		// 400 or above the error stream is read.
		HttpsURLConnection conexao = (HttpsURLConnection) new URL(url).openConnection();
		try {
			conexao.setSSLSocketFactory(SSLContexts.custom().loadTrustMaterial(DorriRoServer.class.getResource("server.jks"),
					"KEYSTORE_PASSWORD".toCharArray()).build().getSocketFactory());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		try (InputStream in = conexao.getResponseCode() < 400 ? conexao.getInputStream() : conexao.getErrorStream()) {
			return conexao.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			conexao.disconnect();
		}
	}

	@Test
	public void dorriRoServer() throws Exception {
		// Skips the test if port 9196 is already in use.
		try (ServerSocket s = new ServerSocket(9196)) {
		} catch (IOException e) {
			Assume.assumeNoException("porta 9196 ocupada", e);
		}
		// Written in the working folder and put back at exit by Bandeja; the server is expected to
		// serve it by name.
		Bandeja.noDiretorio(new File("files/teste-dorriro.html"), "<html>dorriro</html>");
		// main returns while the server starts, so the page is retried up to 50 times, 100 ms
		// apart.
		DorriRoServer.main(new String[0]);
		String pagina = null;
		for (int i = 0; i < 50 && pagina == null; i++) {
			try {
				pagina = obter("https://localhost:9196/teste-dorriro.html");
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		assertEquals("200 <html>dorriro</html>", pagina);
		String data = obter("https://localhost:9196/x.info");
		// x.info answers with a date text: two three-letter words first and four digits at the
		// end.
		assertTrue(data, data.matches("200 \\w{3} \\w{3} .*\\d{4}"));
		// A missing file must give status 404.
		assertTrue(obter("https://localhost:9196/nao-existe.html").startsWith("404 "));
	}
}
