package br.com.meldaria.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import br.com.meldaria.dwf.WebServer.Cliente;
import br.com.meldaria.snktrayprinter.Bandeja;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import com.meldaria.util.SessionFile;

import com.jidesoft.pivot.PivotDataModel;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * O cubo (.cubeViewer), o visualizador de PDF (.pdfViewer), o envio de anexo (.uploadAnexo), a importação
 * de imagens (.importImage) e a impressão de cheques (.imprimirCheque) pelos ouvintes da bandeja, em modo standalone,
 * contra o programa web, numa tela Xvfb.
 * A janela roda numa JVM filha (com DISPLAY); o teste sobe o Xvfb e confere o que ela relata.
 */
public class JanelasAppletsTest {

	@Test
	public void janelasPelaBandeja() throws Exception {
		// Without Xvfb at this path the test is skipped, not failed.
		assumeTrue("Xvfb ausente", new File("/usr/bin/Xvfb").canExecute());
		// The display number falls between 90 and 189 and depends on the pid: pid 12345 gives 45,
		// so display :135.
		int tela = 90 + (int) (ProcessHandle.current().pid() % 100);
		File saida = new File("target/janelas.log");
		Process xvfb = new ProcessBuilder("/usr/bin/Xvfb", ":" + tela, "-screen", "0", "1280x1024x24", "-nolisten", "tcp").start();
		try {
			// A fixed wait gives Xvfb time to accept clients; no readiness check is made.
			Thread.sleep(1500);
			// The child uses the same java binary and classpath as the test and has headless mode
			// turned off; its output and errors both go to target/janelas.log.
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=false",
					"-cp", System.getProperty("java.class.path"), Janela.class.getName()).redirectErrorStream(true).redirectOutput(saida);
			pb.environment().put("DISPLAY", ":" + tela);
			Process filho = pb.start();
			int rc = filho.waitFor();
			String log = new String(Files.readAllBytes(saida.toPath()), StandardCharsets.UTF_8);
			// On a nonzero exit, the failure message is the last 3000 characters of the log, where
			// confere and printStackTrace write.
			assertEquals(log.substring(Math.max(0, log.length() - 3000)), 0, rc);
		} finally {
			// Xvfb is stopped whether the child passed, failed or threw.
			xvfb.destroy();
		}
	}

	/** A JVM com tela: programa web, bandeja, os pedidos da página e os cliques do usuário. */
	public static class Janela {
		public static void main(String[] args) {
			try {
				janelas();
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(1);
			}
		}

		private static void janelas() throws Exception {
			GraphicsEnvironment.isHeadless();
			File anexos = Files.createTempDirectory("anexos").toFile();
			// Set before the server starts; the upload scenario later reads the stored file back
			// from this folder.
			System.setProperty("mge.anexos.dir", anexos.getPath());
			String origem = "http://127.0.0.1:" + WebServer.start();
			Bandeja.iniciar();
			BigDecimal soma;
			// The expected total is computed straight from the in-memory H2 database the web
			// server uses, which works because both run in this JVM.
			try (Connection con = DriverManager.getConnection("jdbc:h2:mem:mgeweb", "sa", "")) {
				ResultSet rs = con.createStatement().executeQuery("SELECT SUM(CODGRUPO) FROM TSIUSU WHERE CODGRUPO >= 0");
				rs.next();
				soma = rs.getBigDecimal(1);
			}
			// o cubo do relatório 7000, com o parâmetro preenchido, CODGRUPO somado por usuário
			PivotTablePane pivo = abreCubo(origem, "TESTE", "teste");
			Object total = total(pivo);
			// compareTo ignores scale, so a total of 5 matches a sum of 5.00, which equals would
			// reject.
			confere("total geral " + total + " <> " + soma, new BigDecimal(total.toString()).compareTo(soma) == 0);
			File png = new File("target/cube.png");
			png.getParentFile().mkdirs();
			// A capture of the whole virtual screen is kept in target/cube.png for inspection.
			ImageIO.write(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), "png", png);
			fecha();
			// modo de muitos dados (cube.dataType=database): as linhas vão para a base HSQLDB embutida (pasta database), mesmo total
			SnkLocalAppConfig.getInstance().setDataType("database");
			Object base = total(abreCubo(origem, "TESTE", "teste"));
			SnkLocalAppConfig.getInstance().setDataType("ram");
			confere("base embutida " + base, new BigDecimal(base.toString()).compareTo(soma) == 0 && new File("database").list().length > 0);
			fecha();
			try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(new File("database").toPath())) {
				// Sorting paths in reverse order deletes files before their parent folders, so
				// each folder is already empty when it is removed.
				s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
			// recusado: exportar para o Excel sem a permissão (usuário SEMEXPORTAR)
			abreCubo(origem, "SEMEXPORTAR", "semexportar");
			AbstractButton excel = espera(AbstractButton.class, "Exportar para o Excel");
			// doClick runs through invokeLater, because a modal dialog opened by the click would
			// block invokeAndWait until it closed; espera then polls for the message.
			EventQueue.invokeLater(excel::doClick);
			espera(JLabel.class, "Usuário sem permissão para exportar.");
			fecha();
			// a grade da página vira cubo (.cubeViewerGrid): cabeçalho (I), linhas em duas partes (D) e fim (F)
			Cliente g = new Cliente();
			g.abreSessao("TESTE", "teste");
			// The grid is sent as a header (I), two data chunks (D) and an end marker (F); Valor
			// adds up to 150 + 250 + 100 = 500.
			grade(origem, g.jsessionid, "I", "<colunas><coluna label=\"Vendedor\" type=\"S\" index=\"0\"/><coluna label=\"Valor\" type=\"F\" index=\"1\"/><coluna label=\"Data\" type=\"D\" index=\"2\"/></colunas>");
			grade(origem, g.jsessionid, "D", "<linhas><linha><c0>Ana</c0><c1>150</c1><c2>05/01/2020</c2></linha><linha><c0>Beto</c0><c1>250</c1><c2>20/01/2020</c2></linha></linhas>");
			grade(origem, g.jsessionid, "D", "<linhas><linha><c0>Ana</c0><c1>100</c1><c2>10/02/2020</c2></linha></linhas>");
			grade(origem, g.jsessionid, "F", "");
			Object grade = total(espera(PivotTablePane.class, null));
			confere("grade " + grade, new BigDecimal(grade.toString()).intValue() == 500);
			// visão salva pela janela (cubeviewer.mge saveUserConfig); recusado: visão sem nome
			EventQueue.invokeLater(espera(AbstractButton.class, "Salvar a visão atual")::doClick);
			AbstractButton ok = espera(AbstractButton.class, "OK");
			// The name field of the save dialog is found as the text field with 25 columns.
			JTextField nome = todos(SwingUtilities.getWindowAncestor(ok), JTextField.class).stream().filter(t -> t.getColumns() == 25).findFirst().get();
			EventQueue.invokeAndWait(() -> nome.setText(""));
			EventQueue.invokeLater(ok::doClick);
			espera(JLabel.class, "Erro ao salvar a visão: Informe o nome da visão.");
			// The error dialog is closed with its first button before the name is typed again.
			EventQueue.invokeLater(todos(espera(JOptionPane.class, null), AbstractButton.class).get(0)::doClick);
			EventQueue.invokeAndWait(() -> nome.setText("Por vendedor"));
			EventQueue.invokeLater(ok::doClick);
			String visao = "";
			// Polls TSICFG every 500 ms, at most 60 times (30 s), until the saved view holds the
			// name; grade7600 is the resourceID that grade sends.
			for (int i = 0; i < 60 && !visao.contains("Por vendedor"); i++, Thread.sleep(500)) {
				try (Connection con = DriverManager.getConnection("jdbc:h2:mem:mgeweb", "sa", "")) {
					ResultSet rs = con.createStatement().executeQuery("SELECT CONFIG FROM TSICFG WHERE CHAVE = 'grade7600.config'");
					visao = rs.next() ? rs.getString(1) : "";
				}
			}
			confere("visão " + visao, visao.contains("Por vendedor"));
			// "Resultado da consulta" mostra as linhas da consulta agrupadas pelos campos das linhas (Vendedor, Data)
			EventQueue.invokeLater(espera(AbstractButton.class, "Resultado da consulta")::doClick);
			JTable linhas = espera(com.jidesoft.pivot.AggregateTable.class, null);
			// Three data lines give three rows: the first row starts with Ana and the second row's
			// first column is null.
			confere("consulta " + linhas.getValueAt(0, 0) + linhas.getValueAt(1, 0), linhas.getRowCount() == 3 && "Ana".equals(linhas.getValueAt(0, 0)) && linhas.getValueAt(1, 0) == null);
			// Análises > % sobre o total da coluna, base Valor e depois Linhas (a lista traz Linhas, Valor): cada uma soma 100
			for (String col : new String[] { "Valor", "Linhas" }) {
				// 6 minus the name length picks the base in the list Linhas, Valor: "Valor" gives
				// index 1 and "Linhas" gives index 0.
				percentual(6 - col.length());
				List<Object> pct = valores("% " + col, "");
				// The percentages of each column must add up to 100, within 1e-9 for
				// floating-point rounding.
				confere("% " + pct, Math.abs(pct.stream().mapToDouble(v -> ((Number) v).doubleValue()).sum() - 100) < 1e-9);
			}
			// recusado: não sobra coluna de valor sem percentual
			percentual(-1);
			espera(JLabel.class, "Não há campos de valor para esta operação.");
			EventQueue.invokeLater(todos(espera(JOptionPane.class, null), AbstractButton.class).get(0)::doClick);
			// Opções > Agrupar por período > Mensal (cubeviewer.mge changeDateGrouper): a Data vira mês/ano
			EventQueue.invokeLater(espera(AbstractButton.class, "Opções")::doClick);
			EventQueue.invokeLater(espera(AbstractButton.class, "Agrupar por período")::doClick);
			JComboBox<?> tipo = todos(espera(JLabel.class, "Selecione o tipo de agrupamento:").getParent(), JComboBox.class).get(0);
			EventQueue.invokeAndWait(() -> tipo.setSelectedItem("Mensal"));
			EventQueue.invokeLater(espera(AbstractButton.class, "OK")::doClick);
			List<Object> meses = valores("Data", "202001");
			// The TreeSet removes duplicate months and sorts them, so the three dates become
			// exactly [202001, 202002].
			confere("meses " + meses, new java.util.TreeSet<Object>(meses).toString().equals("[202001, 202002]"));
			fecha();
			// cubos predefinidos; a página manda a consulta (com parâmetro $P{P0} no fluxo de caixa, ? no de UF/cidade/bairro),
			// aqui sobre as linhas semeadas
			Object fluxo = predefinido(origem, g.jsessionid, ".cubeFluxoCaixaMatricialSintetico", "SELECT NOMECONTATO, DHCAD, PESO FROM TGFCTT WHERE DHCAD >= $P{P0}",
					"<param type=\"D\" value=\"01/01/2020\"/>");
			confere("fluxo " + fluxo, new BigDecimal(fluxo.toString()).compareTo(new BigDecimal("61.5")) == 0);
			Object bairros = predefinido(origem, g.jsessionid, ".cubeUFCidadeBairro", "SELECT ATIVO, NOMEPARC, COUNT(*) PARCEIROS FROM TGFPAR "
					+ "WHERE CODPARC BETWEEN ? AND ? GROUP BY ATIVO, NOMEPARC", "<param type=\"I\" value=\"0\"/><param type=\"I\" value=\"3\"/>");
			confere("bairros " + bairros, new BigDecimal(bairros.toString()).intValue() == 4);
			// uma coluna inteira com valor nulo (CODVEND 0 vira NULL)
			Object nulos = predefinido(origem, g.jsessionid, ".cubeUFCidadeBairro", "SELECT NOMEPARC, NULLIF(CODVEND, 0) VENDEDOR FROM TGFPAR "
					+ "WHERE CODPARC BETWEEN ? AND ?", "<param type=\"I\" value=\"0\"/><param type=\"I\" value=\"3\"/>");
			confere("vendedor nulo " + nulos, new BigDecimal(nulos.toString()).intValue() == 6);
			// recusado: a página não mandou a consulta
			posta(origem, ".cubeUFCidadeBairro", g.jsessionid, "{\"jsessionid\":\"" + g.jsessionid + "\",\"label\":\"Sem consulta\",\"resourceID\":\"cubo7601\"}", "");
			// Each round also waits inside espera for the text area; the loop runs until the
			// message appears or 60 rounds have passed.
			for (int i = 0; i < 60 && !espera(javax.swing.JTextArea.class, null).getText().contains("falta a consulta"); i++) {
				Thread.sleep(500);
			}
			confere("sem consulta", espera(javax.swing.JTextArea.class, null).getText().contains("falta a consulta"));
			fecha();
			// o anexo enviado pelo ouvinte .uploadAnexo chega à pasta do servidor; arquivo ausente dá chave vazia
			File arq = File.createTempFile("contrato", ".txt");
			Files.write(arq.toPath(), "conteúdo do anexo".getBytes(StandardCharsets.UTF_8));
			Cliente c = new Cliente();
			c.abreSessao("TESTE", "teste");
			String chave = anexo(origem, c.jsessionid, arq.getPath());
			// The key starts with the codAta (10) and tipo (N) sent by anexo, and it is the file
			// name under the attachments folder; the content must match byte for byte.
			confere("chave " + chave, chave.startsWith("10_N_") && Arrays.equals(Files.readAllBytes(arq.toPath()), Files.readAllBytes(new File(anexos, chave).toPath())));
			// A path that does not exist makes the listener answer with an empty body.
			confere("arquivo ausente", anexo(origem, c.jsessionid, "/nao/existe.txt").isEmpty());
			// o PDF do relatório 1 guardado na sessão chega ao visualizador, que o grava e o entrega ao leitor do sistema
			Cliente sup = new Cliente();
			sup.abreSessao("SUP", "mge");
			// The report runs in order: report screen, a first viewMGEReport call, the parameter
			// screen, then viewMGEReport again with P0, which finally answers openMGEReport.
			sup.get("/reportScreen.scmd?programa=br.com.meldaria.core.usuarios");
			Map<String, String> rel = new java.util.LinkedHashMap<String, String>();
			rel.put("acao", "viewMGEReport");
			rel.put("codRel", "1");
			sup.dwr(rel);
			sup.get("/parametros.scmd?idTela=7&codRel=1");
			rel.put("P0", "su");
			String resp = sup.dwr(rel).corpo;
			confere("relatório " + resp, resp.contains("openMGEReport"));
			// Read as ISO-8859-1, the body converts back to the exact bytes.
			byte[] pdf = sup.get("/writePdf.mge?idTela=7&mgereport=1").corpo.getBytes(StandardCharsets.ISO_8859_1);
			// The PDF goes straight into the Jetty session under relPdf, and that key is the one
			// the viewer asks for.
			sessaoJetty(sup.jsessionid).setAttribute("relPdf", SessionFile.createSessionFile("usuarios.pdf", "application/pdf", pdf));
			byte[] visto = visualiza(origem, sup.jsessionid, "relPdf");
			PDDocument doc = PDDocument.load(new ByteArrayInputStream(visto));
			String paginas = doc.getNumberOfPages() + " " + new PDFTextStripper().getText(doc);
			doc.close();
			confere("pdf " + paginas, Arrays.equals(pdf, visto) && paginas.contains("SUP"));
			// recusado: a chave não está na sessão; o servidor responde a página de aviso no lugar do PDF
			String naoHa = new String(visualiza(origem, sup.jsessionid, "naoExiste"), StandardCharsets.UTF_8);
			confere("chave ausente " + naoHa, naoHa.startsWith("<html>") && !naoHa.contains("%PDF"));
			// a imagem do produto 1 (TGFPRO.ENDIMAGEM) vai para TGFPRO.IMAGEM; o produto 7999 não lista nada
			File img = File.createTempFile("produto", ".png");
			ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", img);
			try (Connection con = DriverManager.getConnection("jdbc:h2:mem:mgeweb", "sa", "")) {
				// IMAGEM is cleared, so the poll below only stops when the import has written new
				// bytes.
				con.createStatement().executeUpdate("UPDATE TGFPRO SET ENDIMAGEM = '" + img.getPath() + "', IMAGEM = NULL WHERE CODPROD = 1");
				importa(origem, c.jsessionid, "1");
				byte[] gravada = null;
				for (int i = 0; i < 60 && gravada == null; i++, Thread.sleep(500)) {
					ResultSet rs = con.createStatement().executeQuery("SELECT IMAGEM FROM TGFPRO WHERE CODPROD = 1");
					rs.next();
					gravada = rs.getBytes(1);
				}
				confere("imagem", Arrays.equals(Files.readAllBytes(img.toPath()), gravada));
				importa(origem, c.jsessionid, "7999");
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM TGFPRO WHERE IMAGEM IS NOT NULL");
				rs.next();
				// Only product 1 holds an image, so importing 7999 wrote nothing.
				confere("produto 7999", rs.getInt(1) == 1);
			}
			// o cheque que o módulo financeiro deixou na sessão vai à impressora escolhida na janela
			String financeiro = moduloFinanceiro(origem);
			sessaoJetty(c.jsessionid).setAttribute("cheque1", "PAGUE POR ESTE CHEQUE A QUANTIA DE R$ 10,50");
			cheque(financeiro, c.jsessionid, "cheque1");
			AbstractButton imprimir = espera(AbstractButton.class, "Imprimir cheque");
			String impressora = (String) todos(SwingUtilities.getWindowAncestor(imprimir), JComboBox.class).get(0).getSelectedItem();
			// Jobs are counted before the click, and the loop waits for that count to grow, so the
			// job checked is the new one.
			int impressos = Bandeja.trabalhos(impressora).size();
			EventQueue.invokeLater(imprimir::doClick);
			for (int i = 0; i < 60 && Bandeja.trabalhos(impressora).size() == impressos; i++) {
				Thread.sleep(500);
			}
			List<File> trabalhos = Bandeja.trabalhos(impressora);
			confere("cheque em " + impressora, trabalhos.size() > impressos && new String(Files.readAllBytes(trabalhos.get(trabalhos.size() - 1).toPath()),
					StandardCharsets.ISO_8859_1).contains("PAGUE POR ESTE CHEQUE A QUANTIA DE R$ 10,50"));
			// "Salvar em arquivo": o cheque vai ao arquivo escolhido, ainda que o nome não tenha extensão
			File salvo = new File(Files.createTempDirectory("cheque").toFile(), "cheque");
			cheque(financeiro, c.jsessionid, "cheque1");
			AbstractButton salvar = espera(AbstractButton.class, "Imprimir cheque");
			JComboBox<?> destino = todos(SwingUtilities.getWindowAncestor(salvar), JComboBox.class).get(0);
			EventQueue.invokeAndWait(() -> destino.setSelectedItem("Salvar em arquivo"));
			EventQueue.invokeLater(salvar::doClick);
			javax.swing.JFileChooser escolha = espera(javax.swing.JFileChooser.class, null);
			EventQueue.invokeLater(() -> {
				escolha.setSelectedFile(salvo);
				escolha.approveSelection();
			});
			for (int i = 0; i < 60 && salvo.length() == 0; i++) {
				Thread.sleep(500);
			}
			confere("cheque em arquivo " + salvo, salvo.exists() && new String(Files.readAllBytes(salvo.toPath()), StandardCharsets.ISO_8859_1)
					.contains("PAGUE POR ESTE CHEQUE A QUANTIA DE R$ 10,50"));
			// recusado: a chave não está na sessão
			cheque(financeiro, c.jsessionid, "nenhum");
			espera(JLabel.class, "Erro ao obter JasperPrint: Cheque para impressão não encontrado na sessão: nenhum");
			// The summary goes to the log, and the explicit exit lets the parent's waitFor return
			// with 0 without waiting for threads to end.
			System.out.println("cubo: total " + total + ", exportação recusada, grade " + grade + ", fluxo " + fluxo + ", bairros " + bairros + "; anexo " + chave + "; pdf " + paginas.length() + "; imagem; cheque");
			System.exit(0);
		}

		/** O pedido da página ao ouvinte da bandeja numa outra thread: a janela que ele abre segura a resposta. */
		private static void aoFundo(String caminho, String origem) {
			// The request runs in its own thread, because the listener does not answer while its
			// window is open and the main thread must go on to work that window.
			new Thread(() -> {
				try {
					// The printed path is cut at '?', so every caller passes a path with a query;
					// the reply body is logged once the window closes.
					System.out.println(caminho.substring(0, caminho.indexOf('?')) + " " + Bandeja.get(caminho, origem).body());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}

		private static PivotTablePane abreCubo(String origem, String usuario, String senha) throws Exception {
			Cliente c = new Cliente();
			c.abreSessao(usuario, senha);
			// The JSON is Base64-encoded as ISO-8859-1 and then escaped by Bandeja.url for the
			// query string.
			String params = "{\"jsessionid\":\"" + c.jsessionid + "\",\"codRel\":\"7000\",\"label\":\"Usuários por grupo\",\"resourceID\":\"rel7000\",\"locale\":\"pt_BR\"}";
			aoFundo("/x.cubeViewer?params=" + Bandeja.url(Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.ISO_8859_1))), origem);
			AbstractButton aplicar = espera(AbstractButton.class, "Aplicar");
			// Every formatted parameter field in the dialog is set to zero on the event thread
			// before Aplicar is clicked.
			EventQueue.invokeAndWait(() -> {
				for (JFormattedTextField t : todos(SwingUtilities.getWindowAncestor(aplicar), JFormattedTextField.class)) {
					t.setValue(BigDecimal.ZERO);
				}
			});
			EventQueue.invokeLater(aplicar::doClick);
			return espera(PivotTablePane.class, null);
		}

		/** Análises > "% sobre o total da coluna"; escolhe a coluna base de índice coluna, se >= 0. */
		private static void percentual(int coluna) throws Exception {
			EventQueue.invokeLater(espera(AbstractButton.class, "Análises")::doClick);
			JLabel l = espera(JLabel.class, "% sobre o total da coluna");
			// The label is not a button, so a single left click is sent directly to its first
			// mouse listener.
			EventQueue.invokeLater(() -> l.getMouseListeners()[0].mouseClicked(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
			if (coluna >= 0) {
				JComboBox<?> base = todos(espera(JOptionPane.class, null), JComboBox.class).get(0);
				EventQueue.invokeAndWait(() -> base.setSelectedIndex(coluna));
				EventQueue.invokeLater(espera(AbstractButton.class, "OK")::doClick);
			}
		}

		/** Os valores da coluna nome nas linhas do cubo mostrado, assim que contêm tem (a janela refaz o painel). */
		private static List<Object> valores(String nome, String tem) throws Exception {
			List<Object> v = new ArrayList<Object>();
			// The whole column is read again every 500 ms, up to 60 times, until the list is
			// non-empty and its text contains tem; an empty tem only requires some value, and the
			// last list read is returned even if the condition was never met.
			for (int i = 0; i < 60 && (v.isEmpty() || !v.toString().contains(tem)); i++, Thread.sleep(500)) {
				javax.swing.table.TableModel m = espera(PivotTablePane.class, null).getPivotDataModel().getSource();
				v.clear();
				for (int c = 0; c < m.getColumnCount(); c++) {
					// Only columns whose name equals nome add values; the others skip the row loop
					// at once.
					for (int r = 0; m.getColumnName(c).equals(nome) && r < m.getRowCount(); r++) {
						v.add(m.getValueAt(r, c));
					}
				}
			}
			return v;
		}

		private static void fecha() throws Exception {
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// All windows are disposed, so a later espera cannot return a component from
					// an earlier scenario.
					w.dispose();
				}
			});
			// The empty task returns only after the events posted while disposing have been
			// handled.
			EventQueue.invokeAndWait(() -> {
			});
		}

		/** Campos numéricos na área de dados, os demais nas linhas; devolve o total geral do primeiro. */
		private static Object total(PivotTablePane pivo) throws Exception {
			EventQueue.invokeAndWait(() -> {
				PivotDataModel m = pivo.getPivotDataModel();
				for (PivotField f : m.getFields()) {
					// Each field's name and type is written to the log, for diagnosing a wrong
					// total.
					System.out.println("campo " + f.getName() + " " + f.getType());
					f.setAreaType(Number.class.isAssignableFrom(f.getType()) ? 3 : 0);
				}
				// The area changes only take effect after calculate and fieldsUpdated, both run on
				// the event thread.
				m.calculate();
				pivo.fieldsUpdated();
			});
			// A fixed pause lets the table redraw before it is read.
			Thread.sleep(1000);
			JTable dados = pivo.getDataTable();
			// The grand total is read from the first column of the last row of the data table.
			return dados.getValueAt(dados.getRowCount() - 1, 0);
		}

		/** POST da página ao ouvinte, na sessão da bandeja de nome sessao. */
		private static String posta(String origem, String ouvinte, String sessao, String params, String corpo) throws Exception {
			// The session goes in the ;sessionId= path parameter, and the Origin header carries
			// the web program's address.
			java.net.http.HttpRequest pedido = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://localhost:" + Bandeja.porta + "/x" + ouvinte
					+ ";sessionId=" + sessao + "?params=" + Bandeja.url(Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.ISO_8859_1)))))
					.header("Origin", origem).header("Content-Type", "text/plain").POST(java.net.http.HttpRequest.BodyPublishers.ofString(corpo)).build();
			return java.net.http.HttpClient.newHttpClient().send(pedido, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
		}

		private static void grade(String origem, String sessao, String tipo, String xml) throws Exception {
			String params = "{\"dataType\":\"" + tipo + "\",\"resourceID\":\"grade7600\",\"jsessionid\":\"" + sessao
					+ "\",\"label\":\"Vendas da grade\",\"uid\":\"1\",\"HTML5\":\"S\",\"locale\":\"pt_BR\"}";
			// The XML is sent Base64-encoded as the request body, and dataType tells whether it is
			// the header, a data chunk or the end.
			posta(origem, ".cubeViewerGrid", sessao, params, Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.ISO_8859_1)));
		}

		private static Object predefinido(String origem, String sessao, String ouvinte, String sql, String parametros) throws Exception {
			String params = "{\"jsessionid\":\"" + sessao + "\",\"label\":\"" + ouvinte + "\",\"resourceID\":\"cubo7600\"}";
			String cubo = "<cube><query><select><![CDATA[" + sql + "]]></select><parameters>" + parametros + "</parameters></query></cube>";
			posta(origem, ouvinte, sessao, params, Base64.getEncoder().encodeToString(cubo.getBytes(StandardCharsets.ISO_8859_1)));
			// The windows are closed after the total is read, so the next cube's espera cannot
			// find this pivot.
			Object t = total(espera(PivotTablePane.class, null));
			fecha();
			return t;
		}

		private static String anexo(String origem, String sessao, String arquivo) throws Exception {
			String params = "{\"jsessionid\":\"" + sessao + "\",\"codAta\":\"10\",\"tipo\":\"N\",\"descricao\":\"Contrato\",\"arquivo\":\"" + arquivo + "\"}";
			// The body returned is the attachment key, and it is empty when the file is missing.
			return Bandeja.get("/x.uploadAnexo?params=" + Bandeja.url(Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8))), origem).body();
		}

		/** .pdfViewer com a chave; devolve o arquivo que o visualizador gravou para abrir (visualizadorPDF*.pdf). */
		private static byte[] visualiza(String origem, String sessao, String chave) throws Exception {
			File tmp = new File(System.getProperty("java.io.tmpdir"));
			// Listing the temp folder first means only a visualizadorPDF file created during this
			// call is taken.
			List<String> antes = Arrays.asList(tmp.list());
			String params = "{\"jsessionid\":\"" + sessao + "\",\"label\":\"Usuários\",\"resourceID\":\"rel1\",\"chaveArquivo\":\"" + chave + "\"}";
			aoFundo("/x.pdfViewer?params=" + Bandeja.url(Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8))), origem);
			for (int i = 0; i < 60; i++, Thread.sleep(500)) {
				for (String n : tmp.list()) {
					File f = new File(tmp, n);
					if (n.startsWith("visualizadorPDF") && !antes.contains(n) && f.length() > 0) {
						// A non-zero length does not mean the write is finished, so there is a
						// short wait before reading; any dialogs the viewer opened are then
						// closed.
						Thread.sleep(500);
						fechaDialogos();
						return Files.readAllBytes(f.toPath());
					}
				}
			}
			confere("visualizador não gravou o PDF " + chave, false);
			return null;
		}

		/** O módulo financeiro (contexto /mgefin) não está aqui: um repasse local leva os pedidos dele ao /mge. */
		private static String moduloFinanceiro(String origem) throws Exception {
			com.sun.net.httpserver.HttpServer repasse = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
			repasse.createContext("/mgefin/", t -> {
				// The 8 characters of "/mgefin/" are dropped, so /mgefin/a.mge?x=1 is fetched as
				// <origem>/mge/a.mge?x=1 with the same Cookie header; the reply is always sent
				// with status 200.
				java.net.URLConnection con = new java.net.URL(origem + "/mge/" + t.getRequestURI().toString().substring(8)).openConnection();
				con.setRequestProperty("Cookie", t.getRequestHeaders().getFirst("Cookie"));
				byte[] corpo = con.getInputStream().readAllBytes();
				t.sendResponseHeaders(200, corpo.length);
				t.getResponseBody().write(corpo);
				t.close();
			});
			repasse.start();
			// Port 0 lets the system pick a free port, and the address returned is read from the
			// server after it starts.
			return "http://127.0.0.1:" + repasse.getAddress().getPort();
		}

		private static void cheque(String origem, String sessao, String chaveCheque) {
			// This listener takes plain session|key|printer text, not Base64 JSON.
			aoFundo("/x.imprimirCheque?params=" + Bandeja.url(sessao + "|" + chaveCheque + "|nenhuma"), origem);
		}

		private static void importa(String origem, String sessao, String codProd) throws Exception {
			String params = "{\"jsessionid\":\"" + sessao + "\",\"codProd\":\"" + codProd + "\",\"resourceID\":\"imagens\"}";
			aoFundo("/x.importImage?params=" + Bandeja.url(Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8))), origem);
			AbstractButton ok = espera(AbstractButton.class, "Ok, Entendi");
			// The notice is closed first, and then the label for importing only this product
			// appears.
			EventQueue.invokeAndWait(ok::doClick);
			JLabel link = espera(JLabel.class, "Importar as imagens apenas do produto " + codProd);
			// The label itself is used as its MouseListener, and the click is sent to it directly.
			EventQueue.invokeLater(() -> ((MouseListener) link).mouseClicked(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
			for (int i = 0; i < 60 && link.isShowing(); i++) {
				Thread.sleep(500);
			}
			confere("a janela de importação não fechou", !link.isShowing());
		}

		private static void fechaDialogos() throws Exception {
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					for (JOptionPane p : w.isShowing() ? todos(w, JOptionPane.class) : new ArrayList<JOptionPane>()) {
						System.out.println("diálogo: " + p.getMessage());
						// Only showing windows that contain an option pane are disposed; its
						// message goes to the log.
						w.dispose();
					}
				}
			});
		}

		/** A sessão HTTP do cliente no Jetty, onde o comando que mostra um arquivo guarda o SessionFile. */
		private static javax.servlet.http.HttpSession sessaoJetty(String jsessionid) throws Exception {
			Field f = WebServer.class.getDeclaredField("server");
			f.setAccessible(true);
			WebAppContext webapp = (WebAppContext) ((Server) f.get(null)).getHandler();
			// Jetty cookie values end in a node suffix, for example abc.node0, which is removed to
			// get the id the session handler looks up, here abc.
			return webapp.getSessionHandler().getSession(jsessionid.replaceAll("\\.node\\d+$", ""));
		}

		private static void confere(String msg, boolean ok) {
			if (!ok) {
				// The message goes to the log, and the exit code 1 fails the parent's
				// assertEquals, which then shows the end of the log.
				System.out.println(msg);
				System.exit(1);
			}
		}

		private static String texto(Component c) {
			// A button gives text|tooltip, so a button with no text and the tooltip "Salvar a
			// visão atual" gives "null|Salvar a visão atual" and still matches by its tooltip.
			return c instanceof AbstractButton ? ((AbstractButton) c).getText() + "|" + ((AbstractButton) c).getToolTipText()
					: c instanceof JLabel ? ((JLabel) c).getText() : "";
		}

		private static <T extends Component> T espera(Class<T> tipo, String texto) throws Exception {
			// Polls every window every 500 ms, 120 times (about 60 s); a null texto matches any
			// showing component of the type, and the first match in window and tree order wins.
			for (int i = 0; i < 120; i++) {
				for (Window w : Window.getWindows()) {
					for (T t : todos(w, tipo)) {
						// The text is split on '|' and compared whole, so it must equal the label,
						// the button text or the tooltip exactly.
						if (t.isShowing() && (texto == null || Arrays.asList(texto(t).split("\\|")).contains(texto))) {
							return t;
						}
					}
				}
				Thread.sleep(500);
			}
			confere("não apareceu: " + tipo.getSimpleName() + " " + texto, false);
			return null;
		}

		private static <T> List<T> todos(Component c, Class<T> tipo) {
			List<T> lista = new ArrayList<T>();
			// The search is depth-first and includes c itself, so get(0) is the first match in
			// tree order.
			if (tipo.isInstance(c)) {
				lista.add(tipo.cast(c));
			}
			if (c instanceof Container) {
				for (Component f : ((Container) c).getComponents()) {
					lista.addAll(todos(f, tipo));
				}
			}
			return lista;
		}
	}
}
