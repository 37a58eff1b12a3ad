// Stands in for com.jidesoft.pivot.PivotTablePersistenceUtils of the commercial JIDE Pivot Grid (not served anywhere).
package com.jidesoft.pivot;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Saves and loads a pane's layout as XML:
 * {@code <component showGrandTotalForColumn showGrandTotalForRow><field name area><filter value/>...</field>...</component>},
 * one field element per field placed in an area or filtered, in the order they were placed;
 * area is -1 none, 0 row, 1 column, 2 filter, 3 data; each filter element is a hidden value
 * (String.valueOf of it).
 */
public class PivotTablePersistenceUtils {

	public static void save(PivotTablePane pane, OutputStream out) throws ParserConfigurationException, TransformerException {
		PivotDataModel model = pane.getPivotDataModel();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("component");
		root.setAttribute("showGrandTotalForColumn", String.valueOf(model.isShowGrandTotalForColumn()));
		root.setAttribute("showGrandTotalForRow", String.valueOf(model.isShowGrandTotalForRow()));
		doc.appendChild(root);
		PivotField[] fields = model.getFields();
		Arrays.sort(fields, Comparator.comparingInt(f -> f.areaIndex));
		for (PivotField field : fields) {
			if (field.getAreaType() != PivotField.AREA_NONE || !field.hiddenValues.isEmpty()) {
				Element fieldElem = doc.createElement("field");
				fieldElem.setAttribute("name", field.getName());
				fieldElem.setAttribute("area", String.valueOf(field.getAreaType()));
				for (String value : field.hiddenValues) {
					Element filter = doc.createElement("filter");
					filter.setAttribute("value", value);
					fieldElem.appendChild(filter);
				}
				root.appendChild(fieldElem);
			}
		}
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
	}

	/** Replaces the layout with the saved one; fields the model lacks are skipped. Call pane.fieldsUpdated() after. */
	public static void load(PivotTablePane pane, Document doc) {
		PivotDataModel model = pane.getPivotDataModel();
		Element root = doc.getDocumentElement();
		for (PivotField field : model.getFields()) {
			field.setAreaType(PivotField.AREA_NONE);
			field.setHiddenValues(new ArrayList<String>());
		}
		if (root.hasAttribute("showGrandTotalForColumn")) {
			model.setShowGrandTotalForColumn(Boolean.parseBoolean(root.getAttribute("showGrandTotalForColumn")));
			model.setShowGrandTotalForRow(Boolean.parseBoolean(root.getAttribute("showGrandTotalForRow")));
		}
		NodeList fieldElems = root.getElementsByTagName("field");
		for (int i = 0; i < fieldElems.getLength(); i++) {
			Element fieldElem = (Element) fieldElems.item(i);
			PivotField field = model.getField(fieldElem.getAttribute("name"));
			if (field != null) {
				field.setAreaType(Integer.parseInt(fieldElem.getAttribute("area")));
				List<String> hidden = new ArrayList<String>();
				NodeList filters = fieldElem.getElementsByTagName("filter");
				for (int j = 0; j < filters.getLength(); j++) {
					hidden.add(((Element) filters.item(j)).getAttribute("value"));
				}
				field.setHiddenValues(hidden);
			}
		}
	}
}
