/*
 * Shows a small window inside the applet that uploads one file as an attachment and reports
 * progress. The "Enviar" button starts a background upload through the applet's uploadAnexo,
 * passing this window as its UploadListener. The listener callbacks arrive on that background
 * thread, so each one moves its screen update onto the Swing event thread. On success the window
 * closes and then, if a close script was given, asks the page to run it.
 */
package br.com.meldaria.mge.core.applet.anexo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Janela interna da applet que envia um arquivo como anexo, com o progresso do envio. Ao concluir
 * fecha-se e roda o script de fechamento na página.
 */
public class AnexoFrame extends JInternalFrame implements UploadListener {

	private static final long serialVersionUID = 1L;

	private final AnexoApplet applet;
	private final String pathArquivo;
	private final int codAta;
	private final String descricao;
	private final String tipo;
	private final String closeScript;
	private final JProgressBar progressBar = new JProgressBar();
	private final JLabel lblStatus = new JLabel(" ");
	private final JButton btnEnviar = new JButton("Enviar");
	/**
	 * Holds the upload thread so that closing the window can interrupt it; it stays null until the
	 * first send.
	 */
	private Thread envio;

	public AnexoFrame(AnexoApplet applet, String pathArquivo, int codAta, String descricao, String tipo, String closeScript) {
		super("Anexo", true, true);
		this.applet = applet;
		this.pathArquivo = pathArquivo;
		this.codAta = codAta;
		this.descricao = descricao;
		this.tipo = tipo;
		this.closeScript = closeScript;

		JPanel pnInfo = new JPanel(new GridLayout(4, 1, 2, 2));
		pnInfo.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		pnInfo.add(new JLabel("Arquivo: " + pathArquivo));
		pnInfo.add(new JLabel("Descrição: " + descricao));
		pnInfo.add(progressBar);
		pnInfo.add(lblStatus);
		add(pnInfo, BorderLayout.CENTER);

		JPanel pnBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btnEnviar.addActionListener(e -> enviar());
		pnBotoes.add(btnEnviar);
		JButton btnFechar = new JButton("Fechar");
		btnFechar.addActionListener(e -> dispose());
		pnBotoes.add(btnFechar);
		add(pnBotoes, BorderLayout.SOUTH);

		// Fechar a janela interrompe um envio em curso; uploadAnexo devolve null nesse caso.
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				if (envio != null) {
					envio.interrupt();
				}
			}
		});
		setSize(450, 170);
		// Putting the window on the modal layer keeps it above the applet's other components.
		applet.getLayeredPane().add(this, JLayeredPane.MODAL_LAYER);
	}

	private void enviar() {
		// Disabling the button stops a second upload from starting while one runs; only the error
		// and file-not-found paths enable it again.
		btnEnviar.setEnabled(false);
		envio = new Thread(() -> {
			try {
				// A null result means no upload finished, for example after an interrupt, so the
				// window stays open and no script runs.
				if (applet.uploadAnexo(BigDecimal.valueOf(codAta), tipo, descricao, pathArquivo, false, this) != null) {
					SwingUtilities.invokeLater(this::concluir);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SwingUtilities.invokeLater(() -> {
					lblStatus.setText("Erro: " + e.getMessage());
					btnEnviar.setEnabled(true);
				});
			}
		}, "AnexoFrame envio");
		envio.start();
	}

	private void concluir() {
		// The upload call has already returned here, so the interrupt that the close listener
		// sends has no work left to stop.
		dispose();
		if (closeScript != null) {
			try {
				applet.getAppletContext().showDocument(new URL("javascript:eval(\"" + closeScript + "\");"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callbacks run on the upload thread, so the label change is handed to the Swing event thread.
	 */
	private void status(String texto) {
		SwingUtilities.invokeLater(() -> lblStatus.setText(texto));
	}

	public void onFileNotFound() {
		status("Arquivo não encontrado.");
		SwingUtilities.invokeLater(() -> btnEnviar.setEnabled(true));
	}

	public void beforeStart(long length) {
		SwingUtilities.invokeLater(() -> {
			progressBar.setMaximum((int) length);
			progressBar.setValue(0);
		});
		status("Enviando...");
	}

	public void onUploadProgress(int bytesSent) {
		SwingUtilities.invokeLater(() -> progressBar.setValue(bytesSent));
	}

	public void onResponseStart() {
		status("Aguardando o servidor...");
	}

	public void onFinish() {
		status("Anexo enviado.");
	}
}
