/*
 * Builds pieces of a screen's HTML/XHTML page: script and stylesheet tags for the head, a
 * JavaScript init() body for onload, a grid layout with side panels, and property setup on
 * composite widgets. getUtilRender keeps one instance per control number in the HTTP session, so
 * onLoad expressions and queued panels pile up across calls until buildSwapGrid, clearOnload or
 * noCache empties them. addEventos reads a control's properties and turns event values into
 * eventManager.addManagedElement calls, using processaEventos and parseEvent, and adds them to the
 * onLoad list. setOnLoad later writes that list out. Static helpers configure radios, label widths
 * and values, and run entity finders.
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
 * 
 * Classe com metodos para auxilio na construcao da tela. do HTML/XHTML
 *
 * 
 */
public class UtilRender implements Serializable {
	/**
	 * Panels queued by addPanelGridMode for "bottom", in call order; buildSwapGrid places them
	 * last and then empties the list.
	 */
	private Collection bottomArea;

	/**
	 * Panels queued for "left"; placed before the grid div by buildSwapGrid, then cleared.
	 */
	private Collection leftArea;

	/**
	 * JavaScript statements joined by buildOnLoadAttribute in insertion order; addOnLoadAttribute
	 * keeps exact duplicates out.
	 */
	private Collection onLoad;

	/**
	 * Panels queued for "right"; placed after the grid div by buildSwapGrid, then cleared.
	 */
	private Collection rightArea;

	/**
	 * Panels queued for "top"; placed first by buildSwapGrid, then cleared.
	 */
	private Collection topArea;

	/**
	 * Held only for callers of setFilterPanel/getFilterPanel; nothing else here reads it.
	 */
	private Element filterPanel;

	/**
	 * Snapshot of the joined onLoad list taken by setOnLoad(); clearOnload resets it to null, and
	 * so does noCache when clearCache is set.
	 */
	private String staticOnLoad;

	private String telaDefaut;
	/**
	 * Control number this instance was created for, which is also part of its session key; null
	 * for the instance that is not stored.
	 */
	private BigDecimal nuControle; 
	/**
	 * Reads the control's "resourceID" property and asks the session's front facade for that
	 * resource's authorization. Returns null when the property is absent, when no facade is
	 * available, or when any exception is thrown (its stack trace is printed).
	 */
	public static MGEAuthorizationManager.MGEResourceAuthorization getAcesso(ControleTelaVO telaVO) {
		try {
			String resourceID = (telaVO.getPropriedades("resourceID") != null) ? telaVO.getPropriedades("resourceID").getValor() : null;
			if (resourceID == null) {
				return null;
			} 
			MGEFrontFacade facade = Facade.getMgeFrontFacade(ThreadLocalWrapper.getSession());
			if (facade == null) {
				return null;
			} 
			return facade.getMGEResourceAuthorization(resourceID);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} 
	}

	/**
	 * Takes the named composite, sets its id to that name, and copies the renderable's property of
	 * the same name as its label. getEmptyAsNull turns an empty label into null, so the label is
	 * set only when non-empty.
	 */
	public static AbstractWidget getComposite(Renderable renderable, String composite) {
		String label = StringUtils.getEmptyAsNull((String) renderable.getProperty(composite));
		AbstractWidget widget = renderable.getComposite(composite);
		widget.setProperty("id", composite);
		if (label != null)
			widget.setProperty("label", label); 
		return widget;
	}

	/**
	 * The ControleTelaVO already stored on the current thread wins, and codigoTela is then not
	 * consulted. Only when none is stored is the screen looked up in ScreenSessionCache; a failure
	 * there is printed and null is returned.
	 */
	public static ControleTelaVO getControleTelaVo(BigDecimal codigoTela) {
		ControleTelaVO controleTela = (ControleTelaVO) ThreadLocalWrapper.get("br.com.meldaria.dwf.view.ControleVoThread");
		if (controleTela == null)
			try {
				ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
				TelaBean telaBean = screenSessionCache.getTelaBean(codigoTela);
				controleTela = telaBean.getEstruturaControle().getControlePrincipal();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}  
		return controleTela;
	}


	/**
	 * Set to true by setNoCache when the control has NOCACHE="true"; nothing here resets it, and
	 * while true, noCache() wipes the onload state.
	 */
	private boolean clearCache;

	/**
	 * Chooses the CSS class prefix in buildSwapGrid ("grid" instead of "panelGrid"); the control's
	 * noCalcs property or setNoCalcs can set it, and it keeps its value between calls.
	 */
	private boolean noCalcs;

