/*
 * Drives the web program's login flows over real HTTP through the shared embedded server. Each
 * test builds its own Cliente, so no session passes from one test to another; the TESTE row in the
 * database is the only state they share. Without a session, protected pages, commands and DWR
 * calls must answer with redirects or failure markers. With a session opened through abreSessao,
 * the tests exercise logout, password change, e-mail recovery and PC identification. Tests that
 * change the TESTE password set it back to "teste" at the end, because other tests and classes log
 * in with it.
 */
package br.com.meldaria.dwf;

import static br.com.meldaria.dwf.WebServer.dados;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.dwf.WebServer.Cliente;
import br.com.meldaria.dwf.WebServer.Resposta;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Filtros, login (até onde as strings ocultas deixam), sair, trocar senha, recuperar senha
 * por e-mail, identificar o PC: pelo CommandServlet e pelo DWRController do programa web no Jetty embutido.
 */
public class LoginSessaoWebTest {

	/**
	 * WebServer.start returns at once when the server already exists, so every test class can call
	 * it and only the first call starts the server.
	 */
	@BeforeClass
	public static void sobe() throws Exception {
		WebServer.start();
	}

	@Test
	public void paginaProtegidaSemSessaoVaiParaOLogin() throws Exception {
		Cliente c = new Cliente();
		// Cliente does not follow redirects, so the 302 and its Location header stay visible to
		// the assertions.
		Resposta r = c.get("/system.jsp");
		assertEquals(302, r.status);
		assertTrue(r.header("Location"), r.header("Location").endsWith("/mge/gotoLogin.html"));
		// Without a session, the .scmd command gets the same login redirect, while the DWR call is
		// answered with a marker in its body instead of a redirect.
		r = c.comando("carregar", "carregarTela", dados("idTela", "1"));
		assertTrue(r.header("Location").endsWith("/mge/gotoLogin.html"));
		r = c.dwr(dados("acao", "alterarSenha", "senhaAntiga", "teste", "novaSenha", "x"));
		assertTrue(r.corpo, r.corpo.contains("--loginCheckFail--"));
		r = c.get("/gotoLogin.html");
		assertEquals(200, r.status);
		assertTrue(r.corpo.contains("/mge/login.jsp"));
		assertEquals("no-cache", r.header("Pragma"));
		assertTrue(r.header("Cache-Control"), r.header("Cache-Control").contains("no-store"));
		assertNotNull(r.header("Expires"));
	}

	@Test
	public void paginaDeLoginComLoginScreenTag() throws Exception {
		Resposta r = new Cliente().get("/login.jsp");
		assertEquals(r.corpo, 200, r.status);
		// The check passes on either a form tag in any letter case or the user-name field, so it
		// does not depend on one exact markup.
		assertTrue(r.corpo, r.corpo.toLowerCase().contains("<form") || r.corpo.contains("nomeUsu"));
		assertTrue(r.header("Cache-Control").contains("no-store"));
	}

	@Test
	public void comandoLoginParaNasStringsOcultas() throws Exception {
		// LoginCommand não carrega: o campo estático chama System.getProperty("", "") (strings ocultas vazias).
		String classe = "br.com.meldaria.dwf.view.command.LoginCommand";
		// construida is true only when the LoginCommand class file resolves through the test class
		// loader; the branches below assert a different outcome for each case.
		boolean construida = getClass().getClassLoader().getResource(classe.replace('.', '/') + ".class") != null;
		if (construida) {
			try {
				// Class.forName initializes the class, so a failing static initializer surfaces
				// here as ExceptionInInitializerError, and its cause carries the message checked
				// below.
				Class.forName(classe);
				fail("LoginCommand carregou");
			} catch (ExceptionInInitializerError e) {
				assertEquals("key can't be empty", e.getCause().getMessage());
			}
		}
		Cliente c = new Cliente();
		// In either branch, the DWR login must not lead to system.jsp and must leave no session,
		// which the redirect check at the end confirms.
		Resposta r = c.dwr(dados("acao", "login", "nomeUsu", "SUP", "passUsu", "mge"));
		assertFalse(r.corpo, r.corpo.contains("system.jsp"));
		if (!construida) {
			assertTrue(r.corpo, r.corpo.contains("Comando inválido."));
		}
		assertTrue(c.get("/system.jsp").header("Location").endsWith("/mge/gotoLogin.html"));
	}

	@Test
	public void sairEncerraASessao() throws Exception {
		Cliente c = new Cliente();
		assertEquals(200, c.abreSessao("TESTE", "teste").status);
		assertEquals(null, c.get("/system.jsp").header("Location"));
		// The id is kept because pedido sets jsessionid to null when a Set-Cookie clears it (empty
		// value or Max-Age=0). Restoring it shows that the server ended the old session, not only
		// that the client forgot it.
		String sessao = c.jsessionid;
		Resposta r = c.comando("logout", "logoutModulo", new HashMap<String, String>());
		assertEquals(302, r.status);
		// With a session, logout redirects to a URL containing ri=fsso, while
		// sairSemSessaoVaiParaOLogin covers the case without a session.
		assertTrue(r.header("Location"), r.header("Location").contains("ri=fsso"));
		c.jsessionid = sessao;
		assertTrue(c.get("/system.jsp").header("Location").endsWith("/mge/gotoLogin.html"));
	}

