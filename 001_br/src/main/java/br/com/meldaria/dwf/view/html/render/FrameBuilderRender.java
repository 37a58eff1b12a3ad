/*
 * Builds the outer frame of the application page: a header holding the version, any module add-on
 * content, the module description with the logged-in user and a logo div, followed by a menu, an
 * empty workspace div and a taskbar div. The module is found from the servlet context name of the
 * session in ThreadLocalWrapper, so a session must be bound to the current thread before render
 * runs. Client behaviour is not written inline. Each part instead queues a script on the
 * UtilRender of the parent control, in this order: create the menu, adjust the workspace, create
 * the taskbar and, if a default screen is resolved, launch it.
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
	public br.com.meldaria.commons.xml.Element render(Renderable renderable) {
		ControleTelaVO controleTelaVO = (ControleTelaVO)renderable.getProperty("controleVO");
		String id = (String)renderable.getProperty("id");

		Element divRoot = new Element("div");

		String contextName = ThreadLocalWrapper.getSession().getServletContext().getServletContextName();
		
		// The context name gets a leading slash before lookup, so context "app" is looked up as
		// "/app".
		MGEModule module = ModuleMgr.getSingleton().getModuleByContext(("/"+contextName));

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
		background.addContent(new org.jdom.Text("${nbsp}"));
		col1.addContent(background);

		Element col2 = new Element("td");
		line.addContent(col2);

		Element spanCol = new Element("span");
		spanCol.setAttribute("alignment", "right");

		String versionId = SystemProperties.asString("versao");
		String versionDate = SystemProperties.asString("data");

		// The title and the visible version appear only when both system properties exist. The
		// placeholder text after them is added either way, so the span always has content.
		if ((versionId != null) && (versionDate != null)) {
			spanCol.setAttribute("title", "Versão "+versionId+" "+versionDate);
			spanCol.addContent(versionId);
		}
		spanCol.addContent(new org.jdom.Text("${nbsp}"));
		col2.addContent(spanCol);

		ModuleListener moduleListener = module.getModuleListener();
		// Add-ons are allowed when the module has no listener or its listener permits them. The
		// third cell is attached to the row only when the module also supplies a header element,
		// so otherwise the row keeps two cells.
		if ((moduleListener==null) || (moduleListener.canRenderAddOns())) {
			Element col3 = new Element("td");
			
			Element appletUDP = new Element("div");
			appletUDP.setAttribute("style", "margin-top: -3px;");
			org.jdom.Element headerElement = module.getHeaderAddOn();
			if (headerElement != null) {
				// The module's children are cloned because JDOM refuses to add content that
				// already has a parent. Cloning also leaves the module's own header element
				// unchanged for later renders.
				Collection contents = headerElement.cloneContent();
				
				for(Iterator ite = contents.iterator(); ite.hasNext();)
				{
					Content con = (Content) ite.next();
					appletUDP.addContent(con);
				}
				
		        col3.addContent(appletUDP);
		        line.addContent(col3);
			}
		}
        
		//div com imagem correspondente ao modulo
		Element logo = new Element("div");
		logo.setAttribute("id", "logo");

		
		// If reading the description or the logged user fails, the error is printed and the span
		// is left out, but the logo is still added. The span is added before the logo, so it comes
		// first inside headerWrap.
		try
        {
			Element span = new Element("span");

		    span.addContent(module.getDescription());
		    
			Element b = new Element("b");
			// With a user named "admin" this yields the text " [ admin ]".
			b.addContent((new StringBuilder(" [ ").append(DynamicUtil.getUsuarioLogado().getName()).append(" ]")).toString());
		    
		    span.addContent(b);
		    headerWrap.addContent(span);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
		
		
		headerWrap.addContent(logo);
		divRoot.addContent(header);
		

		//div para o menu
		String menuId = "menu"+id;

		// The parent control number picks the single UtilRender whose on-load list receives every
		// script queued below.
		BigDecimal numControlePai = UtilRender.getNumControlePai(renderable);
		UtilRender utilRender = UtilRender.getUtilRender(numControlePai);

		// The script gets the same id that is passed to MenuBuilder. For id "7" both use "menu7".
		utilRender.addOnLoadAttribute("new Widget.Menu('"+menuId+"');");

		MenuBuilder menuBuilder = new MenuBuilder(menuId, controleTelaVO);
		divRoot.addContent(menuBuilder.getContent());

		//div para as telas
		Element divFrame = new Element("div");
		divFrame.setExpandWhenEmpty(true);
		divFrame.setAttribute("class", "workspace");
		divFrame.setAttribute("id", "workspace");
		divRoot.addContent(divFrame);

		utilRender.addOnLoadAttribute("Util.adjustWorkspace();");

		//div para o task bar
		Element taskbar = new Element("div");
		taskbar.setAttribute("id", "taskbar");
		taskbar.setExpandWhenEmpty(true);

		utilRender.addOnLoadAttribute("taskbar = new Widget.Taskbar('taskbar', {workspace: 'workspace'});");

		divRoot.addContent(taskbar);

		// faz o lancamento da tela padrão
		String telaPadrao = null;
		// A "parametroTelaPadrao" property takes precedence. Its value names a system parameter,
		// whose value is a screen name, which is then resolved to that screen's number. When that
		// property is present but any step yields nothing or throws, "telaPadrao" is not consulted
		// and no default is set.
		PropriedadeControleVO propriedadeParametroTelaPadrao = controleTelaVO.getPropriedades("parametroTelaPadrao");

		if (propriedadeParametroTelaPadrao != null) {		
			
			try {
				String nomeTela = StringUtils.getEmptyAsNull((String) Facade.getMgeFrontFacade().getMGEParameter(propriedadeParametroTelaPadrao.getValor()));
				
				if (nomeTela != null) {
					
					ControleTelaVO vo = Facade.getTelaFacade(ThreadLocalWrapper.getSession()).getTela(nomeTela);
					
					if (vo != null) {						
						telaPadrao  = vo.getNumero().toString();						
					}
				}				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}		 
		}
		else {
			PropriedadeControleVO propriedadeControleVO = controleTelaVO.getPropriedades("telaPadrao");		
			
			if (propriedadeControleVO != null)
				telaPadrao = propriedadeControleVO.getValor();
		}
		
		
		// An empty string is treated like null here, so no default screen is stored or launched.
		if (StringUtils.getEmptyAsNull(telaPadrao)!=null) {
			utilRender.setTelaDefaut(telaPadrao);
			// With parent control 10 this queues "screens.getScreen(10).lancarTelaDefault();".
			utilRender.addOnLoadAttribute("screens.getScreen("+ numControlePai +").lancarTelaDefault();");
		}
		

		return divRoot;
	}
}
