/*
 * Shows a Swing window that uploads product image files from the local disk to the server, either
 * for one product or for all products. It starts on a warning card, then moves to an importer card
 * with two links. Each link starts a background thread that asks the server which files belong to
 * which product and uploads each one with a separate HTTP request. Progress and failures go to the
 * Swing components through EventQueue.invokeLater. Server replies are Java-serialized maps, and
 * they are read through a stream that accepts only listed classes. Listed local paths that do not
 * exist end up on a final card that names them.
 */
package br.com.meldaria.mge.core.applet.imagem;

import br.com.meldaria.dwf.view.applets.util.AppletBase;
import br.com.meldaria.dwf.view.applets.util.Base64Impl;
import br.com.meldaria.dwf.view.applets.util.JLink;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Holds the single lazily created window, plus optional standalone parameters that replace the
 * applet parameters when they are present.
 */
public class ImportacaoImagemApplet extends AppletBase {

	private static final long serialVersionUID = 2664137786203267202L;

	/**
	 * Names of the only classes the reply stream may resolve, checked in criarObjectInputStream.
	 * Superclass descriptors are resolved through the same hook, so java.lang.Number must be
	 * listed for Integer, Long and the other numeric wrappers to load.
	 */
	private static final Set<String> CLASSES_RETORNO_PERMITIDAS = new HashSet<String>(Arrays.asList(
			"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Short",
			"java.lang.Byte", "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character",
			"java.math.BigDecimal", "java.math.BigInteger", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.Hashtable", "java.util.ArrayList"));

	/**
	 * Created on the first showImportador call and then reused, so its cards, counters and text
	 * keep their state between openings.
	 */
	private ImportacaoImagemFrame importImagemFrame;
	/**
	 * When this map is non-null, getParameter and getUrlBase read only from it and ignore the
	 * applet environment.
	 */
	private Map<String, String> standaloneParams;

	private Image iconImage = null;
	
	public URL iconRefresh;
	public URL iconWarning;
	
	/**
	 * Runs the no-argument constructor first, so the look and feel is set before the map is
	 * stored.
	 */
	public ImportacaoImagemApplet(Map<String, String> standaloneParams) {
		this();
		this.standaloneParams = standaloneParams;
	}

	/**
	 * Tries to use the platform look and feel. If that fails, the stack trace is printed and the
	 * default look and feel stays in effect.
	 */
	public ImportacaoImagemApplet() {
		super();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setIconImage(Image image) {
		iconImage = image;
	}

	/**
	 * Queues the window work through execOnAppletThread instead of running it on the caller's
	 * thread.
	 */
	public void showImportador(final int codProd, final String script) {
		AppletThreadTask task = new AppletThreadTask(new Runnable() {
			public void run() {
				if (importImagemFrame == null) {
					importImagemFrame = new ImportacaoImagemFrame();
				}
				// The product code, refresh script and warning card are reset only when the window
				// is hidden. A call made while the window is already open just brings it forward
				// and keeps the product the user is importing.
				if (!importImagemFrame.isVisible()) {
					importImagemFrame.setCodProdTela(codProd);
					importImagemFrame.setScriptAtualizacaoTela(script);
					importImagemFrame.setLayoutAviso();
				}
				importImagemFrame.setVisible(true);
			}
		});
		execOnAppletThread(task);
	}

	/**
	 * In standalone mode a name missing from the map gives null. Because of that, a missing
	 * "cookie" sends an empty Cookie header value, and a missing "origin" leads to a URL that
	 * begins with "null".
	 */
	@Override
	public String getParameter(String name) {
		if (standaloneParams != null) {
			return standaloneParams.get(name);
		} else {
			return super.getParameter(name);
		}
	}
	
	
	/**
	 * Lays its cards out in a CardLayout. The setLayout methods switch cards using the names that
	 * each createPanel method passes to setName.
	 */
	private class ImportacaoImagemFrame extends JFrame {

		private CardLayout cardLayout;
		private JPanel centerPnlMain;

		private JLabel lblPath;
		private JLabel lblNaoEncontrados;
		private JProgressBar progressBar;
		private JProgressBar progressBarImportacao;
		private String scriptAtualizacao;
		private String scriptAtualizacaoTela;

		private Thread threadSalvamento;
		private Thread threadCarga;
		private JLink linkImportarDeste;
		private JLink linkImportarTodos;

		/**
		 * Product shown on the importer card and sent as codProd when only that product's images
		 * are loaded.
		 */
		private int codProdTela;
		/**
		 * Starts from the server's qtdImagens and drops by one for each list entry, even when the
		 * entry is a directory whose files are uploaded one by one.
		 */
		private int qtdImagensRestantes;
		/**
		 * Reset to zero at each load. A nonzero value at the end of the loop selects the
		 * not-transferred card instead of closing the window.
		 */
		private int qtdImagensNaoTransferidas;

		/**
		 * List entries from the server, each a map with "codProd" and "arquivo" string keys.
		 */
		private ArrayList<Map<String,String>> todasImagens;

		private JTextArea textArquivos;
		private JButton btnCancelar;
		/**
		 * Never reset, so the "Processando imagem" number keeps counting across every import done
		 * through this frame.
		 */
		private Integer qtnImagesProcessadas = 0;

		/**
		 * iconImage is read only here, so setIconImage must be called before the first
		 * showImportador for the icon to take effect.
		 */
		public ImportacaoImagemFrame() {

			setSize(400, 290);
			setLocationRelativeTo(null);
			setTitle("Importação de Imagens");
			setResizable(true);
			if (iconImage != null) {
				setIconImage(iconImage);
			}
			buildGUI();

			addWindowListener(new WindowListener() {

				public void windowActivated(WindowEvent e) {
				}

				public void windowClosed(WindowEvent e) {
				}

				// Closing the window goes through the same cleanup as the bottom button, so any
				// running transfer gets an interrupt.
				public void windowClosing(WindowEvent e) {
					cancelarAcoes();
				}

				public void windowDeactivated(WindowEvent e) {
				}

				public void windowDeiconified(WindowEvent e) {
				}

				public void windowIconified(WindowEvent e) {
				}

				public void windowOpened(WindowEvent e) {
				}

			});
		}

		public void setCodProdTela(int codProd) {
			this.codProdTela = codProd;
		}

		public void setScriptAtualizacaoTela(String script) {
			this.scriptAtualizacaoTela = script;
		}
		
		/**
		 * The warning card is added first, so CardLayout shows it by default before any setLayout
		 * method is called.
		 */
		private void buildGUI() {
			Container c = getContentPane();
			cardLayout = new CardLayout();
			c.setLayout(new BorderLayout());

			centerPnlMain = new JPanel();
			centerPnlMain.setLayout(cardLayout);
			createPanelAviso();
			createPanelMensagens();
			createPanelImportacao();
			createPanelArquivosNaoTransferidos();

			c.add(centerPnlMain, BorderLayout.CENTER);

			JPanel bottomPnlMain = new JPanel(new BorderLayout());
			bottomPnlMain.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
			JPanel bottomPnlCenter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			// Its label switches to "Cancelar" while a file is being sent and back to "Fechar" at
			// the end of a load. In both cases the action is cancelarAcoes.
			btnCancelar = new JButton("Fechar");
			btnCancelar.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					cancelarAcoes();
				}
			});
			progressBar = new JProgressBar();
			progressBar.setVisible(false);
			bottomPnlCenter.add(progressBar);
			bottomPnlCenter.add(btnCancelar);
			bottomPnlMain.add(bottomPnlCenter, BorderLayout.CENTER);

			c.add(bottomPnlMain, BorderLayout.SOUTH);
		}

		private void createPanelMensagens() {
			JPanel centerPnlMsg = new JPanel();
			centerPnlMsg.setName("pnlMsg");
			centerPnlMsg.setLayout(new BorderLayout());
			centerPnlMsg.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			JPanel pnlPath = new JPanel();
			pnlPath.setLayout(new BorderLayout());
			lblPath = new JLabel();
			pnlPath.add(lblPath, BorderLayout.NORTH);
			pnlPath.add(new JLabel(), BorderLayout.CENTER);
			JLabel lblErro = new JLabel("<html>" + "<br>" + "Arquivo não pôde ser encontrado." + "<br>"
					+ "Talvez se encontre em um local de rede não acessível ou não exista mais." + "</html>");
			lblErro.setIcon(new ImageIcon(getClass().getResource("iconErro.png")));
			pnlPath.add(lblErro, BorderLayout.SOUTH);
			centerPnlMsg.add(pnlPath, BorderLayout.NORTH);

			JLabel lblMsg = new JLabel("Para procurar em outro local, clique no botão abaixo.");
			centerPnlMsg.add(lblMsg, BorderLayout.CENTER);
			JPanel pnlPesquisa = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

			centerPnlMsg.add(pnlPesquisa, BorderLayout.SOUTH);
			

			centerPnlMain.add(centerPnlMsg, centerPnlMsg.getName());
		}

		private void createPanelImportacao() {

			JPanel pnlImportacao = new JPanel();
			pnlImportacao.setName("pnlImportador");
			pnlImportacao.setLayout(new GridLayout(7, 1, 5, 5));
			pnlImportacao.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));

