/*
 * Polls a serial scale until it reports a nonzero weight or the connection's timeout in seconds
 * passes. It uses ConnectionSerialPortMult when a scale name was given and ConnectionSerialPort
 * otherwise, and closes the port in a finally block either way. In websocket mode a timeout is not
 * an error: the last parsed value, or zero, is returned instead of an exception being thrown.
 */
package br.com.meldaria.balancas;

import br.com.meldaria.balancas.integracao.ConnectionSerialPort;
import br.com.meldaria.balancas.integracao.ConnectionSerialPortMult;

import java.math.BigDecimal;

/**
 * Implementa o leitor de peso de balanças padrão da internet.
 */
public class GenericSerialReader implements BalancaReader {

	private boolean isWebsocket = false;
	/**
	 * When set, the multi-scale connection is used and is queried by this name.
	 */
	private String nomeBal = null;
	
	public GenericSerialReader(){	
	
	}
	
	public GenericSerialReader(boolean isWebsocket){	
	  this.isWebsocket = isWebsocket;
	}
	
	public GenericSerialReader(boolean isWebsocket, String nomeBalanca){ 
	  this.isWebsocket = isWebsocket;
	  this.nomeBal = nomeBalanca;
	}
  
	@Override
	public BigDecimal getPeso() {
		ConnectionSerialPort conn = null;
		ConnectionSerialPortMult connMult = null;
		String pesoBalanca = null;
		BigDecimal peso = null;
		boolean ready = false;

		if(nomeBal != null) {
			try {
				// lê o peso
	
				connMult = new ConnectionSerialPortMult(nomeBal);
				connMult.setWebSocket(isWebsocket);
				long finalTime = System.currentTimeMillis() + 1000 * connMult.getTimeOut();
				do {
					pesoBalanca = connMult.getWeightBalance(nomeBal);
					try {
						// If parsing fails, peso keeps the previous parsed reading, because the
						// assignment never happens.
						peso = new BigDecimal(pesoBalanca);
						// Zero means nothing is on the scale yet, so polling continues, and the
						// first nonzero reading ends the loop.
						if (peso.compareTo(BigDecimal.ZERO) != 0) {
							ready = true;
							break;
						}
					} catch (NumberFormatException e) {
						// aceita um retorno inválido até o tempo estourar
						e.printStackTrace();
					}
				} while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() <= finalTime);
			} finally {
				if (connMult != null) {
					connMult.encerraPortaSerial();
				}
			}	
		}else {
			try {
				// lê o peso
	
				conn = new ConnectionSerialPort();
				conn.setWebSocket(isWebsocket);
				long finalTime = System.currentTimeMillis() + 1000 * conn.getTimeOut();
				do {
					pesoBalanca = conn.getWeightBalance();
					try {
						peso = new BigDecimal(pesoBalanca);
						if (peso.compareTo(BigDecimal.ZERO) != 0) {
							ready = true;
							break;
						}
					} catch (NumberFormatException e) {
						// aceita um retorno inválido até o tempo estourar
						e.printStackTrace();
					}
				} while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() <= finalTime);
			} finally {
				if (conn != null) {
					conn.encerraPortaSerial();
				}
			}
		}
		// Example: with readings 0, 0 until the timeout, websocket mode returns zero and serial
		// mode throws.
		if (!ready && !isWebsocket) {
			throw new RuntimeException("A balança não se estabilizou ou o item não foi colocado sobre a balança. Tente novamente.");
		}

		return peso != null ? peso : BigDecimal.ZERO;
	}
}
