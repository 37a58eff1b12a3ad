/*
 * Builds the page for a screen control: it resolves the control number and display flags, wraps
 * each child widget in a div inside a screen box, and queues onload scripts on a UtilRender shared
 * with the children. Settings come from the ControleTelaVO when one is given, otherwise from the
 * widget's own properties. Head styles and scripts are written through the same UtilRender after
 * all children have rendered. When showBody is set only the body container is returned, otherwise
 * a full html element with head and body.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.NavigatorGridBarWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class DocumentRender implements WidgetRender {
    public DocumentRender() {
        super();
    }

    @Override
    public Element render(Renderable renderable) {
        Element title;
        PageContext pageContext = ((PageContext) renderable.getProperty("pageContext"));
        HttpServletRequest request = ((HttpServletRequest) pageContext.getRequest());
        // showBody comes from the widget property or from the request parameter body=1; either one
        // turns it on.
        boolean showBody = renderable.getProperty("showBody") != null ? ((Boolean) renderable.getProperty("showBody")).booleanValue() : false;
        if(("1".equals(request.getParameter("body"))) && (!showBody)) {
            showBody = true;
        }

        boolean isChild = renderable.getProperty("isChild") != null ? ((Boolean) renderable.getProperty("isChild")).booleanValue() : false;
        boolean isLogin = renderable.getProperty("telaLogin") != null ? ((Boolean) renderable.getProperty("telaLogin")).booleanValue() : false;
        boolean isModoGrid = false;

        ControleTelaVO controleTelaVO = ((ControleTelaVO) renderable.getProperty("controleVO"));


        BigDecimal numControle = null;
        String nuControleStr = null;
        String afterLoad = null;
        String dynamicOnLoad = null;

        boolean showToolBar;

        String toolBar = null;
        // With a ControleTelaVO the toolbar shows when showToolBar is absent or its value reads as
        // true under Boolean.valueOf; any other value, such as yes, hides it.
        if(controleTelaVO != null) {
            numControle = controleTelaVO.getNumero();
            isModoGrid = controleTelaVO.getPropriedades("renderGrid") != null;

            if(controleTelaVO.getPropriedades("showToolBar") != null) {
                toolBar = controleTelaVO.getPropriedades("showToolBar").getValor();
            }

            showToolBar = toolBar != null ? Boolean.valueOf(toolBar).booleanValue() : true;

            if(controleTelaVO.getPropriedades("dynamicOnLoad") != null) {
                dynamicOnLoad = controleTelaVO.getPropriedades("dynamicOnLoad").getValor();
            }

            if(controleTelaVO.getPropriedades("afterLoad") != null) {
                afterLoad = controleTelaVO.getPropriedades("afterLoad").getValor();
            }
        }
        else {
                showToolBar = renderable.getProperty("showToolBar") == null ? true : ((Boolean) renderable.getProperty("showToolBar")).booleanValue();
                numControle = ((BigDecimal) renderable.getProperty("identificador"));
                afterLoad = ((String) renderable.getProperty("afterLoad"));
            }

        // A control number is required from either source, since the ids and scripts below are
        // built from it.
        if(numControle == null) {
            throw new IllegalStateException("A propriedade número do controle é obrigátoria");
        }

        nuControleStr = numControle.toString();

        // The UtilRender is obtained per control number and session, using the thread-bound
        // session when the request returns none.
        UtilRender utilRender

                = UtilRender.getUtilRender(numControle, request.getSession() != null ? request.getSession() : ThreadLocalWrapper.getSession());

        String scriptOnLoad = ((String) renderable.getProperty("script"));
        if(dynamicOnLoad != null) {
            utilRender.addOnLoadAttribute(dynamicOnLoad);
        }

        if(scriptOnLoad != null) {
            utilRender.addOnLoadAttribute(scriptOnLoad);
        }

        Element html = new Element("html");
        title = new Element("title");
        Element head = new Element("head");
        Element body = null;
        String idBox = ((String) renderable.getProperty("id"));
        // Without an explicit id the box is named from the control number, for example screen_42
        // for control 42.
        BoxView box = new BoxView(idBox == null ? "screen_" + nuControleStr : idBox);
        box.setAttribute("class", "screen");

        // A div container is used only when the body is shown with a toolbar, and only top-level
        // screens with a ControleTelaVO get the navigator grid bar; in every other case a real
        // body element is built and a message widget is queued for onload.
        if((showBody)
        && (showToolBar)) {
            body = new Element("div");
                    if((!isChild)
                    && (controleTelaVO != null)) {
                   NavigatorGridBarWidget navigator = ((NavigatorGridBarWidget) renderable.getComposite("navigatorGrid"));
                    navigator.setProperty("nuControle", nuControleStr);
                    navigator.setProperty("controleVO", controleTelaVO);
                    box.addContent(navigator.doRender());
                    }
                }
                else {
                    body = new Element("body");
                    utilRender.addOnLoadAttribute("message = new Widget.Message(\'message\');");
                }

        body.addContent(box.getRootElement());
        head.addContent(title);
        html.addContent(head);
        if(!Validator.isBlankOrNull(((String) renderable.getProperty("title")))) {
            title.setText(((String) renderable.getProperty("title")));
        }

        Collection childs = renderable.getChilds();
        Iterator childIterator = childs.iterator();
        while(childIterator.hasNext()) {
            Object child = childIterator.next();
            String componentType = ((AbstractWidget) child).getComponentType();
            String cssClass = componentType + "Wrap";
            Element childBox = new Element("div");
            childBox.setAttribute("class", cssClass);
            // In grid mode the child wrappers of a top-level screen start hidden; eventGrid is
            // queued below for that mode.
            if((isModoGrid)
            && (!isChild)) {
                childBox.setAttribute("style", "display: none;");
            }

            childBox.setAttribute("componentType", componentType);
            childBox.setAttribute("orientation", ((String) renderable.getProperty("orientation")));
            // Child screens get a filho suffix, so control 42 gives main_42 at top level and
            // main_42filho inside a parent.
            String idMain = !isChild ? "main_" + nuControleStr : "main_" + nuControleStr + "filho";
            childBox.setAttribute("id", idMain);
            ((AbstractWidget) child).setProperty("numControle", numControle);
            ((AbstractWidget) child).setProperty("utilRender", utilRender);
            // Children receive the control number and the shared UtilRender before rendering, so
            // anything they register on it is available to the steps after the loop.
            Element childElement = ((AbstractWidget) child).doRender();
            childBox.addContent(childElement);
            box.addContent(childBox);
        }
        if(utilRender.getFilterPanel() != null) {
            // The filter panel is inserted at position 1 of the box, after its first content,
            // which is the navigator bar when one was added.
            box.addContent(1, utilRender.getFilterPanel());
        }

        // Login screens skip the screen-opening and loading-message scripts.
        if(!isLogin) {
            utilRender.addOnLoadAttribute("screens.getScreen(" + nuControleStr + ").abrirTela(\'stackCommand\');");
            utilRender.addOnLoadAttribute("DWRUtil.useLoadingMessage(\'Carregando...\');createFilterModal();");
        }

        if(isModoGrid) {
            utilRender.addOnLoadAttribute(("eventGrid(" + numControle + ",false,true,true);"));
        }
        utilRender.addOnLoadAttribute(("layoutManager.expandPanelById(\'content_" + numControle + "\');"));
        utilRender.addEventos(controleTelaVO, renderable, null);
        utilRender.setStyle(head);
        utilRender.setScript(head, request, isLogin);
        utilRender.setHeaderElements(head, request);
        if(controleTelaVO != null) {
            PropriedadeControleVO proReadOnly = controleTelaVO.getPropriedades("readonly");
            if(proReadOnly != null) {
                // The flag passed to setReadOnly is true only when the property value equals
                // readonly, ignoring case.
                utilRender.addOnLoadAttribute(("screens.getScreen(" + numControle + ").setReadOnly(" + (proReadOnly.getValor().equalsIgnoreCase("readonly")) + ");"));
            }
        }

        if(afterLoad != null) {
            utilRender.addOnLoadAttribute(("screens.getScreen(" + nuControleStr + ").executeAfterLoad(\'" + afterLoad + "\');"));
        }

        // All onload scripts are queued before either setOnLoad call. A shown body is returned on
        // its own, with the swap grid appended for top-level screens; otherwise the body goes into
        // the html element after the head.
        if(showBody) {
            utilRender.setOnLoad();
            if(!isChild) {
                Element swapGrid = utilRender.buildSwapGrid(numControle.toString());
                box.addContent(swapGrid);
            }
                return body;
        }

        utilRender.setOnLoad(head, body);
        html.addContent(body);
        return html;
    }
}
