/*
 * Converts a JDOM element tree to a Gson tree and back. Attributes become string properties,
 * children become nested objects grouped by name, and trimmed text goes under "$". jsonToElement
 * reverses this by mapping primitives to attributes, objects and arrays to child elements, and "$"
 * to text content.
 */
package br.com.meldaria.ws.transformer.json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Converte entre JSON e XML: atributos viram propriedades, filhos viram objetos (ou listas, quando repetidos)
 * e o texto do elemento fica na propriedade "$".
 */
public class Json2XMLParser {
	private static final String TEXTO = "$";

	public static JsonElement elementToJson(Element elem) {
		JsonObject json = new JsonObject();
		for (Attribute attr : (List<Attribute>) elem.getAttributes()) {
			json.addProperty(attr.getName(), attr.getValue());
		}
		// LinkedHashMap keeps names in order of first appearance and gathers same-named children
		// even when other names come between them.
		Map<String, JsonArray> filhos = new LinkedHashMap<String, JsonArray>();
		for (Element filho : (List<Element>) elem.getChildren()) {
			JsonArray lista = filhos.get(filho.getName());
			if (lista == null) {
				lista = new JsonArray();
				filhos.put(filho.getName(), lista);
			}
			lista.add(elementToJson(filho));
		}
		for (Map.Entry<String, JsonArray> entry : filhos.entrySet()) {
			// A name seen once yields a plain object and one seen more often yields an array:
			// <a><b/><b/><c>t</c></a> gives {"b":[{},{}],"c":{"$":"t"}}.
			json.add(entry.getKey(), entry.getValue().size() == 1 ? entry.getValue().get(0) : entry.getValue());
		}
		// Trimmed, so whitespace-only text between children adds no "$" property.
		String texto = elem.getTextTrim();
		if (texto.length() > 0) {
			json.addProperty(TEXTO, texto);
		}
		return json;
	}

	public static Element jsonToElement(String name, JsonElement json) {
		Element elem = new Element(name);
		if (json.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
				JsonElement valor = entry.getValue();
				// "$" is checked before the value's type so its text becomes content, not an
				// attribute named "$".
				if (TEXTO.equals(entry.getKey())) {
					elem.addContent(valor.getAsString());
				} else if (valor.isJsonPrimitive()) {
					elem.setAttribute(entry.getKey(), valor.getAsString());
				} else if (valor.isJsonArray()) {
					for (JsonElement item : valor.getAsJsonArray()) {
						elem.addContent(jsonToElement(entry.getKey(), item));
					}
				} else if (valor.isJsonObject()) {
					elem.addContent(jsonToElement(entry.getKey(), valor));
				}
			}
		} else if (json.isJsonPrimitive()) {
			elem.setText(json.getAsString());
		}
		return elem;
	}
}
