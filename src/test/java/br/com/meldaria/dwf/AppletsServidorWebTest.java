/*
 * Runs the server side of the applet endpoints over real HTTP against the embedded server, which
 * is started once for the class. The helper pede sends either raw bytes or a Java-serialized map,
 * with the session cookie when one is given. It decodes the reply by path: a zip entry holding an
 * object for .mgefin, UTF-8 text for service.sbr, and a serialized object for everything else. Any
 * status other than 200 comes back as an Integer. The tests share the server's database and the
 * attachments directory, so writes made by one request are read back by later requests or through
 * direct JDBC.
 */
package br.com.meldaria.dwf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dwf.WebServer.Cliente;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * O lado servidor das applets (cubeviewer.mge, cubo.mge, anexosApplet.mge, imagemImportApplet.mge,
 * impressaoCheque.mgefin, UsuarioSP) no Jetty embutido, com os pedidos e respostas que as applets trocam.
 */
public class AppletsServidorWebTest {
	/**
	 * Temporary directory that the attachment test expects the server to write uploaded files
	 * into; files are looked up in it by the key the server returns.
	 */
	private static File anexos;

	@BeforeClass
	public static void sobe() throws Exception {
		anexos = Files.createTempDirectory("anexos").toFile();
		// The property is set before WebServer.start is called, and the saved-attachment assertion
		// then reads the file from this directory.
		System.setProperty("mge.anexos.dir", anexos.getPath());
		WebServer.start();
	}

	/**
	 * Logs a fresh client in and returns only its JSESSIONID cookie value; the 200 assertion makes
	 * a bad login fail here rather than in a later, harder-to-read assertion.
	 */
	private static String sessao(String usuario, String senha) throws Exception {
		Cliente c = new Cliente();
		assertEquals(200, c.abreSessao(usuario, senha).status);
		return c.jsessionid;
	}

