package br.com.meldaria.modelcore.util.webconn;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import org.jdom.Element;

/**
 * Uso do programa local WebConnection pelas telas: parâmetros global.usa.app.impressao, global.usa.app.cubo e
 * a porta global.porta.app.impressao.
 */
public class WebConnUtil {

	public static boolean usePrintApp() {
		return parametro("global.usa.app.impressao");
	}

	public static boolean useWebConnection() {
		return usePrintApp() || parametro("global.usa.app.cubo");
	}

	/**
	 * Script que põe na página se usa o aplicativo de impressão e a sua porta.
	 */
	public static Element buildWebConnVarsElement() {
		try {
			Element script = new Element("SCRIPT").setAttribute("type", "text/javascript");
			script.addContent(" window[\"usaAppImpressao\"] = \"" + (usePrintApp() ? "S" : "N") + "\"; window[\"portaAppImpressao\"] = \""
					+ MGECoreParameter.getParameterAsInt("global.porta.app.impressao") + "\"; ");
			return script;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean parametro(String chave) {
		try {
			return MGECoreParameter.getParameterAsBoolean(chave);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
