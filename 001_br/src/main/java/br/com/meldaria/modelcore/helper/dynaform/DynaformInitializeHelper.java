/*
 * Uses SQLHelper queries to tell whether a screen resource is a variation of another instance and
 * which base resource it extends. It also gathers the saved configurations a screen opens with,
 * converts each from XML to JSON and pairs it with its key in DynaformConfig. The methods are
 * static and share no state.
 */
package br.com.meldaria.modelcore.helper.dynaform;

import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.SQLHelper;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * Telas dinâmicas (dynaform): variações de tela (instância que estende outra, TDDINS.NUINSTANCIAEXT) e as
 * configurações salvas (TSICFG) com que a tela abre.
 */
public class DynaformInitializeHelper {

	public static boolean isVariation(String resourceID) throws Exception {
		// A null resource is never a variation and skips the query.
		return resourceID != null && SQLHelper.linha("SELECT 1 FROM TDDINS WHERE RESOURCEID = ? AND NUINSTANCIAEXT IS NOT NULL", resourceID) != null;
	}

	/**
	 * Recurso da instância que a variação estende.
	 */
	public static String resolveVariationResourceId(String resourceID) throws Exception {
		Object[] base = SQLHelper.linha("SELECT B.RESOURCEID FROM TDDINS V, TDDINS B WHERE V.RESOURCEID = ? AND B.NUINSTANCIA = V.NUINSTANCIAEXT",
				resourceID);
		// With no base row or a null base resource, the given resource comes back unchanged, so
		// callers may pass any resource.
		return base == null || base[0] == null ? resourceID : (String) base[0];
	}

	/**
	 * Configurações salvas cuja chave começa pelo recurso da tela (sem ele, pela entidade), em JSON.
	 */
	public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal codUsu, String resourceID, String entityName) {
		Collection<DynaformConfig> configs = new ArrayList<DynaformConfig>();
		// With both resource and entity null, no query runs and the list comes back empty.
		String prefixo = resourceID != null ? resourceID : entityName;
		try {
			if (prefixo != null) {
				// Rows of user 0 are read alongside the user's own, and DISTINCT keeps one row per
				// key and type when both exist.
				for (Object[] linha : SQLHelper.linhas("SELECT DISTINCT CHAVE, TIPO FROM TSICFG WHERE CHAVE LIKE ? AND CODUSU IN (?, 0) ORDER BY CHAVE",
						prefixo + "%", codUsu)) {
					Element config = ConfigUtils.getConfigAsXML(codUsu, (String) linha[0], false, (String) linha[1], false);
					// Keys for which no XML config is returned are skipped.
					if (config != null) {
						configs.add(new DynaformConfig((String) linha[0], Json2XMLParser.elementToJson(config)));
					}
				}
			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so callers never get a partial list.
			throw new IllegalStateException(e);
		}
		return configs;
	}

	public static class DynaformConfig {
		private final String key;
		private final JsonElement config;

		DynaformConfig(String key, JsonElement config) {
			this.key = key;
			this.config = config;
		}

		public String getKey() {
			return key;
		}

		public JsonElement getConfig() {
			return config;
		}
	}
}
