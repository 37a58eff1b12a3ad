/*
 * Tests configuration screens and actions through pages, DWR and commands: system parameters,
 * SMTP, modem SMS, reports rendered as PDF, a wizard, DWRUtils calls, the screen cache, whole
 * pages and the hierarchy tree. Each test opens its own SUP session with sessao() and sends maps
 * built by WebServer.dados through Cliente.get, dwr and comando. State that is shared with later
 * tests is restored where it changes: the SMTP row in finally and user.home in finally. The wizard
 * test places the Jetty session into ThreadLocalWrapper while building the Wizard, so the running
 * server can find it.
 */
package br.com.meldaria.dwf;

import static br.com.meldaria.dwf.WebServer.dados;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dwf.WebServer.Cliente;
import br.com.meldaria.dwf.WebServer.Resposta;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.controller.wizard.Wizard;
import br.com.meldaria.dwf.controller.wizard.WizardStep;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import br.com.meldaria.dwf.view.DWRUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Parâmetros do sistema, SMTP, modem/SMS, relatório, assistente, hierarquia, páginas, quadros e
 * caches: pelo CommandServlet, pelo DWR e pelas páginas do programa web no Jetty embutido.
 */
public class ConfigRelatorioWebTest {

	@BeforeClass
	public static void sobe() throws Exception {
		WebServer.start();
	}

	/**
	 * Opens a new SUP client for each call, so no test shares a session with another.
	 */
	private static Cliente sessao() throws Exception {
		Cliente c = new Cliente();
		assertEquals(200, c.abreSessao("SUP", "mge").status);
		return c;
	}

