/*
 * Exercises the service broker at /mge/service.sbr with XML requests: PesquisaSP searches and
 * metadata, each PesquisaListener on the search it filters, and the generic DefaultCrudSP
 * operations. Two sessions, SUP and TESTE, are opened once for the class and reused by every test,
 * so the user decides what the listeners and permission checks allow. A new Cliente sends no
 * cookie, which tests the unauthenticated path. servico builds and posts each request, pesquisa
 * wraps it for applySearch, and contem checks the reply for required fragments, or for absent ones
 * when they start with "!".
 */
package br.com.meldaria.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dwf.WebServer.Cliente;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PesquisaSP e os PesquisaListeners, e DefaultCrudSP, pelo broker /mge/service.sbr do programa web no
 * Jetty embutido, autenticados pelo DefaultAuthenticator na sessão aberta por /testeSessao.
 */
public class ServicosWebTest {
	/**
	 * These static clients keep their JSESSIONID for the whole class, so every test relies on the
	 * sessions opened in sobe.
	 */
	private static Cliente sup = new Cliente();
	private static Cliente teste = new Cliente();

	@BeforeClass
	public static void sobe() throws Exception {
		WebServer.start();
		assertEquals(200, sup.abreSessao("SUP", "mge").status);
		assertEquals(200, teste.abreSessao("TESTE", "teste").status);
	}

	/** POST do serviceRequest com o requestBody dado; devolve o serviceResponse. */
	static String servico(Cliente c, String servico, String corpo) throws Exception {
		// Extra query parameters travel in the service name after "&"; for example,
		// "PesquisaSP.getCriteriaFields&entityName=Parceiro" puts entityName=Parceiro on the URL.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.start() + "/mge/service.sbr?serviceName=" + servico).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		if (c.jsessionid != null) {
			con.setRequestProperty("Cookie", "JSESSIONID=" + c.jsessionid);
		}
		try (OutputStream out = con.getOutputStream()) {
			// The serviceName attribute drops everything from the first "&", so the example above
			// is sent as serviceName="PesquisaSP.getCriteriaFields". corpo is inserted as it is,
			// so callers must pass well-formed XML.
			out.write(("<serviceRequest serviceName=\"" + servico.replaceAll("&.*", "") + "\"><requestBody>" + corpo + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8));
		}
		// Every reply, refusals included, must arrive as HTTP 200; success or failure is read from
		// the status attribute in the body.
		assertEquals(200, con.getResponseCode());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			in.transferTo(buf);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	private static String pesquisa(Cliente c, String atributos, String filhos) throws Exception {
		return servico(c, "PesquisaSP.applySearch", "<pesquisa " + atributos + ">" + filhos + "</pesquisa>");
	}

	private static void contem(String resposta, String... trechos) {
		for (String t : trechos) {
			// The "!" is stripped before the search, so "!CODPARC=\"2\"" asserts that CODPARC="2"
			// does not appear.
			if (t.startsWith("!")) {
				assertFalse(resposta, resposta.contains(t.substring(1)));
			} else {
				assertTrue(resposta, resposta.contains(t));
			}
		}
	}

