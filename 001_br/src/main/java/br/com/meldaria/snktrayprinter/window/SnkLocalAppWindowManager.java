/*
 * Builds the Swing windows of the local app: a modal configuration dialog with tabs for general,
 * printing, scale, multi-scale and ECF settings, plus the first-run notice, the ECF warning, the
 * cube prompt and the cube frame. The dialog copies values from the SnkLocalAppConfig singleton
 * into its fields and writes them back only when Salvar is pressed. The multi-scale list moves
 * between balancas.json and a JTable through Gson, and CAMPOS_BALANCA maps each table column to a
 * MultBalanca field. cubeName is static state shared by the cube frame's close listener and the
 * getter and setter.
 */
package br.com.meldaria.snktrayprinter.window;

import br.com.meldaria.balancas.helper.BalancaUtil;
import br.com.meldaria.contab.tabelasecf.EnvioArquivoTabelasECF;
import br.com.meldaria.snktrayprinter.install.InstallUtils;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Janelas do web connection: configuração (geral, impressão, balança, multibalanças e ECF), aviso inicial,
 * a janela do cubo aberto e o cadastro de multibalanças gravado em balancas.json.
 */
public class SnkLocalAppWindowManager {

	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	public static final String BALANCAS_FILE = "balancas.json";

	/**
	 * Choices of the Integração combo; a saved value that is not in this list leaves the selection
	 * unchanged, because the combo is not editable.
	 */
	private static final String[] MODELOS_BALANCA = { "Nao usa", "Digitron", "Toledo (P3)", "Filizola (IDM)", "TCP/IP", "Outra - serial" };

	/**
	 * Each pair holds a JSON property name and a column title. The table's column order follows
	 * this array, and each name must match a MultBalanca field so that Gson maps it both ways.
	 */
	private static final String[][] CAMPOS_BALANCA = { { "nome", "Nome" }, { "cbxIntegrBalancaMult", "Integração (TCP/IP ou Outra - serial)" },
			{ "cbxPortaBalancaMult", "Porta serial" }, { "frequenciaMult", "Frequência" }, { "databitsMult", "Data bits" },
			{ "stopbitsMult", "Stop bits" }, { "paridadeMult", "Paridade" }, { "ip", "IP" }, { "porta", "Porta IP" },
			{ "useRegex", "Usa regex" }, { "regexMult", "Regex" }, { "inicioMult", "Início" }, { "fimMult", "Fim" },
			{ "decimalMult", "Casas decimais" }, { "timeOutMult", "Timeout" }, { "timeEspEstab", "Espera estabilizar (s)" },
			{ "chkLogMult", "Log (1 = sim)" } };

	/**
	 * Pretty printing only changes the layout of the balancas.json that gets written.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Name of the open cube; null means none, and it is cleared when the cube frame closes.
	 */
	private static String cubeName;

	public static void configureWindow() {
		configureWindow(null, null);
	}