	/** Chamada DWR 1.1 a DWRUtils.metodo com argumentos texto; devolve o script de resposta. */
	private static String dwrUtils(Cliente c, String metodo, String... args) throws Exception {
		// DWR 1.1 plain-call format: a header naming the script, method and call id, then each
		// argument as c0-paramN in order, already typed by the caller (for example
		// "string:dtIni"), then xml=true.
		StringBuilder corpo = new StringBuilder("callCount=1\nc0-scriptName=DWRUtils\nc0-methodName=" + metodo + "\nc0-id=1_1\n");
		for (int i = 0; i < args.length; i++) {
			corpo.append("c0-param").append(i).append("=").append(args[i]).append('\n');
		}
		corpo.append("xml=true\n");
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.start() + "/mge/dwr/exec/DWRUtils."
				+ metodo + ".dwr").openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Cookie", "JSESSIONID=" + c.jsessionid);
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
		}
		String r = new String(con.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		// The reply is read as ISO-8859-1 and URL-decoded; '+' is first escaped to %2B because
		// URLDecoder would otherwise turn a literal plus into a space.
		return URLDecoder.decode(r.replace("+", "%2B"), "ISO-8859-1");
	}

	@Test
	public void parametrosDoSistema() throws Exception {
		Cliente c = sessao();
		// Under module B the page lists this parameter with its seeded value 10; without modulo it
		// is not listed.
		String chave = "mge.qtd.registros.mais.utilizados.pesquisa";
		Resposta r = c.get("/systemParam.scmd?modulo=B");
		assertTrue(r.corpo, r.corpo.contains("id=\"" + chave + "\"") && r.corpo.contains("value=\"10\""));
		assertFalse(r.corpo.contains("mgecom.restringir"));
		// idsCamposAlterados names the changed fields, each changed value is sent under its own
		// name, and idsCampos lists all fields. 7 is saved, while 1.5 is rejected as not an
		// integer.
		r = c.dwr(dados("acao", "sysParam", "idsCamposAlterados", chave, chave, "7", "idsCampos", chave));
		assertTrue(r.corpo, r.corpo.contains("Parâmetros alterados com sucesso."));
		r = c.get("/systemParam.scmd?modulo=B");
		assertTrue(r.corpo, r.corpo.contains("name=\"" + chave + "\" type=\"text\" class=\"text\" value=\"7\""));
		r = c.dwr(dados("acao", "sysParam", "idsCamposAlterados", chave, chave, "1.5", "idsCampos", chave));
		assertTrue(r.corpo, r.corpo.contains("aceita só números inteiros"));
		assertFalse(c.get("/systemParam.scmd").corpo.contains(chave));
	}

	@Test
	public void smtpGravaCarregaETesta() throws Exception {
		Cliente c = sessao();
		// ServerSocket(0) binds a free port for the fake SMTP server. The finally block puts the
		// seeded configuration row back whatever the outcome.
		try (ServerSocket smtp = new ServerSocket(0)) {
			Resposta r = c.get("/configSmtp.scmd");
			assertTrue(r.corpo, r.corpo.contains("cp_serv_smtp"));
			// o valor semeado, sem usuário e senha, carrega os seis campos
			r = c.dwr(dados("acao", "configSmtp", "execute", "0", "idsCampos", "cp_serv_smtp,cp_port_smtp,cp_type_smtp,cp_rem_smtp,cp_usr_smtp,cp_pw_smtp"));
			// execute 0 loads the listed fields, execute 1 saves them and execute 2 sends a test
			// message. The seeded value loads port 2525 and still returns the password field even
			// though it is empty.
			assertTrue(r.corpo, r.corpo.contains("\"2525\"") && r.corpo.contains("cp_pw_smtp"));
			// Saving with every field empty is refused because no server is given.
			r = c.dwr(dados("acao", "configSmtp", "execute", "1", "cp_serv_smtp", "", "cp_port_smtp", "", "cp_type_smtp", "",
					"cp_rem_smtp", "", "cp_usr_smtp", "", "cp_pw_smtp", ""));
			assertTrue(r.corpo, r.corpo.contains("Servidor SMTP deve ser informado!"));
			r = c.dwr(dados("acao", "configSmtp", "execute", "1", "cp_serv_smtp", "localhost", "cp_port_smtp", "" + smtp.getLocalPort(),
					"cp_type_smtp", "P", "cp_rem_smtp", "mge@localhost", "cp_usr_smtp", "mge", "cp_pw_smtp", "Tr3m-h14*"));
			// Saves localhost with the fake server's port, type P and a user and password, which
			// the AUTH check below expects to see.
			assertTrue(r.corpo, r.corpo.contains("Configuração do servidor SMTP confimada!"));
			r = c.dwr(dados("acao", "configSmtp", "execute", "0",
					"idsCampos", "cp_serv_smtp,cp_port_smtp,cp_type_smtp,cp_rem_smtp,cp_usr_smtp"));
			assertTrue(r.corpo, r.corpo.contains("\"" + smtp.getLocalPort() + "\"") && r.corpo.contains("\"mge@localhost\""));
			r = c.dwr(dados("acao", "configSmtp", "execute", "2", "cp_to_smtp", ""));
			assertTrue(r.corpo, r.corpo.contains("Informe e-mail do destinatário para teste!"));
			StringBuilder mensagem = new StringBuilder();
			// The receiver thread starts before the send so it is already accepting; join waits at
			// most 10 s.
			Thread t = new Thread(() -> WebServer.recebeSmtp(smtp, mensagem));
			t.start();
			r = c.dwr(dados("acao", "configSmtp", "execute", "2", "cp_to_smtp", "sup@localhost"));
			t.join(10000);
			assertTrue(r.corpo, r.corpo.contains("E-mail enviado com sucesso!"));
			assertTrue(mensagem.toString(), mensagem.toString().contains("RCPT TO:<sup@localhost>"));
			assertTrue(mensagem.toString(), mensagem.toString().contains("Servidor SMTP configurado corretamente!"));
			// o servidor recebe a senha digitada
			String plain = mensagem.toString().replaceAll("(?s).*AUTH PLAIN\\s(\\S+)\n.*", "$1");
			// The AUTH PLAIN argument decodes to authorization id, user and password separated by
			// NUL bytes, so it must end with the user and the password typed in the save step.
			assertTrue(mensagem.toString(), new String(Base64.getDecoder().decode(plain)).endsWith("\0mge\0Tr3m-h14*"));
			// SMTPS: a conexão começa cifrada, sem EHLO em claro
			c.dwr(dados("acao", "configSmtp", "execute", "1", "cp_serv_smtp", "localhost", "cp_port_smtp", "" + smtp.getLocalPort(),
					"cp_type_smtp", "S", "cp_rem_smtp", "mge@localhost", "cp_usr_smtp", "mge", "cp_pw_smtp", "Tr3m-h14*"));
			// With type S the client starts TLS at once; the fake server only reads plain text, so
			// the send fails and the captured text has no EHLO.
			StringBuilder cifrada = new StringBuilder();
			t = new Thread(() -> WebServer.recebeSmtp(smtp, cifrada));
			t.start();
			r = c.dwr(dados("acao", "configSmtp", "execute", "2", "cp_to_smtp", "sup@localhost"));
			t.join(10000);
			assertFalse(r.corpo, r.corpo.contains("E-mail enviado com sucesso!"));
			assertFalse(cifrada.toString(), cifrada.toString().contains("EHLO"));
		} finally {
			// a configuração da recuperação de senha volta à semeada
			try (Connection con = DriverManager.getConnection(System.getProperty("mge.db.url"), "sa", "")) {
				// The value matches the seeded row: port 2525 and type P, with user and password
				// empty.
				con.createStatement().executeUpdate("UPDATE TSIPAR SET TEXTO = 'localhost:2525;P;mge@localhost;;' WHERE CHAVE = 'MSDSMTPPROP'");
			}
		}
	}

	@Test
	public void modemSms() throws Exception {
		File pasta = Files.createTempDirectory("sms").toFile();
		// The server writes sent SMS lines to sms.txt in this directory; the property is not
		// cleared afterwards.
		System.setProperty("sms.pasta", pasta.getPath());
		Cliente c = sessao();
		Resposta r = c.get("/configModem.scmd");
		assertTrue(r.corpo, r.corpo.contains("portaCOM_modem"));
		r = c.dwr(dados("acao", "configModem", "execute", "2", "cel_modem", "11999990000"));
		// Sending a test SMS before any modem is saved is refused.
		assertTrue(r.corpo, r.corpo.contains("Configure o modem para envio de SMS!"));
		r = c.dwr(dados("acao", "configModem", "execute", "1"));
		// execute 1 answers with a script that refills the port and baud-rate selects, and 57600
		// is among the baud options.
		assertTrue(r.corpo, r.corpo.contains("DWRUtil.removeAllOptions(\\\"portaCOM_modem") && r.corpo.contains("\"57600\""));
		r = c.dwr(dados("acao", "configModem", "execute", "0", "portaCOM_modem", "", "baudRate_modem", "", "pin_modem", ""));
		assertTrue(r.corpo, r.corpo.contains("Não foi encontrada nenhuma porta"));
		// An empty port is refused, while a port, a baud rate and a PIN are accepted.
		r = c.dwr(dados("acao", "configModem", "execute", "0", "portaCOM_modem", "/dev/ttyS0", "baudRate_modem", "9600", "pin_modem", "1234"));
		assertTrue(r.corpo, r.corpo.contains("Configuração do modem confimada!"));
		r = c.dwr(dados("acao", "configModem", "execute", "2", "cel_modem", ""));
		assertTrue(r.corpo, r.corpo.contains("Informe celular do destinatário para teste!"));
		r = c.dwr(dados("acao", "configModem", "execute", "2", "cel_modem", "11999990000"));
		assertTrue(r.corpo, r.corpo.contains("SMS enviado com sucesso!"));
		String sms = new String(Files.readAllBytes(new File(pasta, "sms.txt").toPath()), StandardCharsets.UTF_8);
		// The written line is "modem port@baud", a tab, the number, a tab, then the test text.
		assertTrue(sms, sms.contains("modem /dev/ttyS0@9600\t11999990000\tBI Movel - Modem SMS configurado corretamente!"));
	}

	@Test
	public void relatorioComParametrosEmPdf() throws Exception {
		Cliente c = sessao();
		// Report flow: the report screen for the program, viewMGEReport without parameters asking
		// for the parameter screen, the P0 field on that screen, then with P0 = "su" the report
		// opens and writePdf returns it.
		Resposta r = c.get("/reportScreen.scmd?programa=br.com.meldaria.core.usuarios");
		assertTrue(r.corpo, r.corpo.contains("<td>Usuários</td>") && r.corpo.contains("viewMGEReport"));
		r = c.dwr(dados("acao", "viewMGEReport", "codRel", "1"));
		assertTrue(r.corpo, r.corpo.contains("telaParam") && r.corpo.contains("codRel"));
		r = c.get("/parametros.scmd?idTela=7&codRel=1");
		assertTrue(r.corpo, r.corpo.contains("Nome do usuário contém") && r.corpo.contains("id=\"P0\""));
		r = c.dwr(dados("acao", "viewMGEReport", "codRel", "1", "P0", "su"));
		assertTrue(r.corpo, r.corpo.contains("openMGEReport"));
		r = c.get("/writePdf.mge?idTela=7&mgereport=1");
		assertEquals("application/pdf", r.header("Content-Type"));
		// The PDF bytes are recovered through ISO-8859-1 and parsed with PDFBox; the filter must
		// keep SUP and drop TESTE.
		PDDocument pdf = PDDocument.load(new ByteArrayInputStream(r.corpo.getBytes(StandardCharsets.ISO_8859_1)));
		String texto = new PDFTextStripper().getText(pdf);
		pdf.close();
		assertTrue(texto, texto.contains("SUP") && !texto.contains("TESTE"));
		// An unknown report code and an empty codRel each return their own message rather than a
		// server error.
		r = c.dwr(dados("acao", "viewMGEReport", "codRel", "99"));
		assertTrue(r.corpo, r.corpo.contains("Relatório 99 não cadastrado."));
		r = c.dwr(dados("acao", "viewMGEReport", "codRel", ""));
		assertTrue(r.corpo, r.corpo.contains("Parâmetro obrigatório: codRel"));
	}

	/** A sessão HTTP do cliente no Jetty (o assistente é posto nela como o código do produto o põe). */
	private static HttpSession sessaoJetty(Cliente c) throws Exception {
		Field f = WebServer.class.getDeclaredField("server");
		f.setAccessible(true);
		WebAppContext webapp = (WebAppContext) ((Server) f.get(null)).getHandler();
		// Looks the session up by the cookie with only a trailing ".nodeN" removed, so "abc.node0"
		// becomes "abc"; this differs from the first-dot cut used in ArquivosI18nWebTest.
		return webapp.getSessionHandler().getSession(c.jsessionid.replaceAll("\\.node\\d+$", ""));
	}

	/** Passo de assistente: o conteúdo é o nome; o campo exigido, se houver. */
	public static class Passo implements WizardStep {
		/**
		 * Step name, used both in the rendered content and as getName.
		 */
		private final String nome;
		/**
		 * Name of the field this step requires before moving on, or null when nothing is required.
		 */
		private final String requeridos;

		Passo(String nome, String requeridos) {
			this.nome = nome;
			this.requeridos = requeridos;
		}

		public String getContent() { return "<div>passo " + nome + "</div>"; }
		public String getDescription() { return "Passo " + nome; }
		public String getLabelNextButton() { return "Próximo"; }
		/**
		 * No step declares itself last, and every step allows finish, next and previous.
		 */
		public boolean isLast() { return false; }
		public String getName() { return nome; }
		public String getRequeridFields() { return requeridos; }
		public boolean isVisible() { return true; }
		public boolean canFinish() { return true; }
		public boolean canNext() { return true; }
		public boolean canPrevious() { return true; }
		public void setWizard(Wizard wizard) { }
	}

	/** Bean do assistente. */
	public static class Cadastro {
		/**
		 * Filled from the "nome" request field while the wizard runs; the test reads it back
		 * through getNome.
		 */
		private String nome;

		public String getNome() { return nome; }
		public void setNome(String nome) { this.nome = nome; }
	}

	@Test
	public void assistentePassoAPasso() throws Exception {
		Cliente c = sessao();
		// Before the Wizard object exists the action answers that the wizard is not started.
		Resposta r = c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "0"));
		assertTrue(r.corpo, r.corpo.contains("Wizard: cadastro não iniciado."));
		HttpSession sessao = sessaoJetty(c);
		// The proxy request returns the client's Jetty session from getSession and null for
		// everything else; it is cleared right after the Wizard is built, because only
		// construction needs it.
		ThreadLocalWrapper.setRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? sessao : null));
		Cadastro bean = new Cadastro();
		String[] concluido = new String[1];
		// The step passed to the constructor is "fim"; the lambda records the bean's nome into
		// concluido when the wizard finishes, letting the test see the finish callback ran.
		Wizard wizard = new Wizard("cadastro", "Cadastro", w -> concluido[0] = ((Cadastro) w.getBean()).getNome(), new Passo("fim", null));
		wizard.setBean(bean);
		wizard.addStep(new Passo("um", "nome"));
		wizard.addStep(new Passo("dois", null));
		ThreadLocalWrapper.setRequest(null);
		assertTrue(c.get("/wizard.scmd").corpo.contains("wizard"));
		r = c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "0"));
		// p=0 shows step one with no earlier step to go back to.
		assertTrue(r.corpo, r.corpo.contains("passo um") && r.corpo.contains("canPrev']=s") && r.corpo.contains("\"false\""));
		r = c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "1"));
		// p=1 without nome stops on the step's required field.
		assertTrue(r.corpo, r.corpo.contains("Campo obrigatório não informado: "));
		r = c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "1", "nome", "Ana"));
		assertTrue(r.corpo, r.corpo.contains("passo dois"));
		// Sending nome moves on to step two and copies the value into the bean.
		assertEquals("Ana", bean.getNome());
		r = c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "2"));
		// p=2 returns to step one here, where Bia then replaces Ana.
		assertTrue(r.corpo, r.corpo.contains("passo um"));
		c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "1", "nome", "Bia"));
		r = c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "3"));
		assertTrue(r.corpo, r.corpo.contains("passo fim"));
		// p=3 shows the final step and runs the finish callback with the last name sent.
		assertEquals("Bia", concluido[0]);
		r = c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "4"));
		assertFalse(r.corpo, r.corpo.contains("_handleServerError"));
		r = c.dwr(dados("acao", "wizard", "n", "cadastro", "p", "1"));
		// After p=4 the wizard is gone from the session, so it reports not started again.
		assertTrue(r.corpo, r.corpo.contains("Wizard: cadastro não iniciado."));
	}

	@Test
	public void dwrUtilsECaches() throws Exception {
		Cliente c = sessao();
		String r = dwrUtils(c, "getCurrentDate", "string:dtIni");
		// The reply must include the element id and today's date as DWRUtils.getDate formats it.
		assertTrue(r, r.contains("[\\\"dtIni\\\", \\\"" + DWRUtils.getDate()));
		dwrUtils(c, "setSessionTelaAtiva", "string:15");
		r = dwrUtils(c, "getSessionTelaAtiva", "string:-1");
		assertTrue(r, r.contains("\"15\""));
		// An object argument whose members refer to c0-e1 and c0-e2; the embedded newlines add
		// those two definitions as extra lines of the call body.
		r = dwrUtils(c, "forward", "Object:{numControle:reference:c0-e1, url:reference:c0-e2}\nc0-e1=string:-8456\nc0-e2=string:/configSmtp.scmd");
		assertTrue(r, r.contains("abrirDSWindow") && r.contains("new Widget.ConfigSmtpScreen(-8456") && r.contains("cp_serv_smtp"));
		Resposta x = c.dwr(dados("acao", "removeTelaCache", "idTela", "123"));
		// An id with no cached screen is reported as not in the cache.
		assertTrue(x.corpo, x.corpo.contains("Tela não existe no cache."));
		// pelo DWR um idTela não numérico para antes do comando, com o mapa de erro
		x = c.dwr(dados("acao", "removeTelaCache", "idTela", "abc"));
		// A non-numeric id fails before the command runs, returning the error map with the parse
		// message.
		assertTrue(x.corpo, x.corpo.contains("['erro']") && x.corpo.contains("Character a"));
		x = c.dwr(dados("acao", "clearCache", "idTela", "123"));
		assertFalse(x.corpo, x.corpo.contains("_handleServerError"));
		x = c.dwr(dados("acao", "clearCache", "idTela", ""));
		// clearCache accepts a numeric id, while an empty one gives the missing-parameter message.
		assertTrue(x.corpo, x.corpo.contains("Parâmetro obrigatório: idTela"));
	}

	@Test
	public void paginas() throws Exception {
		Cliente c = sessao();
		Resposta r = c.get("/dwfStandAlone.jsp?idTela=4000");
		assertTrue(r.corpo, r.corpo.contains("lancarTela(4000);"));
		r = c.comando("carregar", "carregarTela", dados("idTela", "4200"));
		// Loading screen 4200 renders an IFRAME for its child 4201 pointing at the SMTP page.
		assertTrue(r.corpo, r.corpo.contains("<IFRAME src=\"/mge/configSmtp.scmd\" id=\"iframe_c-4200_4201\"") && r.corpo.contains("></IFRAME>"));
		String home = System.getProperty("user.home");
		File pasta = Files.createTempDirectory("home").toFile();
		// user.home points at a temporary directory while mge-acesso.properties is written there,
		// and the finally restores the original.
		System.setProperty("user.home", pasta.getPath());
		try {
			r = c.get("/modulos.jsp");
			assertTrue(r.corpo, r.corpo.contains("<a href=\"/mge/system.jsp?mgeSession=") && r.corpo.contains(">MGE</a>"));
			try (FileWriter w = new FileWriter(new File(pasta, "mge-acesso.properties"))) {
				w.write("mge=1\n");
			}
			// With mge=1 in that file SUP loses the MGE link, while TESTE, logged in by the
			// anonymous subclass's initializer, still sees it.
			assertFalse(c.get("/modulos.jsp").corpo.contains("MGE"));
			assertTrue(new Cliente() {{ assertEquals(200, abreSessao("TESTE", "teste").status); }}.get("/modulos.jsp").corpo.contains(">MGE</a>"));
		} finally {
			System.setProperty("user.home", home);
		}
		// Without a session the modules page redirects to login.
		assertTrue(new Cliente().get("/modulos.jsp").header("Location").endsWith("/mge/gotoLogin.html"));
		r = c.get("/system.jsp");
		// The main page shows the title, the menu frame, the user name, launch calls for screens
		// 4000 and 4100, the workspace and the taskbar.
		assertTrue(r.corpo, r.corpo.contains("<title>MGE</title>") && r.corpo.contains("id=\"menuframe\"") && r.corpo.contains("<b> [ SUP ]</b>"));
		assertTrue(r.corpo, r.corpo.contains("onclick=\"javascript:lancarTela(4000);\"") && r.corpo.contains("screens.getScreen(4100).lancarTelaDefault();"));
		assertTrue(r.corpo, r.corpo.contains("id=\"workspace\"") && r.corpo.contains("id=\"taskbar\""));
	}

	@Test
	public void arvoreDaNatureza() throws Exception {
		Cliente c = sessao();
		Resposta r = c.comando("carregar", "carregarTela", dados("idTela", "4000"));
		// The tree shows each nature as "code - name"; the indexOf check below proves 1.01.01 is
		// nested between its parent 1.01 and the next root, 2.
		assertTrue(r.corpo, r.corpo.contains("id=\"treeView_4000\"") && r.corpo.contains(">1.01 - Vendas</a>")
				&& r.corpo.contains(">1.01.01 - Vendas à vista</a>") && r.corpo.contains(">2 - Despesas</a>"));
		// os filhos de 1.01 estão dentro do nó de 1.01
		assertTrue(r.corpo.indexOf("1.01.01 - Vendas") > r.corpo.indexOf("1.01 - Vendas") && r.corpo.indexOf("1.01.01 - Vendas") < r.corpo.indexOf("2 - Despesas"));
		// With render=true the reply rebuilds the treeView and points at row 10100; without
		// render, as for key 20000, it returns the row data with no treeView.
		r = c.dwr(dados("acao", "carregarHierarquia", "idTela", "4000", "primaryKey", "10100", "campoPai", "CODNATPAI", "campoGrau", "GRAU", "render", "true"));
		assertTrue(r.corpo, r.corpo.contains("s0['treeView']"));
		assertTrue(r.corpo, r.corpo.contains("\"c-4000_4003\";") && r.corpo.contains("\"Vendas\";") && r.corpo.contains("\"alterar\";"));
		assertTrue(r.corpo, r.corpo.contains("\"10100\";") && r.corpo.contains("posicionarLinha-Tela:4000"));
		r = c.dwr(dados("acao", "carregarHierarquia", "idTela", "4000", "primaryKey", "20000"));
		assertFalse(r.corpo, r.corpo.contains("treeView") || r.corpo.contains("_handleServerError"));
		assertTrue(r.corpo, r.corpo.contains("\"Despesas\";"));
		// a tela desenhada ficou no cache de documentos da sessão
		r = c.dwr(dados("acao", "removeTelaCache", "idTela", "4000"));
		// Drawing screen 4000 cached it, so the first removal succeeds and the second finds
		// nothing. After reloading, clearCache empties the cache, so the last removal again finds
		// nothing.
		assertTrue(r.corpo, r.corpo.contains("Tela removida do Cache."));
		r = c.dwr(dados("acao", "removeTelaCache", "idTela", "4000"));
		assertTrue(r.corpo, r.corpo.contains("Tela não existe no cache."));
		c.comando("carregar", "carregarTela", dados("idTela", "4000"));
		r = c.dwr(dados("acao", "clearCache", "idTela", "4000"));
		assertFalse(r.corpo, r.corpo.contains("_handleServerError"));
		r = c.dwr(dados("acao", "removeTelaCache", "idTela", "4000"));
		assertTrue(r.corpo, r.corpo.contains("Tela não existe no cache."));
	}

	@Test
	public void hierarquiaRecusaChaveInvalida() throws Exception {
		// A non-numeric primary key is rejected with the invalid screen or key message.
		Resposta r = sessao().dwr(dados("acao", "carregarHierarquia", "idTela", "5", "primaryKey", "abc", "render", "true"));
		assertTrue(r.corpo, r.corpo.contains("Código da tela ou chave inválida."));
	}
}
