/*
 * JSP tag base that turns each tag into a widget. doStartTag gets the subclass's default widget,
 * links it under the enclosing tag's widget, and gives it the renderer provider and render group
 * from servlet-context attributes. It then copies the tag's attribute fields onto the widget as
 * properties. The body is evaluated next, so nested tags attach their widgets as children first.
 * doEndTag renders the widget when allowed and then flushes it, which writes output only for a
 * root widget. Subclasses supply getDefaultWidGet and may hook into afterPopulateProperties and
 * beforeFlush.
 */
package br.com.meldaria.dwf.view;

import br.com.meldaria.jape.vo.DynamicVO;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public abstract class AbstractTag extends BodyTagSupport implements Serializable {
	protected BigDecimal identificador;
	protected Boolean campoChave;
	protected Boolean isChild;
	protected Boolean showBody;
	protected Boolean showToolBar;
	protected Boolean showDisplay;
	protected Boolean showTitle;
	protected DynamicVO controleVO;

	protected String cssClass;
	protected String id;
	protected String label;
	protected String maxLength;
	protected String name;
	protected String onKeyPress;
	protected String onLoad;
	protected String onclick;
	protected String onchange;
	protected String orientation;
	protected String readonly;
	protected String script;
	protected String value;
	protected Boolean checked;

	/**
	 * Widget built in doStartTag; it is null before that and after release, and both doEndTag and
	 * populateProperties need it set.
	 */
	private AbstractWidget widget;
	/**
	 * Extra properties from putProperty, copied onto the widget after the fields and only for
	 * names the widget does not already hold.
	 */
	private Map prop = new HashMap();
	/**
	 * Enclosing tag, kept here because setParent and getParent are overridden; only an AbstractTag
	 * parent can supply a parent widget or a page context.
	 */
	private Tag parent;

	public void setCampoChave(Boolean campoChave) {
		this.campoChave = campoChave;
	}

	public Boolean getCampoChave() {
		return this.campoChave;
	}

	public void setControleVO(DynamicVO vo) {
		this.controleVO = vo;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setIdentificador(BigDecimal identificador) {
		this.identificador = identificador;
	}

	public BigDecimal getIdentificador() {
		return identificador;
	}

	public void setIsChild(Boolean isChild) {
		this.isChild = isChild;
	}

	public Boolean getIsChild() {
		return isChild;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setMaxLength(String maxLength) {
		this.maxLength = maxLength;
	}

	public String getMaxLength() {
		return maxLength;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setOnKeyPress(String onKeyPress) {
		this.onKeyPress = onKeyPress;
	}

	public String getOnKeyPress() {
		return onKeyPress;
	}

	public void setOnLoad(String onLoad) {
		this.onLoad = onLoad;
	}

	public void setOnChange(String onChange) {
		this.onchange = onChange;
	}

	public String getOnChange() {
		return this.onchange;
	}

	public String getOnLoad() {
		return onLoad;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public String getOnclick() {
		return onclick;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getOrientation() {
		return orientation;
	}

	public PageContext getPageContext() {
		return pageContext;
	}

	/**
	 * Takes the page context from an enclosing AbstractTag when none is set yet, so setWidget can
	 * reach the servlet context.
	 */
	public void setParent(Tag parent) {
		this.parent = parent;
		if (parent != null && parent instanceof AbstractTag && pageContext == null) {
			pageContext = ((AbstractTag) parent).getPageContext();
		}
	}

	public Tag getParent() {
		return parent;
	}

	public Object getProperty(String name) {
		return prop.get(name);
	}

	public void setReadonly(String readyonly) {
		this.readonly = readyonly;
	}

	public String getReadonly() {
		return readonly;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getScript() {
		return this.script;
	}

	public void setShowBody(Boolean showBody) {
		this.showBody = showBody;
	}

	public Boolean getShowBody() {
		return showBody;
	}

	public void setShowDisplay(Boolean showDisplay) {
		this.showDisplay = showDisplay;
	}

	public Boolean getShowDisplay() {
		return showDisplay;
	}

	public void setShowTitle(Boolean showTitle) {
		this.showTitle = showTitle;
	}

	public Boolean getShowTitle() {
		return showTitle;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	/**
	 * Requires a non-null widget and page context. Setting the parent goes through
	 * AbstractWidget.setParent, which checks the allowed parents and appends this widget to the
	 * enclosing tag's widget. pageContext is also stored as a widget property so renderers can
	 * read it.
	 */
	public void setWidget(AbstractWidget widget) {
		this.widget = widget;
		this.widget.setParent(getParentWidget());
		this.widget.setRendererProvider(
				(RendererProvider) pageContext.getServletContext().getAttribute(Constants.RENDER_PROVIDER_CLASS));
		this.widget.setRenderGroup(
				(String) pageContext.getServletContext().getAttribute(Constants.RENDER_GROUP_DEFAULT));
		this.widget.setProperty("pageContext", pageContext);
	}

	public AbstractWidget getWidget() {
		return widget;
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			// A child whose parent does not render children stays unrendered here. Otherwise it
			// renders now, and its cached element is reused when the parent later renders its
			// children.
			AbstractWidget p = widget.getParent();
			if (p == null || p.isRenderChilds()) {
				widget.doRender();
			}
			beforeFlush();
			// flushContent writes only for a widget with neither a parent nor a composite owner,
			// so nested tags output nothing here.
			widget.flushContent(pageContext.getOut());
			return EVAL_PAGE;
		} catch (Exception e) {
			// Any failure is rethrown as a JspException that keeps the original as its cause,
			// after its stack trace is printed.
			JspException error = new JspException(e.getMessage());
			error.initCause(e);
			error.printStackTrace();
			throw error;
		}
	}

	@Override
	public int doStartTag() throws JspException {
		// Order matters: populateProperties throws IllegalStateException until setWidget has run,
		// and afterPopulateProperties then sees every property set. EVAL_BODY_INCLUDE makes the
		// container process nested tags, which attach to this widget.
		setWidget(getDefaultWidGet());
		populateProperties();
		afterPopulateProperties();
		return EVAL_BODY_INCLUDE;
	}

	public void populateProperties() {
		if (widget == null) {
			throw new IllegalStateException("Componente principal da TAG '" + this.getClass().getName()
					+ "' ainda n\u00e3o foi definido.");
		}
		// Walks from the concrete tag class up to AbstractTag. Subclass fields of any modifier,
		// static ones included, are copied; in AbstractTag itself the private widget, prop and
		// parent are skipped.
		Class currentClass = this.getClass();
		try {
			while (currentClass != null && AbstractTag.class.isAssignableFrom(currentClass)) {
				// in AbstractTag itself only the protected fields are exported
				boolean isAbstractTag = currentClass.equals(AbstractTag.class);
				Field[] classFields = currentClass.getDeclaredFields();
				for (int i = 0; i < classFields.length; i++) {
					if (isAbstractTag && 0 == (classFields[i].getModifiers() & Modifier.PROTECTED)) {
						continue;
					}
					classFields[i].setAccessible(true);
					String fName = classFields[i].getName();
					// Names already on the widget are kept, so the first class visited wins. A
					// subclass field named label hides AbstractTag's label, and values set before
					// this call, such as pageContext from setWidget, are not overwritten.
					if (!widget.containsProperty(fName)) {
						widget.setProperty(fName, classFields[i].get(this));
					}
				}
				currentClass = currentClass.getSuperclass();
			}
			Iterator ite = prop.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				if (!widget.containsProperty((String) entry.getKey())) {
					widget.setProperty((String) entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			// Any reflection failure surfaces as IllegalArgumentException naming only the tag
			// class, without the original exception attached.
			throw new IllegalArgumentException("Erro ao acessar propriedade da TAG " + this.getClass().getName());
		}
	}

	/**
	 * Reaches the widget only if called before populateProperties runs in doStartTag; later
	 * entries stay in this map alone.
	 */
	public void putProperty(String name, Object value) {
		prop.put(name, value);
	}

	/**
	 * Clears only the widget; every attribute field keeps its value.
	 */
	public void release() {
		widget = null;
	}

	protected abstract AbstractWidget getDefaultWidGet();

	/**
	 * Null when there is no enclosing tag or the enclosing tag is not an AbstractTag, which makes
	 * this widget a root.
	 */
	protected AbstractWidget getParentWidget() {
		return (parent != null && parent instanceof AbstractTag ? ((AbstractTag) parent).getWidget() : null);
	}

	/**
	 * Hook run inside doStartTag once all properties are on the widget.
	 */
	protected void afterPopulateProperties() {
	}

	/**
	 * Hook run in doEndTag after any rendering and before the widget is flushed.
	 */
	protected void beforeFlush() {
	}

	public Boolean getShowToolBar() {
		return showToolBar;
	}

	public void setShowToolBar(Boolean showToolBar) {
		this.showToolBar = showToolBar;
	}

}
