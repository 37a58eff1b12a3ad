/*
 * Shows a small window with a calling partner, an optional contact and a phone number, plus three
 * buttons that each open another screen in the hosting page. mostraParceiro stores the partner
 * code and layout number in fields and shows the frame. The three private open methods read those
 * fields when a button is pressed. Each method builds a JavaScript snippet and runs it through the
 * JSObject window. The snippet calls openAppActivity on opener's workspace when there is an
 * opener, and otherwise on top's workspace.
 */
package br.com.meldaria.mge.core.applet.tel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

import netscape.javascript.JSObject;

public class CallAssistantPanel extends JFrame {

	// Serial.
	private static final long serialVersionUID = 1L;

	// COMPONENTES
	private JLabel appletLogo;
	private JLabel lblContato;
	private JLabel lblParceiro;
	private JLabel lblTelefone;

	private JButton btnFichaDeParceiro;
	private JButton btnInicializarPedido;
	private JButton btnAbrirOS;

	/**
	 * Set by mostraParceiro and read by the open methods, which place it in the JavaScript key
	 * object.
	 */
	private String codParc;
	/**
	 * Layout number for a new order; abrirCentralNotas refuses to open the order screen while it
	 * is null.
	 */
	private String nuLayout;
	/**
	 * The hosting page's JavaScript window; each open method passes its built script to eval on
	 * it.
	 */
	private JSObject window;