	@Test
	public void sairSemSessaoVaiParaOLogin() throws Exception {
		Resposta r = new Cliente().comando("logout", "logoutModulo", new HashMap<String, String>());
		assertEquals(302, r.status);
		assertTrue(r.header("Location").endsWith("/mge/gotoLogin.html"));
	}

	@Test
	public void trocarSenha() throws Exception {
		Cliente c = new Cliente();
		assertEquals(200, c.abreSessao("TESTE", "teste").status);
		Resposta r = c.dwr(dados("acao", "alterarSenha", "senhaAntiga", "errada", "novaSenha", "nova1"));
		// A wrong current password is rejected, and only a prefix of the message is matched.
		assertTrue(r.corpo, r.corpo.contains("Senha atual n"));
		r = c.dwr(dados("acao", "alterarSenha", "senhaAntiga", "teste", "novaSenha", "nova1"));
		assertTrue(r.corpo, r.corpo.contains("Senha alterada!"));
		// The stored SENHA is read straight from H2 and must not contain the typed text.
		assertFalse("senha guardada como foi digitada", senhaGuardadaDoTeste().contains("nova1"));
		// Fresh clients show that the old password now fails with 403, from the catch in
		// SessaoTeste, and that the new one opens a session.
		assertEquals(403, new Cliente().abreSessao("TESTE", "teste").status);
		assertEquals(200, new Cliente().abreSessao("TESTE", "nova1").status);
		// This call restores "teste" for later logins as TESTE, and its reply is not asserted.
		c.dwr(dados("acao", "alterarSenha", "senhaAntiga", "nova1", "novaSenha", "teste"));
	}

	@Test
	public void recuperarSenhaPorEmail() throws Exception {
		StringBuilder mensagem = new StringBuilder();
		// Port 2525 is opened before the DWR call so the program's mail has a listener to reach.
		// recebeSmtp runs on its own thread and appends the whole dialogue to mensagem.
		try (ServerSocket smtp = new ServerSocket(2525)) {
			Thread t = new Thread(() -> WebServer.recebeSmtp(smtp, mensagem));
			t.start();
			Resposta r = new Cliente().dwr(dados("acao", "recuperarSenha", "nomeUsu", "TESTE"));
			// join waits at most ten seconds. The socket closes when the try block ends, after the
			// reply has been checked.
			t.join(10000);
			assertTrue(r.corpo, r.corpo.contains("success"));
		}
		assertTrue(mensagem.toString(), mensagem.toString().contains("RCPT TO:<teste@localhost>"));
		// The password is the 8 characters after "Nova senha: ", which is 12 characters long; for
		// "Nova senha: Ab3dE6gh" the index lands on "A" and the slice is "Ab3dE6gh".
		int i = mensagem.indexOf("Nova senha: ") + 12;
		String senha = mensagem.substring(i, i + 8);
		assertFalse("senha guardada como foi enviada", senhaGuardadaDoTeste().contains(senha));
		Cliente c = new Cliente();
		assertEquals(200, c.abreSessao("TESTE", senha).status);
		c.dwr(dados("acao", "alterarSenha", "senhaAntiga", senha, "novaSenha", "teste"));

		// A user name with no account gets a reply containing "fail".
		Resposta r = new Cliente().dwr(dados("acao", "recuperarSenha", "nomeUsu", "NINGUEM"));
		assertTrue(r.corpo, r.corpo.contains("fail"));
	}

	/** TSIUSU.SENHA do usuário TESTE. */
	private static String senhaGuardadaDoTeste() throws Exception {
		// This opens the same named in-memory database the server uses; it outlives single
		// connections because start adds DB_CLOSE_DELAY=-1 to the server's URL.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:mgeweb", "sa", "")) {
			// CODUSU 1 is TESTE, the same user ServicosWebTest gets with NOMEUSU TESTE when it
			// loads Usuario 1.
			ResultSet rs = con.createStatement().executeQuery("SELECT SENHA FROM TSIUSU WHERE CODUSU = 1");
			// This expects the row to exist; with no row, getString would throw.
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	public void identificarPC() throws Exception {
		Cliente c = new Cliente();
		assertEquals(200, c.abreSessao("SUP", "mge").status);
		// With IP, name and MAC all sent, the reply must point to system.jsp. The command reads
		// the usuarioLogado attribute that SessaoTeste stores in the session.
		Resposta r = c.dwr(dados("acao", "identificarPC", "infoPC", "linux", "clientIp", "127.0.0.1", "clientName", "pc1", "clientMAC", "00:11:22:33:44:55"));
		assertTrue(r.corpo, r.corpo.contains("/mge/system.jsp"));
		// When only infoPC and clientIp are sent, the reply must mention clientMAC.
		r = c.dwr(dados("acao", "identificarPC", "infoPC", "linux", "clientIp", "127.0.0.1"));
		assertTrue(r.corpo, r.corpo.contains("clientMAC"));
	}
}
