/*
 * Runs the designer workflow once from start to finish. It connects as the origin user with work
 * order 10, registers TGFPAR and its columns, and creates an instance, a screen tied to that
 * instance and a field control for CODPARC. It then releases work order 10, exports the dictionary
 * as XML and prints it. Finally it reconnects as the destination user, imports the XML there and
 * prints the row count of each dictionary table.
 */
package br.com.meldaria.dwf.model;

import br.com.meldaria.dwf.model.entity.Campo;
import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleCampo;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.Tabela;
import br.com.meldaria.dwf.model.entity.Tela;
import br.com.meldaria.dwf.model.exporta.ExportToXML;
import br.com.meldaria.dwf.model.facades.CRUDFacade;
import br.com.meldaria.dwf.model.facades.FrontFacade;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.importa.ImportFromXML;
import br.com.meldaria.dwf.model.util.DBConfig;
import br.com.meldaria.dwf.model.util.SessionSingleton;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * O que um designer faz: conecta, cadastra uma tabela com seus campos, uma instância, uma tela com
 * um controle, libera a O.S., exporta o dicionário para XML e importa esse XML num banco novo.
 * Args: host do H2 ("mem", ou o de um servidor H2) e o usuário dos dois bancos.
 */
public class ExemploDesigner {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "mem";
		String origem = args.length > 1 ? args[1] : "DWF";
		String destino = args.length > 2 ? args[2] : "DWFNOVO";

		ServiceLocator.getInstanceConection(new DBConfig(DBConfig.H2, 9092, host, origem, "dwf", null), null);
		SessionSingleton.getInstance().setNumOs(new BigDecimal(10));
		// IF NOT EXISTS lets the example run again against a persistent H2 server where the table
		// is already there.
		ServiceLocator.getInstance().getConnection().createStatement().execute(
				"CREATE TABLE IF NOT EXISTS TGFPAR (CODPARC NUMBER(10) PRIMARY KEY, NOMEPARC VARCHAR(100))");

		CRUDFacade crud = ServiceLocator.getInstance().getCRUDFacade();
		FrontFacade front = ServiceLocator.getInstance().getFrontFacade();

		Tabela tabela = null;
		// The table created just above guarantees a match; without it, tabela stays null and the
		// next line throws NullPointerException.
		for (Tabela t : front.getTablesShema()) {
			if ("TGFPAR".equals(t.getNomeTab())) {
				tabela = t;
			}
		}
		tabela.setDescrTab("Parceiros");
		crud.save(tabela);
		Campo codParc = null;
		// Each column is saved so it gets a field number. CODPARC is kept because the field
		// control below needs that number.
		for (Campo campo : front.getColumns(tabela, origem)) {
			crud.save(campo);
			if ("CODPARC".equals(campo.getNomeCampo())) {
				codParc = campo;
			}
		}

		Instancia instancia = new Instancia();
		instancia.setNomeInstancia("Parceiro");
		instancia.setNomeTab("TGFPAR");
		instancia.setAtivo("S");
		instancia.setRaiz("S");
		// The instance must be saved before the screen, because the screen and the Tela link both
		// use its number.
		crud.save(instancia);

		Controle tela = new Controle();
		tela.setNome("Parceiros");
		tela.setDescrControle("Cadastro de Parceiros");
		tela = crud.incluirNovaTela(tela, instancia);
		Tela telaInstancia = new Tela();
		telaInstancia.setNuControle(tela.getNuControle());
		telaInstancia.setNuInstancia(instancia.getNuInstancia());
		crud.save(telaInstancia);

		Controle campoTela = new Controle();
		campoTela.setNome("CODPARC");
		campoTela.setDescrControle("Código");
		campoTela.setTipoControle("CP");
		ControleCampo controleCampo = new ControleCampo();
		controleCampo.setNuInstancia(instancia.getNuInstancia());
		controleCampo.setNuCampo(codParc.getNuCampo());
		controleCampo.setChave("S");
		// The control is placed under the screen by the screen's number, and controleCampo binds
		// it to the CODPARC field of the instance.
		crud.incluirNovoControle(tela.getNuControle(), campoTela, controleCampo);

		// The release comes before the export because, as ExportImportTest shows, the export
		// leaves out unreleased instances.
		System.out.println("Registros liberados: " + front.liberarAlteracoePorOS(new BigDecimal(10)));

		String xml = ExportToXML.exportDBXML(null, "exemplo");
		System.out.println(xml);

		// The locator holds one connection at a time, so the origin is disconnected before the
		// destination is opened; the import then writes through the new connection.
		ServiceLocator.getInstance().desconectar();
		ServiceLocator.getInstanceConection(new DBConfig(DBConfig.H2, 9092, host, destino, "dwf", null), null);
		// ISO-8859-1 is the charset ExportImportTest also uses. getBytes turns any character
		// outside it into '?'.
		new ImportFromXML().parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));

		// The dictionary tables this example fills; each count shows what the import copied into
		// the destination.
		String[] tabelas = { "TDDTAB", "TDDCAM", "TDDINS", "TRDCON", "TRDFCO", "TRDCAM", "TRDTEL" };
		for (String nomeTab : tabelas) {
			ResultSet rs = ServiceLocator.getInstance().getConnection().createStatement()
					.executeQuery("SELECT COUNT(*) FROM " + nomeTab);
			rs.next();
			System.out.println(destino + "." + nomeTab + ": " + rs.getInt(1));
		}
		ServiceLocator.getInstance().close();
	}
}
