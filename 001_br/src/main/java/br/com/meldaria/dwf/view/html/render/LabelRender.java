/*
 * Renders a field label whose CSS class combines "label" with the alignment. Required state,
 * trailing text and help come from the controleVO's properties when a controleVO exists, and from
 * the renderable's own properties when it does not. A required label gets a "*" span and a
 * "required" class, and a label with help gets a click handler that opens field help.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import com.meldaria.util.StringUtils;

public class LabelRender implements WidgetRender
{
    public Element render(Renderable renderable)
    {
        Element root = new Element("label");
        String id = (String)renderable.getProperty("id");
        String align = (String)renderable.getProperty("align");
        String target = (String)renderable.getProperty("target");
        // A null or empty caption becomes a single space, so the label never renders without text.
        String caption = StringUtils.getEmptyAsNull((String)renderable.getProperty("caption")) != null ? (String)renderable.getProperty("caption") : " ";
        root.setAttribute("id", id);

        if(Validator.isBlankOrNull(align))
            align = "left";
        // With no alignment the class is "label left". With "right" it is "label right".
        root.setAttribute("class", (new StringBuilder("label ")).append(align).toString());
        if(!Validator.isBlankOrNull(target))
            root.setAttribute("for", target);
        
        PropriedadeControleVO propRequired = null;
        PropriedadeControleVO finalizador = null;
        PropriedadeControleVO htmlHelp = null;
        
        ControleTelaVO telaVO = (ControleTelaVO)renderable.getProperty("controleVO");
        
        if (telaVO!=null) {
        	
        	propRequired = telaVO.getPropriedades("required");
        	finalizador = telaVO.getPropriedades("finalizador");
        	htmlHelp = telaVO.getPropriedades("htmlHelp");
        }
        
        boolean isRequired = false;
        // A control "required" property wins and counts only when its value is exactly "true".
        // Otherwise the renderable's Boolean "required" is tested.
        if (propRequired != null) {
    		isRequired = propRequired!=null?"true".equals(propRequired.getValor()):false;
    	}
    	else {
    		isRequired = Validator.isTrue((Boolean) renderable.getProperty("required"));
    	}
        
        String stringFinalizador;
    	if (finalizador != null) {
    		
    		// An empty finalizador, whichever source it comes from, falls back to a single space.
    		stringFinalizador = StringUtils.getEmptyAsNull(finalizador.getValor())!=null?finalizador.getValor():" ";
    	}
    	else {
    		stringFinalizador = StringUtils.getEmptyAsNull((String)renderable.getProperty("finalizador"))!=null?(String)renderable.getProperty("finalizador"):" ";
    	}
    	
        // A required label adds caption, the "*" span and the finalizador as separate pieces.
        // Otherwise they are joined into one text, so "Nome" with ":" becomes "Nome:".
        if(isRequired)
        {
            Element required = new Element("span");
            required.setAttribute("class", "required");
            required.addContent("*");
            
            root.incrementAttribute("class", " required");
            
            root.addContent(caption);
            root.addContent(required);
            root.addContent(stringFinalizador);
        } else
        {
            root.addContent((new StringBuilder(String.valueOf(caption))).append(stringFinalizador).toString());
        }
        
    	// The help handler needs both an htmlHelp property and a UtilRender on the renderable. For
    	// id "f1" and control 12 it sets onclick to "Util.openHelpCampo('f1',12)".
    	if (htmlHelp != null) {
    		UtilRender utilRender = (UtilRender)renderable.getProperty("utilRender");
    		if (utilRender != null) {
    			root.setAttribute("onclick", new StringBuilder("Util.openHelpCampo('").append(id).append("',").append(utilRender.getNuControle()).append(")").toString());
    			root.incrementAttribute("class", " htmlHelp");
    		}
    	}
        return root;
    }
}
