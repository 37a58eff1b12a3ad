/*
 * Exercises the designer model against an in-memory H2 database. Class setup connects as user
 * MODELO, puts work order 77 in the session and creates a partner table and a contact table keyed
 * by partner. Every test reaches the database through the static crud and front facades taken from
 * ServiceLocator. ExportImportTest reuses the static helpers and facades and reconnects under
 * other users. All tests here share one database, so rows created by one test stay visible to the
 * rest; cadastrar allows for this by registering each table only once.
 */
package br.com.meldaria.dwf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.dwf.model.entity.Campo;
import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleCampo;
import br.com.meldaria.dwf.model.entity.ControleEvento;
import br.com.meldaria.dwf.model.entity.ControleFilho;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.ItemAcesso;
import br.com.meldaria.dwf.model.entity.LigCampoInstancia;
import br.com.meldaria.dwf.model.entity.LigInstancia;
import br.com.meldaria.dwf.model.entity.PropriedadeControle;
import br.com.meldaria.dwf.model.entity.Tabela;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.exporta.ExportToXML;
import br.com.meldaria.dwf.model.facades.CRUDFacade;
import br.com.meldaria.dwf.model.facades.FrontFacade;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.importa.ImportFromXML;
import br.com.meldaria.dwf.model.util.DBConfig;
import br.com.meldaria.dwf.model.util.DynamicFinder;
import br.com.meldaria.dwf.model.util.SessionSingleton;
import br.com.meldaria.dwf.model.util.ValidadorTabela;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The designer model's jobs through its own facades, on H2 in memory.
 */
public class DesignerModelTest {

	/**
	 * Work order stamped on new records, as crudNumeraCamposEMantemItensDeAcesso checks. Tests
	 * that change the session value restore it in a finally block, so later tests still see 77.
	 */
	static final BigDecimal OS = new BigDecimal(77);

	/**
	 * Reassigned by each conectar call, so they belong to whichever connection was opened last.
	 */
	static CRUDFacade crud;
	static FrontFacade front;

	@BeforeClass
	public static void conectar() throws Exception {
		conectar("MODELO");
		// The tables must exist before any test reads schema metadata through getTablesShema or
		// getColumns.
		criarTabelas();
	}

	/** The tables a designer registers: partners and their contacts. */
	static void criarTabelas() throws Exception {
		sql("CREATE TABLE TGFPAR (CODPARC NUMBER(10) PRIMARY KEY, NOMEPARC VARCHAR(100))");
		// Contacts reference partners, which gives TGFCTT a two-column primary key and TGFPAR
		// exactly one incoming foreign key; leEValidaEstrutura counts both.
		sql("CREATE TABLE TGFCTT (CODPARC NUMBER(10) NOT NULL REFERENCES TGFPAR(CODPARC), CODCONTATO NUMBER(10) NOT NULL, "
				+ "NOMECONTATO VARCHAR(100), PRIMARY KEY (CODPARC, CODCONTATO))");
	}

	@AfterClass
	public static void desconectar() throws Exception {
		// Closes the locator's connection once, after every test in the class has run.
		ServiceLocator.getInstance().desconectar();
	}

	static void conectar(String usuario) throws Exception {
		ServiceLocator.getInstanceConection(new DBConfig(DBConfig.H2, 9092, "mem", usuario, "dwf", null), null);
		// Set right after connecting because the facades refuse to store screens without a work
		// order, as conectaEExigeOS shows.
		SessionSingleton.getInstance().setNumOs(OS);
		crud = ServiceLocator.getInstance().getCRUDFacade();
		front = ServiceLocator.getInstance().getFrontFacade();
	}

	static void sql(String sql) throws Exception {
		// Runs raw SQL on the locator's connection, bypassing the facades.
		ServiceLocator.getInstance().getConnection().createStatement().execute(sql);
	}

	static int count(String sql) throws Exception {
		ResultSet rs = ServiceLocator.getInstance().getConnection().createStatement().executeQuery(sql);
		// The result of next is not checked, so the query must return a row; a COUNT(*) with no
		// GROUP BY always returns exactly one.
		rs.next();
		return rs.getInt(1);
	}

	static Tabela tabela(String nomeTab) throws Exception {
		// Linear scan of the schema metadata with a case-sensitive name match; returns null when
		// the database has no such table.
		for (Tabela tabela : front.getTablesShema()) {
			if (nomeTab.equals(tabela.getNomeTab())) {
				return tabela;
			}
		}
		return null;
	}

