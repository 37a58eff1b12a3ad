/*
 * Maps the names used as XML element names in imports to entity classes and to their nested
 * primary-key classes, so the importer can instantiate an object from an element name.
 * getDataDictionaryEntitiesNames filters that registry down to DataDictionaryEntity subtypes. main
 * is a separate utility that prints PL/SQL trigger definitions for a fixed list of tables.
 */
package br.com.meldaria.dwf.model.importa;

import br.com.meldaria.dwf.model.entity.Campo;
import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleCampo;
import br.com.meldaria.dwf.model.entity.ControleEvento;
import br.com.meldaria.dwf.model.entity.ControleFilho;
import br.com.meldaria.dwf.model.entity.ControleGrid;
import br.com.meldaria.dwf.model.entity.DataDictionaryEntity;
import br.com.meldaria.dwf.model.entity.Filtro;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.ItemAcesso;
import br.com.meldaria.dwf.model.entity.ItemComumI18n;
import br.com.meldaria.dwf.model.entity.LigCampoInstancia;
import br.com.meldaria.dwf.model.entity.LigInstancia;
import br.com.meldaria.dwf.model.entity.OpcaoCampo;
import br.com.meldaria.dwf.model.entity.PropriedadeCampo;
import br.com.meldaria.dwf.model.entity.PropriedadeControle;
import br.com.meldaria.dwf.model.entity.Script;
import br.com.meldaria.dwf.model.entity.Tabela;
import br.com.meldaria.dwf.model.entity.Tela;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EntityForName {

	/**
	 * Keys are the simple class names, with nested key classes registered as the entity name plus
	 * PK, such as OpcaoCampoPK; filled once in the static block below and only read afterwards in
	 * this class.
	 */
	private static Map<String, Class> classes = new HashMap<String, Class>();

	static {

		classes.put("Tabela", Tabela.class);

		classes.put("Campo", Campo.class);

		classes.put("OpcaoCampo", OpcaoCampo.class);

		classes.put("OpcaoCampoPK", OpcaoCampo.OpcaoCampoPK.class);

		classes.put("Script", Script.class);

		classes.put("ScriptPK", Script.ScriptPK.class);

		classes.put("Instancia", Instancia.class);

		classes.put("LigInstancia", LigInstancia.class);

		classes.put("LigInstanciaPK", LigInstancia.LigInstanciaPK.class);

		classes.put("LigCampoInstancia", LigCampoInstancia.class);

		classes.put("LigCampoInstanciaPK", LigCampoInstancia.LigCampoInstanciaPK.class);

		classes.put("Controle", Controle.class);

		classes.put("PropriedadeControle", PropriedadeControle.class);

		classes.put("PropriedadeControlePK", PropriedadeControle.PropriedadeControlePK.class);

		classes.put("ControleFilho", ControleFilho.class);

		classes.put("ControleFilhoPK", ControleFilho.ControleFilhoPK.class);

		classes.put("ControleCampo", ControleCampo.class);

		classes.put("ControleEvento", ControleEvento.class);

		classes.put("ControleGrid", ControleGrid.class);

		classes.put("Filtro", Filtro.class);

		classes.put("FiltroPK", Filtro.FiltroPK.class);

		classes.put("Tela", Tela.class);

		classes.put("ItemAcesso", ItemAcesso.class);

		classes.put("ItemAcessoPK", ItemAcesso.ItemAcessoPK.class);

		classes.put("PropriedadeCampo", PropriedadeCampo.class);

		classes.put("PropriedadeCampoPK", PropriedadeCampo.PropriedadeCampoPK.class);

		classes.put("ItemComumI18n", ItemComumI18n.class);

		classes.put("ItemComumI18nPK", ItemComumI18n.ItemComumI18nPK.class);

	}

	/**
	 * Returns null for any name not registered, including case variants, since the HashMap lookup
	 * is exact.
	 */
	public static Class getClassForName(String name) {
		return classes.get(name);
	}

	/**
	 * Checks every registered class, key classes included, and builds a fresh HashSet of their
	 * keys on each call, so iteration order is not defined.
	 */
	public static Collection<String> getDataDictionaryEntitiesNames() {

		Collection<String> ddEntitiesNames = new HashSet<String>();

		for (String classKey : classes.keySet()) {
			if (DataDictionaryEntity.class.isAssignableFrom(classes.get(classKey))) {
				ddEntitiesNames.add(classKey);
			}
		}

		return ddEntitiesNames;

	}

	/**
	 * For each table name prints a BEFORE INSERT trigger that rejects rows whose NUMOS column is
	 * null with error -20101; for TRDCON the trigger is named TRG_INC_TRDCON.
	 */
	public static void main(String[] args) {

		StringBuilder stb = new StringBuilder();

		String[] tablesNames = new String[] { "TRDCON", "TRDEVE", "TRDPCO", "TRDFCO", "TDDIAC", "TDDCAM", "TDDINS",
				"TDDLGC", "TDDLIG", "TDDOPC", "TDDPCO", "TDDTAB", };

		for (String nomeTab : tablesNames) {
			// Clears the text of the previous table so each printed block holds one trigger.
			stb.setLength(0);
			stb.append("\n\n CREATE OR REPLACE TRIGGER \"TRG_INC_");
			stb.append(nomeTab);
			stb.append("\"");
			stb.append("\n BEFORE  INSERT  ON ").append(nomeTab);
			stb.append("\n FOR EACH ROW ");
			stb.append("\n BEGIN ");
			stb.append("\n IF (:NEW.NUMOS IS NULL) THEN ");
			stb.append("\n\tRAISE_APPLICATION_ERROR(-20101, 'Número de O.S. é obrigatório para esta operação'); ");
			stb.append("\n END IF; ");
			stb.append("\n END; ");
			// A lone slash ends each PL/SQL block when the output is run as a script.
			stb.append("\n / ");
			System.out.println(stb.toString());
		}
	}
}
