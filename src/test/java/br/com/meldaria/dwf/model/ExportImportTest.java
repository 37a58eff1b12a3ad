/*
 * Checks that a released dictionary survives a round trip through XML into another database. The
 * first test builds a small dictionary as user EXPORTA: two tables, two linked instances, a screen
 * with a property and a field control, and a script. It releases everything, exports, reconnects
 * as IMPORTA, imports, and checks each table's row count. The second test checks what the export
 * includes: only released instances, table fields under the filtraExt option, and a failure once
 * TDDSCR is gone. Both tests connect through DesignerModelTest's static helpers, and @After closes
 * the connection each one opened.
 */
package br.com.meldaria.dwf.model;

import static br.com.meldaria.dwf.model.DesignerModelTest.cadastrar;
import static br.com.meldaria.dwf.model.DesignerModelTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleCampo;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.LigInstancia;
import br.com.meldaria.dwf.model.entity.PropriedadeControle;
import br.com.meldaria.dwf.model.entity.Script;
import br.com.meldaria.dwf.model.entity.Tela;
import br.com.meldaria.dwf.model.exporta.ExportToXML;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.importa.ImportFromXML;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The released dictionary goes to XML and back into a fresh database.
 */
public class ExportImportTest {

	@After
	public void desconectar() throws Exception {
		ServiceLocator.getInstance().desconectar();
	}

	@Test
	public void exportaEImportaNumBancoNovo() throws Exception {
		DesignerModelTest.conectar("EXPORTA");
		DesignerModelTest.criarTabelas();
		Instancia parceiro = cadastrar("TGFPAR", "Parceiro");
		Instancia contato = cadastrar("TGFCTT", "Contato");
		LigInstancia lig = new LigInstancia();
		lig.setInstOrig(parceiro);
		lig.setInstDest(contato);
		// The link is saved with the single suggested field pair, CODPARC, which gives one row in
		// TDDLIG and one in TDDLGC.
		DesignerModelTest.front.saveOrUpdateLigacoes(lig,
				DesignerModelTest.front.getSugestLigCampoInst(parceiro, contato));

		Controle tela = new Controle();
		tela.setNome("Parceiros");
		tela.setDescrControle("Parceiros");
		tela = DesignerModelTest.crud.incluirNovaTela(tela, parceiro);
		Tela telaInstancia = new Tela();
		telaInstancia.setNuControle(tela.getNuControle());
		telaInstancia.setNuInstancia(parceiro.getNuInstancia());
		DesignerModelTest.crud.save(telaInstancia);
		PropriedadeControle prop = new PropriedadeControle();
		PropriedadeControle.PropriedadeControlePK pk = new PropriedadeControle.PropriedadeControlePK();
		pk.setNuControle(tela.getNuControle());
		pk.setNome("resourceID");
		prop.setPk(pk);
		// The angle brackets check that markup characters survive escaping in both directions; the
		// assertion after the import looks up this exact value.
		prop.setValor("br.com.exemplo.<parceiros>");
		DesignerModelTest.crud.save(prop);
		ControleCampo cc = new ControleCampo();
		cc.setNuInstancia(parceiro.getNuInstancia());
		cc.setNuCampo(DesignerModelTest.campo("TGFPAR", "NOMEPARC").getNuCampo());
		DesignerModelTest.novoControle(tela, "NOMEPARC", "CP", cc);
		Script script = new Script();
		Script.ScriptPK scriptPK = new Script.ScriptPK();
		scriptPK.setNome("recalcular");
		scriptPK.setTipo("BS");
		script.setPk(scriptPK);
		script.setConteudo("return 1 < 2;");
		DesignerModelTest.crud.save(script);
		// Releases every record stamped with work order 77 so that all of it is eligible for
		// export.
		DesignerModelTest.front.liberarAlteracoePorOS(DesignerModelTest.OS);
		// um controle sem LIBERADO também vai, como os vínculos que apontam para ele
		java.sql.Connection c = ServiceLocator.getInstance().getConnection();
		c.createStatement().execute("UPDATE TRDCON SET LIBERADO = NULL WHERE NOME = 'NOMEPARC'");
		// The commit is issued only when the connection is not in auto-commit mode, so the update
		// is not left pending.
		if (!c.getAutoCommit()) {
			c.commit();
		}

		String xml = ExportToXML.exportDBXML(null, "teste");
		// The XML must name the link's origin by the partner instance's number.
		assertTrue(xml, xml.contains("instOrig=\"" + parceiro.getNuInstancia() + "\""));
		ServiceLocator.getInstance().desconectar();

		DesignerModelTest.conectar("IMPORTA");
		new ImportFromXML().parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
		String[] tabelas = { "TDDTAB", "TDDCAM", "TDDINS", "TDDLIG", "TDDLGC", "TRDCON", "TRDFCO", "TRDCAM", "TRDTEL", "TRDPCO", "TDDSCR" };
		// Expected counts in the same order as the table names. There are 2 tables with 5 fields
		// (2 plus 3), 2 instances, one link with one field pair, and 2 controls (the screen and
		// the field). The rest are one each: parent-child row, field binding, screen link,
		// property and script.
		int[] linhas = { 2, 5, 2, 1, 1, 2, 1, 1, 1, 1, 1 };
		for (int i = 0; i < tabelas.length; i++) {
			assertEquals(tabelas[i], linhas[i], count("SELECT COUNT(*) FROM " + tabelas[i]));
		}
		assertEquals(1, count("SELECT COUNT(*) FROM TRDPCO WHERE VALOR = 'br.com.exemplo.<parceiros>'"));
		// Comparisons with NULL are never true, so rows whose LIBERADO or NUMOS is NULL also pass
		// this zero count.
		assertEquals(0, count("SELECT COUNT(*) FROM TDDINS WHERE LIBERADO <> 'N' OR NUMOS <> " + DesignerModelTest.OS));
	}

	@Test
	public void exportaSoOQueFoiLiberado() throws Exception {
		DesignerModelTest.conectar("NAOLIBERADO");
		DesignerModelTest.criarTabelas();
		cadastrar("TGFPAR", "Parceiro");
		String xml = ExportToXML.exportDBXML(null, null);
		// Before the release, the instances element is exported empty.
		assertTrue(xml.contains("<instancias />"));
		DesignerModelTest.front.liberarAlteracoePorOS(DesignerModelTest.OS);
		assertTrue(ExportToXML.exportDBXML(null, null).contains("nomeInstancia=\"Parceiro\""));
		// só as instâncias externas, sem faixa: a tabela vai com seus campos
		DesignerModelTest.sql("UPDATE TDDINS SET NUINSTANCIAEXT = NUINSTANCIA");
		String externas = ExportToXML.exportDBXML(Collections.singletonMap("filtraExt", "S"), null);
		assertTrue(externas, externas.contains("NOMEPARC"));

		// With the script table dropped, the export is expected to throw.
		ServiceLocator.getInstance().getConnection().createStatement().execute("DROP TABLE TDDSCR");
		try {
			ExportToXML.exportDBXML(null, null);
			fail("exportou sem a tabela TDDSCR");
		} catch (Exception e) {
		}
	}
}
