/*
 * Builds a complete stand-alone HTML page that loads the client-side framework and opens one
 * screen. doStartTag fills the page buffer by calling the build helpers in a fixed order:
 * stylesheets, DWR scripts, utility, widget and Yahoo scripts, module header elements, then the
 * inline init script. doEndTag prints that buffer. The screen to open comes from idTela and
 * recoverScreen. The exception is when setNumControle, run as an attribute setter before
 * doStartTag, found a control whose onClick starts with javascript:. Then scriptEvent holds that
 * code, and buildJSInit writes it instead and clears it.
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

    /**
     * Tag attribute appended unquoted as the first argument of lancarTela, so a value of 12
     * produces lancarTela(12).
     */
    protected String idTela         = null;
    /**
     * Tag attribute read through Boolean.valueOf. Only the text true, in any letter case, adds the
     * extra recovery arguments; null or any other text leaves them out.
     */
    protected String recoverScreen  = null;
    /**
     * Tag attribute holding a control number; setting it triggers the lookup that may fill
     * scriptEvent.
     */
    protected String numControle    = null;

    /**
     * HTML under construction. It is recreated at the start of each doStartTag and printed
     * unchanged by doEndTag, so doEndTag depends on doStartTag having run first on this instance.
     */
    private StringBuffer page       = null;
    /**
     * JavaScript body taken from a control's onClick, with double quotes turned into single
     * quotes. When it is non-null, init() evals it instead of calling lancarTela.
     */
    private String scriptEvent      = null;

    /**
     * Prints the page built in doStartTag. A write failure is only logged, so the page ends up
     * empty or cut short.
     */
    @Override
	public int doEndTag() throws JspException {

        try {

            pageContext.getOut().print(page);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // EVAL_PAGE lets the rest of the JSP continue after the generated page.
        return EVAL_PAGE;

    }



    /**
     * Builds the whole page into a fresh buffer and returns SKIP_BODY, so any body placed inside
     * the tag is never evaluated. An exception from a helper, such as the module lookup, is logged
     * and rethrown wrapped in a JspException, leaving page only partly built.
     */
    @Override
	public int doStartTag() throws JspException {

        try {

            page = new StringBuffer();
            page.append("<html>");
            page.append("<head>");
            page.append("<title>Exemplo Gestão de Negócios</title>");

            // The order of these calls is the order of the elements inside head, which is the
            // order the browser loads the scripts. The inline init script therefore comes after
            // every library and module header.
            buildCSS();
            buildJSDWR();
            buildJSUtil();
            buildJSWidget();
            buildJSYahoo();
            buildModuleHeaders();
            buildJSInit();

            page.append("</head>");
            // init() is the function written by buildJSInit. The workspace div below carries the
            // id that the second taskbar in init() is given as its workspace.
            page.append("<body onload='init();' style='background-color:#f5f5f5;'>");
            page.append("<div class='workspace' id='workspace' style='height:100%'></div>");
            page.append("</body>");
            page.append("</html>");

        } catch(Exception e){
            e.printStackTrace();
            throw new JspException(e);
        }

        return SKIP_BODY;

    }



    public String getIdTela() {
        return idTela;
    }



    public void setIdTela(String idTela) {
        this.idTela = idTela;
    }



    public String getNumControle() {
        return numControle;
    }



    /**
     * Besides storing the attribute, resolves the control number to a click script. It queries
     * ControleTela records with this numero through the CRUD facade of the current thread's
     * session, and keeps the first one whose event onClick starts with javascript:. When
     * StringUtils.getEmptyAsNull yields null, scriptEvent is cleared. If no record matches, or the
     * lookup throws (logged and swallowed), scriptEvent keeps whatever value it had.
     */
    public void setNumControle(String numControle) {

        this.numControle = numControle;

        if (StringUtils.getEmptyAsNull(numControle) != null) {

            try {

                DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
                Collection controles = crudFacade.runCoreFinder(new FinderWrapper("dd.ControleTela", "this.numero = ?",
                        new Object[] { numControle }));

                if ((controles != null) && (controles.size() > 0)) {

                    Iterator ite = controles.iterator();

                    while (ite.hasNext()) {

                        ControleTelaVO vo = (ControleTelaVO) ite.next();
                        EventoControleVO evo = vo.getEvento();

                        if ((evo != null) && (evo.getOnClick() != null)) {

                            StringBuffer event = new StringBuffer(evo.getOnClick());
                            // Group 2 is the javascript: prefix, group 3 any spaces after it, and
                            // group 5 the rest of the text. For example, javascript:  abrir("x")
                            // gives group 5 abrir("x"). An onClick with a line break does not
                            // match, because . stops at line terminators.
                            Pattern p = Pattern.compile("^((\\bjavascript:{1})(( )*{1}))(.+$)");
                            Matcher m = p.matcher(event.toString());

                            if (m.find()) {

                                event.setLength(0);
                                event.append(m.group(5));
                                // Double quotes become single quotes because buildJSInit wraps the
                                // script in eval("..."); abrir("x") is stored as abrir('x').
                                StringUtils.replaceString("\"", "'", event, true);

                                scriptEvent = event.toString();
                                // Returns at the first matching control, so later records are
                                // never examined.
                                return;

                            }

                        }

                    }

                }

            } catch(Exception e){
                e.printStackTrace();
            }

        } else {
            // With no control number, any script kept from a previous value is dropped.
            scriptEvent = null;
        }

    }

    private void buildModuleHeaders() throws Exception {

        // The module is looked up by a slash followed by the servlet context name. If no module is
        // found, nothing is added to the head.
        MGEModule mgeModule = ModuleMgr.getSingleton().getModuleByContext("/" + pageContext.getServletContext().getServletContextName());

        if (mgeModule != null) {

            Collection headerElements = mgeModule.getHeaderElements();

            if ((headerElements != null) && (headerElements.size() > 0)) {

                Iterator ite = headerElements.iterator();

                while (ite.hasNext()) {

                    Element headerElement = (Element) ite.next();
                    // Each header element is turned into markup text by DynamicUtil.elementWriter
                    // and appended inside head, after all the framework scripts.
                    page.append(DynamicUtil.elementWriter(headerElement));

                }

            }

        }

    }

    /**
     * IE conditional comments add overrides that only Internet Explorer applies. The mint theme is
     * the active stylesheet, and caramel is an alternate stylesheet the browser can switch to by
     * its title.
     */
    private void buildCSS(){

        page.append("<link rel='stylesheet' href='../mge/css/skeleton.css' type='text/css'></link>");
        page.append("<!--[if IE]><link rel='stylesheet' href='../mge/css/IEHacks.css' type='text/css'></link><![endif]-->");
        page.append("<link rel='stylesheet' href='../mge/themes/mint/style.css' type='text/css' title='mint'></link>");
        page.append("<!--[if IE]><link rel='stylesheet' href='../mge/themes/mint/IEHacks.css' type='text/css'></link><![endif]-->");
        page.append("<link rel='alternate stylesheet' href='../mge/themes/caramel/style.css' type='text/css' title='caramel'></link>");
        page.append("<!--[if IE]><link rel='stylesheet' href='../mge/themes/caramel/IEHacks.css' type='text/css'></link><![endif]-->");
        page.append("<!--[if IE]><style type='text/css'>body { behavior:url(../mge/css/csshover.htc); }</style><![endif]-->");
        page.append("<link rel='stylesheet' href='../mge/themes/yahoo/assets/container.css' type='text/css'></link>");

    }



    /**
     * Shared client utility scripts, loaded from the mge directory one level above the page and
     * before the widget scripts that doStartTag adds next.
     */
    private void buildJSUtil(){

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



    /**
     * Widget scripts, written after the utility scripts because doStartTag calls this helper after
     * buildJSUtil.
     */
    private void buildJSWidget(){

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

    /**
     * YUI scripts, with the yahoo-dom-event base bundle first and the animation, dragdrop and
     * container modules after it.
     */
    private void buildJSYahoo(){

        page.append("<script src='../mge/js/util/yahoo/yahoo-dom-event/yahoo-dom-event.js' type='text/javascript'></script>");
        page.append("<script src='../mge/js/util/yahoo/animation/animation-min.js' type='text/javascript'></script>");
        page.append("<script src='../mge/js/util/yahoo/dragdrop/dragdrop-min.js' type='text/javascript'></script>");
        page.append("<script src='../mge/js/util/yahoo/container/container-min.js' type='text/javascript'></script>");
        page.append("<script src='../mge/js/util/yahoo/HtmlHelp.js' type='text/javascript'></script>");
    }


    /**
     * Writes the init() function that the body's onload runs. It creates the taskbar and message
     * widgets, adjusts the workspace and creates the filter modal. It then either evals
     * scriptEvent or opens the screen named by idTela.
     */
    private void buildJSInit(){

        page.append("<script type='text/javascript'>");
            page.append("function init() {");
                page.append("var hackTaskbar = new Widget.Taskbar('taskbar', {workspace: 'main'});");
                page.append("message = new Widget.Message('message');");
                page.append("Util.adjustWorkspace();");
                page.append("taskbar = new Widget.Taskbar('taskbar', {workspace: 'workspace'});");
                page.append("DWRUtil.useLoadingMessage('Carregando...');");
                page.append("createFilterModal();");

                // scriptEvent is cleared once written, so a reused tag instance falls back to
                // lancarTela unless setNumControle fills it again.
                if (scriptEvent != null) {
                    page.append("eval(\"");
                    page.append(scriptEvent);
                    page.append("\");");
                    scriptEvent = null;
                } else {
                    // For example, idTela 12 with recoverScreen true gives lancarTela(12,null,
                    // null, null, true); and with recoverScreen absent gives lancarTela(12);. A
                    // null idTela is written as the literal text null.
                    page.append("lancarTela(");
                    page.append(getIdTela());
                    if(Boolean.valueOf(getRecoverScreen())) {
                        page.append(",null, null, null, true");
                    }
                    page.append(");");
                }

            page.append("}");
        page.append("</script>");

    }

    /**
     * DWR scripts use paths relative to the page's own directory, unlike the ../mge paths of the
     * other helpers. The interface stubs are written before engine.js and util.js.
     */
    private void buildJSDWR(){

        page.append("<script src='dwr/interface/DWRUtils.js' type='text/javascript'></script>");
        page.append("<script src='dwr/interface/DWRController.js' type='text/javascript'></script>");
        page.append("<script src='dwr/interface/LiveGridController.js' type='text/javascript'></script>");
        page.append("<script src='dwr/interface/UploadMonitor.js' type='text/javascript'></script>");
        page.append("<script src='dwr/engine.js' type='text/javascript'></script>");
        page.append("<script src='dwr/util.js' type='text/javascript'></script>");

    }

    public String getRecoverScreen() {
        return recoverScreen;
    }

    public void setRecoverScreen(String recoverScreen) {
        this.recoverScreen = recoverScreen;
    }

}
