/*
 * Static lookup tables that steer processaCampos and run. They list the field names to skip, the
 * reference fields rendered through one inner property, the fields written as CDATA for a given
 * entity type, and the filters chosen by simple class name. In exclude only the keys matter; every
 * stored value is null.
 */
package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleCampo;
import br.com.meldaria.dwf.model.entity.ControleEvento;
import br.com.meldaria.dwf.model.entity.ControleFilho;
import br.com.meldaria.dwf.model.entity.ControleGrid;

import java.util.HashMap;
import java.util.Map;

public class StaticParametros {
    private static Map<String, String> exclude;
    private static Map<String, FilterEntity> filter;
    private static Map<String, String> substituiValor;
    private static Map<String, String> tipoCData;

    static {
	/**
	 * Cotem os campos que não serão exportados
	 */
	exclude = new HashMap<String, String>();
	// Matching uses the field name alone, in every exported class, so a field named tabela or
	// controle is dropped from all entities.
	exclude.put("serialVersionUID", null);
	exclude.put("tabela", null);
	exclude.put("instanciaPai", null);
	exclude.put("ligInstancia", null);
	exclude.put("instApres", null);
	exclude.put("controle", null);
	exclude.put("campo", null);
	exclude.put("campoApres", null);
	exclude.put("instancia", null);
	exclude.put("controleApres", null);
	exclude.put("filhos", null);
	exclude.put("numOs", null);
	exclude.put("liberado", null);

	/**
	 * Associa cada campo à propriedade interna que o substitui
	 */
	substituiValor = new HashMap<String, String>();
	// For example, a non-null instOrig is written as an attribute holding its nuInstancia value
	// instead of the whole object.
	substituiValor.put("instOrig", "nuInstancia");
	substituiValor.put("instDest", "nuInstancia");
	substituiValor.put("campoDest", "nuCampo");
	substituiValor.put("campoOrig", "nuCampo");

	/**
	 * Contem os tipos dos campos que deverão alimentar um CDATA
	 */
	tipoCData = new HashMap<String, String>();
	// A field becomes CDATA only when the owning element's name equals the mapped class name, e.g.
	// conteudo inside Script. A valor field in any other class stays an attribute.
	tipoCData.put("conteudo", "Script");
	tipoCData.put("valor", "PropriedadeControle");
	tipoCData.put("onclick", "ControleEvento");

	/**
	 * Quais entidades estão sendo filtradas e qual sua regra de exportação
	 */
	filter = new HashMap<String, FilterEntity>();
	// Controle and ControleFilho share the DS-ancestry rule, while the three dependent types only
	// check the map that rule fills.
	filter.put(Controle.class.getSimpleName(), new ControleFilter());
	filter.put(ControleFilho.class.getSimpleName(), new ControleFilter());
	filter.put(ControleCampo.class.getSimpleName(), new ControleDepsFilter());
	filter.put(ControleEvento.class.getSimpleName(), new ControleDepsFilter());
	filter.put(ControleGrid.class.getSimpleName(), new ControleDepsFilter());
    }

    /**
     * Returns null whether or not the name is present, because every stored value is null;
     * getExclude().containsKey is the real membership test.
     */
    public static String getExclude(String exc) {
	return exclude.get(exc);
    }

    public static FilterEntity getFilter(String key) {
	return filter.get(key);
    }

    public static String getSubstituiValor(String key) {
	return substituiValor.get(key);
    }

    public static String getTipoCData(String key) {
	return tipoCData.get(key);
    }

    public static Map<String, String> getExclude() {
	return exclude;
    }

    public static Map<String, FilterEntity> getFilter() {
	return filter;
    }

    public static Map<String, String> getSubstituiValor() {
	return substituiValor;
    }

    public static Map<String, String> getTipoCData() {
	return tipoCData;
    }

}
