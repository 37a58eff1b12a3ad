/*
 * Checks the search, grid, column, print, filter and per-user screen configuration actions of
 * screen 5000 by sending DWR calls and commands through WebServer.Cliente sessions. Each test
 * begins with abre, which logs in, draws the screen and, if asked, applies the filter without
 * criterion so the grid holds the six seeded products. Within a test, each call relies on the
 * state the earlier ones left in the session: sort order, current page, selected row, saved filter
 * or stored configuration. contem asserts substrings of the returned script or HTML, while
 * liveGrid and ler reach LiveGridController directly over HttpURLConnection.
 */
package br.com.meldaria.dwf;

import static br.com.meldaria.dwf.WebServer.dados;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dwf.WebServer.Cliente;
import br.com.meldaria.dwf.WebServer.Resposta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pesquisa, grade, colunas e impressão da grade, filtros e configuração da tela por usuário,
 * na tela 5000 (produtos, mge-seed.sql), pelo CommandServlet e pelo DWR no Jetty embutido.
 */
public class GradePesquisaWebTest {

	@BeforeClass
	public static void sobe() throws Exception {
		// Only the server is needed here; the port is fetched again from WebServer.start()
		// wherever a URL is built.
		WebServer.start();
	}

	/** Sessão do usuário com a tela 5000 desenhada (como tela.jsp) e, se pedido, o filtro sem critério aplicado. */
	private static Cliente abre(String usuario, String senha, boolean aplica) throws Exception {
		Cliente c = new Cliente();
		assertEquals(200, c.abreSessao(usuario, senha).status);
		// Every later DWR action on screen 5000 works on the screen this command loads into the
		// session.
		c.comando("carregar", "carregarTela", dados("idTela", "5000", "body", "1"));
		if (aplica) {
			// indFiltro -1 applies the empty filter; the six-record count and a known product
			// confirm the grid is populated before the test goes on.
			contem(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "1", "indFiltro", "-1"), "6 registro(s)", "ARROZ 5KG");
		}
		return c;
	}

	private static String dwr(Cliente c, String... kv) throws Exception {
		// dados turns the alternating key/value arguments into the request parameters, and only
		// the response body is kept.
		return c.dwr(dados(kv)).corpo;
	}

	private static void contem(String corpo, String... textos) {
		for (String t : textos) {
			// The failure message includes the whole body, so a missing fragment can be located in
			// the test output.
			assertTrue(t + " em " + corpo, corpo.contains(t));
		}
	}

	/** Chamada DWR 1.1 a LiveGridController (parâmetros "tipo:valor"), com o cookie da sessão. */
	private static String liveGrid(Cliente c, String metodo, String... params) throws Exception {
		// Builds the DWR 1.1 plain-text body: one call, with script name, method name and call id,
		// and then one c0-paramN line per argument, numbered from 0 in the given order.
		StringBuilder corpo = new StringBuilder("callCount=1\nc0-scriptName=LiveGridController\nc0-methodName=" + metodo + "\nc0-id=1_1\n");
		for (int i = 0; i < params.length; i++) {
			corpo.append("c0-param").append(i).append('=').append(params[i]).append('\n');
		}
		// The call goes to the /mge/dwr/exec path for LiveGridController.<metodo> and uses the
		// same session cookie as the Cliente, so it sees the grid that earlier DWR actions
		// prepared.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.start() + "/mge/dwr/exec/LiveGridController."
				+ metodo + ".dwr").openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Cookie", "JSESSIONID=" + c.jsessionid);
		con.setRequestProperty("Content-Type", "text/plain");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
		}
		return ler(con);
	}

	private static String ler(HttpURLConnection con) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Reads the error stream for status 400 and above, so an error page is returned as text
		// and checked like any other body instead of raising an exception.
		try (InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
			in.transferTo(buf);
		}
		// ISO-8859-1 turns each byte into one character, so decoding never fails whatever charset
		// the server used.
		return buf.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void pesquisa() throws Exception {
		Cliente c = abre("SUP", "mge", false);
		// Opens the search on field c-5000_5003 (the unit); the script must name the code field,
		// the description column and the receiving field.
		contem(dwr(c, "acao", "pesquisa", "nroDs", "5000", "idChave", "c-5000_5003"), "['nameFieldCod']=s", "DESCRVOL", "['receptor']=s");
		// An empty value lists every unit, five records, with the code and its description in
		// adjacent cells.
		contem(dwr(c, "acao", "aplicaPesquisa", "idChave", "c-5000_5003", "valor", ""), "5 registro(s)", "<td>Q1</td><td>PACOTE</td>");
		String r = dwr(c, "acao", "ordenaGridPesquisa", "coluna", "DESCRVOL");
		// Sorting on DESCRVOL orders the units by description, so CAIXA comes before FARDO and
		// FARDO before UNIDADE in the text.
		assertTrue(r, r.indexOf("CAIXA") < r.indexOf("FARDO") && r.indexOf("FARDO") < r.indexOf("UNIDADE"));
		contem(dwr(c, "acao", "navegadorGridPesquisa", "page", "1"), "P\\u00E1gina 1 de 1");
		contem(dwr(c, "acao", "campoDisplayPesquisa", "idLinha", "2", "receptor", "c-5000_5003", "nameFieldCod", "CODVOL"), "\"Q2\"");
		// Without nameFieldCod, and later without idChave or with a non-numeric nroDs, the command
		// answers with an error message instead of data; these lines check that text.
		contem(dwr(c, "acao", "campoDisplayPesquisa", "idLinha", "2", "receptor", "c-5000_5003"), "Nome do campo de c");
		contem(dwr(c, "acao", "pesquisa", "nroDs", "5000"), "Nome do campo n");
		contem(dwr(c, "acao", "pesquisa", "nroDs", "x", "idChave", "c-5000_5003"), "Id de tela ou id do campo inv");
		contem(dwr(c, "acao", "pesquisaStatica", "idTela", "5000"), "Nome do campo n");
		// a descrição do código digitado; um código sem registro deixa a descrição vazia (o comando não dá mensagem)
		contem(dwr(c, "acao", "obtemDescricao", "idTela", "5000", "source", "c-5000_5003", "c-5000_5003", "Q2"), "\"display-c-5000_5003\"", "\"FARDO\"");
		contem(dwr(c, "acao", "obtemDescricao", "idTela", "5000", "source", "c-5000_5003", "c-5000_5003", "ZZ"),
				"\"display-c-5000_5003\";s3.id=s7;var s8=0;s3.status=s8;var s9=\"\"");
	}

	@Test
	public void grade() throws Exception {
		Cliente c = abre("SUP", "mge", true);
		// a unidade mostra código e descrição do registro ligado (UnidadeGrade.DESCRVOL) e ordena pela descrição
		String r = dwr(c, "acao", "ordenaGridTela", "tabela", "grid:5000", "coluna", "CODVOL");
		// The unit column is shown as "code - description", and the first sort on CODVOL puts Q2 -
		// FARDO before Q1 - PACOTE, so ordering follows the description.
		assertTrue(r, r.indexOf("<td>Q2 - FARDO</td>") > 0 && r.indexOf("Q2 - FARDO") < r.indexOf("Q1 - PACOTE"));
		r = dwr(c, "acao", "ordenaGridTela", "tabela", "grid:5000", "coluna", "CODVOL");
		// A second sort on the same column reverses the order, so UNIDADE now comes before PACOTE
		// and the FARDO rows drop off page 1.
		assertTrue(r, r.indexOf("UN - UNIDADE") > 0 && r.indexOf("UN - UNIDADE") < r.indexOf("Q1 - PACOTE") && !r.contains("FARDO"));
		// a linha escolhida na página 2 (ids pelo índice no conjunto) é a marcada
		dwr(c, "acao", "setPageGridTela", "tabela", "grid:5000", "page", "2");
		dwr(c, "acao", "setLinhaGrid", "idTela", "5000", "idLinha", "tela:5000_4");
		// setLinhaGrid picked tela:5000_4 while page 2 was shown, and that row comes back marked
		// selected when page 2 is drawn again.
		contem(dwr(c, "acao", "setPageGridTela", "tabela", "grid:5000", "page", "2"), "<tr id=\\\"tela:5000_4\\\" class=\\\"row0 selected");
		contem(dwr(c, "acao", "setPageGridTela", "tabela", "grid:5000", "page", "2"), "P\\u00E1gina 2 de 2", "SAL 1KG");
		// Leaving out page makes the command return a message about the page number instead of a
		// page.
		contem(dwr(c, "acao", "setPageGridTela", "tabela", "grid:5000"), "mero da p");
		contem(dwr(c, "acao", "navegadorGridTela", "tabela", "grid:5000", "desloc", "first"), "P\\u00E1gina 1 de 2");
		contem(dwr(c, "acao", "navegadorGridTela", "tabela", "grid:5000", "desloc", "x"), "deslocamento inv");
		r = dwr(c, "acao", "ordenaGridTela", "tabela", "grid:5000", "coluna", "DESCRPROD");
		// Sorting on DESCRPROD leaves the products in alphabetical order; the row checked next is
		// picked against this order.
		assertTrue(r, r.indexOf("ACUCAR") < r.indexOf("ARROZ") && r.indexOf("ARROZ") < r.indexOf("CAFE"));
		dwr(c, "acao", "setLinhaGrid", "idTela", "5000", "idLinha", "tela:5000_1");
		dwr(c, "acao", "checkBoxGrid", "idTela", "5000", "nomeGrid", "5000", "idLinha", "tela:5000_1", "check", "true");
		// The live grid output marks row tela:5000_1 as both selected and checked, and it includes
		// the row count the client script reads.
		contem(dwr(c, "acao", "liveGrid", "idTela", "5000", "idLinha", "2"), "row1 selected checked", "ARROZ", "['numRows']=s");
		// a grade de detalhe do registro corrente (o produto 1: CX e DZ), com a tela de detalhe carregada
		c.comando("carregar", "carregarTela", dados("idTela", "5006", "ischild", "1", "body", "1"));
		// codGrid 5006 names the detail grid; without it the command answers with the missing-grid
		// message checked on the next line.
		contem(dwr(c, "acao", "recarregarGrid", "idTela", "5000", "codGrid", "5006"), "2 registro(s)", "<td>CX</td>", "<td>DZ</td>");
		contem(dwr(c, "acao", "recarregarGrid", "idTela", "5000"), "ID do grid n");
		// rolagem da grade viva pelo LiveGridController
		contem(liveGrid(c, "getDataTable", "string:5000", "number:40", "number:0", "number:20"), "idGrid", "ACUCAR 2KG");
		contem(liveGrid(c, "selectRow", "string:5000", "number:2", "string:tela:5000_2"), "tela:5000_2");
		contem(liveGrid(c, "setOrderingColumn", "string:5000", "number:40", "number:0", "number:20", "string:CODPROD"), "content");
	}

	@Test
	public void colunasPorUsuarioEImpressao() throws Exception {
		Cliente c = abre("TESTE", "teste", true);
		// selecionados lists name=width pairs in display order, and aplicar S applies the change
		// to the grid.
		contem(dwr(c, "acao", "salvarConfigGrid", "idTela", "5000", "nameStaticGrid", "null", "selecionados", "DESCRPROD=200,CODPROD=50",
				"aplicar", "S"), "Configura");
		// A column without "=width" is rejected with a format message.
		contem(dwr(c, "acao", "salvarConfigGrid", "idTela", "5000", "nameStaticGrid", "null", "selecionados", "DESCRPROD"), "formato inv");
		// A second session of the same user reads back the saved order and width, so the
		// configuration is stored per user and not per session.
		Cliente outra = abre("TESTE", "teste", true);
		String r = dwr(outra, "acao", "configGrid", "idTela", "5000", "nameStaticGrid", "null");
		assertTrue(r, r.indexOf("\"DESCRPROD\"") < r.indexOf("\"CODPROD\""));
		contem(r, "=\"200\"");
		contem(outra.comando("configGridScreen", "configGrid", dados("idTela", "5000", "nameStaticGrid", "null")).corpo, "selectDuploGrid");
		contem(dwr(outra, "acao", "printGrid", "idTela", "5000"), "\"DESCRPROD\"");
		Resposta pdf = outra.get("/writePdf.mge?idTela=5000");
		assertEquals(200, pdf.status);
		assertTrue(pdf.corpo.startsWith("%PDF"));
		// The body was read as ISO-8859-1, so getBytes with the same charset gives back the exact
		// PDF bytes for PDFBox.
		PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf.corpo.getBytes(StandardCharsets.ISO_8859_1)));
		String texto = new PDFTextStripper().getText(doc);
		doc.close();
		assertTrue(texto, texto.contains("ARROZ 5KG"));
		// Without idTela the same URL answers something other than a PDF.
		assertFalse(outra.get("/writePdf.mge").corpo.startsWith("%PDF"));
		// outro usuário segue com as colunas do dicionário
		r = dwr(abre("SUP", "mge", true), "acao", "configGrid", "idTela", "5000", "nameStaticGrid", "null");
		// SUP never saved a configuration, so CODPROD still comes before DESCRPROD.
		assertTrue(r, r.indexOf("\"CODPROD\"") < r.indexOf("\"DESCRPROD\""));
	}

	@Test
	public void filtros() throws Exception {
		Cliente c = abre("SUP", "mge", true);
		// execute selects the filter operation; here it lists the filters, and the list includes
		// B_1 "Ativos".
		contem(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "0"), "['B_1']", "Ativos");
		contem(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "1", "indFiltro", "B_1"), "5 registro(s)");
		contem(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "6", "indFiltro", "B_1"), "carregaFiltro", "this.ATIVO");
		// Saving a new filter returns the list again with its generated U_ id.
		String salvo = dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "2", "nomeFiltro", "Fardos", "expressao", "this.CODVOL = 'Q2'");
		contem(salvo, "\"Fardos\"", "Opera");
		// Takes the U_ id from the reply: a body containing ['U_3'] gives "U_3". The greedy .*
		// picks the last such id, and if none is found the whole body is left unchanged and the
		// next calls fail.
		String id = salvo.replaceAll("(?s).*\\['(U_\\d+)'\\].*", "$1");
		contem(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "4", "indFiltro", id, "nomeFiltro", "Fardos", "expressao",
				"this.CODVOL = 'Q2'"), "2 registro(s)", "CAFE 500G");
		contem(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "3", "indFiltro", id), "Filtro exclu");
		assertFalse(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "0").contains("Fardos"));
		// A second delete of the same id gets a different message, since that filter is no longer
		// applied.
		contem(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "3", "indFiltro", id), "o existe filtro aplicado");
		// A non-numeric idTela produces an error entry that quotes the bad character.
		contem(dwr(c, "acao", "dwfFilter", "idTela", "x", "execute", "0"), "['erro']", "Character x");
		contem(dwr(c, "acao", "dwfFilter", "idTela", "5000"), "tipo da a");
		// campos disponíveis para a expressão: a tela de filtros guarda a árvore na sessão
		contem(c.get("/filterScreen.scmd?idTela=5000&identification=5000").corpo, "filterScreen");
		contem(dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "5", "p", "0"), "this.CODVOL", "Produto (grade)");
		contem(dwr(c, "acao", "availableFieldsFilter", "p", "0"), "this.DESCRPROD");
		// An index with no entry in the field tree stored in the session answers with an error.
		contem(dwr(c, "acao", "availableFieldsFilter", "p", "9"), "erro");
		// painel filtro da grade de detalhe: do produto 1 (CX e DZ) fica só CX
		dwr(c, "acao", "dwfFilter", "idTela", "5000", "execute", "1", "indFiltro", "-1");
		contem(dwr(c, "acao", "panelFilterDetail", "idTela", "5000", "grid", "gradeUnidades", "c-5000_5003", "CX"), "1 registro(s)", "<td>CX</td>");
	}

	@Test
	public void configuracaoDaTelaPorUsuario() throws Exception {
		Cliente c = abre("TESTE", "teste", false);
		// Before configScreen has been opened in this session, saving a default value is refused
		// with the field-list message; the same call succeeds further down.
		contem(dwr(c, "acao", "salvarValorPadrao", "idTela", "5000", "idCampo", "5004", "valor", "N", "strategy", "0"), "Lista de campos n");
		contem(c.get("/configScreen.scmd?idTela=5000").corpo, "configScreen");
		contem(dwr(c, "acao", "configCampoTela", "idTela", "5000"), "confCampos", "numeroControle=s");
		// visiveis gives fieldId:position pairs; 5003 is left out, which hides the unit field from
		// the screen.
		contem(dwr(c, "acao", "salvarConfigCampoTela", "idTela", "5000", "visiveis", "5002:0,5001:1,5004:2"), "Campos atualizados");
		contem(dwr(c, "acao", "salvarConfigCampoTela", "idTela", "5000"), "Pelo menos um campo");
		contem(dwr(c, "acao", "salvarValorPadrao", "idTela", "5000", "idCampo", "5004", "valor", "N", "strategy", "0"), "Configura");
		// An unknown field id is refused, and the message echoes that id.
		contem(dwr(c, "acao", "salvarValorPadrao", "idTela", "5000", "idCampo", "9999", "valor", "N", "strategy", "0"), "9999");
		contem(dwr(c, "acao", "salvarConfigTela", "idTela", "5000", "filtroPadrao", "B_1", "aplicaFiltro", "S", "confirm", "true"), "salva com sucesso");
		// Saving a preference returns an empty object as the first script line.
		assertEquals("var s0={};", dwr(c, "acao", "screenPreference", "save", "S", "preference", "larg=300", "resourceID", "produtos").split("\n")[0]);
		// Without resourceID, and with a preference that is not key=value, the call is refused.
		contem(dwr(c, "acao", "screenPreference", "save", "S", "preference", "x"), "erro");
		// nova sessão: filtro padrão marcado, campos na ordem gravada sem a unidade, valor padrão no registro novo
		Cliente nova = new Cliente();
		nova.abreSessao("TESTE", "teste");
		// The fresh session sees what was stored, not values cached in the old session.
		String pagina = nova.comando("carregar", "carregarTela", dados("idTela", "5000", "body", "1")).corpo;
		assertTrue(pagina, pagina.indexOf("c-5000_5002") < pagina.indexOf("c-5000_5001"));
		assertFalse(pagina, pagina.contains("id=\"c-5000_5003\""));
		contem(dwr(nova, "acao", "carregarTela", "idTela", "5000"), "['filtroCorrente']=s", "\"B_1\"", "['aplicarFiltro']");
		String novo = dwr(nova, "acao", "novoRegistro", "idTela", "5000", "nroDs", "5000");
		// The back-reference \1 forces the id, the status and the "N" value to belong to one
		// script object, the one for c-5000_5004, instead of matching values from different
		// fields.
		assertTrue(novo, novo.matches("(?s).*\"c-5000_5004\";(s\\d+)\\.id=s\\d+;\\1\\.status=s\\d+;var s\\d+=\"N\";\\1\\.valor=.*"));
		contem(dwr(nova, "acao", "screenPreference", "resourceID", "produtos"), "\"larg=300\"");
		// o outro usuário não vê a configuração
		assertFalse(dwr(abre("SUP", "mge", false), "acao", "screenPreference", "resourceID", "produtos").contains("larg=300"));
	}
}
