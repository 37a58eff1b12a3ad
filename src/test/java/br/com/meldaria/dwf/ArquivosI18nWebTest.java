/*
 * Tests uploads with DWR progress, downloads, the file viewer page, the attachment helper,
 * dictionary labels and i18n bundles on the embedded server. One SUP client opened in sobe is
 * shared by every test. envia is the generic request helper: it returns status, headers and a body
 * kept as ISO-8859-1 text, so binary downloads round-trip through getBytes. sessao(Cliente)
 * reaches the server-side HttpSession directly, so tests can plant SessionFile objects and inspect
 * attributes. The attachment and wizard-style tests call server classes in-process, placing a
 * proxy request in ThreadLocalWrapper and clearing it in finally.
 */
package br.com.meldaria.dwf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.dwf.WebServer.Cliente;
import br.com.meldaria.dwf.WebServer.Resposta;
import br.com.meldaria.dwf.controller.fileupload.FileUploadManger;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.servlet.LoadedI18nBundles;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.helper.AnexoHelper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

/**
 * Envio com progresso pelo DWR, download, visualizador de arquivos e rótulos do dicionário no modelo
 * postado, pacotes i18n das pastas que o código lê, no programa web do Jetty embutido.
 */
public class ArquivosI18nWebTest {
	/**
	 * Shared SUP client; its session is opened once in sobe and reused by every test, so session
	 * attributes set by one test are visible to the others.
	 */
	private static Cliente sup = new Cliente();

	@BeforeClass
	public static void sobe() throws Exception {
		WebServer.start();
		assertEquals(200, sup.abreSessao("SUP", "mge").status);
		// Only set when absent, so a directory supplied from outside is kept.
		if (System.getProperty("jboss.server.temp.dir") == null) {
			// pasta temporária do servidor, onde SessionFile guarda os arquivos da sessão
			System.setProperty("jboss.server.temp.dir", System.getProperty("java.io.tmpdir"));
		}
	}