	public static Collection getDataFromEntity(String entity, String where) throws Exception {
		return getDataFromEntity(entity, where, (Object[]) null);
	}

	/**
	 * Wraps the entity name, where clause and arguments in a FinderWrapper and runs it through the
	 * session's CRUD facade; exceptions reach the caller. The shorter overloads pass null
	 * arguments, and null where.
	 */
	public static Collection getDataFromEntity(String entity, String where, Object[] args) throws Exception {
		FinderWrapper finder = new FinderWrapper(entity, where, args);
		DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
		return facade.runFinder(finder);
	}

	public static Collection getDataFromEntity(String entity) throws Exception {
		return getDataFromEntity(entity, null);
	}

	/**
	 * With width "100px" and height "50px" the style is "width:100px; height:50px". With only a
	 * height it is " height:50px". No attribute is set when neither property exists.
	 */
	public static void setInlineStyle(Element element, ControleTelaVO controleVO) {
		// A null control leaves the element untouched.
		if (controleVO == null)
			return; 
		String inlineStyle = "";
		PropriedadeControleVO propWidth = controleVO.getPropriedades("width");
		if (propWidth != null)
			inlineStyle = "width:" + propWidth.getValor() + ";"; 
		PropriedadeControleVO propHeight = controleVO.getPropriedades("height");
		if (propHeight != null)
			inlineStyle = inlineStyle + " height:" + propHeight.getValor(); 
		if (!inlineStyle.equals(""))
			element.setAttribute("style", inlineStyle); 
	}

	/**
	 * Gives every child not in exceptions the same "label.lenght": the widest measured label among
	 * the non-excepted children. For example, labels measuring 80 and 120 both receive 120. A null
	 * exceptions becomes an empty list so contains() works. Measuring also runs defineLabelsLenght
	 * inside non-panel containers, which sets their own children's widths.
	 */
	public static void setLenghtsToPanel(AbstractWidget widget, Collection exceptions) {
		Collection childs = widget.getChilds();
		if (exceptions == null)
			exceptions = new ArrayList(); 
		Iterator ite = childs.iterator();
		while (ite.hasNext()) {
			AbstractWidget component = (AbstractWidget) ite.next();
			if (!exceptions.contains(component)) {
				int biggestLenght = getBiggestLenght(widget, exceptions);
				component.setProperty("label.lenght", new Integer(biggestLenght));
			} 
		} 
	}

	/**
	 * Climbs to the enclosing DocumentWidget and returns its controleVO number. Without a
	 * controleVO it returns the "identificador" property, and with no document widget it returns
	 * null.
	 */
	public static BigDecimal getNumControlePai(Renderable renderable) {
		AbstractWidget documentWidget = ((AbstractWidget) renderable).getParentByType(DocumentWidget.class);
		ControleTelaVO controleTelaVO = (documentWidget != null) ? (ControleTelaVO) documentWidget.getProperty("controleVO") : null;
		BigDecimal identificador = (documentWidget != null) ? (BigDecimal) documentWidget.getProperty("identificador") : null;
		return (controleTelaVO != null) ? controleTelaVO.getNumero() : identificador;
	}

	public static UtilRender getUtilRender(BigDecimal idControle) {
		HttpSession session = ThreadLocalWrapper.getSession();
		return getUtilRender(idControle, session);
	}

	/**
	 * Session key is "utilRender_" plus the id. The first call in a session creates and stores the
	 * instance, and later calls get the same object back, with whatever onLoad and panel state it
	 * holds. A null id yields a fresh instance that is never stored, so its state is lost once the
	 * caller drops it.
	 */
	public static UtilRender getUtilRender(BigDecimal idControle, HttpSession session) {
		UtilRender render = null;
		if (idControle != null) {
			String sessionKey = "utilRender_" + idControle.toString();
			render = (UtilRender) session.getAttribute(sessionKey);
			if (render == null) {
				render = new UtilRender(idControle);
				if (idControle != null)
					session.setAttribute(sessionKey, render); 
			} 
		} else {
			render = new UtilRender(null);
		} 
		return render;
	}

	/**
	 * Private, so getUtilRender is the only way to obtain an instance; every list starts empty.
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
	 * Any position other than "top", "bottom", "left" or "right" is ignored and the panel is
	 * dropped.
	 */
	public void addPanelGridMode(Element panel, String position) {
		if ("top".equals(position)) {
			this.topArea.add(panel);
		} else if ("bottom".equals(position)) {
			this.bottomArea.add(panel);
		} else if ("left".equals(position)) {
			this.leftArea.add(panel);
		} else if ("right".equals(position)) {
			this.rightArea.add(panel);
		} 
	}

