/*
 * Walks screens 3000 and 3100 through one shared SUP session in the order a user would: draw, load
 * by DWR, filter and populate, reopen, refresh, save, new record, delete, detail grid, duplicate,
 * then field helpers and events. Sorting methods by name makes the passoNN prefixes the run order,
 * and later steps depend on earlier ones. passo06 inserts partner 3002, which passo08 deletes, and
 * renames partner 3001, which passo10 then expects to see duplicated. Most steps send key/value
 * pairs through dwr and check the decoded script reply, and ok rejects any reply that is not 200
 * or that carries the ['erro'] marker.
 */
package br.com.meldaria.dwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dwf.WebServer.Cliente;
import br.com.meldaria.dwf.WebServer.Resposta;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * As telas do dicionário 3000 "Parceiros" (TGFPAR, abas, grade de contatos, botão com comando BS) e 3100
 * "Contatos" (TGFCTT, campos de cada tipo de exibição), semeadas em mge-seed.sql, pelo CommandServlet e pelo
 * DWRController. Os passos seguem a ordem de uso da tela numa mesma sessão.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TelasDicionarioWebTest {
	/**
	 * c is set once in sobe and used by every step, so the server's screen state for this session,
	 * such as the loaded screen and current row, carries from step to step.
	 */
	private static Cliente c;

	@BeforeClass
	public static void sobe() throws Exception {
		WebServer.start();
		c = new Cliente();
		assertEquals(200, c.abreSessao("SUP", "mge").status);
	}

	/**
	 * kv is flat (key, value, key, value); an odd count makes WebServer.dados read past the end of
	 * kv.
	 */
	private static Resposta dwr(String... kv) throws Exception {
		return c.dwr(WebServer.dados(kv));
	}

	private static void ok(Resposta r) {
		assertEquals(200, r.status);
		// DWR reports failures inside a 200 reply, so the body must also be free of the error
		// marker.
		assertFalse(r.corpo, r.corpo.contains("['erro']"));
	}

	@Test
	public void passo01CarregarTelaEDesenhar() throws Exception {
		// The fragments cover the status field, the required label, the search field, the
		// checkbox, both tabs, the contacts grid and the BS button.
		Resposta r = c.get("/carregar.scmd?cmd=carregarTela&idTela=3000&body=1");
		assertEquals(200, r.status);
		for (String s : new String[] { "id=\"_status-3000\"", "value=\"incluir\"", "id=\"c-3000_3011\"", "class=\"label right required htmlHelp\"",
				"componentType=\"searchEdit\"", "type=\"checkbox\"", "<span>Geral</span>", "<span>Contatos</span>", "id=\"grid-3100\"",
				"onclick=\"BS_saudacao()\"" }) {
			assertTrue(s, r.corpo.contains(s));
		}
		// o painel de contexto não é desenhado
		assertFalse(r.corpo.contains("c-3000_3014"));
		// ischild=1 loads 3100 as the detail screen, and its fragments cover each display type
		// seeded for the contact fields.
		r = c.get("/carregar.scmd?cmd=carregarTela&idTela=3100&body=1&ischild=1");
		for (String s : new String[] { "componentType=\"dateEdit\"", "componentType=\"dateTimeEdit\"", "componentType=\"timeEdit\"",
				"componentType=\"calculatorEdit\"", "componentType=\"comboEdit\"", "<textarea", "type=\"radio\"", "Feminino", "Comercial" }) {
			assertTrue(s, r.corpo.contains(s));
		}
	}

	@Test
	public void passo02CarregarTelaPeloDwrERecusas() throws Exception {
		// Through DWR the markup arrives inside a script string, so its quotes show up as \" in
		// the decoded body.
		Resposta r = dwr("acao", "carregarTela", "idTela", "3000");
		ok(r);
		assertTrue(r.corpo.contains("_status-3000") && r.corpo.contains("<table id=\\\"tela:3000\\\""));
		// An unknown screen id gets a message in the reply.
		assertTrue(dwr("acao", "carregarTela", "idTela", "3999").corpo.contains("Tela não encontrada: 3999"));
		// idTela não numérico: o mapa de erro de DWRController.execute
		r = dwr("acao", "carregarTela", "idTela", "x");
		// A non-numeric id is caught by DWRController.execute's error map, whose text names the
		// character, and must not surface as a DWR server error.
		assertTrue(r.corpo, r.corpo.contains("['erro']") && r.corpo.contains("Character x") && !r.corpo.contains("_handleServerError"));
		// uma tela (3190) com um controle Página (3191) sem iframe: o conteúdo vem do forward da URL
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:mgeweb", "sa", "")) {
			Statement st = con.createStatement();
			st.executeUpdate("INSERT INTO TRDCON (NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE, ORIFILHOS) VALUES (3190, 'PaginaSmtpTexto', 'Servidor SMTP', 'DS', 'V')");
			st.executeUpdate("INSERT INTO TRDTEL (NUCONTROLE, NUINSTANCIA) VALUES (3190, 4000)");
			st.executeUpdate("INSERT INTO TRDCON (NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE) VALUES (3191, 'paginaSmtpTexto', 'Servidor SMTP', 'PG')");
			st.executeUpdate("INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (3191, 'url.static.screen', '/configSmtp.scmd')");
			st.executeUpdate("INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (3191, 'number.static.screen', '-8456')");
			// TRDFCO places 3191 under 3190 with order 1.
			st.executeUpdate("INSERT INTO TRDFCO (NUCONTROLE, NUCONTROLEFILHO, ORDEM) VALUES (3190, 3191, 1)");
		}
		// a tela aberta como o cliente a abre: DWRUtils.forward da URL da tela
		String corpo = "callCount=1\nc0-scriptName=DWRUtils\nc0-methodName=forward\nc0-id=1_1\nc0-e1=string:3190\nc0-e2=string:"
				+ URLEncoder.encode("/carregar.scmd?cmd=carregarTela&idTela=3190&body=1", "UTF-8")
				+ "\nc0-param0=Object:{numControle:reference:c0-e1, url:reference:c0-e2}\nxml=true\n";
		// ArquivosI18nWebTest.envia posts the raw DWR body here, because Cliente.dwr only builds
		// calls to DWRController.execute.
		r = ArquivosI18nWebTest.envia(c, "/dwr/exec/DWRUtils.forward.dwr", "text/plain", corpo.getBytes(StandardCharsets.UTF_8));
		// Each "+" becomes %2B first, so URLDecoder keeps literal plus signs instead of turning
		// them into spaces.
		String tela = URLDecoder.decode(r.corpo.replace("+", "%2B"), "ISO-8859-1");
		assertTrue(tela, tela.contains("staticScreen_c-3190_3191") && tela.contains("cp_serv_smtp") && !tela.contains("_handleServerError"));
	}

	@Test
	public void passo03FiltroECarregarPopular() throws Exception {
		// The screen is drawn again before filtering, and that reply is not checked.
		c.get("/carregar.scmd?cmd=carregarTela&idTela=3000&body=1");
		// With execute=1 the filter returns grid rows whose ids have the form tela:3000_N; row 4
		// holds partner 3001.
		Resposta r = dwr("acao", "dwfFilter", "idTela", "3000", "execute", "1");
		ok(r);
		assertTrue(r.corpo, r.corpo.contains("<tr id=\\\"tela:3000_4\\\" class=\\\"row0\\\"><td style=\\\"text-align:right\\\">3001</td>"));
		// a linha logo após a última (linha nova) limpa o formulário
		int linhas = r.corpo.split("<tr id=\\\\\"tela:3000_", -1).length - 1;
		assertTrue(r.corpo, linhas > 0);
		// Populating that row, one past the last, must also succeed.
		ok(dwr("acao", "carregarPopular", "idTela", "3000", "idLinha", "tela:3000_" + linhas));
		r = dwr("acao", "carregarPopular", "idTela", "3000", "idLinha", "tela:3000_4");
		ok(r);
		assertTrue(r.corpo.contains("\"Parceiro de telas\"") && r.corpo.contains("\"ANA\"") && r.corpo.contains("Ana Contato"));
		// a página desenhada de novo (sem recarregar a tela) traz as linhas da grade de detalhe
		r = c.get("/carregar.scmd?cmd=carregarTela&idTela=3000&noLoad=true&body=1");
		assertTrue(r.corpo.contains("<td>Ana Contato</td><td>Comercial</td><td>Feminino</td><td>17/05/1980</td><td>02/01/2020 08:30</td><td>14:00</td>"));
	}

	@Test
	public void passo04AbrirPorChaveReabrirERefresh() throws Exception {
		// openScreenByPK answers with a standalone page URL that recovers the screen.
		Resposta r = dwr("acao", "openScreenByPK", "idTela", "3000", "elementPK", "3001");
		ok(r);
		assertTrue(r.corpo.contains("dwfStandAlone.jsp?idTela=3000&recoverScreen=true"));
		r = dwr("acao", "reabrirTela", "idTela", "3000", "execute", "0", "idLinha", "tela:3000_4");
		ok(r);
		assertTrue(r.corpo.contains("lancarTela(\\'3000\\'"));
		// Reopening with execute=0 needs a row and is refused without one, while execute=1
		// succeeds with no row.
		assertTrue(dwr("acao", "reabrirTela", "idTela", "3000", "execute", "0").corpo.contains("A linha deve ser informada."));
		ok(dwr("acao", "reabrirTela", "idTela", "3000", "execute", "1"));
	}

	@Test
	public void passo05Refresh() throws Exception {
		// Filtering and populating row 4 again gives refreshEntity a current record, whatever
		// passo04 left behind.
		dwr("acao", "dwfFilter", "idTela", "3000", "execute", "1");
		dwr("acao", "carregarPopular", "idTela", "3000", "idLinha", "tela:3000_4");
		Resposta r = dwr("acao", "refreshEntity", "idTela", "3000");
		ok(r);
		assertTrue(r.corpo.contains("Parceiro de telas"));
		// sem registro corrente o refresh vira um novo registro, que pede o DS
		ok(dwr("acao", "novoRegistro", "idTela", "3000", "nroDs", "3000"));
		assertTrue(dwr("acao", "refreshEntity", "idTela", "3000").corpo.contains("Número do DS não informado ou inválido."));
		assertTrue(dwr("acao", "refreshEntity", "idTela", "3000", "nroDs", "3000").corpo.contains("\"incluir\""));
	}

	@Test
	public void passo06SalvarAlteracaoInclusaoERecusas() throws Exception {
		dwr("acao", "dwfFilter", "idTela", "3000", "execute", "1");
		dwr("acao", "carregarPopular", "idTela", "3000", "idLinha", "tela:3000_4");
		// Partner 3001 is updated in place with status alterar, and the reply must show the new
		// name and BRUNO.
		Resposta r = dwr("acao", "salvar", "idTela", "3000", "idLinha", "tela:3000_4", "_status-3000", "alterar", "c-3000_3010", "3001",
				"c-3000_3011", "Parceiro alterado", "c-3000_3012", "2", "c-3000_3013", "S");
		ok(r);
		assertTrue(r.corpo.contains("Parceiro alterado") && r.corpo.contains("BRUNO"));
		// This insert creates partner 3002, after which the form must switch to alterar; passo08
		// deletes this partner.
		r = dwr("acao", "salvar", "idTela", "3000", "_status-3000", "incluir", "c-3000_3010", "3002", "c-3000_3011", "Novo parceiro",
				"c-3000_3012", "1", "c-3000_3013", "S");
		ok(r);
		assertTrue(r.corpo.contains("Novo parceiro") && r.corpo.contains("\"alterar\""));
		// An empty required name, a non-numeric code and an impossible date each come back as
		// id=message, keyed by the control id.
		r = dwr("acao", "salvar", "idTela", "3000", "_status-3000", "alterar", "c-3000_3010", "3001", "c-3000_3011", "");
		assertTrue(r.corpo.contains("c-3000_3011=deve ser informado"));
		r = dwr("acao", "salvar", "idTela", "3000", "_status-3000", "incluir", "c-3000_3010", "12x", "c-3000_3011", "X");
		assertTrue(r.corpo.contains("c-3000_3010=Dado inválido para conversão"));
		r = dwr("acao", "salvar", "idTela", "3100", "master", "3000", "_status-3100", "incluir", "c-3100_3111", "8", "c-3100_3112", "Caio",
				"c-3100_3115", "31/02/x");
		assertTrue(r.corpo.contains("c-3100_3115=Data/hora inválida: 31/02/x"));
		// An unknown _status value is refused.
		assertTrue(dwr("acao", "salvar", "idTela", "3000", "_status-3000", "x").corpo.contains("Status do form inválido."));
	}

	@Test
	public void passo07NovoRegistro() throws Exception {
		// novoRegistro puts the form back into incluir status.
		Resposta r = dwr("acao", "novoRegistro", "idTela", "3000", "nroDs", "3000");
		ok(r);
		assertTrue(r.corpo.contains("\"_status-3000\"") && r.corpo.contains("\"incluir\""));
	}

	@Test
	public void passo08ExcluirERecusa() throws Exception {
		// a linha do parceiro 3002 (outras sementes também entram na grade)
		Matcher m = Pattern.compile("(tela:3000_\\d+)\\\\\" class=\\\\\"row\\d\\\\\"><td[^>]*>3002<").matcher(dwr("acao", "dwfFilter", "idTela", "3000", "execute", "1").corpo);
		assertTrue(m.find());
		Resposta r = dwr("acao", "carregarPopular", "idTela", "3000", "idLinha", m.group(1));
		assertTrue(r.corpo.contains("Novo parceiro"));
		// excluir deletes the populated record, so the next filter must not list it.
		ok(dwr("acao", "excluir", "idTela", "3000"));
		r = dwr("acao", "dwfFilter", "idTela", "3000", "execute", "1");
		assertFalse(r.corpo.contains("Novo parceiro"));
		// A grid delete of row 9 on screen 3100 must answer with the error marker.
		r = dwr("acao", "excluirGrid", "idTela", "3100", "master", "3000", "idLinha", "tela:3100_9");
		assertTrue(r.corpo.contains("['erro']"));
	}

	@Test
	public void passo09DetalheSalvarEExcluirGrid() throws Exception {
		// Loading 3100 as the child and populating partner 3001 gives the new contacts a master.
		c.get("/carregar.scmd?cmd=carregarTela&idTela=3100&body=1&ischild=1");
		dwr("acao", "dwfFilter", "idTela", "3000", "execute", "1");
		dwr("acao", "carregarPopular", "idTela", "3000", "idLinha", "tela:3000_4");
		Resposta r = dwr("acao", "salvar", "idTela", "3100", "master", "3000", "_status-3100", "incluir", "c-3100_3111", "8",
				"c-3100_3112", "Caio", "c-3100_3116", "03/04/2021 10:15");
		ok(r);
		// After Caio is inserted, the grid must count two records: Ana Contato and Caio.
		assertTrue(r.corpo.contains("<td>Caio</td>") && r.corpo.contains("03/04/2021 10:15") && r.corpo.contains("2 registro(s)"));
		r = dwr("acao", "salvar", "idTela", "3100", "master", "3000", "_status-3100", "incluir", "c-3100_3111", "9", "c-3100_3112", "Dora",
				"c-3100_3116", "31/02/2021 10:15", "c-3100_3117", "25:99");
		// The impossible date and the out-of-range time must both be reported in the same reply.
		assertTrue(r.corpo.contains("c-3100_3116=Data/hora inválida: 31/02/2021 10:15") && r.corpo.contains("c-3100_3117=Data/hora inválida: 25:99"));
		// Deleting row 1 must remove Caio and keep Ana Contato, so this depends on the grid order
		// after the insert.
		r = dwr("acao", "excluirGrid", "idTela", "3100", "master", "3000", "idLinha", "tela:3100_1");
		ok(r);
		assertTrue(r.corpo.contains("Registro excluído com sucesso") && !r.corpo.contains("Caio") && r.corpo.contains("Ana Contato"));
	}

	@Test
	public void passo10Duplicar() throws Exception {
		dwr("acao", "carregarPopular", "idTela", "3000", "idLinha", "tela:3000_4");
		// duplicarItem copies the record populated above, renamed in passo06, into a new incluir
		// form; a non-numeric nroDs yields the error marker.
		Resposta r = dwr("acao", "duplicarItem", "idTela", "3000", "nroDs", "3000");
		ok(r);
		assertTrue(r.corpo.contains("\"incluir\"") && r.corpo.contains("Parceiro alterado"));
		assertTrue(dwr("acao", "duplicarItem", "idTela", "3000", "nroDs", "x").corpo.contains("['erro']"));
		ok(dwr("acao", "duplicarItemVO", "idTela", "3000", "nroDs", "3000"));
	}

	@Test
	public void passo11CamposAjudaCombosEventosEBs() throws Exception {
		// o vendedor (condição "S".equals(ATIVO)) fica habilitado (1) no parceiro ativo e desabilitado (2) no inativo
		assertTrue(dwr("acao", "camposCondicionais", "idTela", "3000", "idLinha", "tela:3000_0").corpo.contains("\"c-3000_3012\";s2.id=s5;var s6=1;"));
		assertTrue(dwr("acao", "camposCondicionais", "idTela", "3000", "idLinha", "tela:3000_3").corpo.contains("\"c-3000_3012\";s2.id=s5;var s6=2;"));
		// An id not shaped like tela:screen_row is refused.
		assertTrue(dwr("acao", "camposCondicionais", "idTela", "3000", "idLinha", "x_y").corpo.contains("id da tela ou linha inválido."));
		// The context field is saved only when valor is given; without it, the reply asks for the
		// option value.
		ok(dwr("acao", "salvarCampoCondicional", "idTela", "3000", "idCampo", "ctx-3000-3014", "valor", "S"));
		assertTrue(dwr("acao", "salvarCampoCondicional", "idTela", "3000", "idCampo", "ctx-3000-3014").corpo.contains("Valor da opção não informado."));
		Resposta r = dwr("acao", "helpCampo", "idTela", "3000", "idCampo", "label-c-3000_3011");
		assertTrue(r.corpo.contains("Raz\\u00E3o social ou nome completo do parceiro."));
		// Control 3113's custom select must list Comercial and Financeiro.
		r = dwr("acao", "carregarCustomSelect", "numControle", "3113");
		assertTrue(r.corpo.contains("\"Comercial\"") && r.corpo.contains("\"Financeiro\""));
		// optionSuggestion takes an entity path down to a field and answers with an addOptions
		// script.
		r = dwr("acao", "optionSuggestion", "instancia", "Parceiro->Contato.TIPO");
		assertTrue(r.corpo.contains("addOptions(") && r.corpo.contains("Comercial"));
		ok(dwr("acao", "onEvent", "idTela", "3000", "idCampo", "c-3000_3012"));
		ok(dwr("acao", "eventoGrid", "idControle", "3003", "idTela", "3000"));
		// An unknown grid control, 3999, must yield the error marker.
		assertTrue(dwr("acao", "eventoGrid", "idControle", "3999", "idTela", "3000").corpo.contains("['erro']"));
		// With tipCmdo BS, acao names the action, saudacao, which receives the field values sent
		// with it; here the name Fulano must come back in the greeting.
		r = dwr("acao", "saudacao", "tipCmdo", "BS", "idTela", "3000", "c-3000_3011", "Fulano");
		assertTrue(r.corpo, r.corpo.contains("Olá, Fulano!"));
	}
}
