/*
 * Base of the renderable component tree. Widgets form a parent/child tree through setParent, and
 * each can own named composites, which are not children but may inherit their owner's properties.
 * Properties live in a map in which individual names can be locked. doRender asks the
 * RendererProvider for the WidgetRender matching the render group and component type, caches the
 * resulting element and appends each child's rendering. A root widget then serializes that element
 * once to an XHTML string in doFlush, and later flushes reuse that string.
 */
package br.com.meldaria.dwf.view;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.xml.ExtendedXmlOutputter;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.output.Format;

public abstract class AbstractWidget implements Renderable {
	public static final String TYPE_DATE = "D";
	public static final String TYPE_DATE_TIME = "H";
	public static final String TYPE_TIME = "T";
	public static final String TYPE_STRING = "S";
	public static final String TYPE_INTEGER = "I";
	public static final String TYPE_FLOAT = "F";
	/**
	 * Owner when this widget was added as a composite; it is set only by addComposite and, like
	 * parent, stops this widget from flushing on its own.
	 */
	private AbstractWidget compositeParent;
	private AbstractWidget parent;
	/**
	 * Children in insertion order, filled by each child's setParent.
	 */
	private Collection childs;
	private Map composites;
	/**
	 * Used as a set: only the keys matter and every value is null.
	 */
	private Map lockedProp;
	private Map prop = new HashMap();
	private RendererProvider rendererProvider;
	/**
	 * Output cached by doFlush; once set, later property or tree changes are not reflected in it.
	 */
	private String buffer;
	private String renderGroup;
	private boolean flushAllowed;
	private boolean importParentProperties;
	private boolean renderChilds;
	private boolean showLabel;
	private boolean visible;
	protected Element contentElement;
	protected String dataType;

	public AbstractWidget() {
		composites = new HashMap();
		childs = new ArrayList();
		flushAllowed = true;
		visible = true;
		renderChilds = true;
		showLabel = false;
		lockedProp = new HashMap();
	}

	@Override
	public Collection getChilds() {
		return childs;
	}

	public abstract String getComponentType();

	@Override
	public AbstractWidget getComposite(String name) {
		AbstractWidget widget = (AbstractWidget) composites.get(name);
		if (widget == null) {
			throw new IllegalArgumentException(
					"Composite '" + name + "' n\u00e3o encontrado no componente '" + getComponentType() + "'.");
		}
		return widget;
	}

	public Element getContentElement() {
		return contentElement;
	}

	public void setFlushAllowed(boolean b) {
		flushAllowed = b;
	}

	/**
	 * Locks a name against setProperty while keeping its current value; this class offers no way
	 * to unlock it.
	 */
	public void setLockedProperty(String name) {
		lockedProp.put(name, null);
	}

	/**
	 * The parent is checked with getAlowedParents before this widget is appended to its children;
	 * a null parent only clears the link.
	 */
	public void setParent(AbstractWidget parent) {
		this.parent = parent;
		if (parent != null) {
			validateParent();
			parent.addChild(this);
		}
	}

	public AbstractWidget getParent() {
		return parent;
	}

	/**
	 * Matches the exact class, so subclasses of parentClass are passed over; returns null when no
	 * ancestor matches.
	 */
	public AbstractWidget getParentByType(Class parentClass) {
		AbstractWidget p = getParent();
		for (; p != null && !p.getClass().equals(parentClass); p = p.getParent()) {
		}
		return p;
	}

	public void setProperty(String name, Object value) {
		if (lockedProp.containsKey(name)) {
			throw new IllegalStateException("Tentativa de setar uma propriedade travada.");
		}
		prop.put(name, value);
	}

	/**
	 * A null value, whether missing or stored as null, falls back to the composite owner when
	 * importing was requested. That lookup can climb further through the owner's own owner.
	 */
	@Override
	public Object getProperty(String name) {
		Object value = prop.get(name);
		if (value == null && compositeParent != null && importParentProperties) {
			value = compositeParent.getProperty(name);
		}
		return value;
	}

	/**
	 * Writes straight to the map without consulting the locked names; a blank name or a null value
	 * is rejected first.
	 */
	public void setPropertyRequired(String name, String value) {
		if (Validator.isBlankOrNull(name)) {
			throw new IllegalArgumentException("Nome de propriedade requerida!!");
		}
		if (value == null) {
			throw new IllegalArgumentException("Valor de propriedade requerida (" + name + ")!!");
		}
		prop.put(name, value);
	}

	public void setRenderChilds(boolean b) {
		renderChilds = b;
	}

	public boolean isRenderChilds() {
		return renderChilds;
	}

