/*
 * Polls a serial scale through a Toledo/Filizola weighing parser built from the protocol string.
 * It stops when a nonzero weight arrives or the connection's timeout in seconds passes, and closes
 * the port in a finally block. Unlike GenericSerialReader, an unparseable reading aborts at once
 * and a timeout throws even in websocket mode, where the flag is only passed to the connection.
 */
package br.com.meldaria.balancas;

import br.com.meldaria.balancas.exception.BalancaException;
import br.com.meldaria.balancas.integracao.ConnectionSerialPort;
import br.com.meldaria.balancas.integracao.WeighingToledoFilizola;

import java.math.BigDecimal;

/**
 * Implementa o leitor de peso baseado em protocolo Toledo/Filizola.
 */
public class ToledoFilizolaReader implements BalancaReader {

	protected String protocol;
	protected boolean isWebsocket = false;

	/**
	 * Construtor.
	 * @param protocol Protocolo de comunicação.
	 */
	public ToledoFilizolaReader(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Construtor.
	 * @param protocol Protocolo de comunicação.
	 */
	public ToledoFilizolaReader(String protocol, boolean isWebsocket) {
		this.protocol = protocol;
		this.isWebsocket = isWebsocket;
	}

	@Override
	public BigDecimal getPeso() {
		ConnectionSerialPort conn = null;
		String pesoBalanca = null;
		BigDecimal peso = null;
		boolean ready = false;
		try {
			conn = new ConnectionSerialPort(new WeighingToledoFilizola(protocol));
			conn.setWebSocket(isWebsocket);
			long finalTime = System.currentTimeMillis() + 1000 * conn.getTimeOut();
			do {

				// Because the sleep comes before each read, the first reading is taken after half
				// a second; an interrupt during the sleep is rethrown wrapped in a
				// RuntimeException.
				Thread.sleep(500); // Aguarda meio segundo entre as leituras

				pesoBalanca = conn.getWeightBalance();
				try {
					peso = new BigDecimal(pesoBalanca);
					if (peso.compareTo(BigDecimal.ZERO) != 0) {
						ready = true;
						break;
					}
				} catch (NumberFormatException ex) {
					throw new BalancaException("Não foi possível formatar o valor recebido da balança. Tente novamente.");
				}
			} while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() <= finalTime);
		} catch (InterruptedException e) {
			RuntimeException re = new RuntimeException(e);
			e.printStackTrace();
			throw re;
		} finally {
			if (conn != null) {
				conn.encerraPortaSerial();
			}
		}

		// Reached when every reading was zero until the deadline or the thread was interrupted.
		if (!ready) {
			throw new BalancaException("A balança não se estabilizou ou o item não foi colocado sobre a balança. Tente novamente.");
		}

		return peso;
	}
}
