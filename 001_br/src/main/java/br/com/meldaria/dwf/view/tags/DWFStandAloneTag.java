/*
 * Renders a complete standalone HTML page for one screen: doStartTag assembles the markup into the
 * page buffer and doEndTag writes that buffer to the JSP output. The head gathers stylesheets, DWR
 * stubs, utility, widget and Yahoo scripts, module-specific header elements and an inline init
 * function that the body's onload calls. The container calls the attribute setters before
 * doStartTag. setNumControle may look up a control's click script, and when one is found init
 * evaluates that script instead of launching the screen named by idTela.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modulemgr.MGEModule;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DWFStandAloneTag extends BodyTagSupport {

	protected String idTela = null;

	protected String recoverScreen = null;

	protected String numControle = null;

	/**
	 * Holds the whole generated document between doStartTag, which recreates and fills it, and
	 * doEndTag, which prints it; nothing reaches the output before the end tag.
	 */
	private StringBuffer page = null;

	/**
	 * Script body taken from a control's onClick by setNumControle and consumed once by
	 * buildJSInit; while it is non-null, init runs it instead of calling lancarTela.
	 */
	private String scriptEvent = null;

	public DWFStandAloneTag() {
		super();
	}

	/**
	 * Called to generate the end tag.
	 */
	public int doEndTag() throws JspException {
		try {
			// An IOException while writing is only printed, so the tag still returns EVAL_PAGE and
			// the rest of the JSP is processed.
			pageContext.getOut().print(page);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return EVAL_PAGE;
	}

	/**
	 * The entire page is built here rather than around a body: the tag's body content is not used,
	 * because SKIP_BODY is returned.
	 */
	public int doStartTag() throws JspException {
		try {
			// A fresh buffer per invocation, so a reused tag instance does not append to the page
			// of an earlier request.
			page = new StringBuffer();
			page.append("<html>");
			page.append("<head>");
			page.append("<title>MELDARIA Gestão de Negócios</title>");
			buildCSS();
			buildJSDWR();
			buildJSUtil();
			buildJSWidget();
			buildJSYahoo();
			// Module-specific header elements are appended after all shared stylesheets and
			// scripts, so the browser parses them after those.
			buildModuleHeaders();
			// Appended last in the head so the inline init function follows every script whose
			// names it uses (Widget, Util, DWRUtil); it only runs at body onload.
			buildJSInit();
			page.append("</head>");
			// init runs only once the body, including the workspace div, has loaded.
			page.append("<body onload='init();' style='background-color:#f5f5f5;'>");
			page.append("<div class='workspace' id='workspace' style='height:100%'></div>");
			page.append("</body>");
			page.append("</html>");
		} catch (Exception e) {
			// Any failure, including one from looking up module headers, is wrapped so the JSP
			// container reports it; doEndTag is then not reached and nothing is printed.
			e.printStackTrace();
			throw new JspException(e);
		}

		return SKIP_BODY;
	}

	/**
	 * @return the idTela
	 */
	public String getIdTela() {
		return idTela;
	}

	/**
	 * @param idTela
	 *            the idTela to set
	 */
	public void setIdTela(String idTela) {
		this.idTela = idTela;
	}

	public String getNumControle() {
		return numControle;
	}

	/**
	 * Besides storing the attribute, this resolves the click script of the screen control whose
	 * number matches. For an empty or null value it clears scriptEvent instead.
	 */
	public void setNumControle(String numControle) {
		this.numControle = numControle;

		if (StringUtils.getEmptyAsNull(numControle) != null) {
			try {

				// The facade is bound to the session that the current thread holds through
				// ThreadLocalWrapper.
				DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());

				// Runs a finder over dd.ControleTela filtered by numero. The first control in
				// iteration order whose event yields a usable script ends the method.
				Collection controles = crudFacade.runCoreFinder(new FinderWrapper("dd.ControleTela",
						"this.numero = ?", new Object[] { numControle }));

				if ((controles != null) && (controles.size() > 0)) {

					Iterator ite = controles.iterator();
					ControleTelaVO vo;
					while (ite.hasNext()) {
						vo = (ControleTelaVO) ite.next();
						EventoControleVO evo = vo.getEvento();
						// Controls without an event or without onClick are skipped, and the search
						// continues with the next one.
						if ((evo != null) && (evo.getOnClick() != null)) {
							StringBuffer event = new StringBuffer(evo.getOnClick());
							// Accepts only values that start with 'javascript:' followed by any
							// number of spaces; group 5 captures everything after that prefix. For
							// example, javascript:  abrir("10") yields abrir("10"), while an
							// onClick without the prefix does not match and is passed over.
							Pattern p = Pattern.compile("^((\\bjavascript:{1})(( )*{1}))(.+$)");
							Matcher m = p.matcher(event.toString());
							if (m.find()) {
								event.setLength(0);
								event.append(m.group(5));
								// Double quotes become single quotes because buildJSInit places
								// this text inside a double-quoted eval string, so abrir("10") is
								// stored as abrir('10').
								StringUtils.replaceString("\"", "'", event, true);
								this.scriptEvent = event.toString();
								return;
							}
						}
					}
				}

			} catch (Exception e) {
				// Errors are only printed. In that case, as when no control matches, scriptEvent
				// keeps its earlier value.
				e.printStackTrace();
			}
		} else {
			this.scriptEvent = null;
		}
	}

	private void buildModuleHeaders() throws Exception {
		// The module is looked up by the web application's context name with a leading slash, so a
		// context named 'vendas' is looked up as '/vendas'. If there is no module, no extra
		// headers are added.
		MGEModule mgeModule = ModuleMgr.getSingleton().getModuleByContext("/"
				+ pageContext.getServletContext().getServletContextName());
		if (mgeModule != null) {
			Element headerElement;
			Collection headerElements = mgeModule.getHeaderElements();
			if ((headerElements != null) && (headerElements.size() > 0)) {
				Iterator ite = headerElements.iterator();
				while (ite.hasNext()) {
					headerElement = (Element) ite.next();
					// Each element is serialized by DynamicUtil.elementWriter and appended into
					// the head as it is.
					page.append(DynamicUtil.elementWriter(headerElement));
				}
			}
		}
	}

	private void buildCSS() {
		page.append("<link rel='stylesheet' href='../mge/css/skeleton.css' type='text/css'></link>");
		page.append("<!--[if IE]><link rel='stylesheet' href='../mge/css/IEHacks.css' type='text/css'></link><![endif]-->");
		page.append("<link rel='stylesheet' href='../mge/themes/mint/style.css' type='text/css' title='mint'></link>");
		page.append("<!--[if IE]><link rel='stylesheet' href='../mge/themes/mint/IEHacks.css' type='text/css'></link><![endif]-->");
		page.append("<link rel='alternate stylesheet' href='../mge/themes/caramel/style.css' type='text/css' title='caramel'></link>");
		page.append("<!--[if IE]><link rel='stylesheet' href='../mge/themes/caramel/IEHacks.css' type='text/css'></link><![endif]-->");
		page.append("<!--[if IE]><style type='text/css'>body { behavior:url(../mge/css/csshover.htc); }</style><![endif]-->");
		page.append("<link rel='stylesheet' href='../mge/themes/yahoo/assets/container.css' type='text/css' title='mint'></link>");
	}

	private void buildJSUtil() {
		page.append("<script src='../mge/js/util/AC_OETags.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/prototype.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/scriptaculous/scriptaculous.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/resize.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/Base64.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/util.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/validate.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/common.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/exception.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/functions.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/map.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/dateTime.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/layoutManager.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/MGEMask.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/MGEListener.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/MGEEventManager.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/position.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/WidgetToFit.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/CheckBrowser.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/Anexo.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/SANValidate.js' type='text/javascript'></script>");
	}

	private void buildJSWidget() {
		page.append("<script src='../mge/js/widget/Widget.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Modal.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Calculator.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Calendar.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Tabs.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/DateEdit.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/SearchEdit.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/PanelFilterDetail.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/SpinEdit.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/TimeEdit.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/CalculatorEdit.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/InputTextEdit.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Menu.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Taskbar.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Message.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Screen.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Filter.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Tree.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/TextArea.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Configs.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/ExpressionField.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Evento.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/ConfirmWindow.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Grid.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/liveGridManager.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/liveGridWrapper.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/SelectDuplo.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/ContextPanel.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Themes.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/CustomSelect.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Wizard.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/Step.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/FieldLink.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/FastView.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/SysParamScreen.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/PanelFloating.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/ParceiroScreen.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/MGEReport.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/ConfigModemScreen.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/widget/ConfigSmtpScreen.js' type='text/javascript'></script>");
	}

	private void buildJSYahoo() {
		page.append("<script src='../mge/js/util/yahoo/yahoo-dom-event/yahoo-dom-event.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/yahoo/animation/animation-min.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/yahoo/dragdrop/dragdrop-min.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/yahoo/container/container-min.js' type='text/javascript'></script>");
		page.append("<script src='../mge/js/util/yahoo/HtmlHelp.js' type='text/javascript'></script>");
	}

	/**
	 * Emits the init function called from body onload. It sets up the taskbars, message widget,
	 * workspace size, DWR loading message and filter modal, then either runs the stored script or
	 * opens the initial screen.
	 */
	private void buildJSInit() {
		page.append("<script type='text/javascript'>");
		page.append("function init() {");

		page.append("var hackTaskbar = new Widget.Taskbar('taskbar', {workspace: 'main'});");
		page.append("message = new Widget.Message('message');");
		page.append("Util.adjustWorkspace();");
		page.append("taskbar = new Widget.Taskbar('taskbar', {workspace: 'workspace'});");
		page.append("DWRUtil.useLoadingMessage('Carregando...');");
		page.append("createFilterModal();");
		// A script found by setNumControle takes precedence over idTela and is run through eval
		// inside a double-quoted string, which is why its double quotes were converted.
		if (this.scriptEvent != null) {
			page.append("eval(\"");
			page.append(this.scriptEvent);
			page.append("\");");
			// Cleared after use, so a reused tag instance opens idTela next time unless
			// setNumControle finds a script again.
			this.scriptEvent = null;
		} else {
			page.append("lancarTela(");
			// idTela is written unquoted as the first argument, so it must already be a valid
			// JavaScript expression such as a number; a null idTela prints as null.
			page.append(getIdTela());

			// Boolean.valueOf is true only for 'true' in any letter case. Null or any other value
			// leaves the call with one argument: for example, lancarTela(5) rather than
			// lancarTela(5,null, null, null, true).
			if (Boolean.valueOf(getRecoverScreen())) {
				page.append(",null, null, null, true");
			}

			page.append(");");
		}
		page.append("}");
		page.append("</script>");
	}

	/**
	 * These paths are relative to the current page, without the '../mge/' prefix used by the other
	 * resources, so they resolve against the current application path.
	 */
	private void buildJSDWR() {
		page.append("<script src='dwr/interface/DWRUtils.js' type='text/javascript'></script>");
		page.append("<script src='dwr/interface/DWRController.js' type='text/javascript'></script>");
		page.append("<script src='dwr/interface/LiveGridController.js' type='text/javascript'></script>");
		page.append("<script src='dwr/interface/UploadMonitor.js' type='text/javascript'></script>");
		page.append("<script src='dwr/engine.js' type='text/javascript'></script>");
		page.append("<script src='dwr/util.js' type='text/javascript'></script>");
	}

	/**
	 * @return the recoverScreen
	 */
	public String getRecoverScreen() {
		return this.recoverScreen;
	}

	/**
	 * @param recoverScreen
	 *            the recoverScreen to set
	 */
	public void setRecoverScreen(String recoverScreen) {
		this.recoverScreen = recoverScreen;
	}

}
