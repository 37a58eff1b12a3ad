/*
 * Holds a table definition with its ordered children and converts it to and from an XML string
 * with JDOM. parse reads the root attributes, then builds one ColumnElement or
 * SelectionColumnElement per child element and lets that child's fromXml read its attributes.
 * toXml writes the same attributes and asks each child for its element. getColumns and
 * getSelectionColumn both split the single children list by type.
 */
package br.com.meldaria.mge.table.xml;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Definition of a table, kept by a TableDataSource as XML:
 * <pre>
 * &lt;table name="mgeAnexos" description="Anexos" page-size="20" pixels-per-char="7" use-row-selection="false"&gt;
 *   &lt;selection-column name="selection-column-id" header-selection="true"/&gt;
 *   &lt;column name="DESCRICAO" field-name="DESCRICAO" title="Descrição" type="string" size="40" width="280"
 *       render="br.com.meldaria.mge.table.render.SimpleColumnRender" visible="true"&gt;
 *     &lt;property name="align" value="right"/&gt; &lt;ui-attribute name="onchange" value="..."/&gt;
 *   &lt;/column&gt;
 * &lt;/table&gt;
 * </pre>
 * Optional attributes: table-listener and external-print (class names).
 */
public class TableElement implements Serializable {

	private String name;

	private String description;

	/**
	 * The defaults of 20 rows and 7 pixels per character stay when parse finds page-size or
	 * pixels-per-char missing or empty.
	 */
	private int pageSize = 20;

	private int pixelsPerChar = 7;

	private boolean useRowSelection;

	private String tableListener;

	private String externalPrint;

	/**
	 * Holds the data columns and the selection column in one list, in document order.
	 */
	private List children = new ArrayList();

	public TableElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPixelsPerChar() {
		return pixelsPerChar;
	}

	public boolean isUseRowSelection() {
		return useRowSelection;
	}

	public void setUseRowSelection(boolean useRowSelection) {
		this.useRowSelection = useRowSelection;
	}

	public void setTableListener(String tableListener) {
		this.tableListener = tableListener;
	}

	public String getExternalPrint() {
		return externalPrint;
	}

	/**
	 * Columns and selection column, in order.
	 */
	public List getChildren() {
		// Returns the live list, so changes made to it change the table and what toXml writes.
		return children;
	}

	public void addChild(ColumnElement child) {
		children.add(child);
	}

	/**
	 * The child of the given element name ("column", "selection-column") and name, or null.
	 */
	public ColumnElement getChildByName(String elementName, String childName) {
		for (Iterator ite = children.iterator(); ite.hasNext();) {
			ColumnElement c = (ColumnElement) ite.next();
			// Matching the element name keeps a selection column apart from a data column with the
			// same name; a null childName throws NullPointerException.
			if (c.getElementName().equals(elementName) && childName.equals(c.getName())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The data columns (no selection column), in order.
	 */
	public List getColumns() {
		// Builds a new list on each call, so changes to it do not reach the table.
		List result = new ArrayList();
		for (Iterator ite = children.iterator(); ite.hasNext();) {
			Object c = ite.next();
			if (!(c instanceof SelectionColumnElement)) {
				result.add(c);
			}
		}
		return result;
	}

	public SelectionColumnElement getSelectionColumn() {
		for (Iterator ite = children.iterator(); ite.hasNext();) {
			Object c = ite.next();
			// Only the first selection column is returned if several are present.
			if (c instanceof SelectionColumnElement) {
				return (SelectionColumnElement) c;
			}
		}
		return null;
	}

	public String toXml() {
		Element e = new Element("table");
		ColumnElement.put(e, "name", name);
		ColumnElement.put(e, "description", description);
		// These three attributes are always written, so a table built in code keeps its values
		// when parsed back.
		e.setAttribute("page-size", String.valueOf(pageSize));
		e.setAttribute("pixels-per-char", String.valueOf(pixelsPerChar));
		e.setAttribute("use-row-selection", String.valueOf(useRowSelection));
		ColumnElement.put(e, "table-listener", tableListener);
		ColumnElement.put(e, "external-print", externalPrint);
		for (Iterator ite = children.iterator(); ite.hasNext();) {
			e.addContent(((ColumnElement) ite.next()).toXml());
		}
		return new XMLOutputter().outputString(new Document(e));
	}

	public static TableElement parse(String xml) throws Exception {
		Element e = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		TableElement table = new TableElement(e.getAttributeValue("name"));
		table.description = e.getAttributeValue("description");
		table.pageSize = asInt(e.getAttributeValue("page-size"), table.pageSize);
		table.pixelsPerChar = asInt(e.getAttributeValue("pixels-per-char"), table.pixelsPerChar);
		// Boolean.valueOf is true only for "true" in any letter case; a missing attribute or other
		// text gives false.
		table.useRowSelection = Boolean.valueOf(e.getAttributeValue("use-row-selection")).booleanValue();
		table.tableListener = e.getAttributeValue("table-listener");
		table.externalPrint = e.getAttributeValue("external-print");
		for (Iterator ite = e.getChildren().iterator(); ite.hasNext();) {
			Element c = (Element) ite.next();
			// Any tag other than selection-column, even an unknown one, becomes a plain
			// ColumnElement.
			ColumnElement col = "selection-column".equals(c.getName()) ? new SelectionColumnElement() : new ColumnElement();
			col.fromXml(c);
			table.children.add(col);
		}
		return table;
	}

	static int asInt(String s, int padrao) {
		// Null or "" gives padrao, and " 25 " gives 25 after trim; " " or "abc" throws
		// NumberFormatException.
		return s == null || s.length() == 0 ? padrao : Integer.parseInt(s.trim());
	}
}