	/** Pedido como as applets o fazem: corpo (mapa serializado ou bytes) e resposta lida como objeto. */
	private static Object pede(String sessao, String caminho, Object corpo) throws Exception {
		// WebServer.start() is called again only for its return value, which is used as the port.
		// Redirects are not followed, so a request without a session surfaces as the 302 status
		// instead of the login page.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.start() + "/mge" + caminho).openConnection();
		con.setInstanceFollowRedirects(false);
		if (sessao != null) {
			con.setRequestProperty("Cookie", "JSESSIONID=" + sessao);
		}
		// With no body nothing is written, so the request stays a GET; obtaining the output stream
		// after setDoOutput(true) makes HttpURLConnection send a POST.
		if (corpo != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				// A byte array is sent verbatim, for uploads and for the bare stream header; any
				// other object is serialized as the applets send their request maps.
				if (corpo instanceof byte[]) {
					out.write((byte[]) corpo);
				} else {
					new ObjectOutputStream(out).writeObject(corpo);
				}
			}
		}
		// Non-200 replies return the Integer status, which lets callers write assertEquals(302,
		// pede(...)) without reading a body.
		if (con.getResponseCode() != 200) {
			return con.getResponseCode();
		}
		try (InputStream in = con.getInputStream()) {
			// The .mgefin reply is a zip archive; its first entry must exist and contains the
			// serialized reply object.
			if (caminho.contains(".mgefin")) {
				ZipInputStream zip = new ZipInputStream(in);
				assertNotNull(zip.getNextEntry());
				return new ObjectInputStream(zip).readObject();
			}
			return caminho.contains("service.sbr") ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : new ObjectInputStream(in).readObject();
		}
	}

	/**
	 * Pairs alternating arguments into a map, so mapa("ACTION", "getMetadata") gives
	 * {ACTION=getMetadata}; keys must be Strings, and an odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static HashMap<String, Object> mapa(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Base64 of the UTF-8 bytes with '=' padding turned into '@', the form the upload URLs use for
	 * descricao and arquivo; a 4-byte input encodes to 8 characters ending in "@@".
	 */
	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)).replace('=', '@');
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cubeViewerMetadadosVisoesEAgrupamento() throws Exception {
		String s = sessao("TESTE", "teste");
		// Resource ids and report code that every cubeviewer call carries; each call copies them
		// into a fresh map and adds its own ACTION, so one action's keys never leak into the next.
		Map<String, Object> ids = mapa("PARAMETER_RESOURCEID", "rel7000.parametros", "CONFIG_RESOURCEID", "rel7000.config",
				"DATEGROUPER_RESOURCEID", "br.com.meldaria.mge.cubo.7000.dategrouping", "COD_REL", "7000");
		Map<String, Object> p = new HashMap<String, Object>(ids);
		p.put("ACTION", "getMetadata");
		Map<String, Object> r = (Map<String, Object>) pede(s, "/cubeviewer.mge", p);
		// The error text is also passed as the assertion message, so a failure shows what the
		// server reported.
		assertNull((String) r.get("ERROR_MESSAGE"), r.get("ERROR_MESSAGE"));
		assertTrue((String) r.get("query"), ((String) r.get("query")).contains("CODGRUPO >= $P{P0}"));
		Map<String, String> param = ((List<Map<String, String>>) r.get("params")).get(0);
		assertEquals("N", param.get("type"));
		assertEquals("Grupo mínimo", param.get("label"));
		// Before any change the date grouping comes back as the Character 'D', not as a String.
		assertEquals('D', r.get("dateGroupingType"));
		assertEquals("Usuário", ((List<Map<String, String>>) r.get("fieldMetaData")).get(0).get("description"));

		// These three actions change stored state (grouper M with optimize on, the user config,
		// the generic view); their replies are ignored, and the getMetadata that follows checks
		// that all three persisted.
		p = new HashMap<String, Object>(ids);
		p.putAll(mapa("ACTION", "changeDateGrouper", "DATE_GROUPER", "M", "DATE_GROUPER_OPTIMIZE", true));
		pede(s, "/cubeviewer.mge", p);
		p = new HashMap<String, Object>(ids);
		p.putAll(mapa("ACTION", "saveUserConfig", "CONFIG", "<config><defaultView/></config>"));
		pede(s, "/cubeviewer.mge", p);
		p = new HashMap<String, Object>(ids);
		p.putAll(mapa("ACTION", "saveGenericPerspective", "CONFIG", "<userView name=\"padrao\"/>"));
		pede(s, "/cubeviewer.mge", p);
		p = new HashMap<String, Object>(ids);
		p.put("ACTION", "getMetadata");
		r = (Map<String, Object>) pede(s, "/cubeviewer.mge", p);
		assertEquals('M', r.get("dateGroupingType"));
		assertEquals(true, r.get("dateGroupingOptimize"));
		assertEquals("<config><defaultView/></config>", r.get("strConfig"));
		// a visão padrão vale para os outros usuários; a configuração do usuário não
		r = (Map<String, Object>) pede(sessao("SEMEXPORTAR", "semexportar"), "/cubeviewer.mge", p);
		// A second user sees the generic view saved by TESTE but receives no strConfig, because
		// that config was saved for TESTE only.
		assertEquals("<userView name=\"padrao\"/>", r.get("strGenericView"));
		assertNull(r.get("strConfig"));

		// An unknown report code still answers 200, with ERROR_MESSAGE set. The same map sent with
		// no session is answered with a redirect instead.
		p.put("COD_REL", "7999");
		r = (Map<String, Object>) pede(s, "/cubeviewer.mge", p);
		assertEquals("Relatório 7999 não cadastrado.", r.get("ERROR_MESSAGE"));
		assertEquals(302, pede(null, "/cubeviewer.mge", p));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cuboExecutaPaginaEGuardaParametros() throws Exception {
		String s = sessao("TESTE", "teste");
		// The list holds the values for the query's ? placeholders in order; here the single
		// BigDecimal zero binds CODGRUPO >= ?.
		ArrayList<Object> valores = new ArrayList<Object>();
		valores.add(BigDecimal.ZERO);
		Map<String, Object> r = (Map<String, Object>) pede(s, "/cubo.mge", mapa("query", "SELECT NOMEUSU, CODGRUPO FROM TSIUSU WHERE CODGRUPO >= ? AND CODUSU IN (0, 1) ORDER BY CODUSU",
				"queryParam", valores, "paramsConfig", "<paramsConfig resourceID=\"rel7000.parametros\"><param fieldName=\"GRUPO\" value=\"0\" type=\"N\"/></paramsConfig>"));
		// The paramsConfig sent with this query records GRUPO = 0 under rel7000.parametros, which
		// the getMetadata below returns as the parameter's value.
		assertNull(r.get("error"));
		assertArrayEquals(new String[] { "NOMEUSU", "CODGRUPO" }, (String[]) r.get("colLabels"));
		// CODGRUPO is reported with the Double type, yet columnIsDouble is false for both columns;
		// its value arrives as 1.0.
		assertArrayEquals(new String[] { "java.lang.String", "java.lang.Double" }, (String[]) r.get("colTypes"));
		assertArrayEquals(new boolean[] { false, false }, (boolean[]) r.get("columnIsDouble"));
		List<Object[]> linhas = (List<Object[]>) r.get("colValues");
		// CODUSU IN (0, 1) ordered by CODUSU yields two rows, and index 1 is the TESTE user.
		assertEquals(2, linhas.size());
		assertArrayEquals(new Object[] { "TESTE", 1.0 }, linhas.get(1));
		// o último valor informado volta nos metadados do relatório
		Map<String, Object> meta = (Map<String, Object>) pede(s, "/cubeviewer.mge", mapa("ACTION", "getMetadata", "COD_REL", "7000",
				"PARAMETER_RESOURCEID", "rel7000.parametros", "CONFIG_RESOURCEID", "x", "DATEGROUPER_RESOURCEID", "x"));
		assertEquals("0", ((List<Map<String, String>>) meta.get("params")).get(0).get("value"));

		// One row per page, so two rows give totalPageCount 2 with page 0 holding SUP. The
		// property is cleared in finally so later queries use the default page size.
		System.setProperty("mge.cubo.linhasPorPagina", "1");
		try {
			r = (Map<String, Object>) pede(s, "/cubo.mge", mapa("query", "SELECT NOMEUSU FROM TSIUSU WHERE CODUSU IN (0, 1) ORDER BY CODUSU"));
		} finally {
			System.clearProperty("mge.cubo.linhasPorPagina");
		}
		assertEquals(2, r.get("totalPageCount"));
		assertEquals(0, r.get("pageIndex"));
		assertEquals("SUP", ((List<Object[]>) r.get("colValues")).get(0)[0]);
		// Later pages are fetched by the resultKey of the first reply plus a pageIndex; that reply
		// carries its rows in compressedColValues rather than colValues.
		Map<String, Object> pagina = (Map<String, Object>) pede(s, "/cubo.mge", mapa("resultKey", r.get("resultKey"), "pageIndex", 1));
		assertEquals(1, pagina.get("pageIndex"));
		// compressedColValues is a GZIP stream of a serialized collection of row arrays.
		Collection<Object[]> resto = (Collection<Object[]>) new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream((byte[]) pagina.get("compressedColValues")))).readObject();
		assertEquals("TESTE", resto.iterator().next()[0]);

		// A bad column returns the exception object itself under "error", and its message names
		// the column.
		r = (Map<String, Object>) pede(s, "/cubo.mge", mapa("query", "SELECT NADA FROM TSIUSU"));
		assertTrue(((Exception) r.get("error")).getMessage().contains("NADA"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anexoEnviadoEChequeDaSessao() throws Exception {
		String s = sessao("TESTE", "teste");
		byte[] conteudo = "conteúdo do anexo".getBytes(StandardCharsets.UTF_8);
		// length must equal the body size: "conteúdo do anexo" is 17 characters but 18 UTF-8
		// bytes, because ú takes two bytes.
		String url = "/anexosApplet.mge?acao=salvarAnexo&length=" + conteudo.length + "&codAta=10&tipo=N&descricao=" + b64("Contrato")
				+ "&arquivo=" + b64("C:\\docs\\contrato.txt");
		Map<String, Object> r = (Map<String, Object>) pede(s, url, conteudo);
		String chave = (String) r.get("chave");
		// The key starts with codAta and tipo and ends with the last component of the Windows
		// path, so C:\docs\contrato.txt becomes "_contrato.txt"; the stored file under that key
		// holds exactly the posted bytes.
		assertTrue(chave, chave.startsWith("10_N_") && chave.endsWith("_contrato.txt"));
		assertArrayEquals(conteudo, Files.readAllBytes(new File(anexos, chave).toPath()));

		r = (Map<String, Object>) pede(s, url + "&colocarNaSessao=true", conteudo);
		chave = (String) r.get("chave");
		assertTrue(chave, chave.startsWith("file://"));
		// The declared length of 99 exceeds the 18 bytes posted, so the server reports an
		// incomplete upload in msgErro.
		r = (Map<String, Object>) pede(s, "/anexosApplet.mge?acao=salvarAnexo&length=99&codAta=10&tipo=N&descricao=" + b64("x") + "&arquivo=" + b64("a.txt"), conteudo);
		assertTrue((String) r.get("msgErro"), ((String) r.get("msgErro")).startsWith("Envio incompleto"));

		// o cheque: o que a sessão guarda sob as chaves (aqui o texto registrado pelo anexo acima)
		r = (Map<String, Object>) pede(s, "/impressaoCheque.mgefin?chaveCheque=" + java.net.URLEncoder.encode(chave, "UTF-8") + "&chaveCopia=nenhuma", null);
		// The cheque reply maps each session key it finds to its value; the key is URL-encoded
		// because it contains "://". An unknown chaveCheque yields the "erro" message instead.
		assertEquals("contrato.txt:text/plain", r.get(chave));
		assertNull(r.get("erro"));
		r = (Map<String, Object>) pede(s, "/impressaoCheque.mgefin?chaveCheque=nenhum&chaveCopia=nenhuma", null);
		assertEquals("Cheque para impressão não encontrado na sessão: nenhum", r.get("erro"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void imagensDeProdutos() throws Exception {
		String s = sessao("TESTE", "teste");
		// Direct JDBC to the in-memory H2 database the server uses, so updates made here are seen
		// by the server, and its writes can be read back.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:mgeweb", "sa", "")) {
			// Gives product 1 an image path; both loads below then expect exactly one image.
			con.createStatement().executeUpdate("UPDATE TGFPRO SET ENDIMAGEM = 'C:\\img\\1.png' WHERE CODPROD = 1");
			Map<String, Object> r = (Map<String, Object>) pede(s, "/imagemImportApplet.mge?acao=carregarPorProduto&codProd=1", null);
			assertEquals(1, r.get("qtdImagens"));
			assertEquals("C:\\img\\1.png", ((List<Map<String, String>>) r.get("imagens")).get(0).get("arquivo"));
			assertEquals(1, ((Map<String, Object>) pede(s, "/imagemImportApplet.mge?acao=carregarTodos", null)).get("qtdImagens"));
			// length=3 matches the three posted bytes, which must end up in the IMAGEM column of
			// product 1.
			r = (Map<String, Object>) pede(s, "/imagemImportApplet.mge?acao=salvarImagem&length=3&codProd=1&arquivo=" + b64("C:\\img\\1.png"), new byte[] { 1, 2, 3 });
			assertNull(r.get("msgErro"));
			ResultSet rs = con.createStatement().executeQuery("SELECT IMAGEM FROM TGFPRO WHERE CODPROD = 1");
			rs.next();
			assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
			// Saving an image for a product code with no row returns msgErro rather than an HTTP
			// error.
			r = (Map<String, Object>) pede(s, "/imagemImportApplet.mge?acao=salvarImagem&length=3&codProd=7999&arquivo=" + b64("x"), new byte[] { 1, 2, 3 });
			assertEquals("Produto 7999 não encontrado.", r.get("msgErro"));
		}
	}

	@Test
	public void permissaoDeExportar() throws Exception {
		// como o CubePanel: POST só com o cabeçalho de um ObjectOutputStream
		ByteArrayOutputStream vazio = new ByteArrayOutputStream();
		// flush writes only the ObjectOutputStream stream header, so the POST body has no object
		// after it.
		new ObjectOutputStream(vazio).flush();
		// The XML reply carries S for a user with the export right and N for SEMEXPORTAR.
		String r = (String) pede(sessao("TESTE", "teste"), "/service.sbr?serviceName=UsuarioSP.usuarioLogadoPodeExportarPDF", vazio.toByteArray());
		assertTrue(r, r.contains("<responseBody>S</responseBody>"));
		r = (String) pede(sessao("SEMEXPORTAR", "semexportar"), "/service.sbr?serviceName=UsuarioSP.usuarioLogadoPodeExportarPDF", vazio.toByteArray());
		assertTrue(r, r.contains("<responseBody>N</responseBody>"));
	}
}
