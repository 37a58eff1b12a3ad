/*
 * Reads one weight from a Digitron scale over a serial port whose name, baud rate and timeout in
 * seconds come from SnkLocalAppConfig. getPeso opens the port and scans frames that end in a
 * carriage return. It returns the first frame that starts with D or E as a BigDecimal, and closes
 * the stream and disconnects in its finally block.
 */
package br.com.meldaria.balancas;

import br.com.meldaria.balancas.exception.BalancaException;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import gnu.io.NRSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/**
 * Implementa o leitor de peso de balanças Digitron.
 */
@SuppressWarnings ({"rawtypes"})
public class DigitronReader implements BalancaReader {

	public DigitronReader() {

	}

	@Override
	public BigDecimal getPeso() {
		String serialPortName = SnkLocalAppConfig.getInstance().getPortaBalanca();
		int baudRate = Integer.parseInt(SnkLocalAppConfig.getInstance().getFrequencia());
		int timeOutSec = Integer.parseInt(SnkLocalAppConfig.getInstance().getTimeOut());
		NRSerialPort serial = null;
		InputStream input = null;
		try {
			serial = new NRSerialPort(serialPortName, baudRate);
			serial.connect();
			StringBuffer buf = new StringBuffer();
			int data = 0;
			input = serial.getInputStream();
			// Bytes before the first carriage return are dropped, so a frame caught halfway
			// through is never parsed; for example, "50\rD1.250\r" yields 1.250.
			boolean ready = false;
			long finalTime = System.currentTimeMillis() + 1000 * timeOutSec;
			do {
				data = input.read();
				if (data > -1) {
					if (data == '\r') {
						ready = true;
						if (buf.length() > 1 && (buf.charAt(0) == 'D' || buf.charAt(0) == 'E')) {
							return new BigDecimal(buf.substring(1));
						} else {
							buf.setLength(0);
						}
					} else if (ready) {
						buf.append((char) data);
					}
				}
			} while (System.currentTimeMillis() < finalTime);
			throw new BalancaException("A balança não se estabilizou ou o item não foi colocado sobre a balança. Tente novamente.");
		} catch (BalancaException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure becomes this generic read error, including a frame body that
			// BigDecimal cannot parse.
			throw new BalancaException("Falha de leitura da porta serial.");
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				} 
			}
			if (serial.isConnected()) {
				serial.disconnect();
			}
		}
	}
}
