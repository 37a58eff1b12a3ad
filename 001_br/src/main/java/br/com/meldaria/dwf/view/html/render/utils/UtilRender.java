/*
 * Builds parts of a screen's HTML page: script and stylesheet tags, a grid layout with static side
 * panels, radio widgets, and the JavaScript run when the page loads. Per-screen state lives in a
 * UtilRender kept in the HTTP session under "utilRender_" plus the control number, so render steps
 * in a session share one instance. addEventos reads a control's properties and, through
 * processaEventos and parseEvent, turns event commands into eventManager.addManagedElement calls
 * queued with addOnLoadAttribute. setOnLoad then writes the queue into an init() function or
 * stores it as a string. buildSwapGrid drains the panels queued by addPanelGridMode, so each panel
 * lands in only one grid.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.OnEventContainer;
import br.com.meldaria.dwf.controller.form.PopulateManager;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.DWFEventListener;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.widget.DocumentWidget;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.ScriptVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modulemgr.MGEModule;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TextMeasurer;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * getUtilRender stores instances as HTTP session attributes, so the queued onload expressions and
 * panels outlive a single render call and build up across calls in the same session.
 */
public class UtilRender implements Serializable {

	/**
	 * Screen control number that names the session key. It is null for instances that
	 * getUtilRender created without an id and did not store.
	 */
	private BigDecimal nuControle;
	/**
	 * The four area lists (bottom, left, right, top) hold panels queued by addPanelGridMode until
	 * buildSwapGrid places them around the grid and clears them.
	 */
	private Collection bottomArea;
	private Collection leftArea;
	/**
	 * JavaScript expressions in insertion order with no duplicates (see addOnLoadAttribute),
	 * joined with no separator by buildOnLoadAttribute.
	 */
	private Collection onLoad;
	private Collection rightArea;
	private Collection topArea;
	private Element filterPanel;
	/**
	 * Snapshot string of the onload queue taken by setOnLoad(); clearOnload and noCache reset it
	 * to null.
	 */
	private String staticOnLoad;
	private String telaDefaut;
	/**
	 * Set to true by setNoCache when a control has NOCACHE "true" and never set back to false
	 * here; while true, noCache() empties the onload queue.
	 */
	private boolean clearCache;
	/**
	 * When true, buildSwapGrid uses the "grid" CSS class prefix instead of "panelGrid"; it can
	 * come from setNoCalcs or from a control's noCalcs property.
	 */
	private boolean noCalcs;

	/**
	 * Private, so instances come only from getUtilRender; every collection starts empty, and the
	 * other fields start null or false.
	 */
	private UtilRender(BigDecimal nuControle) {
		this.nuControle = nuControle;
		this.onLoad = new ArrayList();
		this.topArea = new ArrayList();
		this.bottomArea = new ArrayList();
		this.leftArea = new ArrayList();
		this.rightArea = new ArrayList();
	}