	/**
	 * Abre a janela de configuração na aba de nome informado (pnGeral, pnImpressao, pnBalanca, pnMultBalancas, pnECF).
	 */
	public static void configureWindow(Component parent, String aba) {
		// Every field is read once when the dialog opens; edits reach config only through Salvar.
		final SnkLocalAppConfig config = SnkLocalAppConfig.getInstance();
		// Modal, so the setVisible call at the end blocks the caller until the dialog closes.
		final JDialog dialog = new JDialog((JFrame) null, config.getAppName() + " - Configurações", true);
		final JTabbedPane abas = new JTabbedPane();

		final JTextField porta = new JTextField(config.getPorta());
		final JTextField portaWebSocket = new JTextField(config.getPortaWebSocket());
		final JTextField skwHost = new JTextField(config.getSkwHost());
		final JTextField sslFile = new JTextField(config.getSSLFile());
		final JTextField sslKey = new JTextField(config.getSSLKey());
		// painel takes alternating labels and components; the name "pnGeral" is what the aba
		// argument is matched against.
		abas.add(painel("pnGeral", new Object[] { "Porta HTTP", porta, "Porta WebSocket", portaWebSocket, "Servidor (skwHost)", skwHost,
				"Arquivo da chave SSL", sslFile, "Senha da chave SSL", sslKey }), "Geral");

		final JTextField timeOutPrint = new JTextField(config.getTimeOutPrint());
		final JTextField tentativas = new JTextField(config.getTentativasReimpressao());
		// This flag accepts "true" in any case, while usaMult and usaECF below accept only the
		// exact string "true".
		final JCheckBox pacotes = new JCheckBox("", "true".equalsIgnoreCase(config.getImpressaoPacotes()));
		final JCheckBox ignorarPadrao = new JCheckBox("", config.getIgnoreDefaultPrinter());
		abas.add(painel("pnImpressao", new Object[] { "Timeout da impressão (s)", timeOutPrint, "Tentativas de reimpressão", tentativas,
				"Impressão em pacotes", pacotes, "Ignorar impressora padrão", ignorarPadrao }), "Impressão");

		final JComboBox integrBalanca = new JComboBox(MODELOS_BALANCA);
		integrBalanca.setSelectedItem(config.getIntegrBalanca());
		// Serial ports are listed only on Unix; elsewhere the list is empty, but the combo is
		// editable, so the port can be typed in.
		final JComboBox portaBalanca = new JComboBox(InstallUtils.isUnix() ? BalancaUtil.getAvaiblePortsUnix() : new String[0]);
		portaBalanca.setEditable(true);
		portaBalanca.setSelectedItem(config.getPortaBalanca());
		final JTextField frequencia = new JTextField(config.getFrequencia());
		final JTextField timeOut = new JTextField(config.getTimeOut());
		final JCheckBox usaMult = new JCheckBox("", "true".equals(config.getUsaPESMULT()));
		abas.add(painel("pnBalanca", new Object[] { "Integração", integrBalanca, "Porta", portaBalanca, "Frequência", frequencia,
				"Timeout", timeOut, "Usa multibalanças", usaMult }), "Balança");

		// Starts with zero rows and one column per CAMPOS_BALANCA entry.
		final DefaultTableModel modeloBalancas = new DefaultTableModel(0, CAMPOS_BALANCA.length);
		List<String> titulos = new ArrayList<String>();
		for (String[] campo : CAMPOS_BALANCA) {
			titulos.add(campo[1]);
		}
		modeloBalancas.setColumnIdentifiers(titulos.toArray());
		// Staying null after a read failure marks balancas.json as unreadable.
		Map<String, MultBalanca> balancasLidas = null;
		try {
			balancasLidas = lerBalancasArquivo();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Não foi possível ler " + BALANCAS_FILE
					+ "; as multibalanças não serão gravadas: " + e.getMessage());
		}
		// When the file could not be read, Salvar skips writing balancas.json, so the unreadable
		// file is not replaced by the table's contents.
		final boolean gravaBalancas = balancasLidas != null;
		if (balancasLidas == null) {
			balancasLidas = new LinkedHashMap<String, MultBalanca>();
		}
		for (MultBalanca balanca : balancasLidas.values()) {
			// Each scale becomes a JSON tree so that columns can be filled by property name. Gson
			// leaves out null fields by default, so they show as "", and useRegex shows as "true"
			// or "false".
			JsonObject json = GSON.toJsonTree(balanca).getAsJsonObject();
			Object[] linha = new Object[CAMPOS_BALANCA.length];
			for (int i = 0; i < linha.length; i++) {
				linha[i] = json.has(CAMPOS_BALANCA[i][0]) ? json.get(CAMPOS_BALANCA[i][0]).getAsString() : "";
			}
			modeloBalancas.addRow(linha);
		}
		final JTable tabela = new JTable(modeloBalancas);
		tabela.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JPanel pnMult = new JPanel(new BorderLayout());
		pnMult.setName("pnMultBalancas");
		pnMult.add(new JScrollPane(tabela));
		JPanel botoesMult = new JPanel(new FlowLayout(FlowLayout.LEFT));
		botoesMult.add(botao("Adicionar", new Runnable() {
			public void run() {
				// A new row has all-null cells; gravarBalancas turns null into "" and drops rows
				// without a nome.
				modeloBalancas.addRow(new Object[CAMPOS_BALANCA.length]);
			}
		}));
		botoesMult.add(botao("Remover", new Runnable() {
			public void run() {
				// getSelectedRow returns -1 when nothing is selected, and then Remover does
				// nothing.
				if (tabela.getSelectedRow() >= 0) {
					modeloBalancas.removeRow(tabela.getSelectedRow());
				}
			}
		}));
		pnMult.add(botoesMult, BorderLayout.SOUTH);
		abas.add(pnMult, "Multibalanças");