	@Test
	public void pesquisaSP() throws Exception {
		// The criterion MERC on Parceiro must return partner 1 only, with the description field
		// flagged.
		contem(pesquisa(sup, "nomeInstancia=\"Parceiro\" valorCriterio=\"MERC\"", ""), "status=\"1\"", "descriptionField=\"true\"",
				"<row CODPARC=\"1\">", "!CODPARC=\"2\"");
		// o filtro de ativos vale para todo o critério literal, também com OR
		contem(pesquisa(sup, "nomeInstancia=\"Vendedor\"", "<criterioLiteral><expressao>this.CODVEND = 2 OR this.CODVEND = 3</expressao></criterioLiteral>"),
				"CODVEND=\"2\"", "!CODVEND=\"3\"");
		// getCriteriaFields and, below, getRelationShipMetadata take their entities only from the
		// URL parameters, so their bodies are empty.
		contem(servico(sup, "PesquisaSP.getCriteriaFields&entityName=Parceiro", ""), "<field name=\"NOMEPARC\" label=\"Nome\"",
				"<option label=\"Sim\" value=\"S\">");
		contem(servico(sup, "PesquisaSP.getEntityDescriptionValue", "<instancia nome=\"Parceiro\"><criterio nome=\"CODPARC\" valor=\"2\"/></instancia>"),
				"<responseBody>PADARIA BOM PAO</responseBody>");
		contem(servico(sup, "PesquisaSP.getRelationShipMetadata&entityName=Vendedor&localEntityName=Parceiro", ""), "<targetEntityFields>",
				"<field name=\"APELIDO\" label=\"Apelido\"");
		// The distinct CODREG values must come back in ascending order: 0, 10, 20.
		contem(servico(sup, "PesquisaSP.getSelectDistinct", "<selectDistinct instancia=\"Vendedor\" coluna=\"CODREG\"/>"),
				"<ocorrencias><ocorrencia>0</ocorrencia><ocorrencia>10</ocorrencia><ocorrencia>20</ocorrencia></ocorrencias>");
		// The tree nests children by path, so group 101 sits inside group 100 with caminho
		// "100.101".
		contem(servico(sup, "PesquisaSP.getStructuredData", "<instancia nome=\"GrupoProduto\"/>"), "<arvore>",
				"<no caminho=\"100\" codigo=\"100\" descricao=\"BEBIDAS\" analitico=\"N\"><no caminho=\"100.101\" codigo=\"101\" descricao=\"REFRIGERANTES\"");
		// Saving the selected record as TESTE feeds the most-used list that is read below.
		contem(servico(teste, "PesquisaSP.salvarRegistroSelecionado", "<param resourceid=\"br.com.meldaria.core.cad.parceiro\" entidade=\"Parceiro\"><chave nome=\"CODPARC\" valor=\"2\"/></param>"),
				"status=\"1\"");
		String rmu = "";
		// The most-used list is polled every 100 ms, up to 50 times (about five seconds), until
		// partner 2 appears; the final check runs on the last reply either way.
		for (int i = 0; i < 50 && !rmu.contains("<CODPARC>2</CODPARC>"); i++) {
			Thread.sleep(100);
			rmu = servico(teste, "PesquisaSP.buscarRegistrosMaisUtilizados", "<param resourceid=\"br.com.meldaria.core.cad.parceiro\" entidade=\"Parceiro\"/>");
		}
		// Only partner 2 was saved, so partner 1 must not be listed.
		contem(rmu, "<row><CODPARC>2</CODPARC><NOMEPARC>PADARIA BOM PAO</NOMEPARC></row>", "!<CODPARC>1<");
		// recusas: sem sessão e sem o atributo obrigatório
		contem(pesquisa(new Cliente(), "nomeInstancia=\"Parceiro\"", ""), "status=\"3\"", "Usuário não autenticado.");
		// SUP with no attributes gets status 0 and a message naming nomeInstancia, while the
		// request with no session above gets status 3.
		contem(pesquisa(sup, "", ""), "status=\"0\"", "nomeInstancia");
	}

