/*
 * Holds one column's settings and turns them into and out of a JDOM element; TableElement calls
 * toXml and fromXml for each child and picks the subclass by element name. The renderer is
 * resolved lazily: getRenderer builds it from renderName once and caches it in a transient field,
 * so after serialization it is rebuilt from the name. The two setters keep renderName and
 * renderInstance exclusive, each clearing the other.
 */
package br.com.meldaria.mge.table.xml;

import br.com.meldaria.mge.table.client.ColumnRenderer;
import br.com.meldaria.mge.table.render.SimpleColumnRender;

import com.meldaria.util.ClasspathUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * A column of a table: the fields it shows (comma separated), title, type, size in characters,
 * width in pixels, renderer, sort criteria and, for calculationType 1, a total in the printout.
 * uiComponent "check" shows the value as a check box carrying the uiAttributes.
 */
public class ColumnElement implements Serializable {

	private String name;

	/**
	 * Comma-separated field paths; when this is null, getFields splits name instead.
	 */
	private String fieldName;

	private String title;

	private String type;

	private int size;

	private int width;

	private String renderName;

	/**
	 * Not serialized. A renderer given through setRenderInstance leaves renderName null, so after
	 * deserialization getRenderer falls back to SimpleColumnRender.
	 */
	private transient ColumnRenderer renderInstance;

	private int calculationType;

	private String sortCriteria;

	private String uiComponent;

	private boolean visible = true;

	/**
	 * LinkedHashMap keeps the order in which entries were added, and toXml writes the child
	 * elements in that order; adding a name twice replaces its value.
	 */
	private Map uiAttributes = new LinkedHashMap();

	private Map properties = new LinkedHashMap();

	/**
	 * Also the XML tag that toXml writes and the key that TableElement.getChildByName matches;
	 * subclasses override it.
	 */
	protected String getElementName() {
		return "column";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setRenderName(String renderName) {
		this.renderName = renderName;
		// Drops the cached renderer so that the next getRenderer loads the class of the new name.
		this.renderInstance = null;
	}

	public void setRenderInstance(ColumnRenderer renderInstance) {
		this.renderInstance = renderInstance;
		this.renderName = null;
	}

	public int getCalculationType() {
		return calculationType;
	}

	public void setCalculationType(int calculationType) {
		this.calculationType = calculationType;
	}

	/**
	 * The field path rows are sorted by; the first field of the column when none is set.
	 */
	public String getSortCriteria() {
		// With field-name "CODPARC,Parceiro.NOMEPARC" and no criteria set, rows sort by CODPARC.
		return sortCriteria != null ? sortCriteria : getFields()[0];
	}

	public void setSortCriteria(String sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public String getUiComponent() {
		return uiComponent;
	}

	public void setUiComponent(String uiComponent) {
		this.uiComponent = uiComponent;
	}

	public Map getUIAttributes() {
		return uiAttributes;
	}

	public void addUIAttribute(String name, String value) {
		uiAttributes.put(name, value);
	}

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String[] getFields() {
		// split does not trim, so "A, B" yields "A" and " B".
		return (fieldName != null ? fieldName : name).split(",");
	}

	/**
	 * The renderer set on the column, else one of the class named by renderName, else plain text.
	 */
	public ColumnRenderer getRenderer() throws Exception {
		if (renderInstance == null) {
			// The named class needs a public no-argument constructor and must implement
			// ColumnRenderer. CurrencyRender and MaskedColumnRenderer take constructor arguments,
			// so they can only be given through setRenderInstance.
			renderInstance = renderName == null ? new SimpleColumnRender()
					: (ColumnRenderer) ClasspathUtils.getClassFromContextClassLoader(renderName).newInstance();
		}
		return renderInstance;
	}

	Element toXml() {
		Element e = new Element(getElementName());
		put(e, "name", name);
		put(e, "field-name", fieldName);
		put(e, "title", title);
		put(e, "type", type);
		// Numbers are written even when zero, and fromXml reads a missing one as 0, so a round
		// trip gives the same values.
		put(e, "size", String.valueOf(size));
		put(e, "width", String.valueOf(width));
		put(e, "render", renderName);
		put(e, "calculation", String.valueOf(calculationType));
		put(e, "sort-criteria", sortCriteria);
		put(e, "ui-component", uiComponent);
		put(e, "visible", String.valueOf(visible));
		addMap(e, "property", properties);
		addMap(e, "ui-attribute", uiAttributes);
		return e;
	}

	void fromXml(Element e) {
		name = e.getAttributeValue("name");
		fieldName = e.getAttributeValue("field-name");
		title = e.getAttributeValue("title");
		type = e.getAttributeValue("type");
		size = TableElement.asInt(e.getAttributeValue("size"), 0);
		width = TableElement.asInt(e.getAttributeValue("width"), 0);
		renderName = e.getAttributeValue("render");
		calculationType = TableElement.asInt(e.getAttributeValue("calculation"), 0);
		sortCriteria = e.getAttributeValue("sort-criteria");
		uiComponent = e.getAttributeValue("ui-component");
		// Only the exact text "false" hides the column; a missing attribute or "FALSE" leaves it
		// visible.
		visible = !"false".equals(e.getAttributeValue("visible"));
		readMap(e, "property", properties);
		readMap(e, "ui-attribute", uiAttributes);
	}

	/**
	 * Null values are skipped, so the attribute stays absent and getAttributeValue reads it back
	 * as null.
	 */
	static void put(Element e, String attr, String value) {
		if (value != null) {
			e.setAttribute(attr, value);
		}
	}

	private static void addMap(Element e, String childName, Map map) {
		for (Iterator ite = map.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			Element child = new Element(childName);
			// These casts rely on addProperty and addUIAttribute storing only Strings.
			child.setAttribute("name", (String) entry.getKey());
			child.setAttribute("value", (String) entry.getValue());
			e.addContent(child);
		}
	}

	private static void readMap(Element e, String childName, Map map) {
		// Entries are added to the existing map rather than replacing it, so reading twice merges
		// the two; a child without a name attribute puts a null key.
		for (Iterator ite = e.getChildren(childName).iterator(); ite.hasNext();) {
			Element child = (Element) ite.next();
			map.put(child.getAttributeValue("name"), child.getAttributeValue("value"));
		}
	}
}