		final JTextField dirECF = new JTextField(config.getDirECF());
		final JCheckBox usaECF = new JCheckBox("", "true".equals(config.getUsaSPEDECF()));
		final JComboBox tipoExec = new JComboBox(new String[] { "Ao iniciar web connection", "Todos os dias" });
		tipoExec.setSelectedItem(config.getTipExec());
		final JTextField anoECF = new JTextField(config.getAnoImportacaoSpedECF());
		abas.add(painel("pnECF", new Object[] { "Envia tabelas da ECF", usaECF, "Pasta das tabelas", dirECF, "Execução", tipoExec,
				"Ano das tabelas", anoECF, "", botao("Enviar agora", new Runnable() {
					public void run() {
						try {
							// Uses the current text of the host, folder and year fields even if
							// they have not been saved; any error is shown in the dialog.
							EnvioArquivoTabelasECF envio = new EnvioArquivoTabelasECF(true);
							envio.setSkwHost(skwHost.getText());
							envio.setDirPath(dirECF.getText());
							envio.setAnoImportacaoECF(anoECF.getText());
							envio.enviarAgora();
						} catch (Exception e) {
							JOptionPane.showMessageDialog(dialog, e.getMessage());
						}
					}
				}) }), "ECF");

		JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		botoes.add(botao("Salvar", new Runnable() {
			public void run() {
				// Commits the cell being edited so that its value is in the model before it is
				// read; otherwise the last typed value would be lost.
				if (tabela.isEditing()) {
					tabela.getCellEditor().stopCellEditing();
				}
				// Copies every field into config in memory; nothing is written to disk until
				// saveConfigurations.
				config.setPort(porta.getText());
				config.setPortaWebSocket(portaWebSocket.getText());
				config.setSkwHost(skwHost.getText());
				config.setSSLFile(sslFile.getText());
				config.setSSLKey(sslKey.getText());
				config.setTimeOutPrint(timeOutPrint.getText());
				config.setTentativasReimpressao(tentativas.getText());
				config.setImpressaoPacotes(String.valueOf(pacotes.isSelected()));
				config.setIgnoreDefaultPrinter(ignorarPadrao.isSelected());
				config.setIntegrBalanca((String) integrBalanca.getSelectedItem());
				config.setPortaBalanca((String) portaBalanca.getSelectedItem());
				config.setFrequencia(frequencia.getText());
				config.setTimeOut(timeOut.getText());
				config.setUsaPESMULT(String.valueOf(usaMult.isSelected()));
				config.setUsaSPEDECF(String.valueOf(usaECF.isSelected()));
				config.setDirECF(dirECF.getText());
				config.setTipExec((String) tipoExec.getSelectedItem());
				config.setAnoImportacaoSpedECF(anoECF.getText());
				// Scales are written first; if that fails, the return skips saveConfigurations, so
				// the config file is not written and the dialog stays open.
				if (gravaBalancas) {
					try {
						gravarBalancas(modeloBalancas);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(dialog, "Não foi possível gravar as balanças: " + e.getMessage());
						return;
					}
				}
				if (config.saveConfigurations()) {
					// After a successful save a reload file is created, and the message says a
					// restart is needed for the new values.
					SnkLocalAppConfig.createReloadFile();
					JOptionPane.showMessageDialog(dialog, "Configurações salvas. Reinicie o web connection para aplicá-las.");
					dialog.dispose();
				} else {
					JOptionPane.showMessageDialog(dialog, "Não foi possível gravar as configurações.");
				}
			}
		}));
		botoes.add(botao("Cancelar", new Runnable() {
			public void run() {
				dialog.dispose();
			}
		}));

