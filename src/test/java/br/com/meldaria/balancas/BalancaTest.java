package br.com.meldaria.balancas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dispositivos.balanca.BalancaTcpEmulada;
import br.com.meldaria.snktrayprinter.Bandeja;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import br.com.meldaria.balancas.helper.teste.TesteNovaBalanca;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * T4 and O4: the weight of a scale on the network ("TCP/IP", settings in ./ini.txt) read by the HTTP listener and
 * the websocket of the web connection; and the frames TesteNovaBalanca writes to a serial port (a socat pair,
 * when socat is installed).
 */
public class BalancaTest {

	private static ServerSocket balanca;

	@BeforeClass
	public static void iniciar() throws Exception {
		Bandeja.iniciar();
		balanca = new ServerSocket(0);
		Thread atendimento = new Thread(() -> {
			while (!balanca.isClosed()) {
				try (Socket conexao = balanca.accept(); OutputStream saida = conexao.getOutputStream()) {
					saida.write((BalancaTcpEmulada.quadro(new BigDecimal("1.52")) + "\r\n").getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
				}
			}
		});
		atendimento.setDaemon(true);
		atendimento.start();
		ini(balanca.getLocalPort());
	}

	@AfterClass
	public static void parar() throws Exception {
		balanca.close();
	}

	/** The single-scale settings; PORTA names the serial port the websocket's reader thread builds anyway. */
	static void ini(int portaIp) throws Exception {
		Bandeja.noDiretorio(new File("ini.txt"), "PORTA=" + Bandeja.PORTA_SERIAL + "\nBAUDRATE=9600\nDATABITS=8\nSTOPBITS=1\nPARITY=0\nIP=localhost\nPORTA_IP="
				+ portaIp + "\nINICIO=0\nFIM=6\nDECIMAL=3\nREGEX=\\d+\nUSAREGEX=0\nLOG=0\nTIMEOUT=5\nTIMEESPEST=0\nTIMEBUFFER=1\nUTLZEXPRESSIONDEC=0\n");
	}

	private static JsonObject pesagemHttp() throws Exception {
		return JsonParser.parseString(Bandeja.get("/x.integracaoBalanca", null).body()).getAsJsonObject();
	}

	@Test
	public void t4Pesagem() throws Exception {
		JsonObject http = pesagemHttp();
		assertEquals(1, http.get("status").getAsInt());
		assertEquals(0, new BigDecimal("1.52").compareTo(http.get("weight").getAsBigDecimal()));

		JsonObject ws = JsonParser.parseString(Bandeja.ws("/balanca/pesagem", "{\"comando\":\"getpesoV2\"}", 1, 10).get(0)).getAsJsonObject();
		assertEquals("GET_PESO", ws.get("comando").getAsString());
		assertEquals(0, new BigDecimal("1.52").compareTo(ws.get("peso").getAsBigDecimal()));
		assertEquals("[{\"comando\":\"outro\",\"Erro\":\"comando invalido\"}]", Bandeja.ws("/balanca/pesagem", "{\"comando\":\"outro\"}", 2, 10).toString());

		// a scale that does not answer reads as zero; no scale configured is an error
		int livre;
		try (ServerSocket s = new ServerSocket(0)) {
			livre = s.getLocalPort();
		}
		ini(livre);
		try {
			http = pesagemHttp();
			assertEquals(1, http.get("status").getAsInt());
			assertEquals(0, BigDecimal.ZERO.compareTo(http.get("weight").getAsBigDecimal()));
			SnkLocalAppConfig.getInstance().setIntegrBalanca("Nao usa");
			http = pesagemHttp();
			assertEquals(0, http.get("status").getAsInt());
			assertTrue(http.get("errorMessage").getAsString().length() > 0);
		} finally {
			SnkLocalAppConfig.getInstance().setIntegrBalanca("TCP/IP");
			ini(balanca.getLocalPort());
		}
	}

	@Test(timeout = 30000)
	public void o4TesteNovaBalanca() throws Exception {
		File socat = new File("/usr/bin/socat");
		Assume.assumeTrue("sem socat", socat.canExecute());
		File lida = new File(Bandeja.PASTA, "ttyO4a");
		File escrita = new File(Bandeja.PASTA, "ttyO4b");
		Process par = new ProcessBuilder(socat.getPath(), "pty,raw,echo=0,link=" + lida, "pty,raw,echo=0,link=" + escrita).start();
		try {
			for (int i = 0; i < 50 && !(lida.exists() && escrita.exists()); i++) {
				Thread.sleep(100);
			}
			System.setProperty("gnu.io.rxtx.SerialPorts", escrita.getPath());
			try (InputStream entrada = new FileInputStream(lida)) {
				new TesteNovaBalanca(1, 0, 2, escrita.getPath());
				byte[] quadro = new byte[17];
				for (int lidos = 0, n; lidos < quadro.length; lidos += n) {
					n = entrada.read(quadro, lidos, quadro.length - lidos);
					assertTrue(n > 0);
				}
				StringBuilder texto = new StringBuilder();
				for (byte b : quadro) {
					texto.append((char) (b & 0x7f));
				}
				// Toledo P03: STX, status words A B C, weight 000152, tare 000020, CR (bit 7 is the parity)
				assertEquals("\u00023qh000152000020\r", texto.toString());
			}
		} finally {
			par.destroy();
		}
	}
}
