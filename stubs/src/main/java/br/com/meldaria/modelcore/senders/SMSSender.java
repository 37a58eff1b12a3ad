package br.com.meldaria.modelcore.senders;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the GSM modem on a serial port that sends SMS (AT commands), which is not here. Each message
 * is appended as one line (time, route, number, text) to sms.txt in the folder named by the setting
 * "sms.pasta"; without that setting there is no modem and nothing is sent.
 */
public class SMSSender {

	public static boolean send(String celular, String mensagem, String porta, int baudRate, String pin) {
		return registra("modem " + porta + "@" + baudRate, celular, mensagem);
	}

	/**
	 * Appends the message to the file; false when there is no folder or it cannot be written.
	 */
	public static synchronized boolean registra(String rota, String celular, String mensagem) {
		String pasta = System.getProperty("sms.pasta");
		if (pasta == null) {
			return false;
		}
		new File(pasta).mkdirs();
		try (Writer out = new FileWriter(new File(pasta, "sms.txt"), true)) {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + rota + "\t" + celular + "\t"
					+ mensagem.replace('\n', ' ') + "\n");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