	/**
	 * Joins with no separator, so each expression must end its own statement. addEventos appends
	 * ";" to onload values, and processaEventos ends its calls with "});".
	 */
	public String buildOnLoadAttribute() {
		String onLoad = "";
		Iterator iter = this.onLoad.iterator();
		while (iter.hasNext()) {
			String exp = (String) iter.next();
			onLoad = onLoad + exp;
		} 
		return onLoad;
	}

	/**
	 * Same setup as getComposite, plus value and name (the group). checked is set only when true,
	 * and onclick only when action is non-null. The overloads below pass null action and/or false
	 * checked.
	 */
	public static AbstractWidget buildRadio(Renderable renderable, String groupName, String value, String composite, String action, boolean checked) {
		String label = StringUtils.getEmptyAsNull((String) renderable.getProperty(composite));
		AbstractWidget widget = renderable.getComposite(composite);
		widget.setProperty("id", composite);
		if (label != null)
			widget.setProperty("label", label); 
		widget.setProperty("value", value);
		widget.setProperty("name", groupName);
		if (checked)
			widget.setProperty("checked", new Boolean(checked)); 
		if (action != null)
			widget.setProperty("onclick", action); 
		return widget;
	}

	public static AbstractWidget buildRadio(Renderable renderable, String groupName, String value, String composite) {
		return buildRadio(renderable, groupName, value, composite, null, false);
	}

	public static AbstractWidget buildRadio(Renderable renderable, String groupName, String value, String composite, String action) {
		return buildRadio(renderable, groupName, value, composite, action, false);
	}

	public static AbstractWidget buildRadio(Renderable renderable, String groupName, String value, String composite, boolean checked) {
		return buildRadio(renderable, groupName, value, composite, null, checked);
	}

	/**
	 * For each radio, fetches the composite called name, applies id, label and orientation
	 * (default "H"), and adds the radio as a child. The last composite fetched is returned, so an
	 * empty radios collection yields null.
	 */
	public static AbstractWidget buildRadioGroup(Renderable renderable, String name, Collection radios, String orientation) {
		AbstractWidget radioGroup = null;
		Iterator ite = radios.iterator();
		while (ite.hasNext()) {
			AbstractWidget radio = (AbstractWidget) ite.next();
			String label = StringUtils.getEmptyAsNull((String) renderable.getProperty(name));
			radioGroup = renderable.getComposite(name);
			radioGroup.setProperty("id", name);
			if (label != null)
				radioGroup.setProperty("label", label); 
			radioGroup.setProperty("orientation", (orientation != null) ? orientation : "H");
			radioGroup.addChild(radio);
		} 
		return radioGroup;
	}

	/**
	 * With a null src this builds the inline script that setOnLoad fills with init().
	 */
	public static Element buildScript(String src) {
		Element root = new Element("script");
		root.setAttribute("src", src);
		root.setAttribute("type", "text/javascript");
		root.setExpandWhenEmpty(true);
		return root;
	}

	public static String buildScriptScreen(Renderable renderable, UtilRender utilRender, String numControle) {
		return buildScriptScreen(renderable, utilRender, numControle, null);
	}

