/*
 * Runs on its own thread while the websocket session is open. Each pass it sleeps, asks the
 * PesoReader for a weight and sends it as GET_PESO JSON, or sends an error object when the read
 * throws a RuntimeException. A send failure ends the thread with a RuntimeException, and an
 * interrupt makes the thread print the exception and stop.
 */
package br.com.meldaria.balancas.integracao;

import br.com.meldaria.balancas.PesoReader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

public class TakeWeigh extends Thread {

	private Session session;
	private PesoReader pesoReader;

	private ConnectionSerialPort conn;

	public TakeWeigh(Session session, PesoReader pesoReader) {
		super(TakeWeigh.class.getName());
		this.session = session;
		this.pesoReader = pesoReader;
		conn = new ConnectionSerialPort();
	}

	@Override
	public void run() {
		try {
			while (session.isOpen()) {

				// The delay is counted in seconds; the conn object is used here only to supply it.
				TimeUnit.SECONDS.sleep(conn.getTimeBuffer());

				try {
					String result = pesoReader.getPeso();
					session.getBasicRemote().sendText(new ParseJson().pesoToJson(result).toString());
				} catch (RuntimeException e) { // ConnSerialPortException ou falha de leitura da balança TCP/IP
					session.getBasicRemote().sendText(new ParseJson().erroToJson(e.getMessage()).toString());
				}

			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
