package br.com.meldaria.dispositivos.balanca;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for a scale on a serial port: writes the weight frames of a scale in continuous mode to one
 * end of a virtual serial pair (socat), whose other end the web connection reads with its own serial
 * code. The weight starts at the third argument and each line typed on the standard input places a new
 * one; its decimals are those of the scale (1.52 has two).
 * Arguments: device protocol weight [interval ms, default 500]; protocol is "toledo" (Toledo P03:
 * STX, status words A B C, six digits of weight, six of tare, CR, even parity in bit 7), "idm" (Filizola:
 * STX, "PB", the weight in six characters with a decimal comma, "kg" CR LF), "digitron"
 * (CR, "D", weight, CR) or "serial" (the "Outra - serial" model: "ST,GS,+" weight "kg" CR LF).
 */
public class BalancaSerialEmulada {

	private static volatile BigDecimal peso;

	public static byte[] quadro(String protocolo, BigDecimal peso) {
		if ("toledo".equals(protocolo)) {
			// Status word A: bit 5 set, increment x1 (bit 3), decimal point code (0 decimals = 2).
			String texto = (char) 2 + "" + (char) (0x28 | (peso.scale() + 2)) + (char) 0x30 + (char) 0x20
					+ String.format("%06d", peso.unscaledValue().intValue()) + "000000\r";
			byte[] bytes = texto.getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < bytes.length; i++) {
				if (Integer.bitCount(bytes[i]) % 2 != 0) {
					bytes[i] |= (byte) 0x80;
				}
			}
			return bytes;
		} else if ("idm".equals(protocolo)) {
			return ((char) 2 + "PB" + String.format(Locale.ROOT, "%06." + peso.scale() + "f", peso).replace('.', ',') + "kg\r\n")
					.getBytes(StandardCharsets.US_ASCII);
		} else if ("digitron".equals(protocolo)) {
			return ("\rD" + peso.toPlainString() + "\r").getBytes(StandardCharsets.US_ASCII);
		}
		return String.format(Locale.ROOT, "ST,GS,+%07.3fkg\r\n", peso).getBytes(StandardCharsets.US_ASCII);
	}

	public static void main(String[] args) throws Exception {
		String protocolo = args[1].toLowerCase();
		peso = new BigDecimal(args[2].replace(',', '.'));
		long intervalo = args.length > 3 ? Long.parseLong(args[3]) : 500;
		Thread leitura = new Thread(() -> {
			try {
				BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
				for (String linha; (linha = entrada.readLine()) != null;) {
					if (!linha.trim().isEmpty()) {
						peso = new BigDecimal(linha.trim().replace(',', '.'));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		leitura.setDaemon(true);
		leitura.start();
		try (OutputStream porta = new FileOutputStream(args[0])) {
			while (true) {
				porta.write(quadro(protocolo, peso));
				porta.flush();
				Thread.sleep(intervalo);
			}
		}
	}
}