	/**
	 * Example: numControle "12" with a textEdit "nome", two radioEdits named "tipo" and a panel
	 * gives "screens.addScreen(12, new Widget.Screen(12, ['', 'nome', 'tipo']));". Keys follow the
	 * composite map's iteration order. Every composite receives id and utilRender; only input
	 * types are listed. A non-null manager records the data type of each listed field and radio.
	 */
	public static String buildScriptScreen(Renderable renderable, UtilRender utilRender, String numControle, PopulateManager manager) {
		StringBuffer onLoad = new StringBuffer("screens.addScreen(" + numControle + ", new Widget.Screen(" + numControle + ", [''");
		Map composites = ((AbstractWidget) renderable).getComposites();
		Map radioGroup = new HashMap();
		Iterator it = ((AbstractWidget) renderable).getComposites().keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			AbstractWidget value = (AbstractWidget) composites.get(key);
			String type = value.getComponentType();
			// Input component types whose keys are listed for the client-side screen; any other
			// type only gets id and utilRender.
			if (type.equals("textEdit") || type.equals("inputTextEdit") || type.equals("searchEdit") || type.equals("dateTimeEdit") || type.equals("timeEdit") || type.equals("dateEdit") || type.equals("calculatorEdit") || type.equals("spinEdit") || type.equals("comboEdit") || type.equals("checkEdit") || type.equals("hiddenEdit") || type.equals("textArea")) {
				value.setProperty("id", key);
				value.setProperty("utilRender", utilRender);
				if (manager != null)
					manager.addTypeCampo(key, value.getDataType()); 
				onLoad.append(", '" + key + "'");
			} else if (type.equals("radioEdit")) {
				String idRadio = (String) value.getProperty("name");
				value.setProperty("utilRender", utilRender);
				value.setProperty("id", key);
				if (manager != null)
					manager.addTypeCampo(key, value.getDataType()); 
				// The map serves only as a set of group names already listed, so each radio group
				// appears once however many radios share it.
				if (!radioGroup.containsKey(idRadio)) {
					radioGroup.put(idRadio, null);
					onLoad.append(", '" + idRadio + "'");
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
	 * Example: ("5", "fn()", "a:1") gives step = new Widget.Step(5, "fn()", {a:1}); while ("5",
	 * null, null) gives step = new Widget.Step(5, null);. afterPopulate is placed inside double
	 * quotes as is.
	 */
	public static String buildScriptStep(String numControle, String afterPopulate, String options) {
		StringBuffer onLoad = new StringBuffer("step = new Widget.Step(" + numControle + "");
		if (afterPopulate != null) {
			onLoad.append(", \"" + afterPopulate + "\"");
		} else {
			onLoad.append(", null");
		} 
		if (options != null)
			onLoad.append(", {" + options + "}"); 
		onLoad.append(");");
		return onLoad.toString();
	}

	/**
	 * Builds a div with the queued top and left panels, then the grid div, then the right and
	 * bottom panels. Each panel's class is the prefix plus its side, for example "panelGridTop". A
	 * control noCalcs property overrides the field before the prefix is chosen.
	 */
	public Element buildSwapGrid(String numControle) {
		String cssClass = "panelGrid";
		ControleTelaVO telaVO = getControleTelaVo(new BigDecimal(numControle));
		if (telaVO != null) {
			PropriedadeControleVO propNoCalc = telaVO.getPropriedades("noCalcs");
			if (propNoCalc != null)
				this.noCalcs = (new Boolean(propNoCalc.getValor())).booleanValue(); 
			if (this.noCalcs)
				cssClass = "grid"; 
		} 
		Element swapLayout = new Element("div");
		swapLayout.setAttribute("id", "swapDiv_" + numControle);
		swapLayout.setAttribute("class", "swapShow");
		Element divGrid = new Element("div");
		// For example "panelGridCenter grid", or "gridCenter grid" when noCalcs.
		divGrid.setAttribute("class", cssClass + "Center grid");
		divGrid.setAttribute("componentType", "gridSwap");
		PropriedadeControleVO propPrimeSize = (telaVO != null) ? telaVO.getPropriedades("isprimesize") : null;
		if (propPrimeSize != null)
			divGrid.setAttribute("isprimesize", propPrimeSize.getValor()); 
		// Empty result placeholder with a fixed 130px height inside the grid div.
		Element result = new Element("div");
		result.setAttribute("id", "result-" + numControle);
		result.setAttribute("class", "result");
		result.setAttribute("style", "height: 130px");
		result.setExpandWhenEmpty(true);
		divGrid.addContent(result);
		Iterator i = this.topArea.iterator();
		while (i.hasNext()) {
			Element staticArea = (Element) i.next();
			staticArea.setAttribute("class", cssClass + "Top");
			swapLayout.addContent(staticArea);
		} 
		// Clearing after placement keeps a later call on this session-held instance from adding
		// the same panels again.
		this.topArea.clear();
		Iterator i1 = this.leftArea.iterator();
		while (i1.hasNext()) {
			Element staticArea = (Element) i1.next();
			staticArea.setAttribute("class", cssClass + "Left");
			swapLayout.addContent(staticArea);
		} 
		this.leftArea.clear();
		swapLayout.addContent(divGrid);
		Iterator i2 = this.rightArea.iterator();
		while (i2.hasNext()) {
			Element staticArea = (Element) i2.next();
			staticArea.setAttribute("class", cssClass + "Right");
			swapLayout.addContent(staticArea);
		} 
		this.rightArea.clear();
		Iterator i3 = this.bottomArea.iterator();
		while (i3.hasNext()) {
			Element staticArea = (Element) i3.next();
			staticArea.setAttribute("class", cssClass + "Bottom");
			swapLayout.addContent(staticArea);
		} 
		this.bottomArea.clear();
		return swapLayout;
	}

	public void clearOnload() {
		this.onLoad.clear();
		this.staticOnLoad = null;
	}

	/**
	 * Recurses into non-panel containers first, then sets each labelled child's "label.lenght".
	 * The value is the label's width plus "WWW", measured in bold 10-point SansSerif. Children
	 * without a label are left as they are, and panels are not descended into here.
	 */
	public static void defineLabelsLenght(AbstractWidget widget) {
		Collection childs = widget.getChilds();
		int biggestLenght = 0;
		int conLabelLenght = 0;
		Iterator ite = childs.iterator();
		while (ite.hasNext()) {
			AbstractWidget component = (AbstractWidget) ite.next();
			if (component.getChilds() != null && !component.getChilds().isEmpty() && !"panel".equalsIgnoreCase(component.getComponentType()))
				defineLabelsLenght(component); 
			Font font = new Font("SansSerif", Font.BOLD, 10);
			String labelText = StringUtils.getEmptyAsNull((String) component.getProperty("label"));
			if (labelText != null) {
				// For example, a label "Nome" is measured as "NomeWWW", which gives room beyond
				// the bare text.
				conLabelLenght = TextMeasurer.getTextLenght(labelText + "WWW", font);
				if (conLabelLenght > biggestLenght)
					biggestLenght = conLabelLenght; 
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
	 * Only when the request's "module" parameter is non-empty: that module's header elements are
	 * appended to header in their collection order.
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
	 * Wraps every collected expression in one function, such as ["a();","b();"] giving function
	 * init() {a();b();}, and has the body call it on load. Expressions added after this call are
	 * not part of the emitted script.
	 */
	public void setOnLoad(Element head, Element body) {
		Element onLoadScript = buildScript(null);
		onLoadScript.addContent("function init() {" + buildOnLoadAttribute() + '}');
		head.addContent(onLoadScript);
		body.setAttribute("onload", "init();");
	}

	/**
	 * Stores the same joined text in staticOnLoad instead of writing it into the page.
	 */
	public void setOnLoad() {
		setStaticOnLoad(buildOnLoadAttribute());
	}

	/**
	 * Login pages get a reduced script set; all others fall through to the full list below. Tags
	 * are emitted in the listed order, which is the order the browser loads and runs them.
	 */
	public void setScript(Element element, HttpServletRequest request, boolean isLogin) {
		if (isLogin) {
			element.addContent(buildScript(request.getContextPath() + "/dwr/interface/DWRUtils.js"));
			element.addContent(buildScript(request.getContextPath() + "/dwr/interface/DWRController.js"));
			element.addContent(buildScript(request.getContextPath() + "/dwr/interface/LiveGridController.js"));
			element.addContent(buildScript(request.getContextPath() + "/dwr/engine.js"));
			element.addContent(buildScript(request.getContextPath() + "/dwr/util.js"));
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
	 * Groups the tags under DWR, Utils and Widgets comments in the output. DWR paths are built
	 * from the context path; the rest are relative to the page.
	 */
	public void setScript(Element element, HttpServletRequest request) {
		element.addContent(new Comment(" DWR "));
		element.addContent(buildScript(request.getContextPath() + "/dwr/interface/DWRUtils.js"));
		element.addContent(buildScript(request.getContextPath() + "/dwr/interface/DWRController.js"));
		element.addContent(buildScript(request.getContextPath() + "/dwr/interface/LiveGridController.js"));
		element.addContent(buildScript(request.getContextPath() + "/dwr/interface/UploadMonitor.js"));
		element.addContent(buildScript(request.getContextPath() + "/dwr/engine.js"));
		element.addContent(buildScript(request.getContextPath() + "/dwr/util.js"));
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
	 * Adds the "mint" theme as the active stylesheet and "caramel" as an alternate stylesheet
	 * selectable by title. IE-only sheets sit in conditional comments, which IE reads and other
	 * browsers treat as plain comments.
	 */
	public void setStyle(Element element) {
		element.addContent(new Comment(" estilos  "));
		element.addContent((new Element("link")).setAttribute("rel", "stylesheet").setAttribute("href", "../mge/css/skeleton.css").setAttribute("type", "text/css"));
		element.addContent(new Comment("[if IE]><link rel=\"stylesheet\" href=\"../mge/css/IEHacks.css\" type=\"text/css\"></link><![endif]"));
		element.addContent((new Element("link")).setAttribute("rel", "stylesheet").setAttribute("href", "../mge/themes/mint/style.css").setAttribute("type", "text/css").setAttribute("title", "mint"));
		element.addContent(new Comment("[if IE]><link rel=\"stylesheet\" href=\"../mge/themes/mint/IEHacks.css\" type=\"text/css\"></link><![endif]"));
		element.addContent((new Element("link")).setAttribute("rel", "alternate stylesheet").setAttribute("href", "../mge/themes/caramel/style.css").setAttribute("type", "text/css").setAttribute("title", "caramel"));
		element.addContent(new Comment("[if IE]><link rel=\"stylesheet\" href=\"../mge/themes/caramel/IEHacks.css\" type=\"text/css\"></link><![endif]"));
		element.addContent(new Comment("[if IE]><style type=\"text/css\">body { behavior:url(../mge/css/csshover.htc); }</style><![endif]"));
		element.addContent((new Element("link")).setAttribute("rel", "stylesheet").setAttribute("href", "../mge/themes/yahoo/assets/container.css").setAttribute("type", "text/css"));
	}

	public void setTelaDefaut(String telaDefaut) {
		this.telaDefaut = telaDefaut;
	}

	public String getTelaDefaut() {
		return this.telaDefaut;
	}

	/**
	 * The lookup key is the composite key, or the group name for radios. comboEdit gets
	 * valueOption, a radio is checked when its value equals the mapped value, checkEdit is checked
	 * on "S", and all other types get value. For example, {"tipo":"2"} checks only the radio whose
	 * value is "2". Keys missing from values leave widgets alone, and checked is never cleared.
	 */
	public static void setValueWidget(Renderable renderable, Map values) {
		if (values == null)
			return; 
		Map composites = ((AbstractWidget) renderable).getComposites();
		Iterator ite = composites.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			String key = (String) entry.getKey();
			AbstractWidget widget = (AbstractWidget) entry.getValue();
			if ("radioEdit".equals(widget.getComponentType()))
				key = (String) widget.getProperty("name"); 
			if (values.containsKey(key))
				if ("comboEdit".equals(widget.getComponentType())) {
					widget.setProperty("valueOption", values.get(key));
				} else if ("radioEdit".equals(widget.getComponentType())) {
					if (widget.getProperty("value").equals(values.get(key)))
						widget.setProperty("checked", Boolean.TRUE); 
				} else if ("checkEdit".equals(widget.getComponentType())) {
					if ("S".equals(values.get(key)))
						widget.setProperty("checked", Boolean.TRUE); 
				} else {
					widget.setProperty("value", values.get(key));
				}  
		} 
	}

	/**
	 * Order: NOCACHE flag, the search-field change event, then each property. blur, change and
	 * actionGrid values become managed events, onload values are appended with ";", and readonly,
	 * panelHeight and selonfocus are copied onto the widget as a property or attribute. An
	 * exception is printed and stops the remaining properties.
	 */
	public void addEventos(ControleTelaVO telaVO, Renderable renderable, Object widget) {
		if (telaVO != null)
			try {
				setNoCache(telaVO);
				addChangePesquisa(telaVO, renderable, widget);
				if (telaVO.getPropriedades() != null) {
					Iterator ite = telaVO.getPropriedades().entrySet().iterator();
					while (ite.hasNext()) {
						PropriedadeControleVO propriedadeControleVO = (PropriedadeControleVO) ((Map.Entry) ite.next()).getValue();
						if ("blur".equalsIgnoreCase(propriedadeControleVO.getNome()) || "change".equalsIgnoreCase(propriedadeControleVO.getNome()) || "actionGrid".equalsIgnoreCase(propriedadeControleVO.getNome())) {
							if (StringUtils.getEmptyAsNull(propriedadeControleVO.getValor()) != null)
								processaEventos(propriedadeControleVO.getValor(), propriedadeControleVO.getNome(), renderable, false); 
						} else if ("onload".equalsIgnoreCase(propriedadeControleVO.getNome())) {
							addOnLoadAttribute(propriedadeControleVO.getValor() + ";");
						} else if (addProperty(propriedadeControleVO.getNome())) {
							if (widget instanceof AbstractWidget) {
								((AbstractWidget) widget).setProperty(propriedadeControleVO.getNome(), propriedadeControleVO.getValor());
							} else if (widget instanceof Element) {
								((Element) widget).setAttribute(propriedadeControleVO.getNome(), propriedadeControleVO.getValor());
							} 
						} 
					} 
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
			}  
	}

	/**
	 * Exact-string duplicates are dropped, so the same event registered by several renders of this
	 * session-held instance runs once.
	 */
	public void addOnLoadAttribute(String exp) {
		if (!this.onLoad.contains(exp))
			this.onLoad.add(exp); 
	}

	/**
	 * Uses compact output. ISO-8859-1 is used both as the declared encoding and to decode the
	 * bytes, so the returned text matches what was written.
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
	 * Has an effect only after setNoCache has seen NOCACHE="true" on some control.
	 */
	public void noCache() {
		if (this.clearCache) {
			this.onLoad.clear();
			this.staticOnLoad = null;
		} 
	}

	@Override
	public String toString() {
		return "utilRender tela:" + this.nuControle;
	}

	/**
	 * Largest lenghtOfComponet among children not in exceptions; 0 when none of them is labelled.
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
				if (conLabelLenght > biggestLenght)
					biggestLenght = conLabelLenght; 
			} 
		} 
		return biggestLenght;
	}

	/**
	 * Only the exact, case-sensitive value "true" sets the flag.
	 */
	private void setNoCache(ControleTelaVO telaVO) {
		if (telaVO.getPropriedades("NOCACHE") != null && "true".equals(telaVO.getPropriedades("NOCACHE").getValor()))
			this.clearCache = true; 
	}

	/**
	 * Applies only to field sub-controls with tipoExibicao "E" and chave "N". The default change
	 * handler is JV_obtemDescricao(). A widget with staticSearch gets JV_obtemDescricao with six
	 * $L{...} arguments instead, and its change event is registered with idTela -1. If it has both
	 * onchange and actionListener, that listener is also registered under its idTela and id.
	 */
	private void addChangePesquisa(ControleTelaVO telaVO, Renderable renderable, Object widget) throws Exception {
		if (telaVO.getSubControle() instanceof CampoTelaVO) {
			CampoTelaVO campoVO = (CampoTelaVO) telaVO.getSubControle();
			boolean isPesqEstatica = false;
			if ("E".equals(campoVO.getTipoExibicao()) && "N".equals(campoVO.getChave())) {
				String funcao = "JV_obtemDescricao()";
				if (widget instanceof AbstractWidget) {
					AbstractWidget pesquisa = (AbstractWidget) widget;
					isPesqEstatica = (pesquisa.getProperty("staticSearch") != null);
					if (isPesqEstatica) {
						StringBuffer buf = (new StringBuffer("JV_obtemDescricao(")).append("$L{staticSearch},");
						buf.append("$L{").append(campoVO.getCampo().getNome()).append("},");
						PropriedadeControleVO prop = telaVO.getPropriedades("displayPath");
						// A non-empty displayPath property replaces the display field's name as
						// the third argument.
						if (prop != null && StringUtils.getEmptyAsNull(prop.getValor()) != null) {
							buf.append("$L{").append(prop.getValor()).append("},");
						} else {
							buf.append("$L{").append(campoVO.getCampoApresentacao().getNome()).append("},");
						} 
						buf.append("$L{").append(campoVO.getInstanciaApresentacao().getNumero()).append("},");
						buf.append("$L{").append(pesquisa.getProperty("codCampoChaveDestino")).append("},");
						buf.append("$L{").append(campoVO.getCampo().getTipo()).append("})");
						funcao = buf.toString();
						if (pesquisa.getProperty("onchange") != null && pesquisa.getProperty("actionListener") != null)
							OnEventContainer.getInstance().addListener(new BigDecimal((String)pesquisa.getProperty("idTela")),(String)pesquisa.getProperty("id"), (DWFEventListener) pesquisa.getProperty("actionListener")); 
					} 
				} 
				processaEventos(funcao, "change", renderable, isPesqEstatica);
			} 
		} 
	}

	/**
	 * readonly and panelHeight match ignoring case; selonfocus must match exactly.
	 */
	private boolean addProperty(String nameProp) {
		return ("readonly".equalsIgnoreCase(nameProp) || "panelHeight".equalsIgnoreCase(nameProp) || "selonfocus".equals(nameProp));
	}

	/**
	 * Same measurement as defineLabelsLenght, but the width is returned instead of stored on the
	 * component; an unlabelled component measures 0.
	 */
	private static int lenghtOfComponet(AbstractWidget component) {
		int conLabelLenght = 0;
		if (component.getChilds() != null && !component.getChilds().isEmpty() && !"panel".equalsIgnoreCase(component.getComponentType()))
			defineLabelsLenght(component); 
		Font font = new Font("SansSerif", Font.BOLD, 10);
		String labelText = StringUtils.getEmptyAsNull((String) component.getProperty("label"));
		if (labelText != null)
			conLabelLenght = TextMeasurer.getTextLenght(labelText + "WWW", font); 
		return conLabelLenght;
	}

	// Converte um comando no formato TIPO_nome(p1,p2,...) na descricao do evento usada pelo eventManager
	private static String parseEvent(String event, String command, DWFUtilsFacade telaFacade) {
		String evento = "event: '" + event + "'";
		StringBuffer parametros = new StringBuffer();
		String result = null;
		String script = null;
		// Finds the first word that is immediately followed by "(". Because \w includes "_",
		// "JS_valida(a,b)" yields "JS_valida"; a command without "(" matches nothing and null is
		// returned.
		Matcher matcher = Pattern.compile("\\b\\w+\\b(?=\\()").matcher(command);
		if (matcher.find())
			try {
				// The text before the first "_" is the type and the next part is the command name,
				// so "JS_a_b(x)" gives command "a". Without a "_", the second nextToken throws;
				// the exception is caught below and null is returned.
				StringTokenizer tok = new StringTokenizer(matcher.group(), "_");
				String tipo = tok.nextToken();
				String nomecomando = tok.nextToken();
				String comando = "command: '" + nomecomando + "'";
				// Greedy match between the first "(" and the last ")". "f()" matches an empty
				// string and yields no parametros; with no ")" there is no match and the result
				// stays null.
				matcher = Pattern.compile("(?<=\\().*(?=\\))").matcher(command);
				if (matcher.find()) {
					// Parameters are kept verbatim and quoted, including spaces, so "a, b" gives
					// ['a',' b'].
					StringTokenizer paramTok = new StringTokenizer(matcher.group(), ",");
					while (paramTok.hasMoreTokens()) {
						if (parametros.length() <= 0) {
							parametros.append("parametros: ");
							parametros.append("['" + paramTok.nextToken() + "'");
						} else {
							parametros.append(",'" + paramTok.nextToken() + "'");
						} 
					} 
					if (parametros.length() > 0)
						parametros.append("]"); 
					if ("JS".equalsIgnoreCase(tipo) && telaFacade != null)
						try {
							ScriptVO scriptVO = telaFacade.getScript(nomecomando, tipo);
							if (scriptVO != null) {
								// Carriage returns are removed and newlines become spaces.
								// Backslashes are doubled before quotes are escaped, so the script
								// fits in a double-quoted string without the added escapes being
								// doubled again.
								StringUtils stringUtils = new StringUtils(scriptVO.getConteudo());
								stringUtils.deleteChars('\r');
								script = "script: \"" + stringUtils.replaceChars('\n', ' ').toString().replace("\\", "\\\\")
										.replace("\"", "\\\"") + "\"";
							} 
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (DataDictionaryException e) {
							e.printStackTrace();
						}  
					// Example: event "change" and "JS_valida(a,b)" give event: 'change',command:
					// 'valida', commandType: 'JS',parametros: ['a','b'], plus script: "..." when a
					// script was found.
					result = evento + "," + comando + ", commandType: '" + tipo + "'" + ((parametros.length() > 0) ? ("," + parametros.toString()) : "") + ((script != null) ? ("," + script) : "");
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
			}  
		return result;
	}

	/**
	 * Splits valor on ";" (StringTokenizer skips empty pieces) and parses each command. Each
	 * parsed event gets the renderable's id as element and an idTela: -1 for a static search,
	 * otherwise the number of the thread's ControleTelaVO when one is stored. Each result is added
	 * as eventManager.addManagedElement({...}); to onLoad, and commands that fail to parse are
	 * skipped.
	 */
	private void processaEventos(String valor, String nome, Renderable renderable, boolean isPesqEstatica) throws Exception {
		StringTokenizer strTok = new StringTokenizer(valor, ";");
		String id = (String) renderable.getProperty("id");
		String propriedade = null;
		DWFUtilsFacade telaFacade = Facade.getUtilsFacade();
		while (strTok.hasMoreTokens()) {
			propriedade = parseEvent(nome, strTok.nextToken(), telaFacade);
			if (id != null && propriedade != null)
				propriedade = propriedade + ", element: '" + id + "'"; 
			ControleTelaVO controleTelaPai = (ControleTelaVO) ThreadLocalWrapper.get("br.com.meldaria.dwf.view.ControleVoThread");
			if (propriedade != null) {
				BigDecimal numControlePai = (controleTelaPai != null) ? controleTelaPai.getNumero() : null;
				if (isPesqEstatica)
					numControlePai = new BigDecimal(-1); 
				if (numControlePai != null)
					propriedade = propriedade + ", idTela: '" + numControlePai + "'"; 
				addOnLoadAttribute("eventManager.addManagedElement({" + propriedade + "});");
			} 
		} 
	}
}
