package br.com.meldaria.balancas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.balancas.integracao.WeighingRegex;
import br.com.meldaria.balancas.integracao.WeighingRegexWithDecimal;
import br.com.meldaria.dispositivos.balanca.BalancaSerialEmulada;
import br.com.meldaria.dispositivos.balanca.BalancaTcpEmulada;
import br.com.meldaria.snktrayprinter.Bandeja;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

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
 * The weight of a scale read by the HTTP listener and the websocket of the web connection: on the
 * network ("TCP/IP", settings in ./ini.txt), on a serial port (Toledo, Filizola, Digitron, generic: a socat pair fed by
 * BalancaSerialEmulada, when socat is installed) and several scales by name (./balancas.json); and the frames
 * TesteNovaBalanca writes to a serial port.
 */
public class BalancaTest {

	private static ServerSocket balanca;

	@BeforeClass
	public static void iniciar() throws Exception {
		Bandeja.iniciar();
		// the serial ports RXTX may open (read once): Digitron's and TesteNovaBalanca's
		System.setProperty("gnu.io.rxtx.SerialPorts", Bandeja.PORTA_SERIAL + File.pathSeparator + new File(Bandeja.PASTA, "ttyO4b"));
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
		ini(portaIp, "\\d+", 0, 5);
	}

	static void ini(int portaIp, String regex, int expressaoDecimal, int timeout) throws Exception {
		Bandeja.noDiretorio(new File("ini.txt"), "PORTA=" + Bandeja.PORTA_SERIAL + "\nBAUDRATE=9600\nDATABITS=8\nSTOPBITS=1\nPARITY=0\nIP=localhost\nPORTA_IP="
				+ portaIp + "\nINICIO=0\nFIM=6\nDECIMAL=3\nREGEX=" + regex + "\nUSAREGEX=0\nLOG=0\nTIMEOUT=" + timeout + "\nTIMEESPEST=0\nTIMEBUFFER=1\nUTLZEXPRESSIONDEC="
				+ expressaoDecimal + "\n");
	}

	/**
	 * A socat pair whose end PORTA_SERIAL the web connection reads, with BalancaSerialEmulada (its own JVM) writing
	 * frames of the protocol to the other end; no protocol leaves the port silent. Closing ends both.
	 */
	private static AutoCloseable serial(String protocolo, String peso) throws Exception {
		File socat = new File("/usr/bin/socat");
		Assume.assumeTrue("sem socat", socat.canExecute());
		File escrita = new File(Bandeja.PASTA, "ttyBalancaEmulada");
		Bandeja.PORTA_SERIAL.delete();
		Process par = new ProcessBuilder(socat.getPath(), "pty,raw,echo=0,link=" + Bandeja.PORTA_SERIAL, "pty,raw,echo=0,link=" + escrita).start();
		for (int i = 0; i < 50 && !(Bandeja.PORTA_SERIAL.exists() && escrita.exists()); i++) {
			Thread.sleep(100);
		}
		Process emulada = protocolo == null ? null : new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				new File(BalancaSerialEmulada.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				BalancaSerialEmulada.class.getName(), escrita.getPath(), protocolo, peso, "200").start();
		Thread.sleep(700);
		return () -> {
			if (emulada != null) {
				emulada.destroy();
				emulada.waitFor();
			}
			par.destroy();
			par.waitFor();
		};
	}

	private static void confere(String esperado, JsonObject resposta) {
		assertEquals(resposta.toString(), 1, resposta.get("status").getAsInt());
		assertEquals(resposta.toString(), 0, new BigDecimal(esperado).compareTo(resposta.get("weight").getAsBigDecimal()));
	}

	/** Reads the model's weight over HTTP, then with the scale silent gets the model's error. */
	private static void pesagemSerial(String modelo, String protocolo, String peso, String erro) throws Exception {
		SnkLocalAppConfig.getInstance().setIntegrBalanca(modelo);
		try {
			try (AutoCloseable balanca = serial(protocolo, peso)) {
				confere(peso, pesagemHttp());
			}
			try (AutoCloseable silenciosa = serial(null, null)) {
				JsonObject http = pesagemHttp();
				assertEquals(0, http.get("status").getAsInt());
				assertEquals(erro, http.get("errorMessage").getAsString());
			}
		} finally {
			SnkLocalAppConfig.getInstance().setIntegrBalanca("TCP/IP");
		}
	}

	private static JsonObject pesagemHttp() throws Exception {
		return JsonParser.parseString(Bandeja.get("/x.integracaoBalanca", null).body()).getAsJsonObject();
	}