		// Selects the tab whose panel name equals aba; a null aba matches no tab and the first tab
		// stays selected. Every tab panel is given a name, so getName() is never null here.
		for (int i = 0; i < abas.getTabCount(); i++) {
			if (abas.getComponentAt(i).getName().equals(aba)) {
				abas.setSelectedIndex(i);
			}
		}
		dialog.add(abas);
		dialog.add(botoes, BorderLayout.SOUTH);
		dialog.setSize(640, 360);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	/**
	 * Expects an array of alternating label strings and components. An odd length throws
	 * ArrayIndexOutOfBoundsException, and a non-String label throws ClassCastException. A "" label
	 * leaves an empty cell, as the Enviar agora button uses. The grid has two columns with as many
	 * rows as needed and 6-pixel gaps, and it sits in NORTH so rows keep their preferred height.
	 */
	private static JPanel painel(String nome, Object[] rotulosECampos) {
		JPanel grade = new JPanel(new GridLayout(0, 2, 6, 6));
		for (int i = 0; i < rotulosECampos.length; i += 2) {
			grade.add(new JLabel((String) rotulosECampos[i]));
			grade.add((JComponent) rotulosECampos[i + 1]);
		}
		JPanel painel = new JPanel(new BorderLayout());
		painel.setName(nome);
		painel.add(grade, BorderLayout.NORTH);
		return painel;
	}

	private static JButton botao(String texto, final Runnable acao) {
		JButton botao = new JButton(texto);
		// Each click runs the Runnable on the event dispatch thread.
		botao.addActionListener(e -> acao.run());
		return botao;
	}

	/**
	 * Rebuilds the whole list from the table. Each cell is trimmed and null becomes "". Gson then
	 * converts the strings to field types, so useRegex becomes true only for "true"; for example
	 * "" or "sim" gives false.
	 */
	private static void gravarBalancas(DefaultTableModel modelo) throws Exception {
		List<MultBalanca> balancas = new ArrayList<MultBalanca>();
		for (int linha = 0; linha < modelo.getRowCount(); linha++) {
			JsonObject json = new JsonObject();
			for (int i = 0; i < CAMPOS_BALANCA.length; i++) {
				Object valor = modelo.getValueAt(linha, i);
				json.addProperty(CAMPOS_BALANCA[i][0], valor == null ? "" : valor.toString().trim());
			}
			// A nome of "  " trims to "", so that row is dropped.
			if (!json.get("nome").getAsString().isEmpty()) {
				balancas.add(GSON.fromJson(json, MultBalanca.class));
			}
		}
		// Replaces the whole file with a JSON array, the same shape lerBalancasArquivo reads.
		try (Writer writer = new FileWriter(BALANCAS_FILE)) {
			GSON.toJson(balancas, writer);
		}
	}

	/**
	 * Lê as multibalanças de balancas.json, pelo nome; sem o arquivo, o mapa vem vazio.
	 */
	public static Map<String, MultBalanca> lerBalancaJsonMap() {
		// Any read or parse error is printed and turned into an empty map, so to callers a broken
		// file looks the same as a missing one.
		try {
			return lerBalancasArquivo();
		} catch (Exception e) {
			e.printStackTrace();
			return new LinkedHashMap<String, MultBalanca>();
		}
	}

	private static Map<String, MultBalanca> lerBalancasArquivo() throws Exception {
		Map<String, MultBalanca> balancas = new LinkedHashMap<String, MultBalanca>();
		File arquivo = new File(BALANCAS_FILE);
		// A missing file gives an empty map, not an error.
		if (arquivo.exists()) {
			try (Reader reader = new FileReader(arquivo)) {
				List<MultBalanca> lista = GSON.fromJson(reader, new TypeToken<List<MultBalanca>>() {}.getType());
				// Gson returns null for an empty file, hence this check.
				if (lista != null) {
					for (MultBalanca balanca : lista) {
						// Keyed by nome in file order; with duplicate names the later entry
						// replaces the value but keeps the first position.
						balancas.put(balanca.getNome(), balanca);
					}
				}
			}
		}
		return balancas;
	}