	/** Cada PesquisaListener na pesquisa que o usa: usuário, atributos, filhos, trechos esperados (! = ausente). */
	@Test
	public void pesquisaListeners() throws Exception {
		// p and c are the package prefixes joined to each listener's simple name in the cases
		// below.
		String p = "br.com.meldaria.dwf.listeners.", c = "br.com.meldaria.dwf.comercial.listener.";
		// Several listeners appear twice, once per user or once per criterion, so each pair shows
		// what changes. For example, TESTE sees MATRIZ but not FILIAL SUL, and loses Vendedor 3
		// and Parceiro 3. UnidadeAlternativaPesquisaListener fails with status 0 when it gets no
		// parametro elements.
		Object[][] casos = {
				{ p + "AdiantamentoSaldoFlexPesquisaListener", sup, "nomeInstancia=\"AdiantamentoSaldoFlex\" campoCriterio=\"NUADIANT\"", "",
						new String[] { "<row NUADIANT=\"2\" SEQUENCIA=\"0\">", "<row NUADIANT=\"1\" SEQUENCIA=\"0\">", "!SEQUENCIA=\"1\"" } },
				{ p + "BaixaMoedaPesquisaListener", sup, "nomeInstancia=\"CotacaoMoeda\" campoCriterio=\"CODMOEDA\"",
						"<criterioLiteral><expressao>this.CODMOEDA = 1</expressao></criterioLiteral>", new String[] { "<COTACAO>5,2000</COTACAO>", "<COTACAO>5,1234</COTACAO>" } },
				{ p + "BaixaMoedaPesquisaListener", sup, "nomeInstancia=\"CotacaoMoeda\" campoCriterio=\"COTACAO\" valorCriterio=\"9,99\"",
						"<criterioLiteral><expressao>this.CODMOEDA = 1</expressao></criterioLiteral>", new String[] { "<result></result>", "Valor não encontrado." } },
				{ p + "EnderecoPesquisaListener", sup, "nomeInstancia=\"Empresa\"", "", new String[] { "FILIAL SUL", "MATRIZ" } },
				{ p + "EnderecoPesquisaListener", teste, "nomeInstancia=\"Empresa\"", "", new String[] { "MATRIZ", "!FILIAL SUL" } },
				{ p + "EnderecoPesquisaListener", teste, "nomeInstancia=\"Empresa\"",
						"<criterioLiteral><expressao>this.CODEMP = 2 OR this.CODEMP = 1</expressao></criterioLiteral>", new String[] { "MATRIZ", "!FILIAL SUL" } },
				{ p + "OrdemCargaPesquisaListener", sup, "nomeInstancia=\"OrdemCarga\" campoCriterio=\"ORDEMCARGA\"", "",
						new String[] { "<PLACA>ABC1234</PLACA>", "<PLACA>XYZ9876</PLACA>", "label=\"Placa\"" } },
				{ p + "SerieProdutoListener", sup, "nomeInstancia=\"SerieProduto\" campoCriterio=\"SERIE\" valorCriterio=\"SN%\"",
						"<criterioLiteral><expressao>CODPROD = 1</expressao></criterioLiteral>", new String[] { "<SERIE>SN001</SERIE>", "<SMARTCARD>SC001</SMARTCARD>", "<SERIE>SN002</SERIE>" } },
				{ p + "SerieProdutoListener", sup, "nomeInstancia=\"SerieProduto\" campoCriterio=\"SERIE\" valorCriterio=\"SN%\"", "",
						new String[] { "<SERIE>SN001</SERIE>", "<SERIE>SN002</SERIE>" } },
				{ p + "VendedorRegiaoPesquisaListener", sup, "nomeInstancia=\"Vendedor\" showInactives=\"true\"", "", new String[] { "CODVEND=\"3\"" } },
				{ p + "VendedorRegiaoPesquisaListener", teste, "nomeInstancia=\"Vendedor\" showInactives=\"true\"", "",
						new String[] { "CODVEND=\"0\"", "CODVEND=\"2\"", "!CODVEND=\"3\"" } },
				{ c + "RestricaoCarteiraFichaParceiroListener", sup, "nomeInstancia=\"Parceiro\" showInactives=\"true\"", "", new String[] { "CODPARC=\"3\"" } },
				{ c + "RestricaoCarteiraFichaParceiroListener", teste, "nomeInstancia=\"Parceiro\" showInactives=\"true\"", "",
						new String[] { "CODPARC=\"0\"", "CODPARC=\"2\"", "!CODPARC=\"3\"" } },
				{ p + "RecordZeroPesquisaListener", sup, "nomeInstancia=\"Parceiro\" showInactives=\"true\"", "", new String[] { "CODPARC=\"3\"", "!CODPARC=\"0\"" } },
				{ c + "UnidadeAlternativaPesquisaListener", sup, "nomeInstancia=\"Volume\"",
						"<criterioLiteral><expressao>1 = 1</expressao><parametro tipo=\"I\">1</parametro><parametro tipo=\"I\">1</parametro></criterioLiteral>",
						new String[] { "<CODVOL>UN</CODVOL><QUANTIDADE>1,00</QUANTIDADE>", "<CODVOL>CX</CODVOL><QUANTIDADE>12,00</QUANTIDADE>", "<CODVOL>DZ</CODVOL><QUANTIDADE>0,08</QUANTIDADE>" } },
				{ c + "UnidadeAlternativaPesquisaListener", sup, "nomeInstancia=\"Volume\"", "", new String[] { "status=\"0\"", "precisa de LiteralCriterioParameters" } },
		};
		for (Object[] caso : casos) {
			// The listener goes onto the pesquisa element as one more attribute after the case's
			// own attributes, separated by a space.
			String r = pesquisa((Cliente) caso[1], caso[2] + " listener=\"" + caso[0] + "\"", (String) caso[3]);
			contem(r, (String[]) caso[4]);
		}
		// o critério existente com OR fica inteiro sob a restrição por região
		contem(pesquisa(teste, "nomeInstancia=\"Vendedor\" showInactives=\"true\" listener=\"" + p + "VendedorRegiaoPesquisaListener\"",
				"<criterioLiteral><expressao>this.CODVEND = 3 OR this.CODVEND = 2</expressao></criterioLiteral>"), "CODVEND=\"2\"", "!CODVEND=\"3\"");
	}