	@Test
	public void pesagem() throws Exception {
		JsonObject http = pesagemHttp();
		assertEquals(1, http.get("status").getAsInt());
		assertEquals(0, new BigDecimal("1.52").compareTo(http.get("weight").getAsBigDecimal()));

		JsonObject ws = JsonParser.parseString(Bandeja.ws("/balanca/pesagem", "{\"comando\":\"getpesoV2\"}", 1, 10).get(0)).getAsJsonObject();
		assertEquals("GET_PESO", ws.get("comando").getAsString());
		assertEquals(0, new BigDecimal("1.52").compareTo(ws.get("peso").getAsBigDecimal()));
		assertEquals("[{\"comando\":\"outro\",\"Erro\":\"comando invalido\"}]", Bandeja.ws("/balanca/pesagem", "{\"comando\":\"outro\"}", 2, 10).toString());

		// a scale that does not answer is an error, as is no scale configured
		int livre;
		try (ServerSocket s = new ServerSocket(0)) {
			livre = s.getLocalPort();
		}
		ini(livre);
		try {
			http = pesagemHttp();
			assertEquals(0, http.get("status").getAsInt());
			assertTrue(http.get("errorMessage").getAsString().length() > 0);
			SnkLocalAppConfig.getInstance().setIntegrBalanca("Nao usa");
			http = pesagemHttp();
			assertEquals(0, http.get("status").getAsInt());
			assertTrue(http.get("errorMessage").getAsString().length() > 0);
		} finally {
			SnkLocalAppConfig.getInstance().setIntegrBalanca("TCP/IP");
			ini(balanca.getLocalPort());
		}
	}

	/** Toledo P03 and Filizola IDM: one reader, each protocol's frames. */
	@Test(timeout = 90000)
	public void toledoFilizola() throws Exception {
		ini(balanca.getLocalPort(), "\\d+", 0, 2);
		try {
			pesagemSerial("Toledo (P3)", "toledo", "1.52", "A balança não se estabilizou ou o item não foi colocado sobre a balança. Tente novamente.");
			pesagemSerial("Filizola (IDM)", "idm", "1.250", "A balança não se estabilizou ou o item não foi colocado sobre a balança. Tente novamente.");
		} finally {
			ini(balanca.getLocalPort());
		}
	}

	@Test(timeout = 60000)
	public void digitron() throws Exception {
		SnkLocalAppConfig config = SnkLocalAppConfig.getInstance();
		config.setPortaBalanca(Bandeja.PORTA_SERIAL.getPath());
		config.setFrequencia("9600");
		config.setTimeOut("2");
		pesagemSerial("Digitron", "digitron", "2.345", "A balança não se estabilizou ou o item não foi colocado sobre a balança. Tente novamente.");
	}

	/** "Outra - serial": the HTTP reading, and the websocket's getpeso (one read of the port) and getpesoV2. */
	@Test(timeout = 60000)
	public void serialGenerica() throws Exception {
		ini(balanca.getLocalPort(), "\\d+\\.\\d+", 1, 2);
		try {
			// a frame split across two reads of the port is put together
			WeighingRegex leitura = new WeighingRegexWithDecimal("\\d+\\.\\d+(?=kg)", 0, 0, 0);
			leitura.hasLog(false);
			assertEquals(0, leitura.processarPeso("ST,GS,+003.2"), 0);
			assertEquals(3.25, leitura.processarPeso("50kg\r\n"), 0);
			pesagemSerial("Outra - serial", "serial", "3.25", "A balança não se estabilizou ou o item não foi colocado sobre a balança. Tente novamente.");
			SnkLocalAppConfig.getInstance().setIntegrBalanca("Outra - serial");
			try (AutoCloseable balanca = serial("serial", "3.25")) {
				for (String comando : new String[] { "getpeso", "getpesoV2" }) {
					JsonObject ws = JsonParser.parseString(Bandeja.ws("/balanca/pesagem", "{\"comando\":\"" + comando + "\"}", 1, 10).get(0)).getAsJsonObject();
					assertEquals(comando, "3.25", ws.get("peso").getAsString());
				}
			}
		} finally {
			SnkLocalAppConfig.getInstance().setIntegrBalanca("TCP/IP");
			ini(balanca.getLocalPort());
		}
	}

	/** Several scales in balancas.json: the websocket lists them and reads one by name (getpeso2). */
	@Test
	public void multiBalanca() throws Exception {
		Bandeja.noDiretorio(new File(SnkLocalAppWindowManager.BALANCAS_FILE), "[{\"nome\":\"B1\",\"cbxIntegrBalancaMult\":\"TCP/IP\",\"ip\":\"localhost\",\"porta\":\""
				+ balanca.getLocalPort() + "\",\"useRegex\":false,\"regexMult\":\"\\\\d+\",\"inicioMult\":\"0\",\"fimMult\":\"6\",\"decimalMult\":\"3\",\"timeOutMult\":\"5\","
				+ "\"chkLogMult\":\"0\"},{\"nome\":\"B2\",\"cbxIntegrBalancaMult\":\"Outra - serial\"}]");
		SnkLocalAppConfig.getInstance().setUsaPESMULT("true");
		JsonObject lista = JsonParser.parseString(Bandeja.ws("/balanca/pesagem", "{\"comando\":\"getbalancas\"}", 1, 10).get(0)).getAsJsonObject();
		assertEquals("B1;B2;", lista.get("balancas").getAsString());
		assertTrue(lista.get("isBalancaMult").getAsBoolean());
		JsonObject ws = JsonParser.parseString(Bandeja.ws("/balanca/pesagem", "{\"comando\":\"getpeso2\",\"balanca\":\"B1\"}", 1, 10).get(0)).getAsJsonObject();
		assertEquals(0, new BigDecimal("1.52").compareTo(ws.get("peso").getAsBigDecimal()));
	}

	@Test(timeout = 30000)
	public void testeNovaBalanca() throws Exception {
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