	/** Registers a table with the columns the database has, and an instance of it. */
	static Instancia cadastrar(String nomeTab, String nomeInstancia) throws Exception {
		// If an earlier call already put the table in the dictionary, its columns are not saved
		// again. Calling twice for TGFPAR therefore gives two instances but one table record with
		// one set of fields.
		Tabela tabela = (Tabela) crud.getByPrimaryKey(Tabela.class, nomeTab);
		if (tabela == null) {
			tabela = tabela(nomeTab);
			crud.save(tabela);
			for (Campo campo : front.getColumns(tabela, null)) {
				crud.save(campo);
			}
		}
		Instancia instancia = new Instancia();
		instancia.setNomeInstancia(nomeInstancia);
		instancia.setNomeTab(nomeTab);
		crud.save(instancia);
		// Returns the stored state, so values filled in on save become visible to callers: the
		// instance number, the released flag "N" and the work order.
		return (Instancia) crud.refreshEntity(instancia);
	}

	static Campo campo(String nomeTab, String nomeCampo) throws Exception {
		// The two values bind by position to ?1 and ?2. If nothing matches, iterator().next()
		// throws NoSuchElementException; if several match, the first is returned.
		Collection campos = crud.getByDynamicFinder(new DynamicFinder(Campo.class,
				"this.nomeTab = ?1 and this.nomeCampo = ?2", new Object[] { nomeTab, nomeCampo }));
		return (Campo) campos.iterator().next();
	}

	@Test
	public void conectaEExigeOS() throws Exception {
		assertNotNull(ServiceLocator.getInstance().getManager());
		// The failed inclusion must leave no SEMOS row in TRDCON. The finally block puts 77 back
		// even when the assertion fails.
		SessionSingleton.getInstance().setNumOs(null);
		try {
			Controle controle = new Controle();
			controle.setNome("SEMOS");
			crud.incluirNovaTela(controle, null);
			fail("incluiu sem O.S.");
		} catch (DWFPersistenceException e) {
			assertEquals(0, count("SELECT COUNT(*) FROM TRDCON WHERE NOME = 'SEMOS'"));
		} finally {
			SessionSingleton.getInstance().setNumOs(OS);
		}
	}

	@Test
	public void leEValidaEstrutura() throws Exception {
		Tabela tabela = tabela("TGFCTT");
		assertNotNull(tabela);
		Collection<Campo> campos = front.getColumns(tabela, "MODELO");
		// Three columns are expected: CODPARC, CODCONTATO and NOMECONTATO. Two of them form the
		// primary key.
		assertEquals(3, campos.size());
		assertEquals(2, front.getPrimaryKeys("TGFCTT").size());
		// The session count is taken before the foreign-key lookup and compared after it, so the
		// assertion fails if the lookup leaves an extra database session open.
		int sessoes = count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		assertEquals(1, front.getForeignKeys("TGFPAR").size());
		assertEquals("conexão aberta a cada validação", sessoes, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));

