package br.com.meldaria.dwf.view.applets.cube;

import java.awt.GraphicsEnvironment;

import javax.swing.UIManager;

/**
 * Aparência Swing das applets e janelas locais.
 */
public class AppletUIUtils {

	/**
	 * Usa a aparência do sistema operacional; sem tela (headless) ou em falha, mantém a padrão.
	 */
	public static void setLookAndFeel() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
