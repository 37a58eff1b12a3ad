/*
 * Lets the user pick several local files and uploads them one after another as attachments of one
 * record, on a background thread. Each file adds a line to the result area, "sent" or "not sent"
 * with the error, and advances the progress bar by one. A failure does not stop the loop, and the
 * refresh script runs once after the last file whatever the results.
 */
package br.com.meldaria.mge.core.applet.anexo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.math.BigDecimal;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Janela que envia vários arquivos locais como anexos de um registro, um a um, listando os que
 * falharem. Depois roda o script de atualização na página.
 */
public class AnexosImportadorFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final AnexoApplet applet;
	private final int codAta;
	private final String tipo;
	private final String script;
	private final JProgressBar progressBar = new JProgressBar();
	private final JTextArea txtResultado = new JTextArea();
	private final JButton btnSelecionar = new JButton("Selecionar arquivos...");

	public AnexosImportadorFrame(AnexoApplet applet, int codAta, String tipo, String script) {
		this.applet = applet;
		this.codAta = codAta;
		this.tipo = tipo;
		this.script = script;
		setTitle("Importação de anexos");
		setSize(450, 300);
		setLocationRelativeTo(null);

		JLabel lblInfo = new JLabel("Envia os arquivos escolhidos para o servidor como anexos.");
		lblInfo.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		add(lblInfo, BorderLayout.NORTH);
		txtResultado.setEditable(false);
		add(new JScrollPane(txtResultado), BorderLayout.CENTER);

		JPanel pnBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		progressBar.setStringPainted(true);
		pnBotoes.add(progressBar);
		btnSelecionar.addActionListener(e -> selecionar());
		pnBotoes.add(btnSelecionar);
		JButton btnFechar = new JButton("Fechar");
		btnFechar.addActionListener(e -> dispose());
		pnBotoes.add(btnFechar);
		add(pnBotoes, BorderLayout.SOUTH);
	}

	private void selecionar() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			final File[] arquivos = chooser.getSelectedFiles();
			btnSelecionar.setEnabled(false);
			// The bar counts files, not bytes, so with 3 files it ends at 3.
			progressBar.setMaximum(arquivos.length);
			progressBar.setValue(0);
			txtResultado.setText("");
			// Uploading off the event thread keeps the window responsive; the select button stays
			// disabled until the loop ends.
			new Thread(() -> importar(arquivos), "AnexosImportadorFrame envio").start();
		}
	}

	private void importar(File[] arquivos) {
		int enviados = 0;
		for (File arquivo : arquivos) {
			String erro = null;
			try {
				// The file name serves as the description, and no listener is passed; a null
				// result is reported as file not found.
				if (applet.uploadAnexo(BigDecimal.valueOf(codAta), tipo, arquivo.getName(), arquivo.getAbsolutePath(), false) == null) {
					erro = "arquivo não encontrado";
				}
			} catch (Exception e) {
				e.printStackTrace();
				erro = e.getMessage();
			}
			// For example, a failure on nota.pdf with message "timeout" produces "nota.pdf: não
			// enviado (timeout)".
			final String linha = erro == null ? arquivo.getName() + ": enviado\n" : arquivo.getName() + ": não enviado (" + erro + ")\n";
			// This counts every file attempted, success or not, and is copied into a final
			// variable so the lambda can use it.
			final int feitos = ++enviados;
			SwingUtilities.invokeLater(() -> {
				txtResultado.append(linha);
				progressBar.setValue(feitos);
			});
		}
		SwingUtilities.invokeLater(() -> btnSelecionar.setEnabled(true));
		// This runs on the worker thread after all files have been tried, including when every one
		// of them failed.
		if (script != null) {
			try {
				applet.getAppletContext().showDocument(new URL("javascript:eval(\"" + script + "\");"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
