package br.com.meldaria.mge.core.applet.anexo;

import javax.swing.JOptionPane;

/**
 * Tarefa da thread da applet que pode falhar; a falha é mostrada ao usuário.
 */
public abstract class AppletTaskCallback implements Runnable {

	public abstract void execute() throws Exception;

	public void run() {
		try {
			execute();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
		}
	}
}
