package br.com.meldaria.dispositivos.balanca;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a scale on the network ("TCP/IP" model of the web connection): each connection gets one
 * line with the weight on the plate, in kilograms with three decimals, digits only and zero-padded to six,
 * followed by "kg" (1,52 kg gives "001520kg"), and is closed. The weight starts at the second argument
 * and each line typed on the standard input places a new one.
 * Arguments: port [weight]; settings of the reader: IP, PORTA_IP, INICIO=0, FIM=6, DECIMAL=3, REGEX=\d+.
 */
public class BalancaTcpEmulada {

	private static volatile BigDecimal peso = BigDecimal.ZERO;

	public static String quadro(BigDecimal peso) {
		return String.format("%06dkg", peso.movePointRight(3).intValue());
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			peso = new BigDecimal(args[1].replace(',', '.'));
		}
		ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]));
		Thread atendimento = new Thread(() -> {
			while (!servidor.isClosed()) {
				try (Socket conexao = servidor.accept(); OutputStream saida = conexao.getOutputStream()) {
					saida.write((quadro(peso) + "\r\n").getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		atendimento.start();
		BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
		for (String linha; (linha = entrada.readLine()) != null;) {
			if (!linha.trim().isEmpty()) {
				peso = new BigDecimal(linha.trim().replace(',', '.'));
			}
		}
		atendimento.join();
	}
}