			JLabel lblInformacao = new JLabel("<html>"
					+ "Envia os arquivos locais para o servidor para que possam ser acessados em outros locais."
					+ "</html>");

			pnlImportacao.add(lblInformacao);

			// Both links start with no text. setLayoutImportador fills it in each time the
			// importer card is shown, so that the current codProdTela appears in it.
			linkImportarTodos = new JLink("");
			linkImportarTodos.setIcon(new ImageIcon(getClass().getResource("iconImportarTodos.png")));
			linkImportarTodos.setAction(new Runnable() {
				public void run() {
					carregarImagem(true);
				}
			});
			pnlImportacao.add(linkImportarTodos);

			linkImportarDeste = new JLink("");
			linkImportarDeste.setIcon(new ImageIcon(getClass().getResource("iconImportarUm.png")));
			linkImportarDeste.setAction(new Runnable() {
				public void run() {
					carregarImagem(false);
				}
			});
			pnlImportacao.add(linkImportarDeste);

			progressBarImportacao = new JProgressBar();
			progressBarImportacao.setStringPainted(true);
			progressBarImportacao.setVisible(false);
			progressBarImportacao.setIndeterminate(true);
			pnlImportacao.add(progressBarImportacao);

			lblNaoEncontrados = new JLabel();
			pnlImportacao.add(lblNaoEncontrados);

