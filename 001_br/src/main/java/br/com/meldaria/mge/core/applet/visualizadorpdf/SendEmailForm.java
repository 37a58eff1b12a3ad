/*
 * Window that collects recipients, subject and message for emailing a report and hands them to an
 * EmailSender on send. The constructor uses FormUtil to lay out three label-and-field rows in a
 * grid. It adds a search button beside the recipients field that opens a SearchEmailForm, and a
 * footer with cancel and send buttons. setEmailSender must be called before the user presses send,
 * because sendEmail calls the stored sender directly. The window closes itself after a successful
 * send or on cancel.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import br.com.meldaria.mge.core.applet.visualizadorpdf.font.Fonts;
import br.com.meldaria.mge.core.applet.visualizadorpdf.icons.IconLookup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class SendEmailForm extends JFrame {

	private static final long serialVersionUID = 1L;

	private JTextField txDestinatarios;
	private JTextField txAssunto;
	private JTextArea txMensagem;
	/**
	 * Null until setEmailSender is called.
	 */
	private SanPDFViewer.EmailSender emailSender;

	/**
	 * Created on the first search click and reused afterwards, so repeated clicks show one window.
	 */
	private SearchEmailForm searchEmailForm;

	/**
	 * A null text argument leaves its field empty; url and sessionId are only passed on to the
	 * search window.
	 */
	public SendEmailForm(String emailUsuLogado, String assunto, String mensagem, String url, String sessionId) {
		setTitle("Enviar relat\u00f3rio por email");
		setLayout(new BorderLayout());
		setSize(650, 300);

		JPanel formPanel = new JPanel();
		FormUtil util = new FormUtil(formPanel);

		GridBagLayout formGridBagLayout = new GridBagLayout();
		// Three columns: label, field, search button; all extra width goes to the field column
		// through its weight of 1.0.
		formGridBagLayout.columnWidths = new int[] { 86, 86, 40 };
		formGridBagLayout.rowHeights = new int[] { 20, 20, 150 };
		formGridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		formGridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		formPanel.setLayout(formGridBagLayout);
		add(formPanel, BorderLayout.CENTER);

		txDestinatarios = new JTextField();
		// FormUtil assigns rows in call order, so recipients is row 0, subject row 1 and message
		// row 2.
		util.addLabelAndTextField("Destinat\u00e1rios: ", txDestinatarios);

		JButton pesquisarBtn = new JButton("Pesquisar");
		pesquisarBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {

				if (searchEmailForm == null) {
					searchEmailForm = new SearchEmailForm(url, sessionId, txDestinatarios);
				}

				// A window already showing is brought to the front; otherwise it is shown and
				// centred on the screen.
				if (searchEmailForm.isVisible()) {
					searchEmailForm.toFront();
				} else {
					searchEmailForm.setVisible(true);
					searchEmailForm.setLocationRelativeTo(null);
				}
			}
		});

		// Column 2, row 0 puts the button beside the recipients field; this relies on recipients
		// being the first row added.
		util.addButtonAfterTextField(pesquisarBtn, 2, 0);

		if (emailUsuLogado != null) {
			txDestinatarios.setText(emailUsuLogado);
		}

		txAssunto = new JTextField();
		util.addLabelAndTextField("Assunto: ", txAssunto);

		if (assunto != null) {
			txAssunto.setText(assunto);
		}

		txMensagem = new JTextArea();
		txMensagem.setLineWrap(true);
		txMensagem.setWrapStyleWord(true);
		txMensagem.setFont(txAssunto.getFont());
		util.addLabelAndTextField("Mensagem: ", txMensagem);

		if (mensagem != null) {
			txMensagem.setText(mensagem);
		}

		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		add(footerPanel, BorderLayout.SOUTH);

		JButton cancelBtn = new JButton(" Cancelar");
		cancelBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
				dispose();
			}
		});

		Fonts.setFontSize(cancelBtn, 14);
		footerPanel.add(cancelBtn);

		JButton sendBtn = new JButton(" Enviar");
		sendBtn.setIcon(IconLookup.getSmallIcon("misc/btnAhead.png"));
		sendBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				sendEmail();
			}

		});

		Fonts.setFontSize(sendBtn, 14);
		footerPanel.add(sendBtn);
	}

	public void setEmailSender(SanPDFViewer.EmailSender emailSender) {
		this.emailSender = emailSender;
	}

	/**
	 * On failure the window stays open and shows the exception message.
	 */
	private void sendEmail() {
		String[] destArr = this.txDestinatarios.getText().split("[,;]");

		// split drops trailing empty strings, so an input made only of separators such as ";;"
		// gives an empty array. An empty field gives one empty element and is caught by the second
		// test.
		if (destArr.length == 0 || "".equals(txDestinatarios.getText())) {
			JOptionPane.showMessageDialog(SendEmailForm.this, "Informe ao menos um e-mail para envio!");
			return;
		}

		try {
			// The sender receives the raw field text, separators included; the split array is used
			// only for the check above.
			emailSender.sendEmail(this.txDestinatarios.getText(), this.txAssunto.getText(), this.txMensagem.getText());

			this.setVisible(false);
			this.dispose();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(SendEmailForm.this, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Adds components to the form grid one row at a time, with currYPos holding the next free row.
	 */
	private static class FormUtil {
		int currYPos = 0;
		JPanel form;

		public FormUtil(JPanel form) {

			this.form = form;

			// Keeps whatever border the panel had and adds a 10-pixel inner margin.
			Border border = this.form.getBorder();
			Border margin = new EmptyBorder(10, 10, 10, 10);
			this.form.setBorder(new CompoundBorder(border, margin));
		}

		/**
		 * Puts the label in column 0 and the component in column 1, filling its cell, both on the
		 * current row, then advances the row.
		 */
		private void addLabelAndTextField(String labelText, Component c) {
			JLabel label = new JLabel(labelText);

			GridBagConstraints gridBagConstraintForLabel = new GridBagConstraints();
			gridBagConstraintForLabel.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraintForLabel.anchor = GridBagConstraints.NORTH;
			gridBagConstraintForLabel.insets = new Insets(0, 0, 5, 5);
			gridBagConstraintForLabel.gridx = 0;
			gridBagConstraintForLabel.gridy = currYPos;
			form.add(label, gridBagConstraintForLabel);

			GridBagConstraints gridBagConstraintForTextField = new GridBagConstraints();
			gridBagConstraintForTextField.fill = GridBagConstraints.BOTH;
			gridBagConstraintForTextField.insets = new Insets(0, 0, 5, 0);
			gridBagConstraintForTextField.gridx = 1;
			gridBagConstraintForTextField.gridy = currYPos;

			// Text areas get a light grey line border to outline them.
			if (c instanceof JTextArea) {
				((JTextArea) c).setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			}

			form.add(c, gridBagConstraintForTextField);

			currYPos++;
		}

		/**
		 * Places a component at an explicit cell without advancing currYPos.
		 */
		private void addButtonAfterTextField(Component c, int gridx, int gridy) {
			GridBagConstraints gridBagConstraintForButton = new GridBagConstraints();
			gridBagConstraintForButton.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraintForButton.anchor = GridBagConstraints.EAST;
			gridBagConstraintForButton.insets = new Insets(0, 5, 5, 5);
			gridBagConstraintForButton.gridx = gridx;
			gridBagConstraintForButton.gridy = gridy;
			form.add(c, gridBagConstraintForButton);

		}
	}

}
