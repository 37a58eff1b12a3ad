/*
 * Builds the application frame: a header with version, module add-ons, module description and
 * logged-in user, followed by the menu, the workspace div and the taskbar. The module is looked up
 * from the session's servlet context name, and the menu is built from the controleVO property.
 * Scripts for the menu, the workspace adjustment, the taskbar and, when configured, launching a
 * default screen are queued in that order. They go on the UtilRender matching the parent control
 * number.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.MenuBuilder;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.modulemgr.MGEModule;
import br.com.meldaria.modulemgr.ModuleListener;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Content;
import org.jdom.Text;

public class FrameBuilderRender implements WidgetRender {

	@Override
	public Element render(Renderable renderable) {
		ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		String id = (String) renderable.getProperty("id");
		
		Element divRoot = new Element("div");
		
		// The module lookup key is the context name prefixed with a slash, so a context named app
		// is looked up as /app.
		String contextName = ThreadLocalWrapper.getSession().getServletContext().getServletContextName();
		
		MGEModule module = ModuleMgr.getSingleton().getModuleByContext("/" + contextName);
		
		
		divRoot.setAttribute("class", "frameWrap");
		
		Element header = new Element("div");
		header.setAttribute("id", "header");
		
		Element headerWrap = new Element("div");
		headerWrap.setAttribute("id", "headerWrap");
		header.addContent(headerWrap);
		
		Element table = new Element("table");
		table.setAttribute("border", "0");
		table.setAttribute("id", "tableBackground");
		table.setAttribute("isprimesize", "true");
		
		
		table.setAttribute("align", "right");
		table.setAttribute("style", "margin-right: 10px;");
		headerWrap.addContent(table);
		
		Element line = new Element("tr");
		table.addContent(line);
		
		Element col1 = new Element("td");
		col1.setAttribute("width", "60");
		line.addContent(col1);
		
		Element background = new Element("div");
		background.setAttribute("id", "headerWrapLogin");
		background.addContent(new Text("${nbsp}"));
		col1.addContent(background);
		
		
		Element col2 = new Element("td");
		line.addContent(col2);
		
		Element spanCol = new Element("span");
		spanCol.setAttribute("alignment", "right");
		String versionId = SystemProperties.asString("versao");
		String versionDate = SystemProperties.asString("data");
		// The tooltip and version text appear only when both the versao and data system properties
		// are set; the trailing nbsp placeholder is added either way.
		if (versionId != null && versionDate != null) {
			spanCol.setAttribute("title", "Vers\u00e3o " + versionId + " " + versionDate);
			spanCol.addContent(versionId);
		}
		spanCol.addContent(new Text("${nbsp}"));
		col2.addContent(spanCol);
		
		
		ModuleListener moduleListener = module.getModuleListener();
		
		// Add-ons render when there is no listener or the listener allows them. The extra cell
		// joins the row only when the module also returns a header add-on element.
		if(moduleListener==null||moduleListener.canRenderAddOns()){
		
		  Element col3 = new Element("td");
		 
		  Element appletUDP = new Element("div");
		  appletUDP.setAttribute("style", "margin-top: -3px;");
		
		  org.jdom.Element headerElement = module.getHeaderAddOn();
		 
		  if (headerElement != null) {
		
		  // cloneContent copies the add-on's children, so the module's own header element keeps
		  // them and each render gets its own nodes.
		  Collection contents = headerElement.cloneContent();
		 
		  Iterator ite = contents.iterator();
		 
		  while (ite.hasNext()) {
		 Content con =(Content) ite.next();
		 
		 appletUDP.addContent(con);
		 
		  }
		 
		  col3.addContent(appletUDP);
		  line.addContent(col3);
				
				
		}
		}
		Element logo = new Element("div");
		logo.setAttribute("id", "logo");
		
		
		
		// Any failure while reading the module description or the logged-in user is printed and
		// the span is left out; the logo is still appended afterwards.
		try {
			
			Element span = new Element("span");
			
			span.addContent(module.getDescription());
			
		    Element b = new Element("b");
		    b.addContent(" [ " + DynamicUtil.getUsuarioLogado().getName() + " ]");
		    
		    span.addContent(b);
		    
		    headerWrap.addContent(span);
		    
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		headerWrap.addContent(logo);
		
		divRoot.addContent(header);
		// The same id feeds both the Widget.Menu script and MenuBuilder; for example, id "7" gives
		// menu7.
		String menuId = "menu" + id;
		
		// The parent control number selects the UtilRender that collects this frame's on-load
		// scripts, and it is reused in the default-screen launch call.
		BigDecimal numControlePai = UtilRender.getNumControlePai(renderable);
		
		UtilRender utilRender = UtilRender.getUtilRender(numControlePai);
		
		utilRender.addOnLoadAttribute("new Widget.Menu('" + menuId + "');");
		MenuBuilder menuBuilder = new MenuBuilder(menuId, controleTelaVO);
		divRoot.addContent(menuBuilder.getContent());
		
		Element divFrame = new Element("div");
		divFrame.setExpandWhenEmpty(true);
		divFrame.setAttribute("class", "workspace");
		divFrame.setAttribute("id", "workspace");
		divRoot.addContent(divFrame);
		
		utilRender.addOnLoadAttribute("Util.adjustWorkspace();");
		Element taskbar = new Element("div");
		taskbar.setAttribute("id", "taskbar");
		taskbar.setExpandWhenEmpty(true);
		
		utilRender.addOnLoadAttribute("taskbar = new Widget.Taskbar('taskbar', {workspace: 'workspace'});");
		
		divRoot.addContent(taskbar);
		
		// Adiciona a chamada para a tela padrão 
		String telaPadrao = null;
		// With a parametroTelaPadrao property, its value names a system parameter whose value is a
		// screen name, which is then resolved to that screen's number. Without it, the telaPadrao
		// property holds the value directly. When parametroTelaPadrao exists but resolves to
		// nothing or fails, telaPadrao is not consulted.
		PropriedadeControleVO propriedadeParametroTelaPadrao = controleTelaVO.getPropriedades("parametroTelaPadrao");
		if(propriedadeParametroTelaPadrao != null) {
			try {
				String nomeTela = StringUtils.getEmptyAsNull((String) Facade.getMgeFrontFacade().getMGEParameter(propriedadeParametroTelaPadrao.getValor()));
				if(nomeTela != null) {
					ControleTelaVO vo = Facade.getTelaFacade(ThreadLocalWrapper.getSession()).getTela(nomeTela);
					if(vo != null) {
						telaPadrao = vo.getNumero().toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			PropriedadeControleVO propriedadeControleVO = controleTelaVO.getPropriedades("telaPadrao");
			if(propriedadeControleVO != null) {
				telaPadrao = propriedadeControleVO.getValor();
			}
		}
		// A missing or empty result queues nothing. Otherwise the default is stored and a launch
		// call is queued; with parent 5 that call is screens.getScreen(5).lancarTelaDefault();.
		if(StringUtils.getEmptyAsNull(telaPadrao) != null) {
			utilRender.setTelaDefaut(telaPadrao);
			utilRender.addOnLoadAttribute("screens.getScreen(" + numControlePai + ").lancarTelaDefault();");
		}
		return divRoot;
	}
}