		Tabela inexistente = new Tabela();
		inexistente.setNomeTab("TGFSUMIU");
		inexistente.setDescrTab("Tabela que o banco não tem");
		// This table is saved to the dictionary but does not exist in the database. validarTabelas
		// must report it under the nonexistence error key.
		crud.save(inexistente);
		ValidadorTabela.TableError erro = null;
		for (ValidadorTabela.TableError e : front.validarTabelas()) {
			if ("TGFSUMIU".equals(e.getTableName())) {
				erro = e;
			}
		}
		assertNotNull("tabela sem campos que não existe no banco", erro);
		assertTrue(erro.getTableErros().containsKey(ValidadorTabela.TableError.TABLE_ERROR_INEXIST));
	}

	@Test
	public void crudNumeraCamposEMantemItensDeAcesso() throws Exception {
		Instancia instancia = cadastrar("TGFPAR", "ParceiroCrud");
		// A newly registered instance is expected to start unreleased and to carry the session
		// work order.
		assertEquals("N", instancia.getLiberado());
		assertEquals(OS, instancia.getNumOs());

		Campo novo = new Campo();
		novo.setNomeTab("TGFPAR");
		novo.setNomeCampo("AD_NOVO");
		novo.setTipCampo("S");
		novo.setCalculado("S");
		crud.save(novo);
		// The new field must receive the highest field number, which getUltimoNuCampo reports
		// right after the save.
		assertEquals(1, count("SELECT COUNT(*) FROM TDDCAM WHERE NOMECAMPO = 'AD_NOVO' AND NUCAMPO = "
				+ front.getUltimoNuCampo()));

		ItemAcesso item = new ItemAcesso();
		ItemAcesso.ItemAcessoPK pk = new ItemAcesso.ItemAcessoPK();
		pk.setIdAcesso("ParceiroCrud");
		pk.setSigla("A");
		item.setPk(pk);
		crud.save(item);
		// The access item's idAcesso matches the instance name. Renaming the instance must move
		// the item to the new name, and deleting the instance must remove it.
		instancia.setNomeInstancia("ParceiroRenomeado");
		crud.save(instancia);
		assertEquals(1, count("SELECT COUNT(*) FROM TDDIAC WHERE IDACESSO = 'ParceiroRenomeado'"));
		crud.delete(instancia);
		assertNull(crud.getByPrimaryKey(Instancia.class, instancia.getNuInstancia()));
		assertEquals(0, count("SELECT COUNT(*) FROM TDDIAC WHERE IDACESSO = 'ParceiroRenomeado'"));

		// TGFCTT has no rows yet, so the next CODCONTATO for CODPARC 5 is expected to be 1.
		assertEquals(new BigDecimal(1), crud.gerenateSeqKey("TGFCTT", "CODPARC", "CODCONTATO", new BigDecimal(5), false));
	}

	@Test
	public void ligacoesEntreInstancias() throws Exception {
		Instancia parceiro = cadastrar("TGFPAR", "ParceiroLig");
		Instancia contato = cadastrar("TGFCTT", "ContatoLig");
		// The suggestion comes from the TGFCTT-to-TGFPAR foreign key, which has one column, so one
		// field pair is expected.
		assertTrue(front.getSugestLigInstacia(parceiro).contains(contato));
		Collection<LigCampoInstancia> campos = front.getSugestLigCampoInst(parceiro, contato);
		assertEquals(1, campos.size());

		LigInstancia lig = new LigInstancia();
		lig.setInstOrig(parceiro);
		lig.setInstDest(contato);
		lig.setTipLigacao("D");
		// Saves the link together with its field pair; the pair lands as one TDDLGC row.
		front.saveOrUpdateLigacoes(lig, campos);
		assertEquals(1, front.getLigacoes(parceiro).size());
		assertEquals(1, count("SELECT COUNT(*) FROM TDDLGC WHERE NUINSTORIG = " + parceiro.getNuInstancia()));

		front.removeLigacao(lig, campos);
		assertEquals(0, front.getLigacoes(parceiro).size());
		try {
			// Removing a link that was already removed must raise DWFPersistenceException.
			front.removeLigacao(lig, Collections.<LigCampoInstancia> emptyList());
			fail("removeu uma ligação que não existe");
		} catch (DWFPersistenceException e) {
		}

		// o destino é o lado da chave primária, e a coluna estrangeira tem outro nome
		sql("CREATE TABLE TGFVEN (CODVEND NUMBER(10) PRIMARY KEY)");
		sql("CREATE TABLE TGFCAB (NUNOTA NUMBER(10) PRIMARY KEY, CODVENDEDOR NUMBER(10) REFERENCES TGFVEN(CODVEND))");
		campos = front.getSugestLigCampoInst(cadastrar("TGFCAB", "Nota"), cadastrar("TGFVEN", "Vendedor"));
		assertEquals(1, campos.size());
		// The origin field is the foreign-key column CODVENDEDOR, not a column with the same name
		// as the key.
		assertEquals("CODVENDEDOR", campos.iterator().next().getCampoOrig().getNomeCampo());
	}

	@Test
	public void arvoreDeTelasEControles() throws Exception {
		Instancia parceiro = cadastrar("TGFPAR", "ParceiroTela");
		Controle tela = new Controle();
		tela.setNome("TelaParceiro");
		tela.setDescrControle("Parceiros");
		// The returned screen replaces the local object, because every later step needs its
		// generated getNuControle.
		tela = crud.incluirNovaTela(tela, parceiro);

		// Builds a tree of screen, then tab "AB", then field control "CP". The ControleCampo binds
		// the field control to NOMEPARC of the partner instance.
		Controle aba = novoControle(tela, "AbaGeral", "AB", null);
		ControleCampo cc = new ControleCampo();
		cc.setNuInstancia(parceiro.getNuInstancia());
		cc.setNuCampo(campo("TGFPAR", "NOMEPARC").getNuCampo());
		cc.setTipoExibicao("P");
		Controle campo = novoControle(aba, "NOMEPARC", "CP", cc);
		assertNotNull(front.getControleCampo(campo));
		assertEquals("S", front.getTipoControle(campo)[0]);
		// getControlesDS is given the field control's number and is expected to resolve to the top
		// screen, not to the tab in between.
		assertEquals(tela, front.getControlesDS(campo.getNuControle()).iterator().next());
		assertEquals(campo, front.getControleByName("NOMEPARC"));

		ControleFilho mover = new ControleFilho();
		ControleFilho.ControleFilhoPK pk = new ControleFilho.ControleFilhoPK();
		pk.setNuControle(tela.getNuControle());
		pk.setNuControlefilho(campo.getNuControle());
		mover.setPk(pk);
		mover.setOrdem(new BigDecimal(9));
		mover.setControle(tela);
		mover.setControleFilho(campo);
		// Moves the field from the tab to the screen with order 9. The tab must be left with no
		// child rows in TRDFCO.
		front.moverControle(aba.getNuControle(), mover);
		assertEquals(0, count("SELECT COUNT(*) FROM TRDFCO WHERE NUCONTROLE = " + aba.getNuControle()));

		// Deleting the screen must also remove the field control below it and the field's binding
		// row in TRDCAM.
		crud.excluirControle(tela, null);
		assertEquals(0, count("SELECT COUNT(*) FROM TRDCON WHERE NUCONTROLE IN (" + tela.getNuControle() + ", "
				+ campo.getNuControle() + ")"));
		assertEquals(0, count("SELECT COUNT(*) FROM TRDCAM WHERE NUCONTROLE = " + campo.getNuControle()));
	}

	/**
	 * aux is the record that goes with the control type: a ControleCampo for "CP", a
	 * ControleEvento for "BT", or null for a tab.
	 */
	static Controle novoControle(Controle pai, String nome, String tipo, Object aux) throws Exception {
		Controle controle = new Controle();
		controle.setNome(nome);
		controle.setDescrControle(nome);
		controle.setTipoControle(tipo);
		return crud.incluirNovoControle(pai.getNuControle(), controle, aux);
	}

	@Test
	public void liberaPorOSEValidaResourceID() throws Exception {
		// Uses work order 88 so the release count covers only this test's records. The finally
		// block restores 77 even if an inclusion fails.
		SessionSingleton.getInstance().setNumOs(new BigDecimal(88));
		Controle tela = new Controle();
		tela.setNome("TelaRecurso");
		tela.setDescrControle("Tela com recurso");
		try {
			tela = crud.incluirNovaTela(tela, null);
			ControleEvento evento = new ControleEvento();
			evento.setOnclick("abrir('${resourceID}')");
			novoControle(tela, "BotaoRecurso", "BT", evento);
		} finally {
			SessionSingleton.getInstance().setNumOs(OS);
		}
		// Creating the screen and its button is expected to leave exactly four records under work
		// order 88, and all of them must be released.
		assertEquals(4, front.liberarAlteracoePorOS(new BigDecimal(88)));
		assertEquals(0, count("SELECT COUNT(*) FROM TRDCON WHERE NUMOS = 88 AND LIBERADO <> 'S'"));
		try {
			// The button's onclick refers to ${resourceID}, but no resourceID property exists yet,
			// so validation must fail with a message naming the button.
			front.validaResourceID();
			fail("tela sem resourceID aceita");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("BotaoRecurso"));
		}
		PropriedadeControle prop = new PropriedadeControle();
		PropriedadeControle.PropriedadeControlePK pk = new PropriedadeControle.PropriedadeControlePK();
		pk.setNuControle(front.getControleByName("BotaoRecurso").getNuControle());
		pk.setNome("resourceID");
		prop.setPk(pk);
		prop.setValor("br.com.exemplo.recurso");
		crud.save(prop);
		// With the property saved, the same validation must now complete without throwing.
		front.validaResourceID();
	}
}
