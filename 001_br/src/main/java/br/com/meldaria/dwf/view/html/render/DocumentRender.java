/*
 * Renders a whole screen for a control number. The result is either a full html document with head
 * and body or, when only the body is asked for, just the body part. Screen settings come from the
 * ControleTelaVO when there is one, and otherwise from the renderable's own properties. Each child
 * widget is rendered inside a wrapper div placed in a BoxView. Meanwhile UtilRender collects
 * onload scripts, styles and header elements, and it attaches the onload code at the end.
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

	@Override
    public Element render(Renderable renderable) {
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
    	HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
    	
    	// showBody is false unless the property says true, and the request parameter body=1 turns
    	// it on whatever the property says.
    	boolean showBody = 
			renderable.getProperty("showBody") != null ? ((Boolean) renderable.getProperty("showBody")).booleanValue() : false;
    	
		if ("1".equals(request.getParameter("body")) && !showBody) {
			showBody = true;
		}

		boolean isChild = renderable.getProperty("isChild") != null ? ((Boolean) renderable.getProperty("isChild")).booleanValue() : false;
		boolean isLogin = renderable.getProperty("telaLogin") != null ? ((Boolean) renderable.getProperty("telaLogin")).booleanValue() : false;
		boolean isModoGrid = false;
						
		ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		
		BigDecimal numControle = null;
		String nuControleStr = null;
		boolean showToolBar;
		String dynamicOnLoad = null;
		String afterLoad = null;
		if (controleTelaVO != null) {
			numControle = controleTelaVO.getNumero();
			// Grid mode is on whenever a renderGrid property exists, whatever its value.
			// showToolBar is true when its property is absent; a present value counts as true only
			// if it equals "true", ignoring case.
			isModoGrid = controleTelaVO.getPropriedades("renderGrid") != null ? true : false;
			String toolbar = controleTelaVO.getPropriedades("showToolBar") != null ? controleTelaVO.getPropriedades("showToolBar").getValor() : null;
			showToolBar = toolbar != null ? Boolean.valueOf(toolbar).booleanValue() : true;
			dynamicOnLoad = controleTelaVO.getPropriedades("dynamicOnLoad") != null ? controleTelaVO.getPropriedades("dynamicOnLoad").getValor() : null;			
			afterLoad = controleTelaVO.getPropriedades("afterLoad") != null ? controleTelaVO.getPropriedades("afterLoad").getValor() : null;
		} else {
			showToolBar = renderable.getProperty("showToolBar") == null ? true : ((Boolean) renderable.getProperty("showToolBar")).booleanValue();
			numControle = (BigDecimal) renderable.getProperty("identificador");
			afterLoad = (String) renderable.getProperty("afterLoad");
		}

		// A control number is required from one source or the other, because every id and script
		// below is built from it. For example, 42 yields the box id "screen_42" when no id
		// property is given.
		if (numControle == null) {
			throw new IllegalStateException("A propriedade número do controle é obrigátoria");
		}
		nuControleStr = numControle.toString();

        // The helper is looked up by control number and session, with the thread-bound session
        // used when the request returns none.
        UtilRender utilRender = UtilRender.getUtilRender(numControle, request.getSession() != null ? 
        		request.getSession() : ThreadLocalWrapper.getSession());
        
		String scriptOnLoad = (String) renderable.getProperty("script");
		if (dynamicOnLoad != null) {
			utilRender.addOnLoadAttribute(dynamicOnLoad);	
		}
		if (scriptOnLoad != null) {
			utilRender.addOnLoadAttribute(scriptOnLoad);	
		}

		Element html = new Element("html");
		Element title = new Element("title");
		Element head = new Element("head");
		Element body = null;
		
		String idBox = (String) renderable.getProperty("id");
		BoxView box = new BoxView(idBox == null ? "screen_" + nuControleStr : idBox);
		
		box.setAttribute("class", "screen");
		// When the body is asked for and the toolbar is shown, the output is a div fragment, and a
		// top-level screen with a ControleTelaVO gets the navigator grid bar first. In every other
		// case a real body element is made and a message widget is created on load.
		if (showBody && showToolBar) {
			body = new Element("div");
			if (!isChild && controleTelaVO != null) {
				AbstractWidget navigator = (NavigatorGridBarWidget) renderable.getComposite("navigatorGrid");
				navigator.setProperty("nuControle", nuControleStr);
				navigator.setProperty("controleVO", controleTelaVO);
				box.addContent(navigator.doRender());
			}
		} else {
			body = new Element("body");
			utilRender.addOnLoadAttribute("message = new Widget.Message('message');");
		}
		
		body.addContent(box.getRootElement());
		head.addContent(title);		
		html.addContent(head);

		if (!Validator.isBlankOrNull((String) renderable.getProperty("title"))) {
			title.setText((String) renderable.getProperty("title"));
		}
		
		Collection childs = renderable.getChilds();

        Iterator ite = childs.iterator();
		while (ite.hasNext()) {
			AbstractWidget widget = (AbstractWidget) ite.next();
			String componentType = widget.getComponentType();
			
			String cssClass = componentType + "Wrap";

			Element childBox = new Element("div");
			childBox.setAttribute("class", cssClass);
			// In grid mode the wrappers of a top-level screen start hidden.
			if (isModoGrid && !isChild) {				
				childBox.setAttribute("style", "display: none;");
			}
			childBox.setAttribute("componentType", componentType);
			childBox.setAttribute("orientation", (String) renderable.getProperty("orientation"));
			// The wrapper id is main_ plus the control number, for example main_42, with filho
			// appended for child screens.
			String idMain = !isChild ? "main_" + nuControleStr : "main_" + nuControleStr + "filho";
			childBox.setAttribute("id", idMain);
			
			// Each child gets the control number and the shared helper before rendering, so the
			// scripts it registers go into the same onload.
			widget.setProperty("numControle", numControle);
			widget.setProperty("utilRender", utilRender);
			childBox.addContent(widget.doRender());
			
			box.addContent(childBox);
		}
		
		// A filter panel registered by a child while rendering is put at position 1 of the box, so
		// this step has to come after the loop.
		if (utilRender.getFilterPanel() != null) {
			box.addContent(1, utilRender.getFilterPanel());
		}
        
		// Login screens skip opening the screen in the stack and skip creating the filter modal.
		if (!isLogin) {
	        utilRender.addOnLoadAttribute("screens.getScreen(" + nuControleStr + ").abrirTela('stackCommand');");
	        utilRender.addOnLoadAttribute("DWRUtil.useLoadingMessage('Carregando...');createFilterModal();");
		}
		
		if (isModoGrid) {			
			utilRender.addOnLoadAttribute("eventGrid(" + numControle + ",false,true,true);");
		}
		
		utilRender.addOnLoadAttribute("layoutManager.expandPanelById('content_" + numControle + "');");

		utilRender.addEventos(controleTelaVO, renderable, null);
		utilRender.setStyle(head);
		utilRender.setScript(head, request, isLogin);
		utilRender.setHeaderElements(head, request);

		if (controleTelaVO != null) {
			PropriedadeControleVO proReadOnly = controleTelaVO.getPropriedades("readonly");
			if (proReadOnly != null) {
				// The read-only flag passed to the screen is true only when the property value
				// equals "readonly", ignoring case.
				utilRender.addOnLoadAttribute("screens.getScreen(" + numControle + ").setReadOnly("
						+ proReadOnly.getValor().equalsIgnoreCase("readonly") + ");");
			}
		}

		if (afterLoad != null) {
			utilRender.addOnLoadAttribute("screens.getScreen(" + nuControleStr + ").executeAfterLoad('" +
					afterLoad + "');");
		}
        
		// For body-only output, the onload code is set without a head, top-level screens get the
		// swap grid appended, and the body is returned without the html wrapper. Otherwise the
		// onload is tied to head and body, and the full document is returned.
		if (showBody) {
			utilRender.setOnLoad();
			if (!isChild) {
				box.addContent(utilRender.buildSwapGrid(numControle.toString()));
			}
			return body;
		}
		
		utilRender.setOnLoad(head, body);
		
		html.addContent(body);
		
		return html;
	}
}