	/**
	 * Puts partner and contact at the top, the icon on the left, the buttons in the centre and the
	 * phone at the bottom. The frame stays hidden until mostraParceiro calls setVisible(true).
	 */
	public CallAssistantPanel(JSObject obj) {
		window = obj;
		setLayout(new BorderLayout(0,5));
		setTitle("Assistente de ligação");
		setSize(300, 170);

		lblTelefone = new JLabel();
		lblContato = new JLabel();
		lblParceiro = new JLabel();

		Font font = new Font("Courier", Font.BOLD | Font.ITALIC, 14);

		lblTelefone.setFont(font);
		lblContato.setFont(font);
		lblParceiro.setFont(font);
		
		Box boxLabels = Box.createVerticalBox();
		boxLabels.add(lblParceiro);
		boxLabels.add(lblContato);
		
		add(boxLabels, BorderLayout.NORTH);

		// The icon is looked up as phone.gif beside this class on the classpath.
		appletLogo = new JLabel(new ImageIcon(getClass().getResource("phone.gif")));
		appletLogo.setBorder(new EmptyBorder(0, 20, 0, 20));

		add(appletLogo, BorderLayout.WEST);
		
		// Configuração dos botões
		Box boxButtons = Box.createVerticalBox();

		btnFichaDeParceiro = new JButton("Abrir Ficha de Parceiro");
		btnFichaDeParceiro.setPreferredSize(new Dimension(165,20)); // Define o tamanho desejado
        // BoxLayout stretches a component up to its maximum size, so setting the maximum as well
        // as the preferred size keeps the button at 165x20.
        btnFichaDeParceiro.setMaximumSize(new Dimension(165,20)); // Define o tamanho máximo permitido

		btnFichaDeParceiro.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				abrirFichaParceiro();
				// The window is hidden after the partner sheet opens; the order button hides it
				// inside abrirCentralNotas, and only on success.
				setVisible(false);
			}
		});
		boxButtons.add(btnFichaDeParceiro);
		

		btnInicializarPedido = new JButton("Inicializar Pedido");
		btnInicializarPedido.setPreferredSize(new Dimension(165,20)); // Define o tamanho desejado
        btnInicializarPedido.setMaximumSize(new Dimension(165,20)); // Define o tamanho máximo permitido
		btnInicializarPedido.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				abrirCentralNotas();
			}
		});
		boxButtons.add(btnInicializarPedido);

		btnAbrirOS = new JButton("Abrir O.S");
		btnAbrirOS.setPreferredSize(new Dimension(165,20)); // Define o tamanho desejado
        btnAbrirOS.setMaximumSize(new Dimension(165,20)); // Define o tamanho máximo permitido
		btnAbrirOS.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				abrirWizardLancamentoOS();
				setVisible(false);
			}
		});
		
		boxButtons.add(btnAbrirOS);
		boxButtons.setAlignmentY(10);
		boxButtons.setAlignmentX(10);
	
		add(boxButtons, BorderLayout.CENTER);

		add(lblTelefone, BorderLayout.SOUTH);
		
		// A null argument centres the frame on the screen; it runs after setSize, so the final
		// size is used.
		setLocationRelativeTo(null);

		getContentPane().setBackground(Color.white);
	}

	/**
	 * When codContato is null the contact line is hidden and nomeContato is ignored. The two
	 * leading spaces indent each label; for example codParc "12" with nomeParc "X" shows "  12 -
	 * X".
	 */
	public void mostraParceiro(String nomeParc, String telefone, String codParc, String codContato, String nomeContato,
			String nuLayout) {

		this.codParc = codParc;
		this.nuLayout = nuLayout;

		lblParceiro.setText("  " + codParc + " - " + nomeParc);

		if (codContato != null) {
			lblContato.setText("  " + codContato + " - " + nomeContato);
			lblContato.setVisible(true);
		} else {
			lblContato.setVisible(false);
		}

		lblTelefone.setText("  " + telefone);
		setVisible(true);
	}
	
	public static void main(String[] args) {
		
	}

	/**
	 * Needs nuLayout. With nuLayout "3" and codParc "12", the key is {NULAYOUT: '3', CODPARC:
	 * '12'}. When nuLayout is null, an error dialog is queued on the event thread and the window
	 * stays open.
	 */
	private void abrirCentralNotas() {
		if (nuLayout != null) {
			String resourceID = "br.com.meldaria.com.mov.CentralNotas";
			StringBuilder pkBuf = new StringBuilder();
			pkBuf.append("{NULAYOUT: '").append(nuLayout).append("', ").append("CODPARC: '").append(codParc)
					.append("'}");
			StringBuilder js = new StringBuilder();
			js.append(" var pk = ").append(pkBuf.toString()).append(";");
			js.append(" if(opener != null){");
			js.append(" \topener.workspace.openAppActivity('#resourceID', pk)");
			js.append(" }else{");
			js.append(" \ttop.workspace.openAppActivity('#resourceID', pk)");
			js.append(" }");

			// replace swaps both '#resourceID' markers, one in each branch, for the resource ID
			// before eval runs.
			window.eval(js.toString().replace("#resourceID", resourceID));
			setVisible(false);
		} else {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null,
							"Não é possível abrir inicializar um pedido sem a configuração de layout do mesmo.",
							"Erro", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	/**
	 * Sends only CODPARC as the key and logs the screen and code to standard output; the button
	 * handler hides the window afterwards.
	 */
	private void abrirWizardLancamentoOS() {

		String resourceID = "br.com.meldaria.os.cad.registroAtendimento";
		System.out.println(" tela: " + resourceID + " usuario: " + codParc);
		StringBuilder js = new StringBuilder();
		StringBuilder pkBuf = new StringBuilder();
		pkBuf.append("{CODPARC: '").append(codParc).append("' }");
		js.append(" var pk = ").append(pkBuf.toString()).append("; ");
		js.append(" if(opener != null){ ");
		js.append(" \topener.workspace.openAppActivity('#resourceID', pk); ");
		js.append(" }else{ ");
		js.append(" \ttop.workspace.openAppActivity('#resourceID', pk); ");
		js.append(" } ");

		window.eval(js.toString().replace("#resourceID", resourceID));			
	}

	/**
	 * Builds the same opener-or-top script as the other open methods, with a key that holds only
	 * CODPARC.
	 */
	private void abrirFichaParceiro() {
		String resourceID = "br.com.meldaria.com.cons.fichaParceiro";
		
		StringBuilder pkBuf = new StringBuilder();
		pkBuf.append("{CODPARC: '").append(codParc).append("'}");
		
		StringBuilder js = new StringBuilder();
		js.append(" var pk = ").append(pkBuf.toString()).append(";");
		js.append(" if(opener != null){");
		js.append(" \topener.workspace.openAppActivity('#resourceID',pk)");
		js.append(" }else{");
		js.append(" \ttop.workspace.openAppActivity('#resourceID',pk)");
		js.append(" }");

		window.eval(js.toString().replace("#resourceID", resourceID));

	}
}