			JLabel lblExtImagem = new JLabel("<html>" + "<font color='red'>"
					+ "Extensões válidas (.jpg, .jpeg, .png, .gif, .bmp)" + "</font></html>");
			pnlImportacao.add(lblExtImagem);

			centerPnlMain.add(pnlImportacao, pnlImportacao.getName());
		}

		private void createPanelArquivosNaoTransferidos() {

			JPanel pnlArquivosNaoTransferidos = new JPanel();
			pnlArquivosNaoTransferidos.setName("pnlNaoTransferidos");
			pnlArquivosNaoTransferidos.setLayout(new BorderLayout());
			pnlArquivosNaoTransferidos.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));

			JLabel lblInformacao = new JLabel("<html>"
					+ "Abaixo se encontra a lista de arquivos que não puderam ser importados."
					+ "<br>Talvez se encontrem em um local de rede não acessível ou não existam mais" + "</html>");

			pnlArquivosNaoTransferidos.add(lblInformacao, BorderLayout.NORTH);

			textArquivos = new JTextArea();
			textArquivos.setEditable(false);
			JScrollPane pnlTextArea = new JScrollPane(textArquivos);
			pnlArquivosNaoTransferidos.add(pnlTextArea, BorderLayout.CENTER);

			centerPnlMain.add(pnlArquivosNaoTransferidos, pnlArquivosNaoTransferidos.getName());
		}

		private void carregarImagem(final boolean todos) {

			threadCarga = new Thread() {
				public void run() {
					try {

						URL urlServlet = null;

						// Cleared at the start of each load, so salvarArquivo runs no per-file
						// script unless the field is set again later.
						ImportacaoImagemFrame.this.scriptAtualizacao = null;

						if (todos) {
							urlServlet = getUrlBase("/mge/imagemImportApplet.mge?acao=carregarTodos");
						} else {
							urlServlet = getUrlBase(
									"/mge/imagemImportApplet.mge?acao=carregarPorProduto&codProd=" + codProdTela);
						}
						URLConnection servletConnection = urlServlet.openConnection();
						// Passes on the browser session cookie so the servlet accepts the request
						// as the logged-in user.
						servletConnection.setRequestProperty("Cookie", getParameter("cookie"));
						servletConnection.setDoInput(true);
						// Disables the links and shows an indeterminate bar before the blocking
						// read below, so the user cannot start a second load while waiting.
						EventQueue.invokeLater(new Runnable() {

							public void run() {
								linkImportarDeste.setEnabled(false);
								linkImportarTodos.setEnabled(false);
								progressBarImportacao.setVisible(true);
								progressBarImportacao.setIndeterminate(true);
								progressBarImportacao.setString("Aguardando resposta...");
							}
						});
						// Blocks until the server answers. An interrupt does not cut this wait
						// short; it is checked only afterwards.
						InputStream inputStream = servletConnection.getInputStream();

						try {
						if (!Thread.currentThread().isInterrupted()) {
							ObjectInputStream ois = criarObjectInputStream(inputStream);
							Map<String, Object> retorno = (Map<String, Object>) ois.readObject();
							ois.close();

							// A server error message is shown, but the code still goes on to read
							// qtdImagens and imagens from the same map. If either is missing, the
							// exception that follows is reported by the catch below.
							if (retorno.get("msgErro") != null) {
								JOptionPane.showMessageDialog(null, retorno.get("msgErro"), "Erro",
										JOptionPane.ERROR_MESSAGE);
							}

							qtdImagensRestantes = (Integer) retorno.get("qtdImagens");
							qtdImagensNaoTransferidas = 0;
							todasImagens = (ArrayList<Map<String, String>>) retorno.get("imagens");

							// The interrupt check before each entry lets a cancel stop the loop
							// between files. The code after the loop still runs and may switch
							// cards or run the refresh script.
							for (int i = 0; i < todasImagens.size(); i++) {
								int nroAnexo = i;
								if (Thread.currentThread().isInterrupted()) {
									break;
								}

								Map<String, String> imagemApplet = todasImagens.get(i);
								BigDecimal codProd = new BigDecimal(imagemApplet.get("codProd"));
								String path = imagemApplet.get("arquivo");
								
								salvarArquivo(codProd, path);
								qtdImagensRestantes--;
								// If the thread is interrupted, sleep throws InterruptedException,
								// which skips the remaining steps and reaches the outer catch.
								Thread.sleep(5);
							}
							btnCancelar.setText("Fechar");
							// Example: if 2 of 10 listed files are missing, the counter ends at 2.
							// The list card is shown with 2 text rows and the window stays open;
							// with 0 missing, the window hides and the links are re-enabled.
							if (qtdImagensNaoTransferidas != 0) {
								setLayoutNaoTransferidos();

							} else {
								setVisible(false);
								setEnabledLinks(true);
								progressBarImportacao.setVisible(false);

							}
							// Runs the screen's refresh script in the hosting page by handing a
							// javascript: URL to the applet context.
							if (scriptAtualizacaoTela != null) {
								URL url = new URL("javascript:eval(\"" + scriptAtualizacaoTela + "\");");
								getAppletContext().showDocument(url);
							}
						}
						} finally {
							inputStream.close();
						}
					} catch (Exception e) {
						EventQueue.invokeLater(new Runnable() {

							public void run() {
								JOptionPane.showMessageDialog(null, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);

							}
						});
					}
				}
			};
			threadCarga.start();

		}

		/**
		 * Interrupts the running threads rather than stopping them. They notice only at their
		 * interrupt checks or at sleep, so a blocked network read finishes first.
		 */
		private void cancelarAcoes() {
			if (threadSalvamento != null) {
				threadSalvamento.interrupt();
			}
			if (threadCarga != null) {
				threadCarga.interrupt();
			}
			setVisible(false);
			progressBar.setVisible(false);
			progressBarImportacao.setVisible(false);
			lblNaoEncontrados.setText("");
			textArquivos.setText("");
			setEnabledLinks(true);
		}

		/**
		 * Refreshes the link texts from codProdTela and then shows the importer card. It is
		 * reached from the warning card's button.
		 */
		public void setLayoutImportador() {
			linkImportarTodos.setText("Importar imagens de todos os produtos.");
			linkImportarTodos.setToolTipText("Importa as imagens de todos os produtos para o servidor");
			linkImportarDeste.setText("Importar as imagens apenas do produto " + codProdTela);
			linkImportarDeste.setToolTipText("Importa para o servidor apenas as imagens do produto " + codProdTela);

			cardLayout.show(centerPnlMain, "pnlImportador");
		}

		public void setLayoutAviso() {
			cardLayout.show(centerPnlMain, "pnlAviso");
		}

		/**
		 * Builds the first card the user sees after each fresh opening. Its only button moves on
		 * to the importer card.
		 */
		public void createPanelAviso() {

			JPanel centerPnlAviso = new JPanel();
			centerPnlAviso.setName("pnlAviso");
			centerPnlAviso.setLayout(new BorderLayout());
			centerPnlAviso.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			// The resource URL is placed directly into the HTML img src, so the label loads the
			// icon from wherever the class was loaded.
			iconWarning = getClass().getResource("iconWarning.png");
			StringBuffer sbHTML = new StringBuffer();
			sbHTML.append("<html>");
			sbHTML.append(" <div align=\"center\">");
			sbHTML.append("\t\t<img align=\"center\"");
			sbHTML.append(" src=\""); 
			sbHTML.append(iconWarning);
			sbHTML.append("\""); 
			sbHTML.append("/>");
			sbHTML.append("<br>");
			sbHTML.append("<p>");
			sbHTML.append("Após concluir esse procedimento para visualizar as imagens na grade, deve ser selecionado o botão <b>Atualizar</b> na aba ");
			sbHTML.append("<b>Imagem Alternativa </p></b>");
			sbHTML.append("</br></html></div>");

			JPanel pnlWarn = new JPanel();
			pnlWarn.setLayout(new BorderLayout());
			JLabel lblAviso = new JLabel(sbHTML.toString());
			pnlWarn.add(lblAviso, BorderLayout.NORTH);
			pnlWarn.add(new JLabel(), BorderLayout.CENTER);
			centerPnlAviso.add(pnlWarn, BorderLayout.NORTH);

			JPanel bottomBtnGotIt = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton btnOkGotIt = new JButton();
			btnOkGotIt = new JButton("Ok, Entendi");
			btnOkGotIt.addActionListener(new ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					setLayoutImportador();
				}
			});
			bottomBtnGotIt.add(btnOkGotIt);
			centerPnlAviso.add(bottomBtnGotIt, BorderLayout.PAGE_END);
			centerPnlMain.add(centerPnlAviso, centerPnlAviso.getName());
		}

		/**
		 * Sets the row count to the number of failed files before showing the card, giving the
		 * text area one line per failure.
		 */
		public void setLayoutNaoTransferidos() {
			textArquivos.setRows(qtdImagensNaoTransferidas);
			cardLayout.show(centerPnlMain, "pnlNaoTransferidos");
		}

		/**
		 * A directory path uploads each plain file directly inside it with the same product code
		 * and does not go into subdirectories. A path that does not exist is counted and listed as
		 * not transferred instead of throwing.
		 */
		private void salvarArquivo(final BigDecimal codProd, final String path) throws Exception {

			InputStream fInput = null;

			OutputStream out = null;

			try {
				final File file = new File(path);
				if (file.exists()) {

					if (file.isDirectory()) {
						File[] arquivos = file.listFiles();
						// listFiles returns null when the directory cannot be read; treating that
						// as empty means nothing is uploaded and nothing is counted as missing.
						if (arquivos == null) {
							arquivos = new File[0];
						}
						for (File arquivo : arquivos) {
							if (arquivo.isFile()) {
								salvarArquivo(codProd, arquivo.getAbsolutePath());
							}
						}
						return;
					}

					// Read before the upload and sent as the length parameter. The progress bar
					// maximum is taken separately from file.length() and cast to int.
					long length = file.length();

					EventQueue.invokeLater(new Runnable() {

						public void run() {
							progressBar.setIndeterminate(false);
							progressBar.setStringPainted(true);
							progressBar.setString("Transferindo...");
							progressBar.setValue(0);
							progressBar.setVisible(true);
							setEnabledLinks(false);
							progressBar.setMaximum((int) file.length());
							btnCancelar.setText("Cancelar");
						}
					});

					fInput = new FileInputStream(file);

					// The path is Base64-encoded with '=' replaced by '@' and line breaks removed,
					// so it fits in a single query parameter and is not changed by query-string
					// parsing.
					String pathEncode = Base64Impl.encode(path.getBytes()).replaceAll("=", "@").replaceAll("\r", "")
							.replaceAll("\n", "").trim();

					StringBuffer parametros = new StringBuffer();
					parametros.append("/mge/imagemImportApplet.mge?acao=salvarImagem&length=").append(length)
							.append("&codProd=").append(codProd).append("&arquivo=").append(pathEncode);

					URL urlServlet = getUrlBase(parametros.toString());
					URLConnection servletConnection = urlServlet.openConnection();
					servletConnection.setRequestProperty("Cookie", getParameter("cookie"));
					servletConnection.setDoOutput(true);
					servletConnection.setDoInput(true);
					out = servletConnection.getOutputStream();
					int contador = 0;

					byte[] buf = new byte[1024];
					int qtdLida = 0;

					// Sends the file in 1024-byte chunks and flushes after each one. Example: a
					// 2500-byte file is read as 1024, 1024 and 452 bytes, and the bar moves to
					// 1024, 2048 and then 2500 out of 2500.
					while ((!Thread.currentThread().isInterrupted()) && ((qtdLida = fInput.read(buf)) != -1)) {
						out.write(buf, 0, qtdLida);
						out.flush();
						contador += qtdLida;
						final int workProgress = contador;
						EventQueue.invokeLater(new Runnable() {

							public void run() {
								progressBar.setValue(workProgress);
							}
						});
						Thread.sleep(5);
					}

					// After an interrupt the server response is not read. The finally block then
					// closes both streams.
					if (!Thread.currentThread().isInterrupted()) {
						EventQueue.invokeLater(new Runnable() {

							public void run() {
								progressBar.setIndeterminate(true);
								progressBar.setString("Aguardando resposta...");
							}
						});

						// Reading the input stream completes the request, so the server's reply
						// can only be read once every chunk has been written.
						out.flush();
						InputStream inputStream = servletConnection.getInputStream();
						Map<String, Object> retorno;
						try {
							ObjectInputStream ois = criarObjectInputStream(inputStream);
							retorno = (Map<String, Object>) ois.readObject();
							ois.close();
						} finally {
							inputStream.close();
						}
						// An error reported by the server is shown, but the file is still counted
						// as processed below.
						if (retorno.get("msgErro") != null) {
							JOptionPane.showMessageDialog(null, retorno.get("msgErro"), "Erro",
									JOptionPane.ERROR_MESSAGE);
						}

						if (scriptAtualizacao != null) {
							URL url = new URL("javascript:eval(\"" + scriptAtualizacao + "\");");
							getAppletContext().showDocument(url);
						}
						qtnImagesProcessadas++;
						final int processadas = qtnImagesProcessadas;
						EventQueue.invokeLater(new Runnable() {

							public void run() {
								progressBar.setVisible(false);
								progressBarImportacao.setString("Processando imagem: "+processadas);
							}
						});
					}
				} else {
					// Copies the counter into a final local so the event-thread update shows the
					// value at this moment, even if later files change the field.
					qtdImagensNaoTransferidas++;
					final int naoTransferidas = qtdImagensNaoTransferidas;
					EventQueue.invokeLater(new Runnable() {

						public void run() {
							lblNaoEncontrados.setText(naoTransferidas + " arquivos não transferidos...");
							textArquivos.setText(
									textArquivos.getText() + "Produto: " + codProd + " arquivo: " + path + String.valueOf('\n'));
						}
					});

				}
			} finally {
				// Closes the file stream and the upload stream whether the transfer finished,
				// failed or was interrupted. A close error is printed and also shown in a dialog.
				try {
					if (fInput != null) {
						fInput.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		/**
		 * Checks each class name in the reply against CLASSES_RETORNO_PERMITIDAS before resolving
		 * it, and rejects any other class with InvalidClassException.
		 */
		private ObjectInputStream criarObjectInputStream(InputStream in) throws IOException {
			return new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String nome = desc.getName();
					// Primitive array names are exactly two characters, '[' followed by a type
					// code such as B for byte. These pass, but arrays of objects have longer names
					// and are rejected unless they are listed.
					boolean arrayPrimitivo = nome.length() == 2 && nome.charAt(0) == '[';
					if (!arrayPrimitivo && !CLASSES_RETORNO_PERMITIDAS.contains(nome)) {
						throw new InvalidClassException(nome, "Classe não permitida no retorno do servidor");
					}
					return super.resolveClass(desc);
				}
			};
		}

		private void setEnabledLinks(boolean enabled) {
			linkImportarDeste.setEnabled(enabled);
			linkImportarTodos.setEnabled(enabled);
		}

		/**
		 * The file argument carries both the servlet path and its query string. On failure the
		 * stack trace is printed and null is returned.
		 */
		@SuppressWarnings("deprecation")
		private URL getUrlBase(String file) throws Exception {
			URL value = null;
			try {
				// In standalone mode the "origin" parameter is prefixed as plain text. Otherwise
				// the protocol, host and port come from the applet code base, and the code base's
				// own path is ignored.
				if (standaloneParams != null) {
					value = new URL(getParameter("origin") + file);
				} else {
					URL codeBaseUrl = getCodeBase();
					value = new URL(codeBaseUrl.getProtocol(), codeBaseUrl.getHost(), codeBaseUrl.getPort(), file);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return value;
		}

	}
}
