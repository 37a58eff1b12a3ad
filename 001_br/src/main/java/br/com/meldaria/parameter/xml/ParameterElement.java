package br.com.meldaria.parameter.xml;

import br.com.meldaria.parameter.client.ParameterEngineException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Declaração de um parâmetro no descritor do grupo: &lt;parameter key name description type module ui/&gt;, type
 * integer, number, text, date ou boolean (getType: 0 a 4).
 */
public class ParameterElement {
	public static final int INTEGER = 0;
	public static final int NUMBER = 1;
	public static final int TEXT = 2;
	public static final int DATE = 3;
	public static final int BOOLEAN = 4;
	private static final String[] TIPOS = { "integer", "number", "text", "date", "boolean" };

	/** Atributo ui -> tipo de exibição do campo do formulário (DWFTagFactory). */
	public static final Map UI_TYPES = new HashMap();

	static {
		UI_TYPES.put("textarea", "T");
	}

	private final String key;
	private final String name;
	private final String description;
	private final int type;
	private final String module;
	private final String uiType;

	public ParameterElement(Element elem) throws ParameterEngineException {
		key = elem.getAttributeValue("key");
		name = elem.getAttributeValue("name", key);
		description = elem.getAttributeValue("description");
		type = Arrays.asList(TIPOS).indexOf(elem.getAttributeValue("type"));
		module = elem.getAttributeValue("module");
		uiType = elem.getAttributeValue("ui");
		if (key == null || type < 0) {
			throw new ParameterEngineException("Parâmetro sem chave ou de tipo inválido: " + key);
		}
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public String getModule() {
		return module;
	}

	public String getUIType() {
		return uiType;
	}
}
