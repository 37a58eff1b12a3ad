/*
 * Starts the embedded web server once, with a temporary attachments folder, and drives the
 * recipient search and e-mail services that the PDF viewer uses, through the viewer's own client
 * classes. sessao opens a logged-in session with WebServer.Cliente and hands its JSESSIONID to
 * those clients. The mail test runs in a fixed order: it uploads a file into the session, takes
 * the key the upload returns, asks getInfoMessage about that key, and sends it with enviarEmail
 * while a local SMTP listener records the conversation. The only state shared between tests is
 * origem, which sobe sets before any test runs.
 */
package br.com.meldaria.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dwf.WebServer.Cliente;
import br.com.meldaria.mge.core.applet.visualizadorpdf.SearchDestinatarios;
import br.com.meldaria.service.SWServiceInvoker;

import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Destinatários (CRUDServiceProvider.loadRecords) e envio por e-mail (EnviadorEmailSP) como o visualizador de PDF
 * os pede, pelas classes do próprio visualizador e da bandeja (SearchDestinatarios, SWServiceInvoker).
 */
public class EmailPdfWebTest {
	private static String origem;

	@BeforeClass
	public static void sobe() throws Exception {
		// The property is set before WebServer.start() so that attachments saved during the tests
		// land in a fresh temporary folder.
		System.setProperty("mge.anexos.dir", Files.createTempDirectory("anexos").toString());
		origem = "http://127.0.0.1:" + WebServer.start();
	}

	private static String sessao(String usuario, String senha) throws Exception {
		Cliente c = new Cliente();
		// Fails the test at once if login is not answered with 200, so later failures never come
		// from a missing session.
		assertEquals(200, c.abreSessao(usuario, senha).status);
		return c.jsessionid;
	}

	private static DefaultTableModel modelo() {
		// Each search fills a fresh model with these four headers: the tests read the code from
		// column 1, the name from column 2 and the e-mail from column 3.
		return new DefaultTableModel(new Object[] { "", "Código", "Nome", "E-mail" }, 0);
	}

	@Test
	public void pesquisaDestinatarios() throws Exception {
		// The cookie string is passed whole, as JSESSIONID=<id>; the last check below passes an
		// empty string to run the same search without a session.
		SearchDestinatarios busca = new SearchDestinatarios(origem + "/mge", "JSESSIONID=" + sessao("TESTE", "teste"));
		DefaultTableModel m = busca.partnerSearch("distribuidora", modelo());
		assertEquals(1, m.getRowCount());
		assertEquals("7500", m.getValueAt(0, 1));
		assertEquals("compras@distribuidora.local", m.getValueAt(0, 3));
		m = busca.contactSearch("bruno", "7500", modelo());
		assertEquals("bruno@distribuidora.local", m.getValueAt(0, 3));
		// The same contact name searched under partner 1 instead of 7500 yields no rows, so the
		// contact search is limited to the given partner.
		assertEquals(0, busca.contactSearch("bruno", "1", modelo()).getRowCount());
		m = busca.userSearch("teste@", modelo());
		assertEquals("TESTE", m.getValueAt(0, 2));
		// sem sessão o serviço não responde registros: a tabela fica vazia
		assertEquals(0, new SearchDestinatarios(origem + "/mge", "").userSearch("", modelo()).getRowCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void enviaArquivoDaSessao() throws Exception {
		String s = sessao("TESTE", "teste");
		byte[] conteudo = "relatório de vendas".getBytes(StandardCharsets.UTF_8);
		// The file is sent as the raw request body with its byte count in length, and
		// colocarNaSessao=true asks the server to keep it in the session; descricao and arquivo
		// travel encoded by b64.
		HttpURLConnection con = (HttpURLConnection) new URL(origem + "/mge/anexosApplet.mge?acao=salvarAnexo&colocarNaSessao=true&length=" + conteudo.length
				+ "&codAta=1&tipo=N&descricao=" + b64("Vendas") + "&arquivo=" + b64("vendas.txt")).openConnection();
		con.setRequestProperty("Cookie", "JSESSIONID=" + s);
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(conteudo);
		}
		// The reply is a Java-serialized Map, and its "chave" entry is the session key that both
		// service calls below refer to.
		String chave = (String) ((Map<String, Object>) new ObjectInputStream(con.getInputStream()).readObject()).get("chave");

		SWServiceInvoker servico = new SWServiceInvoker(origem, s);
		Document info = servico.call("EnviadorEmailSP.getInfoMessage", "mge", "<infoMessage chave=\"" + chave + "\"></infoMessage>");
		org.w3c.dom.Node corpo = info.getDocumentElement().getFirstChild();
		// The first child of the reply body carries the user's address in its first attribute, and
		// the second child carries the uploaded file name.
		assertEquals("teste@localhost", corpo.getChildNodes().item(0).getAttributes().item(0).getNodeValue());
		assertEquals("vendas.txt", corpo.getChildNodes().item(1).getAttributes().item(0).getNodeValue());

		StringBuilder mensagem = new StringBuilder();
		// The listener is bound before enviarEmail is called, because the assertions below expect
		// the outgoing mail on this port, and try-with-resources closes it once the call is
		// checked.
		try (ServerSocket smtp = new ServerSocket(2525)) {
			// WebServer.recebeSmtp appends what the SMTP client sends into mensagem, and that text
			// is read only after join.
			Thread t = new Thread(() -> WebServer.recebeSmtp(smtp, mensagem));
			t.start();
			Document r = servico.call("EnviadorEmailSP.enviarEmail", "mge", "<email para=\"compras@distribuidora.local\"><assunto><![CDATA[Relatório]]></assunto>"
					+ "<mensagem><![CDATA[Segue o relatório]]></mensagem><anexos validar=\"true\"><anexo chave=\"" + chave + "\"></anexo></anexos></email>");
			// Waits at most 10 s for the SMTP thread; if it is still running, the assertions below
			// see whatever text had arrived by then.
			t.join(10000);
			assertEquals("1", r.getDocumentElement().getAttribute("status"));
		}
		assertTrue(mensagem.toString(), mensagem.toString().contains("RCPT TO:<compras@distribuidora.local>"));
		assertTrue(mensagem.toString(), mensagem.toString().contains("filename=vendas.txt"));
		// The mail body is quoted-printable, so the UTF-8 bytes of the ó in relatório show up as
		// =C3=B3.
		assertTrue(mensagem.toString(), mensagem.toString().contains("relat=C3=B3rio de vendas"));

		// arquivo que não está na sessão: recusado
		Document r = servico.call("EnviadorEmailSP.getInfoMessage", "mge", "<infoMessage chave=\"nenhum\"></infoMessage>");
		// An unknown key gives status 0 and a text message instead of throwing, so the test checks
		// both.
		assertEquals("0", r.getDocumentElement().getAttribute("status"));
		assertEquals("Arquivo não encontrado na sessão: nenhum", r.getDocumentElement().getFirstChild().getTextContent());
	}

	private static String b64(String s) {
		// Replaces the '=' padding with '@'. For example, "vendas.txt" is 10 bytes, which encodes
		// to 16 characters that end in two padding signs and so end in "@@", while "Vendas" (6
		// bytes) has no padding.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)).replace('=', '@');
	}
}