	@Test
	public void crudGenerico() throws Exception {
		// getPkFields on Parceiro must report CODPARC with its field code, description and integer
		// type.
		contem(servico(sup, "DefaultCrudSP.getPkFields", "<entity name=\"Parceiro\"/>"), "<field code=\"18006\" name=\"CODPARC\" description=\"Código\" type=\"I\">");
		// Partner 60 is created and removed within this test, so a passing run leaves the table as
		// it found it.
		String parceiro = "<entity name=\"Parceiro\"><campo nome=\"CODPARC\">60</campo><campo nome=\"NOMEPARC\">ARMAZEM SEIS</campo><campo nome=\"CODVEND\">1</campo><campo nome=\"ATIVO\">S</campo></entity>";
		String pk = "<entity name=\"Parceiro\"><campo nome=\"CODPARC\">60</campo></entity>";
		// TESTE is refused before anything is written, so the SUP save below is the one that
		// creates the row.
		contem(servico(teste, "DefaultCrudSP.save", parceiro), "status=\"0\"", "Usuário sem permissão de acesso à tela \"Parceiro\".");
		contem(servico(sup, "DefaultCrudSP.save", parceiro), "status=\"1\"", "<campo nome=\"NOMEPARC\">ARMAZEM SEIS</campo>");
		// The literal criterion binds "ARM%" to the ? placeholder, so only partner 60, ARMAZEM
		// SEIS, must match, and MERCADO must not appear.
		contem(servico(sup, "DefaultCrudSP.find", "<entity name=\"Parceiro\" orderby=\"CODPARC\"><literalCriteria><expression>this.NOMEPARC LIKE ?</expression><param type=\"S\" value=\"ARM%\"/></literalCriteria></entity>"),
				"<entities name=\"Parceiro\"><entity name=\"Parceiro\"><campo nome=\"CODPARC\">60</campo>", "!MERCADO");
		contem(servico(sup, "DefaultCrudSP.load", pk), "<campo nome=\"NOMEPARC\">ARMAZEM SEIS</campo>");
		// TESTE is refused find, load and remove; because the remove is refused, the row is still
		// there for SUP's remove below.
		for (String s : new String[] { "find", "load", "remove" }) {
			contem(servico(teste, "DefaultCrudSP." + s, pk), "status=\"0\"", "Usuário sem permissão de acesso à tela \"Parceiro\".");
		}
		// TESTE is refused Usuario 0, while SUP can load Usuario 1, the TESTE user.
		contem(servico(teste, "DefaultCrudSP.load", "<entity name=\"Usuario\"><campo nome=\"CODUSU\">0</campo></entity>"), "status=\"0\"", "sem permissão");
		contem(servico(sup, "DefaultCrudSP.load", "<entity name=\"Usuario\"><campo nome=\"CODUSU\">1</campo></entity>"), "<campo nome=\"NOMEUSU\">TESTE</campo>");
		contem(servico(sup, "DefaultCrudSP.remove", pk), "status=\"1\"");
		// After the removal, load answers status 0 and names the entity and key in the message.
		contem(servico(sup, "DefaultCrudSP.load", pk), "status=\"0\"", "Registro não encontrado: Parceiro {CODPARC=60}");
		// With no session the reply is status 3, which differs from the permission refusals with
		// status 0.
		contem(servico(new Cliente(), "DefaultCrudSP.find", pk), "status=\"3\"");
	}
}