	/**
	 * Returns null when the control has no resourceID property, when no front facade is found for
	 * the thread's session, or when any exception occurs; the exception is printed, not thrown.
	 */
	public static MGEAuthorizationManager.MGEResourceAuthorization getAcesso(ControleTelaVO telaVO) {
		try {
			String resourceID = (telaVO.getPropriedades("resourceID") != null)
					? ((PropriedadeControleVO) telaVO.getPropriedades("resourceID")).getValor()
					: null;
			if (resourceID == null) {
				return null;
			}
			MGEFrontFacade facade = Facade.getMgeFrontFacade(ThreadLocalWrapper.getSession());
			if (facade == null) {
				return null;
			}
			return facade.getMGEResourceAuthorization(resourceID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the composite by name and sets its id to that name. The label comes from the
	 * renderable's property of the same name and is set only when getEmptyAsNull returns non-null.
	 */
	public static AbstractWidget getComposite(Renderable renderable, String composite) {
		String label = StringUtils.getEmptyAsNull((String) renderable.getProperty(composite));

		AbstractWidget widget = renderable.getComposite(composite);
		widget.setProperty("id", composite);
		if (label != null) {
			widget.setProperty("label", label);
		}
		return widget;
	}

	/**
	 * A control stored in the thread-local under the ControleVoThread key takes priority, and
	 * codigoTela is then ignored. Otherwise the screen is loaded from the session cache; any
	 * failure there is printed and null is returned.
	 */
	public static ControleTelaVO getControleTelaVo(BigDecimal codigoTela) {
		ControleTelaVO controleTela = (ControleTelaVO) ThreadLocalWrapper
				.get("br.com.meldaria.dwf.view.ControleVoThread");
		if (controleTela == null) {
			try {
				ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
				TelaBean telaBean = screenSessionCache.getTelaBean(codigoTela);
				controleTela = telaBean.getEstruturaControle().getControlePrincipal();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return controleTela;
	}

	/**
	 * Runs the finder with no arguments; a null where clause is passed through to FinderWrapper
	 * unchanged.
	 */
	public static Collection getDataFromEntity(String entity, String where) throws Exception {
		return getDataFromEntity(entity, where, null);
	}

	/**
	 * Wraps entity, where clause and arguments in a FinderWrapper and runs it through the CRUD
	 * facade bound to the current thread's session; exceptions reach the caller.
	 */
	public static Collection getDataFromEntity(String entity, String where, Object[] args) throws Exception {
		FinderWrapper finder = new FinderWrapper(entity, where, args);
		DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
		return facade.runFinder(finder);
	}

	/**
	 * Passes a null where clause, so which rows come back depends on how FinderWrapper treats
	 * null.
	 */
	public static Collection getDataFromEntity(String entity) throws Exception {
		return getDataFromEntity(entity, null);
	}

	/**
	 * Example: width "100px" and height "20px" give the style "width:100px; height:20px". A control
	 * with neither property gets no style attribute.
	 */
	public static void setInlineStyle(Element element, ControleTelaVO controleVO) {
		// With no control there are no properties to read, so the element is left unchanged.
		if (controleVO == null)
			return;
		String inlineStyle = "";
		PropriedadeControleVO propWidth = controleVO.getPropriedades("width");
		if (propWidth != null) {
			inlineStyle = new StringBuilder().append("width:").append(propWidth.getValor()).append(";").toString();
		}
		PropriedadeControleVO propHeight = controleVO.getPropriedades("height");
		if (propHeight != null) {
			// Height is appended after a space and has no trailing semicolon, so height alone
			// yields " height:20px" with a leading space.
			inlineStyle = new StringBuilder().append(inlineStyle).append(" height:").append(propHeight.getValor())
					.toString();
		}

		if (!inlineStyle.equals("")) {
			element.setAttribute("style", inlineStyle);
		}
	}

	/**
	 * Every child that is not in exceptions gets the same "label.lenght": the widest measured
	 * label among the non-excepted children. A null exceptions collection counts as empty.
	 */
	public static void setLenghtsToPanel(AbstractWidget widget, Collection exceptions) {
		Collection childs = widget.getChilds();
		if (exceptions == null)
			exceptions = new ArrayList();
		Iterator ite = childs.iterator();
		while (ite.hasNext()) {
			AbstractWidget component = (AbstractWidget) ite.next();
			if (!exceptions.contains(component)) {
				// getBiggestLenght is called again for each child and gives the same value each
				// time; through lenghtOfComponet it also recalculates label lengths inside nested
				// non-panel children.
				int biggestLenght = getBiggestLenght(widget, exceptions);
				component.setProperty("label.lenght", new Integer(biggestLenght));
			}
		}
	}

	/**
	 * Finds the nearest DocumentWidget ancestor. Its controleVO number wins, then its
	 * "identificador" property, and null comes back when there is no such ancestor. The renderable
	 * must be an AbstractWidget or the cast fails.
	 */
	public static BigDecimal getNumControlePai(Renderable renderable) {
		AbstractWidget documentWidget = ((AbstractWidget) renderable).getParentByType(DocumentWidget.class);
		ControleTelaVO controleTelaVO = (documentWidget != null)
				? (ControleTelaVO) documentWidget.getProperty("controleVO")
				: null;
		BigDecimal identificador = (documentWidget != null) ? (BigDecimal) documentWidget.getProperty("identificador")
				: null;
		return (controleTelaVO != null) ? controleTelaVO.getNumero() : identificador;
	}

	/**
	 * Uses the session bound to the current thread.
	 */
	public static UtilRender getUtilRender(BigDecimal idControle) {
		HttpSession session = ThreadLocalWrapper.getSession();
		return getUtilRender(idControle, session);
	}

	/**
	 * With id 42 the key is "utilRender_42". The first call creates and stores the instance, and
	 * later calls in the same session return that same object. A null id gives a new instance each
	 * time that is never stored, so nothing queued on it is kept.
	 */
	public static UtilRender getUtilRender(BigDecimal idControle, HttpSession session) {
		UtilRender render = null;
		if (idControle != null) {
			String sessionKey = new StringBuilder().append("utilRender_").append(idControle.toString()).toString();
			render = (UtilRender) session.getAttribute(sessionKey);

			if (render == null) {
				render = new UtilRender(idControle);
				if (idControle != null) {
					session.setAttribute(sessionKey, render);
				}
			}
		} else {
			render = new UtilRender(null);
		}
		return render;
	}

	/**
	 * Matching is case-sensitive; a position other than top, bottom, left or right is ignored, and
	 * the panel is dropped.
	 */
	public void addPanelGridMode(Element panel, String position) {

		if ("top".equals(position))
			this.topArea.add(panel);
		else if ("bottom".equals(position))
			this.bottomArea.add(panel);
		else if ("left".equals(position))
			this.leftArea.add(panel);
		else if ("right".equals(position)) {
			this.rightArea.add(panel);
		}
	}

	/**
	 * Expressions are joined with no separator, so each must end its own statement; for example,
	 * queued "a();" and "b();" give "a();b();". An empty queue gives "".
	 */
	public String buildOnLoadAttribute() {
		String onLoad = "";
		Iterator iter = this.onLoad.iterator();
		while (iter.hasNext()) {
			String exp = (String) iter.next();
			onLoad = new StringBuilder().append(onLoad).append(exp).toString();
		}
		return onLoad;
	}

	/**
	 * "checked" is set only when true and "onclick" only when action is non-null, so a widget
	 * reused from the composite map keeps any earlier values of those properties.
	 */
	public static AbstractWidget buildRadio(Renderable renderable, String groupName, String value, String composite,
			String action, boolean checked) {
		String label = StringUtils.getEmptyAsNull((String) renderable.getProperty(composite));
		AbstractWidget widget = renderable.getComposite(composite);
		widget.setProperty("id", composite);
		if (label != null) {
			widget.setProperty("label", label);
		}
		widget.setProperty("value", value);
		widget.setProperty("name", groupName);
		if (checked) {
			widget.setProperty("checked", new Boolean(checked));
		}
		if (action != null) {
			widget.setProperty("onclick", action);
		}

		return widget;
	}

	public static AbstractWidget buildRadio(Renderable renderable, String groupName, String value, String composite) {
		return buildRadio(renderable, groupName, value, composite, null, false);
	}

	public static AbstractWidget buildRadio(Renderable renderable, String groupName, String value, String composite,
			String action) {
		return buildRadio(renderable, groupName, value, composite, action, false);
	}

	public static AbstractWidget buildRadio(Renderable renderable, String groupName, String value, String composite,
			boolean checked) {
		return buildRadio(renderable, groupName, value, composite, null, checked);
	}

	/**
	 * Each pass fetches the same composite by name and sets its id, label and orientation again
	 * before adding the radio. An empty radios collection returns null. Orientation defaults to
	 * "H".
	 */
	public static AbstractWidget buildRadioGroup(Renderable renderable, String name, Collection radios,
			String orientation) {
		AbstractWidget radioGroup = null;

		Iterator ite = radios.iterator();
		while (ite.hasNext()) {
			AbstractWidget radio = (AbstractWidget) ite.next();
			String label = StringUtils.getEmptyAsNull((String) renderable.getProperty(name));
			radioGroup = renderable.getComposite(name);
			radioGroup.setProperty("id", name);
			if (label != null) {
				radioGroup.setProperty("label", label);
			}

			radioGroup.setProperty("orientation", (orientation != null) ? orientation : "H");
			radioGroup.addChild(radio);
		}

		return radioGroup;
	}

	/**
	 * The tag is marked to expand when empty because a src-only script has no content. The type is
	 * always text/javascript.
	 */
	public static Element buildScript(String src) {
		Element root = new Element("script");

		root.setAttribute("src", src);
		root.setAttribute("type", "text/javascript");
		root.setExpandWhenEmpty(true);
		return root;
	}

	/**
	 * Same as the full overload without a PopulateManager, so no field data types are recorded.
	 */
	public static String buildScriptScreen(Renderable renderable, UtilRender utilRender, String numControle) {
		return buildScriptScreen(renderable, utilRender, numControle, null);
	}

	/**
	 * With control "7", a textEdit "nome" and two radioEdits whose name is "sexo", the result is
	 * "screens.addScreen(7, new Widget.Screen(7, ['', 'nome', 'sexo']));". The list always starts
	 * with the empty entry ''.
	 */
	public static String buildScriptScreen(Renderable renderable, UtilRender utilRender, String numControle,
			PopulateManager manager) {
		StringBuffer onLoad = new StringBuffer();

		onLoad.append(new StringBuilder().append("screens.addScreen(").append(numControle)
				.append(", new Widget.Screen(").append(numControle).append(", ['").append("'").toString());
		Map composites = ((AbstractWidget) renderable).getComposites();
		Map radioGroup = new HashMap();
		// Order in the list follows the key order of the composites map. Every composite gets its
		// key as id and this UtilRender as a property, whether or not it is listed.
		for (Iterator it = ((AbstractWidget) renderable).getComposites().keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			AbstractWidget value = (AbstractWidget) composites.get(key);

			String type = value.getComponentType();
			// Only these input types are listed by key and have their data type recorded by the
			// manager.
			if ((type.equals("textEdit")) || (type.equals("inputTextEdit")) || (type.equals("searchEdit"))
					|| (type.equals("dateTimeEdit")) || (type.equals("timeEdit")) || (type.equals("dateEdit"))
					|| (type.equals("calculatorEdit")) || (type.equals("spinEdit")) || (type.equals("comboEdit"))
					|| (type.equals("checkEdit")) || (type.equals("hiddenEdit")) || (type.equals("textArea"))) {
				value.setProperty("id", key);
				value.setProperty("utilRender", utilRender);
				if (manager != null) {
					manager.addTypeCampo(key, value.getDataType());
				}
				onLoad.append(new StringBuilder().append(", '").append(key).append("'").toString());
			} else if (type.equals("radioEdit")) {
				// Radios are listed by group name instead of by key; the radioGroup map keeps each
				// group name to one entry. The manager still records the data type under the
				// radio's own key.
				String idRadio = (String) value.getProperty("name");
				value.setProperty("utilRender", utilRender);
				value.setProperty("id", key);
				if (manager != null) {
					manager.addTypeCampo(key, value.getDataType());
				}
				if (!radioGroup.containsKey(idRadio)) {
					radioGroup.put(idRadio, null);
					onLoad.append(new StringBuilder().append(", '").append(idRadio).append("'").toString());
				}
			} else {
				value.setProperty("id", key);
				value.setProperty("utilRender", utilRender);
			}
		}

		onLoad.append("]));");
		return onLoad.toString();
	}

	/**
	 * Arguments "5", "after()" and "a:1" give "step = new Widget.Step(5, \"after()\", {a:1});". A
	 * null afterPopulate becomes the literal null, and null options leave out the third argument.
	 */
	public static String buildScriptStep(String numControle, String afterPopulate, String options) {
		StringBuffer onLoad = new StringBuffer();

		onLoad.append(new StringBuilder().append("step = new Widget.Step(").append(numControle).toString());

		if (afterPopulate != null) {
			onLoad.append(new StringBuilder().append(", \"").append(afterPopulate).append("\"").toString());
		} else {
			onLoad.append(", null");
		}

		if (options != null) {
			onLoad.append(new StringBuilder().append(", {").append(options).append("}").toString());
		}

		onLoad.append(");");
		return onLoad.toString();
	}

	/**
	 * numControle must parse as a BigDecimal, or a NumberFormatException is thrown before anything
	 * is built.
	 */
	public Element buildSwapGrid(String numControle) {
		String cssClass = "panelGrid";
		ControleTelaVO telaVO = getControleTelaVo(new BigDecimal(numControle));
		if (telaVO != null) {
			PropriedadeControleVO propNoCalc = telaVO.getPropriedades("noCalcs");
			// The flag changes only when the property is present. Boolean's String constructor
			// gives true only for "true", ignoring case, and a value from setNoCalcs or an earlier
			// call otherwise stays in force.
			if (propNoCalc != null) {
				this.noCalcs = new Boolean(propNoCalc.getValor()).booleanValue();
			}
			if (this.noCalcs) {
				cssClass = "grid";
			}
		}
		Element swapLayout = new Element("div");
		swapLayout.setAttribute("id", new StringBuilder().append("swapDiv_").append(numControle).toString());
		swapLayout.setAttribute("class", "swapShow");
		Element divGrid = new Element("div");
		// With the default prefix the center div gets the class "panelGridCenter grid"; with
		// noCalcs set it gets "gridCenter grid".
		divGrid.setAttribute("class",
				new StringBuilder().append(cssClass).append("Center").append(" ").append("grid").toString());
		divGrid.setAttribute("componentType", "gridSwap");
		PropriedadeControleVO propPrimeSize = (telaVO != null) ? telaVO.getPropriedades("isprimesize")
				: null;
		if (propPrimeSize != null) {
			divGrid.setAttribute("isprimesize", propPrimeSize.getValor());
		}
		// Empty result placeholder with a fixed height of 130px, expanded when empty so it renders
		// with an explicit closing tag.
		Element result = new Element("div");
		result.setAttribute("id", new StringBuilder().append("result-").append(numControle).toString());
		result.setAttribute("class", "result");
		result.setAttribute("style", "height: 130px");
		result.setExpandWhenEmpty(true);
		divGrid.addContent(result);

		// Children are added top panels, left panels, center grid, right panels, bottom panels.
		// Each panel's class is replaced by the prefix plus its side, such as "panelGridTop".
		for (Iterator topIter = this.topArea.iterator(); topIter.hasNext();) {
			Element staticArea = (Element) topIter.next();
			staticArea.setAttribute("class", new StringBuilder().append(cssClass).append("Top").toString());
			swapLayout.addContent(staticArea);
		}
		// Each area is cleared after use, so a panel appears only in the grid built by this call,
		// and the next call starts with an empty area.
		this.topArea.clear();

		for (Iterator leftIter = this.leftArea.iterator(); leftIter.hasNext();) {
			Element staticArea = (Element) leftIter.next();
			staticArea.setAttribute("class", new StringBuilder().append(cssClass).append("Left").toString());
			swapLayout.addContent(staticArea);
		}
		this.leftArea.clear();

		swapLayout.addContent(divGrid);
		for (Iterator rightIter = this.rightArea.iterator(); rightIter.hasNext();) {
			Element staticArea = (Element) rightIter.next();
			staticArea.setAttribute("class", new StringBuilder().append(cssClass).append("Right").toString());
			swapLayout.addContent(staticArea);
		}
		this.rightArea.clear();

		for (Iterator bottomIter = this.bottomArea.iterator(); bottomIter.hasNext();) {
			Element staticArea = (Element) bottomIter.next();
			staticArea.setAttribute("class", new StringBuilder().append(cssClass).append("Bottom").toString());
			swapLayout.addContent(staticArea);
		}
		this.bottomArea.clear();
		return swapLayout;
	}

	/**
	 * Empties both the queue and the snapshot; noCache does the same but only when the NOCACHE
	 * flag is set.
	 */
	public void clearOnload() {
		this.onLoad.clear();
		this.staticOnLoad = null;
	}

	/**
	 * Walks the children depth-first, descending into containers with children except "panel"
	 * widgets. Each labelled child gets its own "label.lenght": the width of the label plus "WWW"
	 * in bold 10pt SansSerif. Unlabelled children are left unchanged.
	 */
	public static void defineLabelsLenght(AbstractWidget widget) {
		Collection childs = widget.getChilds();
		int biggestLenght = 0;
		Iterator ite = childs.iterator();
		while (ite.hasNext()) {
			AbstractWidget component = (AbstractWidget) ite.next();
			if ((component.getChilds() != null) && (!component.getChilds().isEmpty())
					&& (!"panel".equalsIgnoreCase(component.getComponentType())))
				defineLabelsLenght(component);
			int conLabelLenght = 0;
			Font font = new Font("SansSerif", Font.BOLD, 10);
			String labelText = StringUtils.getEmptyAsNull((String) component.getProperty("label"));
			if (labelText != null) {
				conLabelLenght = TextMeasurer
						.getTextLenght(new StringBuilder().append(labelText).append("WWW").toString(), font);
				if (conLabelLenght > biggestLenght) {
					biggestLenght = conLabelLenght;
				}
				component.setProperty("label.lenght", new Integer(conLabelLenght));
			}
		}
	}

	public void setFilterPanel(Element filterPanel) {
		this.filterPanel = filterPanel;
	}

	public Element getFilterPanel() {
		return this.filterPanel;
	}

	/**
	 * Runs only when the request has a non-empty "module" parameter. That module's header elements
	 * are appended to the header and marked to expand when empty.
	 */
	public void setHeaderElements(Element header, HttpServletRequest request) {
		String moduleName = StringUtils.getEmptyAsNull(request.getParameter("module"));

		if (moduleName != null) {
			MGEModule module = ModuleMgr.getSingleton().getModule(moduleName);
			Collection heads = module.getHeaderElements();

			if (heads != null) {
				Iterator iter = heads.iterator();
				while (iter.hasNext()) {
					Element elem = (Element) iter.next();
					header.addContent(elem);
					elem.setExpandWhenEmpty(true);
				}
			}
		}
	}

	public void setNoCalcs(boolean noCalcsValue) {
		this.noCalcs = noCalcsValue;
	}

	public void setNuControle(BigDecimal nuControle) {
		this.nuControle = nuControle;
	}

	public BigDecimal getNuControle() {
		return this.nuControle;
	}

	/**
	 * Wraps the queued expressions in a script tag with no src. With "a();" and "b();" queued, the
	 * head gets "function init() {a();b();}" and the body gets onload="init();".
	 */
	public void setOnLoad(Element head, Element body) {
		Element onLoadScript = buildScript(null);
		onLoadScript
				.addContent(new StringBuilder().append("function init() {").append(buildOnLoadAttribute()).append("}")
						.toString());
		head.addContent(onLoadScript);
		body.setAttribute("onload", "init();");
	}

	/**
	 * Stores the joined queue instead of writing it into the page; read it back with
	 * getStaticOnLoad.
	 */
	public void setOnLoad() {
		setStaticOnLoad(buildOnLoadAttribute());
	}

	/**
	 * A login page gets a shorter set of scripts with no UploadMonitor and fewer utils and
	 * widgets. Any other page gets the full set from the two-argument setScript.
	 */
	public void setScript(Element element, HttpServletRequest request, boolean isLogin) {
		if (isLogin) {
			element.addContent(
					buildScript(new StringBuilder().append(request.getContextPath()).append("/dwr/interface/DWRUtils.js")
							.toString()));
			element.addContent(buildScript(new StringBuilder().append(request.getContextPath())
					.append("/dwr/interface/DWRController.js").toString()));
			element.addContent(buildScript(new StringBuilder().append(request.getContextPath())
					.append("/dwr/interface/LiveGridController.js").toString()));
			element.addContent(
					buildScript(new StringBuilder().append(request.getContextPath()).append("/dwr/engine.js")
							.toString()));
			element.addContent(
					buildScript(new StringBuilder().append(request.getContextPath()).append("/dwr/util.js").toString()));

			element.addContent(buildScript("../mge/js/util/AC_OETags.js"));
			element.addContent(buildScript("../mge/js/util/prototype.js"));
			element.addContent(buildScript("../mge/js/util/scriptaculous/scriptaculous.js"));
			element.addContent(buildScript("../mge/js/util/Base64.js"));
			element.addContent(buildScript("../mge/js/util/util.js"));
			element.addContent(buildScript("../mge/js/util/exception.js"));
			element.addContent(buildScript("../mge/js/util/common.js"));
			element.addContent(buildScript("../mge/js/util/map.js"));
			element.addContent(buildScript("../mge/js/util/layoutManager.js"));
			element.addContent(buildScript("../mge/js/widget/Widget.js"));
			element.addContent(buildScript("../mge/js/widget/Modal.js"));
			element.addContent(buildScript("../mge/js/widget/Window.js"));
			element.addContent(buildScript("../mge/js/widget/Message.js"));
			element.addContent(buildScript("../mge/js/widget/Screen.js"));
			element.addContent(buildScript("../mge/js/widget/Grid.js"));
		} else {
			setScript(element, request);
		}
	}

	/**
	 * DWR paths are built on the request's context path; the rest are relative to the page URL.
	 * Browsers run script tags in document order, so keep the order when adding a file.
	 */
	public void setScript(Element element, HttpServletRequest request) {
		element.addContent(new Comment(" DWR "));
		element.addContent(
				buildScript(new StringBuilder().append(request.getContextPath()).append("/dwr/interface/DWRUtils.js")
						.toString()));
		element.addContent(buildScript(new StringBuilder().append(request.getContextPath())
				.append("/dwr/interface/DWRController.js").toString()));
		element.addContent(buildScript(new StringBuilder().append(request.getContextPath())
				.append("/dwr/interface/LiveGridController.js").toString()));
		element.addContent(buildScript(new StringBuilder().append(request.getContextPath())
				.append("/dwr/interface/UploadMonitor.js").toString()));
		element.addContent(
				buildScript(new StringBuilder().append(request.getContextPath()).append("/dwr/engine.js").toString()));
		element.addContent(
				buildScript(new StringBuilder().append(request.getContextPath()).append("/dwr/util.js").toString()));

		element.addContent(new Comment(" Utils "));
		element.addContent(buildScript("../mge/js/util/AC_OETags.js"));
		element.addContent(buildScript("../mge/js/util/prototype.js"));
		element.addContent(buildScript("../mge/js/util/scriptaculous/scriptaculous.js"));
		element.addContent(buildScript("../mge/js/util/resize.js"));
		element.addContent(buildScript("../mge/js/util/util.js"));
		element.addContent(buildScript("../mge/js/util/validate.js"));
		element.addContent(buildScript("../mge/js/util/common.js"));
		element.addContent(buildScript("../mge/js/util/exception.js"));
		element.addContent(buildScript("../mge/js/util/functions.js"));
		element.addContent(buildScript("../mge/js/util/map.js"));
		element.addContent(buildScript("../mge/js/util/dateTime.js"));
		element.addContent(buildScript("../mge/js/util/layoutManager.js"));
		element.addContent(buildScript("../mge/js/util/MGEMask.js"));
		element.addContent(buildScript("../mge/js/util/MGEListener.js"));
		element.addContent(buildScript("../mge/js/util/MGEEventManager.js"));
		element.addContent(buildScript("../mge/js/util/position.js"));
		element.addContent(buildScript("../mge/js/util/WidgetToFit.js"));
		element.addContent(buildScript("../mge/js/util/CheckBrowser.js"));
		element.addContent(buildScript("../mge/js/util/Anexo.js"));

		element.addContent(new Comment(" Widgets "));
		element.addContent(buildScript("../mge/js/widget/Widget.js"));
		element.addContent(buildScript("../mge/js/widget/Modal.js"));
		element.addContent(buildScript("../mge/js/widget/Calculator.js"));
		element.addContent(buildScript("../mge/js/widget/Calendar.js"));
		element.addContent(buildScript("../mge/js/widget/Tabs.js"));
		element.addContent(buildScript("../mge/js/widget/DateEdit.js"));
		element.addContent(buildScript("../mge/js/widget/SearchEdit.js"));
		element.addContent(buildScript("../mge/js/widget/SpinEdit.js"));
		element.addContent(buildScript("../mge/js/widget/TimeEdit.js"));
		element.addContent(buildScript("../mge/js/widget/CalculatorEdit.js"));
		element.addContent(buildScript("../mge/js/widget/InputTextEdit.js"));
		element.addContent(buildScript("../mge/js/widget/Menu.js"));
		element.addContent(buildScript("../mge/js/widget/Window.js"));
		element.addContent(buildScript("../mge/js/widget/Taskbar.js"));
		element.addContent(buildScript("../mge/js/widget/Message.js"));
		element.addContent(buildScript("../mge/js/widget/Screen.js"));
		element.addContent(buildScript("../mge/js/widget/Filter.js"));
		element.addContent(buildScript("../mge/js/widget/Tree.js"));
		element.addContent(buildScript("../mge/js/widget/TextArea.js"));
		element.addContent(buildScript("../mge/js/widget/Configs.js"));
		element.addContent(buildScript("../mge/js/widget/ExpressionField.js"));
		element.addContent(buildScript("../mge/js/widget/Evento.js"));
		element.addContent(buildScript("../mge/js/widget/ConfirmWindow.js"));
		element.addContent(buildScript("../mge/js/widget/Grid.js"));
		element.addContent(buildScript("../mge/js/widget/liveGridManager.js"));
		element.addContent(buildScript("../mge/js/widget/PanelFilterDetail.js"));
		element.addContent(buildScript("../mge/js/widget/liveGridWrapper.js"));
		element.addContent(buildScript("../mge/js/widget/SelectDuplo.js"));
		element.addContent(buildScript("../mge/js/widget/ContextPanel.js"));
		element.addContent(buildScript("../mge/js/widget/Themes.js"));
		element.addContent(buildScript("../mge/js/widget/CustomSelect.js"));
		element.addContent(buildScript("../mge/js/widget/Wizard.js"));
		element.addContent(buildScript("../mge/js/widget/Step.js"));
		element.addContent(buildScript("../mge/js/widget/FieldLink.js"));
		element.addContent(buildScript("../mge/js/widget/FastView.js"));
		element.addContent(buildScript("../mge/js/widget/SysParamScreen.js"));
		element.addContent(buildScript("../mge/js/widget/PanelFloating.js"));
		element.addContent(buildScript("../mge/js/widget/ConfigModemScreen.js"));
		element.addContent(buildScript("../mge/js/widget/ConfigSmtpScreen.js"));
		element.addContent(buildScript("../mge/js/widget/ParceiroScreen.js"));
		element.addContent(buildScript("../mge/js/widget/MGEReport.js"));
		element.addContent(buildScript("../mge/js/util/yahoo/yahoo-dom-event/yahoo-dom-event.js"));
		element.addContent(buildScript("../mge/js/util/yahoo/animation/animation-min.js"));
		element.addContent(buildScript("../mge/js/util/yahoo/dragdrop/dragdrop-min.js"));
		element.addContent(buildScript("../mge/js/util/yahoo/container/container-min.js"));
		element.addContent(buildScript("../mge/js/util/yahoo/HtmlHelp.js"));
	}

	public void setStaticOnLoad(String staticOnLoad) {
		this.staticOnLoad = staticOnLoad;
	}

	public String getStaticOnLoad() {
		return this.staticOnLoad;
	}

	/**
	 * The mint theme is the default stylesheet and caramel is an alternate stylesheet with its own
	 * title. The IE-only stylesheets and the csshover behavior sit inside conditional comments
	 * that other browsers skip.
	 */
	public void setStyle(Element element) {
		element.addContent(new Comment(" estilos  "));
		element.addContent(new Element("link").setAttribute("rel", "stylesheet")
				.setAttribute("href", "../mge/css/skeleton.css").setAttribute("type", "text/css"));
		element.addContent(new Comment(
				"[if IE]><link rel=\"stylesheet\" href=\"../mge/css/IEHacks.css\" type=\"text/css\"></link><![endif]"));
		element.addContent(new Element("link").setAttribute("rel", "stylesheet")
				.setAttribute("href", "../mge/themes/mint/style.css").setAttribute("type", "text/css")
				.setAttribute("title", "mint"));
		element.addContent(new Comment(
				"[if IE]><link rel=\"stylesheet\" href=\"../mge/themes/mint/IEHacks.css\" type=\"text/css\"></link><![endif]"));
		element.addContent(new Element("link").setAttribute("rel", "alternate stylesheet")
				.setAttribute("href", "../mge/themes/caramel/style.css").setAttribute("type", "text/css")
				.setAttribute("title", "caramel"));
		element.addContent(new Comment(
				"[if IE]><link rel=\"stylesheet\" href=\"../mge/themes/caramel/IEHacks.css\" type=\"text/css\"></link><![endif]"));
		element.addContent(new Comment(
				"[if IE]><style type=\"text/css\">body { behavior:url(../mge/css/csshover.htc); }</style><![endif]"));

		// The container stylesheet carries the "mint" title, so it is grouped with the mint theme
		// set.
		element.addContent(new Element("link").setAttribute("rel", "stylesheet")
				.setAttribute("href", "../mge/themes/yahoo/assets/container.css").setAttribute("type", "text/css")
				.setAttribute("title", "mint"));
	}

	public void setTelaDefaut(String telaDefaut) {
		this.telaDefaut = telaDefaut;
	}

	public String getTelaDefaut() {
		return this.telaDefaut;
	}

	/**
	 * Applies values to the composites by key. A radioEdit is looked up by its group name, so
	 * {"sexo":"F"} checks the radio whose "value" is "F". A radio whose value differs is not
	 * unchecked. A radio in a group present in values must have a non-null "value" property.
	 */
	public static void setValueWidget(Renderable renderable, Map values) {
		if (values == null) {
			return;
		}
		Map composites = ((AbstractWidget) renderable).getComposites();
		Iterator ite = composites.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			String key = (String) entry.getKey();
			AbstractWidget widget = (AbstractWidget) entry.getValue();
			if ("radioEdit".equals(widget.getComponentType())) {
				key = (String) widget.getProperty("name");
			}
			if (values.containsKey(key)) {
				// A comboEdit takes the value as "valueOption", a checkEdit is checked only for
				// "S", and every other widget type gets it as "value".
				if ("comboEdit".equals(widget.getComponentType())) {
					widget.setProperty("valueOption", values.get(key));
				} else if ("radioEdit".equals(widget.getComponentType())) {
					if (widget.getProperty("value").equals(values.get(key))) {
						widget.setProperty("checked", Boolean.TRUE);
					}
				} else if ("checkEdit".equals(widget.getComponentType())) {
					if ("S".equals(values.get(key))) {
						widget.setProperty("checked", Boolean.TRUE);
					}
				} else {
					widget.setProperty("value", values.get(key));
				}
			}
		}
	}

	/**
	 * Order: read the NOCACHE flag, add the change handler for search fields, then scan
	 * properties. Blur, change and actionGrid values become managed events, onload values are
	 * queued with a ";" added, and readonly, panelHeight and selonfocus are copied onto the
	 * widget. Any exception is printed and the rest of the properties are skipped.
	 */
	public void addEventos(ControleTelaVO telaVO, Renderable renderable, Object widget) {
		if (telaVO != null) {
			try {
				setNoCache(telaVO);
				addChangePesquisa(telaVO, renderable, widget);
				if (telaVO.getPropriedades() != null) {
					Iterator ite = telaVO.getPropriedades().entrySet().iterator();
					while (ite.hasNext()) {
						PropriedadeControleVO propriedadeControleVO = (PropriedadeControleVO) ((Map.Entry) ite.next())
								.getValue();
						if (("blur".equalsIgnoreCase(propriedadeControleVO.getNome()))
								|| ("change".equalsIgnoreCase(propriedadeControleVO.getNome()))
								|| ("actionGrid".equalsIgnoreCase(propriedadeControleVO.getNome()))) {
							if (StringUtils.getEmptyAsNull(propriedadeControleVO.getValor()) != null)
								processaEventos(propriedadeControleVO.getValor(), propriedadeControleVO.getNome(),
										renderable, false);
						} else if ("onload".equalsIgnoreCase(propriedadeControleVO.getNome())) {
							addOnLoadAttribute(new StringBuilder().append(propriedadeControleVO.getValor()).append(";")
									.toString());
						} else if (addProperty(propriedadeControleVO.getNome())) {
							// The same property becomes a widget property or an XML attribute
							// depending on the target's type; any other target type is skipped.
							if ((widget instanceof AbstractWidget)) {
								((AbstractWidget) widget).setProperty(propriedadeControleVO.getNome(),
										propriedadeControleVO.getValor());
							} else if ((widget instanceof Element)) {
								((Element) widget).setAttribute(propriedadeControleVO.getNome(),
										propriedadeControleVO.getValor());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses equality, so an expression added twice stays at its first position.
	 */
	public void addOnLoadAttribute(String exp) {
		if (!this.onLoad.contains(exp))
			this.onLoad.add(exp);
	}

	/**
	 * Puts the element in a new document and serializes it in compact format as ISO-8859-1. The
	 * bytes are decoded with the same charset, so characters round-trip.
	 */
	public static String elementWriter(Element element) throws Exception {
		Document doc = new Document();
		doc.addContent(element);

		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		XMLOutputter outter = new XMLOutputter();
		Format format = Format.getCompactFormat();
		format.setEncoding("ISO-8859-1");
		outter.setFormat(format);
		outter.output(doc, bout);

		return bout.toString("ISO-8859-1");
	}

	/**
	 * Does nothing unless setNoCache has seen NOCACHE "true" on some control passed to addEventos.
	 */
	public void noCache() {
		if (this.clearCache) {
			this.onLoad.clear();
			this.staticOnLoad = null;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append("utilRender tela:").append(this.nuControle).toString();
	}

	/**
	 * Largest lenghtOfComponet result among children not in exceptions, or 0 when none count.
	 */
	private static int getBiggestLenght(AbstractWidget widget, Collection exceptions) {
		Collection childs = widget.getChilds();
		int biggestLenght = 0;
		int conLabelLenght = 0;
		Iterator ite = childs.iterator();
		while (ite.hasNext()) {
			AbstractWidget component = (AbstractWidget) ite.next();
			if (!exceptions.contains(component)) {
				conLabelLenght = lenghtOfComponet(component);

				if (conLabelLenght > biggestLenght) {
					biggestLenght = conLabelLenght;
				}
			}
		}
		return biggestLenght;
	}

	/**
	 * The property value must be exactly "true" (case-sensitive); any other value leaves the flag
	 * as it is.
	 */
	private void setNoCache(ControleTelaVO telaVO) {
		if ((telaVO.getPropriedades("NOCACHE") != null)
				&& ("true".equals(telaVO.getPropriedades("NOCACHE").getValor()))) {
			this.clearCache = true;
		}
	}

	/**
	 * Applies only to a field sub-control with tipoExibicao "E" and chave "N", which gets the
	 * default handler "JV_obtemDescricao()". When the widget also has a staticSearch property, the
	 * handler gets placeholder arguments instead.
	 */
	private void addChangePesquisa(ControleTelaVO telaVO, Renderable renderable, Object widget) throws Exception {
		if ((telaVO.getSubControle() instanceof CampoTelaVO)) {
			CampoTelaVO campoVO = (CampoTelaVO) telaVO.getSubControle();
			boolean isPesqEstatica = false;
			if (("E".equals(campoVO.getTipoExibicao())) && ("N".equals(campoVO.getChave()))) {
				String funcao = "JV_obtemDescricao()";

				if ((widget instanceof AbstractWidget)) {
					AbstractWidget pesquisa = (AbstractWidget) widget;
					isPesqEstatica = pesquisa.getProperty("staticSearch") != null;
					if (isPesqEstatica) {
						StringBuffer buf = new StringBuffer();
						// For a field named F with display D, instance 12, destination key K and
						// type T, this gives
						// "JV_obtemDescricao($L{staticSearch},$L{F},$L{D},$L{12},$L{K},$L{T})".
						// The first argument is the literal text, not a value.
						buf.append("JV_obtemDescricao(").append("$L{staticSearch},");
						buf.append("$L{").append(campoVO.getCampo().getNome()).append("},");
						PropriedadeControleVO prop = telaVO.getPropriedades("displayPath");
						if ((prop != null) && (StringUtils.getEmptyAsNull(prop.getValor()) != null)) {
							buf.append("$L{").append(prop.getValor()).append("},");
						} else {
							buf.append("$L{").append(campoVO.getCampoApresentacao().getNome()).append("},");
						}
						buf.append("$L{").append(campoVO.getInstanciaApresentacao().getNumero()).append("},");
						buf.append("$L{").append(pesquisa.getProperty("codCampoChaveDestino")).append("},");
						buf.append("$L{").append(campoVO.getCampo().getTipo()).append("})");
						funcao = buf.toString();

						// The listener is registered only when both onchange and actionListener
						// exist; idTela must then be a numeric string, or the BigDecimal
						// constructor throws.
						if ((pesquisa.getProperty("onchange") != null) && (pesquisa.getProperty("actionListener") != null))
						{
							OnEventContainer.getInstance().addListener(
									new BigDecimal((String) pesquisa.getProperty("idTela")),
									(String) pesquisa.getProperty("id"),
									(DWFEventListener) pesquisa.getProperty("actionListener"));
						}
					}

				}

				// For a static search this forces idTela -1 in the registered event; see
				// processaEventos.
				processaEventos(funcao, "change", renderable, isPesqEstatica);
			}
		}
	}

	/**
	 * readonly and panelHeight match ignoring case, but selonfocus must match exactly.
	 */
	private boolean addProperty(String nameProp) {
		if (("readonly".equalsIgnoreCase(nameProp)) || ("panelHeight".equalsIgnoreCase(nameProp))
				|| ("selonfocus".equals(nameProp))) {
			return true;
		}
		return false;
	}

	/**
	 * Measures one component the same way as defineLabelsLenght (label plus "WWW" in bold 10pt
	 * SansSerif) but does not store the result on it. Nested non-panel children get their own
	 * lengths stored along the way. A missing label gives 0.
	 */
	private static int lenghtOfComponet(AbstractWidget component) {
		int conLabelLenght = 0;
		if ((component.getChilds() != null) && (!component.getChilds().isEmpty())
				&& (!"panel".equalsIgnoreCase(component.getComponentType()))) {
			defineLabelsLenght(component);
		}
		Font font = new Font("SansSerif", Font.BOLD, 10);
		String labelText = StringUtils.getEmptyAsNull((String) component.getProperty("label"));
		if (labelText != null) {
			conLabelLenght = TextMeasurer.getTextLenght(new StringBuilder().append(labelText).append("WWW").toString(),
					font);

		}
		return conLabelLenght;
	}

	/**
	 * For event "change" and command "JS_calc(a,b)" the result is "event: 'change',command:
	 * 'calc', commandType: 'JS',parametros: ['a','b']", plus a script entry when a JS script is
	 * found. A command with no "(" yields null.
	 */
	private static String parseEvent(String event, String command, DWFUtilsFacade telaFacade) {
		String evento = new StringBuilder().append("event: '").append(event).append("'").toString();
		StringBuffer parametros = new StringBuffer();
		String result = null;

		String script = null;

		// Finds the first word directly followed by "("; \w includes the underscore, so "JS_calc"
		// is captured whole.
		Pattern pattern = Pattern.compile("\\b\\w+\\b(?=\\()");
		Matcher matcher = pattern.matcher(command);

		if (matcher.find()) {
			try {
				// The type is the text before the first "_" and the name is the next segment, so
				// "JS_a_b" gives name "a". A word with no "_" makes nextToken throw, which is
				// caught below, so null is returned.
				StringTokenizer tok = new StringTokenizer(matcher.group(), "_");
				String tipo = tok.nextToken();
				String nomecomando = tok.nextToken();
				String comando = new StringBuilder().append("command: '").append(nomecomando).append("'").toString();

				// Greedy match from the first "(" to the last ")". For "f()" it matches an empty
				// string, so no parametros entry is added.
				pattern = Pattern.compile("(?<=\\().*(?=\\))");
				matcher = pattern.matcher(command);
				if (matcher.find()) {
					// Parameters are split on commas only and not trimmed, so "a, b" gives 'a' and
					// ' b'.
					StringTokenizer paramTok = new StringTokenizer(matcher.group(), ",");
					while (paramTok.hasMoreTokens()) {
						if (parametros.length() <= 0) {
							parametros.append("parametros: ");
							parametros.append(new StringBuilder().append("['").append(paramTok.nextToken()).append("'")
									.toString());
						} else {
							parametros
									.append(new StringBuilder().append(",'").append(paramTok.nextToken()).append("'")
											.toString());
						}

					}

					if (parametros.length() > 0) {
						parametros.append("]");
					}

					// The script body is looked up only for the JS type and only when a facade was
					// passed; lookup errors are printed, and the result is built without a script.
					if (("JS".equalsIgnoreCase(tipo)) && (telaFacade != null)) {
						try {
							ScriptVO scriptVO = telaFacade.getScript(nomecomando, tipo);
							if (scriptVO != null) {
								StringUtils stringUtils = new StringUtils(scriptVO.getConteudo());
								// Carriage returns are removed and line feeds become spaces, so
								// the script fits on one line. Backslashes are doubled before
								// quotes are escaped, so the backslashes added for quotes are not
								// doubled again.
								stringUtils.deleteChars('\r');
								script = new StringBuilder().append("script: \"")
										.append(stringUtils.replaceChars('\n', ' ').toString().replace("\\", "\\\\")
												.replace("\"", "\\\"")).append("\"").toString();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (DataDictionaryException e) {
							e.printStackTrace();
						}
					}

					// Also needs the argument match above; without it result stays null, and the
					// caller skips the command.
					result = new StringBuilder().append(evento).append(",").append(comando).append(", commandType: '")
							.append(tipo).append("'")
							.append((parametros.length() > 0) ? new StringBuilder().append(",").append(parametros.toString()).toString()
									: "")
							.append((script != null) ? new StringBuilder().append(",").append(script).toString() : "").toString();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private void processaEventos(String valor, String nome, Renderable renderable, boolean isPesqEstatica)
			throws Exception {
		// Each ";"-separated command is parsed and registered on its own. A ";" inside a parameter
		// splits that command.
		StringTokenizer strTok = new StringTokenizer(valor, ";");
		// The element id comes from the renderable's own "id" property; if it is missing, no
		// element entry is appended.
		String id = (String) renderable.getProperty("id");
		String propriedade = null;
		DWFUtilsFacade telaFacade = Facade.getUtilsFacade();
		while (strTok.hasMoreTokens()) {
			propriedade = parseEvent(nome, strTok.nextToken(), telaFacade);
			if (id != null && propriedade != null) {
				propriedade = new StringBuilder().append(propriedade).append(", element: '").append(id).append("'")
						.toString();
			}
			// idTela comes from the control in the thread-local; a static search always uses -1
			// instead, and with neither, idTela is left out.
			ControleTelaVO controleTelaPai = (ControleTelaVO) ThreadLocalWrapper
					.get("br.com.meldaria.dwf.view.ControleVoThread");

			if (propriedade != null) {
				BigDecimal numControlePai = (controleTelaPai != null) ? controleTelaPai.getNumero() : null;
				if (isPesqEstatica) {
					numControlePai = new BigDecimal(-1);
				}
				if (numControlePai != null) {
					propriedade = new StringBuilder().append(propriedade).append(", idTela: '").append(numControlePai)
							.append("'").toString();
				}
				// The queued expression looks like "eventManager.addManagedElement({event:
				// 'change',command: 'calc', commandType: 'JS', element: 'campo1', idTela:
				// '10'});". Equal text queued again is ignored.
				addOnLoadAttribute(new StringBuilder().append("eventManager.addManagedElement({").append(propriedade)
						.append("});").toString());
			}
		}
	}
}
