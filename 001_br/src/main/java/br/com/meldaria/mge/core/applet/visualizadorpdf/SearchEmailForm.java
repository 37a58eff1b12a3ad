/*
 * Lets the user find e-mail recipients in three tabs: partners, contacts of a partner, and users.
 * Each tab has a search field and a table with checkboxes filled by SearchDestinatarios.
 * "Adicionar selecionados" collects the ticked e-mails from every tab and appends the new ones to
 * the caller's recipients field, separated by ";". Then it hides the window.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Janela de pesquisa de destinatários (parceiros, contatos de um parceiro e usuários); os
 * e-mails marcados são acrescentados ao campo de destinatários do envio.
 */
public class SearchEmailForm extends JFrame {

	private static final long serialVersionUID = 1L;

	private final SearchDestinatarios search;
	private final JTextField txDestinatarios;
	private final JTabbedPane tabs = new JTabbedPane();

	public SearchEmailForm(String url, String cookie, JTextField txDestinatarios) {
		this.search = new SearchDestinatarios(url, cookie);
		this.txDestinatarios = txDestinatarios;
		setTitle("Pesquisar destinat\u00e1rios");
		setSize(600, 400);

		// One field serves both the Contatos tab header and its search lambda, which reads the
		// partner code when the search runs.
		final JTextField txCodParc = new JTextField(6);
		tabs.addTab("Parceiros", buildTab("Parceiro", null, (text, model) -> search.partnerSearch(text, model)));
		tabs.addTab("Contatos", buildTab("Contato", txCodParc, (text, model) -> search.contactSearch(text, txCodParc.getText(), model)));
		tabs.addTab("Usu\u00e1rios", buildTab("Usu\u00e1rio", null, (text, model) -> search.userSearch(text, model)));
		add(tabs, BorderLayout.CENTER);

		JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnAdicionar = new JButton("Adicionar selecionados");
		btnAdicionar.addActionListener(e -> adicionarSelecionados());
		footer.add(btnAdicionar);
		JButton btnFechar = new JButton("Fechar");
		// The window is hidden, not disposed, so it can be shown again with its tabs and results
		// kept.
		btnFechar.addActionListener(e -> setVisible(false));
		footer.add(btnFechar);
		add(footer, BorderLayout.SOUTH);
	}

	private interface Pesquisa {
		void run(String text, DefaultTableModel model);
	}

	private JPanel buildTab(String nome, JTextField txCodParc, final Pesquisa pesquisa) {
		// Column 0 is the checkbox and the only editable column; column 3 holds the e-mail that
		// adicionarSelecionados reads.
		final DefaultTableModel model = new DefaultTableModel(new Object[] { "", "C\u00f3digo", nome, "E-mail" }, 0) {
			private static final long serialVersionUID = 1L;

			public Class<?> getColumnClass(int column) {
				return column == 0 ? Boolean.class : String.class;
			}

			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}
		};
		JTable table = new JTable(model);
		table.getColumnModel().getColumn(0).setMaxWidth(30);

		final JTextField txTexto = new JTextField(20);
		JButton btnPesquisar = new JButton("Pesquisar");
		btnPesquisar.addActionListener(e -> pesquisa.run(txTexto.getText(), model));
		// Pressing Enter in the text field runs the same search as the button.
		txTexto.addActionListener(e -> pesquisa.run(txTexto.getText(), model));

		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
		if (txCodParc != null) {
			header.add(new JLabel("Parceiro:"));
			header.add(txCodParc);
		}
		header.add(new JLabel("Nome ou e-mail:"));
		header.add(txTexto);
		header.add(btnPesquisar);

		JPanel tab = new JPanel(new BorderLayout());
		// Storing the model on the panel, keyed by its class, lets adicionarSelecionados find each
		// tab's table data from the tab alone.
		tab.putClientProperty(DefaultTableModel.class, model);
		tab.add(header, BorderLayout.NORTH);
		tab.add(new JScrollPane(table), BorderLayout.CENTER);
		return tab;
	}

	/**
	 * Junta ao texto atual, separados por ";", os e-mails marcados em todas as abas e ainda não
	 * presentes.
	 */
	private void adicionarSelecionados() {
		StringBuilder dest = new StringBuilder(txDestinatarios.getText().trim());
		for (int t = 0; t < tabs.getTabCount(); t++) {
			DefaultTableModel model = (DefaultTableModel) ((JPanel) tabs.getComponentAt(t)).getClientProperty(DefaultTableModel.class);
			for (int row = 0; row < model.getRowCount(); row++) {
				String email = (String) model.getValueAt(row, 3);
				if (Boolean.TRUE.equals(model.getValueAt(row, 0)) && email != null && !email.isEmpty()
						&& !contem(dest.toString(), email)) {
					if (dest.length() > 0) {
						dest.append(";");
					}
					dest.append(email);
					// Only rows actually added are unticked; a ticked duplicate stays ticked.
					model.setValueAt(Boolean.FALSE, row, 0);
				}
			}
		}
		txDestinatarios.setText(dest.toString());
		setVisible(false);
	}

	private static boolean contem(String dest, String email) {
		// Parts are trimmed and compared exactly, with case kept, so "a@x; b@y" contains "b@y" but
		// not "B@y". An empty dest splits into one empty part and matches nothing non-empty.
		for (String parte : dest.split(";")) {
			if (parte.trim().equals(email.trim())) {
				return true;
			}
		}
		return false;
	}
}