	/**
	 * A null body sends a GET with no Content-Type; otherwise a POST with the given type. For
	 * status 400 and above the error stream is read, and when that stream is null the body is left
	 * empty.
	 */
	static Resposta envia(Cliente c, String caminho, String tipo, byte[] corpo) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.start() + "/mge" + caminho).openConnection();
		con.setInstanceFollowRedirects(false);
		if (c.jsessionid != null) {
			con.setRequestProperty("Cookie", "JSESSIONID=" + c.jsessionid);
		}
		if (corpo != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", tipo);
			try (OutputStream out = con.getOutputStream()) {
				out.write(corpo);
			}
		}
		Resposta r = new Resposta();
		r.status = con.getResponseCode();
		r.headers = con.getHeaderFields();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = r.status >= 400 ? con.getErrorStream() : con.getInputStream()) {
			if (in != null) {
				in.transferTo(buf);
			}
		}
		// ISO-8859-1 maps each byte to exactly one char, so callers recover the exact downloaded
		// bytes with getBytes(ISO_8859_1).
		r.corpo = buf.toString(StandardCharsets.ISO_8859_1);
		return r;
	}

	private static HttpSession sessao(Cliente c) {
		// Drops everything from the first dot of the cookie (for example "abc.node0" becomes
		// "abc"), because the MGE session is looked up by the bare id.
		return ModuleMgr.getSingleton().getMgeSession(c.jsessionid.replaceAll("\\..*", "")).getMgeSession();
	}

	@Test
	public void envioProgressoEDownload() throws Exception {
		// 70000 bytes of varying content: byte i is i*31 truncated, so i = 9 gives 279, stored as
		// 23.
		byte[] dados = new byte[70000];
		for (int i = 0; i < dados.length; i++) {
			dados[i] = (byte) (i * 31);
		}
		ByteArrayOutputStream corpo = new ByteArrayOutputStream();
		// Hand-built multipart body: boundary LIMITE, field arquivo and file name dados.bin, with
		// CRLF before the closing delimiter.
		corpo.write("--LIMITE\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\"dados.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		corpo.write(dados);
		corpo.write("\r\n--LIMITE--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// sessionkey is the name under which the upload is stored in the session; it is read back
		// below with FileUploadManger.getFile.
		assertEquals(200, envia(sup, "/fileUpload.mge?sessionkey=anexoTeste", "multipart/form-data; boundary=LIMITE", corpo.toByteArray()).status);
		// A DWR plain-text batch with a single call to UploadMonitor.getUploadInfo; the reply must
		// mention the file name and not contain "erro".
		String dwr = "callCount=1\nc0-scriptName=UploadMonitor\nc0-methodName=getUploadInfo\nc0-id=1_1\nxml=true\n";
		Resposta progresso = envia(sup, "/dwr/exec/UploadMonitor.getUploadInfo.dwr", "text/plain", dwr.getBytes(StandardCharsets.UTF_8));
		assertTrue(progresso.corpo, progresso.corpo.contains("dados.bin") && !progresso.corpo.contains("erro"));
		byte[] recebido = FileUploadManger.getFile(sessao(sup), "anexoTeste");
		assertArrayEquals(dados, recebido);

		// o comando que mostra um arquivo guarda o SessionFile na sessão; o visualizador o entrega
		sessao(sup).setAttribute("arqTeste", SessionFile.createSessionFile("dados.bin", "application/octet-stream", recebido));
		// download=S asks for the raw bytes with a Content-Disposition naming the file, rather
		// than the viewer page.
		Resposta r = envia(sup, "/visualizadorArquivos.mge?chaveArquivo=arqTeste&download=S", null, null);
		assertEquals(200, r.status);
		assertArrayEquals(dados, r.corpo.getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(r.header("Content-Disposition"), r.header("Content-Disposition").contains("dados.bin"));
		// a limpeza roda depois que o corpo foi entregue
		for (int i = 0; i < 50 && sessao(sup).getAttribute("arqTeste") != null; i++) {
			// Polls up to 50 times at 100 ms, about 5 seconds, until the server removes the
			// attribute.
			Thread.sleep(100);
		}
		assertNull(sessao(sup).getAttribute("arqTeste"));
		// An empty chaveArquivo gives 404. The unknown key below only prints its result and
		// asserts nothing.
		assertEquals(404, envia(sup, "/visualizadorArquivos.mge?chaveArquivo=", null, null).status);
		r = envia(sup, "/visualizadorArquivos.mge?chaveArquivo=naoExiste", null, null);
		System.out.println("VIS " + r.status + " " + r.corpo);

		// fileDownload serves the String attribute named by fileName as an attachment, then
		// removes it from the session.
		sessao(sup).setAttribute("notas.txt", "linha 1\nlinha 2");
		r = envia(sup, "/fileDownload.mge?fileName=notas.txt", null, null);
		assertEquals("linha 1\nlinha 2", r.corpo);
		assertEquals("attachment; filename=\"notas.txt\"", r.header("content-disposition"));
		assertNull(sessao(sup).getAttribute("notas.txt"));
		// sem sessão MGE: para o login
		r = envia(new Cliente(), "/fileDownload.mge?fileName=notas.txt", null, null);
		assertTrue(r.header("Location"), r.header("Location").endsWith("/mge/gotoLogin.html"));
	}

	@Test
	public void anexos() throws Exception {
		HttpSession sessao = sessao(sup);
		// The facades from the MGE session are copied into the HTTP session under the Facade keys,
		// and its authentication info is made current for this thread, so AnexoHelper can run here
		// outside a request.
		MGEFrontFacade facade = ModuleMgr.getSingleton().getMgeSession(sup.jsessionid.replaceAll("\\..*", "")).getMgeFrontFacade();
		sessao.setAttribute(Facade.CRUD_FACADE_SESSION, facade.getDWFCrudFacade());
		sessao.setAttribute(Facade.TELA_FACADE_SESSION, facade.getDWFFacade());
		facade.getAuthenticationInfo().makeCurrent();
		// o ajudante roda dentro de um pedido: o usuário logado sai da sessão do pedido da thread
		ThreadLocalWrapper.setRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> "getSession".equals(m.getName()) ? sessao : null));
		// A Jape session wraps the helper calls; finally closes it and clears the proxy request so
		// later code on this thread does not see it.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AnexoHelper anexos = new AnexoHelper();
			byte[] pdf = "%PDF-1.4 anexo de teste".getBytes(StandardCharsets.ISO_8859_1);
			// Mutable HashMap copies are passed because Map.of is immutable. The trailing space in
			// DESCRICAO is deliberate: the lookup key below has no space and must still find the
			// row.
			Map<String, Object> valores = new HashMap<String, Object>(Map.of("CODATA", "77", "TIPO", "W", "DESCRICAO", "Contrato ", "ARQUIVO", "contrato.pdf", "CONTEUDO", pdf));
			anexos.alterarIncluir(sessao, null, valores, true);
			Map<String, Object> chave = Map.of("CODATA", "77", "TIPO", "W", "DESCRICAO", "Contrato");
			Collection<DynamicVO> lista = anexos.carregar(sessao, new HashMap<String, Object>(chave));
			assertEquals(1, lista.size());
			// A PDF file is recorded with TIPOCONTEUDO "P".
			assertEquals("P", lista.iterator().next().asString("TIPOCONTEUDO"));
			try {
				// Inserting the same values a second time must fail with the duplicate-file-name
				// message.
				anexos.alterarIncluir(sessao, null, new HashMap<String, Object>(valores), true);
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Nome de arquivo já existente!"));
			}
			// visualizarAnexo writes the viewer key into the idChaveAnexo attribute of this
			// element; that key then downloads the stored bytes as application/pdf.
			Element chaveAnexo = new Element("chave");
			anexos.visualizarAnexo(sessao, chaveAnexo, new HashMap<String, Object>(chave));
			Resposta r = envia(sup, "/visualizadorArquivos.mge?download=S&chaveArquivo=" + chaveAnexo.getAttributeValue("idChaveAnexo"), null, null);
			assertArrayEquals(pdf, r.corpo.getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("application/pdf", r.header("Content-Type"));
			// regra de tamanho: acima de 1 MB exige expiração em até 30 dias; acima de 5 MB, recusado
			anexos.validar(sessao, 1000, null, "W");
			// 1000 bytes passes, 2 MB fails for lacking an expiration date, and 6 MB fails for
			// exceeding the limit; the ternary selects the expected message by size.
			for (int tamanho : new int[] { 2 * 1024 * 1024, 6 * 1024 * 1024 }) {
				try {
					anexos.validar(sessao, tamanho, null, "W");
					fail();
				} catch (Exception e) {
					assertTrue(e.getMessage(), e.getMessage().contains(tamanho > 5 * 1024 * 1024 ? "ultrapassou o limite" : "sem uma data de expiração"));
				}
			}
			// After the delete, loading by the same key returns an empty collection.
			anexos.excluir(sessao, new HashMap<String, Object>(chave));
			assertTrue(anexos.carregar(sessao, new HashMap<String, Object>(chave)).isEmpty());
		} finally {
			JapeSession.close(hnd);
			ThreadLocalWrapper.setRequest(null);
		}
	}

	/** A página do visualizador: o que ela oferece segue os direitos do usuário; o arquivo fica na sessão para o e-mail. */
	@Test
	public void visualizadorEnviadorArquivo() throws Exception {
		// Each client's own session receives a separate SessionFile marked as sendable by e-mail
		// under the same key, relVendas.
		byte[] pdf = "%PDF-1.4 vendas".getBytes(StandardCharsets.ISO_8859_1);
		Cliente teste = new Cliente();
		Cliente semExportar = new Cliente();
		assertEquals(200, teste.abreSessao("TESTE", "teste").status);
		assertEquals(200, semExportar.abreSessao("SEMEXPORTAR", "semexportar").status);
		// o relatório de um módulo deixa na sessão um PDF que pode ir por e-mail
		for (Cliente c : new Cliente[] { teste, semExportar }) {
			SessionFile arquivo = SessionFile.createSessionFile("vendas.pdf", "application/pdf", pdf);
			arquivo.setCanSendViaEmail(true);
			sessao(c).setAttribute("relVendas", arquivo);
		}
		Resposta r = envia(teste, "/visualizadorArquivos.mge?chaveArquivo=relVendas", null, null);
		assertEquals(200, r.status);
		String base64 = Base64.getEncoder().encodeToString(pdf);
		// For TESTE the page embeds the PDF as Base64, the print, export and e-mail controls, and
		// the session key in a form value.
		for (String t : new String[] { base64, "id=\"imprimir\"", "id=\"exportar\" download=\"vendas.pdf\"", "id=\"email\"", "value=\"relVendas\"" }) {
			assertTrue(t + " em " + r.corpo, r.corpo.contains(t));
		}
		r = envia(semExportar, "/visualizadorArquivos.mge?chaveArquivo=relVendas", null, null);
		// SEMEXPORTAR still gets the embedded PDF, but none of the three controls.
		assertTrue(r.corpo, r.corpo.contains(base64) && !r.corpo.contains("id=\"imprimir\"") && !r.corpo.contains("id=\"exportar\"") && !r.corpo.contains("id=\"email\""));
		// sem o direito de exportar, a planilha não sai pelo download nem pela marca que libera o PDF; o PDF sai
		byte[] planilha = "CODPROD;DESCRPROD\n1;Parafuso\n".getBytes(StandardCharsets.ISO_8859_1);
		// Both flags are tried with a spreadsheet, and the file is stored again before each
		// request. Each reply must show the permission text and none of the sheet's content.
		for (String marca : new String[] { "download=S", "ignoraPodeExportarPdf=S" }) {
			sessao(semExportar).setAttribute("planVendas", SessionFile.createSessionFile("vendas.xls", "application/vnd.ms-excel", planilha));
			r = envia(semExportar, "/visualizadorArquivos.mge?chaveArquivo=planVendas&" + marca, null, null);
			assertTrue(marca + r.corpo, r.corpo.contains("permiss") && !r.corpo.contains("Parafuso"));
		}
		// ignoraPodeExportarPdf=S hands the raw PDF to a user without the export right, while the
		// spreadsheet above was refused.
		r = envia(semExportar, "/visualizadorArquivos.mge?chaveArquivo=relVendas&ignoraPodeExportarPdf=S", null, null);
		assertArrayEquals(pdf, r.corpo.getBytes(StandardCharsets.ISO_8859_1));
		sessao(teste).setAttribute("planVendas", SessionFile.createSessionFile("vendas.xls", "application/vnd.ms-excel", planilha));
		assertArrayEquals(planilha, envia(teste, "/visualizadorArquivos.mge?chaveArquivo=planVendas&download=S", null, null).corpo.getBytes(StandardCharsets.ISO_8859_1));
		// o envio que o formulário da página faz
		StringBuilder mensagem = new StringBuilder();
		// Fake SMTP server on port 2525, the port in the seeded mail configuration that
		// ConfigRelatorioWebTest restores.
		try (java.net.ServerSocket smtp = new java.net.ServerSocket(2525)) {
			Thread t = new Thread(() -> WebServer.recebeSmtp(smtp, mensagem));
			t.start();
			// The e-mail service attaches the session file named by chave; after waiting up to 10
			// s for the receiver thread, the reply must report status 1 and the transcript must
			// show the recipient and the attachment name.
			String resposta = ServicosWebTest.servico(teste, "EnviadorEmailSP.enviarEmail", "<email para=\"compras@distribuidora.local\"><assunto>vendas.pdf</assunto>"
					+ "<mensagem>Segue</mensagem><anexos><anexo chave=\"relVendas\"/></anexos></email>");
			t.join(10000);
			assertTrue(resposta, resposta.contains("status=\"1\""));
		}
		assertTrue(mensagem.toString(), mensagem.toString().contains("RCPT TO:<compras@distribuidora.local>") && mensagem.toString().contains("filename=vendas.pdf"));
	}

	@Test
	public void rotulosDoDicionario() throws Exception {
		// Each model line asks for one label: @field:TABLE.FIELD becomes a lower-case key such as
		// field_tgfpar_nomeparc, @entity:Name becomes entity_parceiro, and #key is looked up as
		// is, echoing the key when it has no translation.
		String modelo = "@field:TGFPAR.NOMEPARC\n@field:TGFGRU.DESCRGRUPOPROD\n@entity:Parceiro\n#mge.boas.vindas\n#sem.traducao\n";
		Resposta r = envia(sup, "/dataDictionaryI18n.mge", "text/plain", modelo.getBytes(StandardCharsets.UTF_8));
		assertEquals(r.corpo, 200, r.status);
		// The reply body is Base64 of UTF-8 key=value lines, in the same order as the model lines.
		assertEquals("field_tgfpar_nomeparc=Nome\nfield_tgfgru_descrgrupoprod=Nome do grupo\nentity_parceiro=Parceiro\nmge.boas.vindas=Bem-vindo\nsem.traducao=sem.traducao",
				new String(Base64.getDecoder().decode(r.corpo.trim()), StandardCharsets.UTF_8));
		// Without a session the request is redirected to the login page.
		r = envia(new Cliente(), "/dataDictionaryI18n.mge", "text/plain", modelo.getBytes(StandardCharsets.UTF_8));
		assertTrue(r.header("Location"), r.header("Location").endsWith("/mge/gotoLogin.html"));
	}

	@Test
	public void pacotesI18n() throws Exception {
		// Reflection reads the private static server field of WebServer to reach the servlet
		// context that LoadedI18nBundles is built from.
		java.lang.reflect.Field f = WebServer.class.getDeclaredField("server");
		f.setAccessible(true);
		ServletContext ctx = ((WebAppContext) ((Server) f.get(null)).getHandler()).getServletContext();
		// Set only when absent, so a version given from outside is kept.
		if (System.getProperty("versao") == null) {
			// versão do servidor (SystemProperties "versao"), de que sai a pasta externa dos pacotes
			System.setProperty("versao", "4.0.0b1");
		}
		LoadedI18nBundles.buildInstance(ctx);
		LoadedI18nBundles bundles = LoadedI18nBundles.getInstance();
		// The required list for exemplo puts cadastros before exemplo itself; the personalized
		// bundle merges their keys under the bundle name as prefix, plus the comum keys.
		assertEquals(List.of("cadastros", "exemplo"), bundles.getRequiredBundlesList("exemplo"));
		JsonObject tudo = bundles.getPersonalizedBundleAsString("pt_BR", "exemplo");
		assertEquals("Salvar", tudo.get("cadastros.salvar").getAsString());
		assertEquals("Exemplo", tudo.get("exemplo.titulo").getAsString());
		assertEquals("OK", tudo.get("comum.ok").getAsString());
		// fora da pasta dos pacotes: recusado
		assertNull(bundles.getBundle("../../../WEB-INF/web", "pt_BR"));
		// An unknown bundle name also returns null.
		assertNull(bundles.getBundle("naoExiste", "pt_BR"));
	}
}