	public static void firstTimeInfoWindow() {
		SnkLocalAppConfig config = SnkLocalAppConfig.getInstance();
		JCheckBox naoMostrar = new JCheckBox("Não mostrar esta mensagem novamente");
		JOptionPane.showMessageDialog(null, new Object[] { config.getAppName() + " está em execução.",
				"Use o ícone na barra de menus para configurar ou finalizar o aplicativo.", naoMostrar }, config.getAppName(),
				JOptionPane.INFORMATION_MESSAGE);
		// The preference is persisted only when the box is checked.
		if (naoMostrar.isSelected()) {
			config.setShowInitScreen(false);
			config.saveConfigurations();
		}
	}

	public static void showNoConfigsFileMessage() {
		JOptionPane.showMessageDialog(null, "Não foi encontrado o arquivo lista.tabelas.ecf.conf com a lista das tabelas da ECF.\n"
				+ "Use \"Enviar agora\" na aba ECF das configurações para o primeiro envio.", "Tabelas da ECF", JOptionPane.WARNING_MESSAGE);
	}

	public static String getCubeName() {
		return cubeName;
	}

	public static void setCubeName(String name) {
		cubeName = name;
	}

	public static boolean promptUser() {
		// true only for Yes; closing the dialog counts as No.
		return JOptionPane.showConfirmDialog(null, "Já existe um cubo aberto. Deseja abrir outro?", "Cubo",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Janela onde o cubo é montado; ao fechá-la, outro cubo pode ser aberto sem pergunta.
	 */
	public static Container getRootWindow() {
		// Not shown here; the caller makes the frame visible. Closing disposes the frame, which
		// fires windowClosed and clears cubeName, so the next cube opens without the prompt.
		JFrame frame = new JFrame(SnkLocalAppConfig.getInstance().getAppName());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				cubeName = null;
			}
		});
		return frame;
	}

	/**
	 * Balança do cadastro de multibalanças.
	 */
	public static class MultBalanca {

		/**
		 * Gson fills these fields by name from balancas.json and from the table rows; the names
		 * must stay equal to the keys in CAMPOS_BALANCA.
		 */
		private String nome;
		private String cbxIntegrBalancaMult;
		private String cbxPortaBalancaMult;
		private String frequenciaMult;
		private String databitsMult;
		private String stopbitsMult;
		private String paridadeMult;
		private String ip;
		private String porta;
		/**
		 * The only field that is not a String; in the table it appears as "true" or "false".
		 */
		private boolean useRegex;
		private String regexMult;
		private String inicioMult;
		private String fimMult;
		private String decimalMult;
		private String timeOutMult;
		private String timeEspEstab;
		private String chkLogMult;

		public String getNome() {
			return nome;
		}

		public String getCbxIntegrBalancaMult() {
			return cbxIntegrBalancaMult;
		}

		public String getCbxPortaBalancaMult() {
			return cbxPortaBalancaMult;
		}

		public String getFrequenciaMult() {
			return frequenciaMult;
		}

		public String getDatabitsMult() {
			return databitsMult;
		}

		public String getStopbitsMult() {
			return stopbitsMult;
		}

		public String getParidadeMult() {
			return paridadeMult;
		}

		public String getIp() {
			return ip;
		}

		public String getPorta() {
			return porta;
		}

		public boolean isUseRegex() {
			return useRegex;
		}

		public String getRegexMult() {
			return regexMult;
		}

		public String getInicioMult() {
			return inicioMult;
		}

		public String getFimMult() {
			return fimMult;
		}

		public String getDecimalMult() {
			return decimalMult;
		}

		public String getTimeOutMult() {
			return timeOutMult;
		}

		public String getTimeEspEstab() {
			return timeEspEstab;
		}

		public String getChkLogMult() {
			return chkLogMult;
		}
	}
}