	/**
	 * Reaches only the composites added so far; a composite added later keeps its own value, and
	 * children are not updated.
	 */
	public void setRenderGroup(String renderGroup) {
		this.renderGroup = renderGroup;
		Iterator ite = composites.entrySet().iterator();
		while (ite.hasNext()) {
			AbstractWidget comp = (AbstractWidget) ((Map.Entry) ite.next()).getValue();
			comp.setRenderGroup(renderGroup);
		}
	}

	public void setRendererProvider(RendererProvider rendererProvider) {
		this.rendererProvider = rendererProvider;
		Iterator ite = composites.entrySet().iterator();
		while (ite.hasNext()) {
			AbstractWidget comp = (AbstractWidget) ((Map.Entry) ite.next()).getValue();
			comp.setRendererProvider(rendererProvider);
		}
	}

	public RendererProvider getRendererProvider() {
		return rendererProvider;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void addChild(AbstractWidget child) {
		childs.add(child);
	}

	public void addComposite(String name, AbstractWidget composite) {
		addComposite(name, composite, false);
	}

	/**
	 * Sets the composite's back-reference, so it never flushes on its own. A second composite
	 * under the same name replaces the first.
	 */
	public void addComposite(String name, AbstractWidget composite, boolean importProperties) {
		composite.importParentProperties = importProperties;
		composite.compositeParent = this;
		composites.put(name, composite);
	}

	public boolean containsProperty(String name) {
		return prop.containsKey(name);
	}

	/**
	 * Renders once: the element is cached, so children added after the first call are never
	 * appended. Needs rendererProvider set, as AbstractTag.setWidget does. Each child's doRender
	 * is cached too, so a child already rendered by its own tag is reused as is.
	 */
	public Element doRender() {
		if (contentElement == null) {
			WidgetRender widgetRender = rendererProvider.getRender(renderGroup, getComponentType());
			contentElement = widgetRender.render(this);
			if (renderChilds) {
				Iterator ite = childs.iterator();
				while (ite.hasNext()) {
					contentElement.addContent(((AbstractWidget) ite.next()).doRender());
				}
			}
		}
		return contentElement;
	}

	/**
	 * Writes only for a root widget (no parent and no composite owner) with flushing allowed;
	 * otherwise it does nothing.
	 */
	public void flushContent(Writer out) throws Exception {
		if (parent == null && compositeParent == null && flushAllowed) {
			out.write(doFlush());
		}
	}

	/**
	 * Same rule as the Writer version, but returns the text, or null when the widget is not a
	 * flushable root.
	 */
	public String flushContent() throws Exception {
		if (parent == null && compositeParent == null && flushAllowed) {
			return doFlush();
		}
		return null;
	}

	protected String getAlowedParents() {
		return null;
	}

	/**
	 * Requires doRender to have set contentElement. Reuses the element's Document if it has one,
	 * otherwise wraps it in a new one and adds the XHTML 1.0 Transitional doctype when the root
	 * element is html.
	 */
	private String doFlush() throws Exception {
		if (buffer != null) {
			return buffer;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		Document doc = (Document) contentElement.getParent();
		if (doc == null) {
			doc = new Document(contentElement);
			if ("html".equalsIgnoreCase(contentElement.getName()) && doc.getDocType() == null) {
				doc.setDocType(new DocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN",
						"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd"));
			}
		}
		ExtendedXmlOutputter outter = new ExtendedXmlOutputter();
		// Raw format with no XML declaration; the ISO-8859-1 encoding set here has to match the
		// charset used to decode bout below.
		Format format = Format.getRawFormat();
		format.setOmitDeclaration(true);
		format.setEncoding("ISO-8859-1");
		format.setIndent("  ");
		outter.setFormat(format);
		outter.output(doc, bout);
		StringBuffer buf = new StringBuffer(bout.toString("ISO-8859-1"));
		// After serialization, the placeholders ${lt}, ${gt} and ${nbsp} become raw <, > and
		// &nbsp;, which the outputter would otherwise have escaped, and carriage-return references
		// are removed.
		StringUtils.replaceString("${lt}", "<", buf, true);
		StringUtils.replaceString("${gt}", ">", buf, true);
		StringUtils.replaceString("${nbsp}", "&nbsp;", buf, true);
		StringUtils.replaceString("&#xD;", "", buf, true);
		buffer = buf.toString();
		return buffer;
	}

	/**
	 * A null from getAlowedParents accepts any parent; otherwise the parent's component type must
	 * appear as a substring of the returned text.
	 */
	private void validateParent() {
		String alowedParents = getAlowedParents();
		if (alowedParents != null && alowedParents.indexOf(parent.getComponentType()) == -1) {
			throw new IllegalArgumentException("Este componente n\u00e3o \u00e9 permitido nesta estrutura.");
		}
	}

	/**
	 * Returns a copy of the map, so callers cannot add or remove composites, though the widgets
	 * themselves are shared.
	 */
	public Map getComposites() {
		Map result = new HashMap();
		result.putAll(composites);
		return result;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
