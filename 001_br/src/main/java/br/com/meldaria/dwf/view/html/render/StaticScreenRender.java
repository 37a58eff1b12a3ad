/*
 * Renders a page-type control as a box whose id is "staticScreen_" plus the control id. The
 * control's properties must give a URL and a screen number, else an IllegalStateException is
 * thrown, with the URL checked first. When "pagina.iframe" is "true" in any case, the box holds an
 * iframe that fills it. Otherwise the screen is fetched through DWRUtils.forward, its on-load
 * script is queued on the screen's UtilRender and its markup is added as text with angle brackets
 * turned into markers.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.DWRUtils;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class StaticScreenRender implements WidgetRender {

    @SuppressWarnings("unchecked")
    public Element render(Renderable renderable) {
        String id = (String) renderable.getProperty("id");
        BoxView box = new BoxView("staticScreen_" + id);
        // The controleVO is required here: it is read without a null check on the next lines.
        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        
        PropriedadeControleVO propURL = telaVO.getPropriedades("url.static.screen");
        PropriedadeControleVO propNumero = telaVO.getPropriedades("number.static.screen");
        PropriedadeControleVO pgIframe = telaVO.getPropriedades("pagina.iframe");

        // A missing property means no iframe; any value other than "true", ignoring case, also
        // means no iframe.
        boolean isIframe = pgIframe == null ? false : Boolean.valueOf(pgIframe.getValor());
        
        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        
        if(propURL != null && propURL.getValor() != null) {
        	if(propNumero != null && propNumero.getValor() != null)	{
        		if(isIframe) {
        			Element iframe = new Element("IFRAME");
        			
        			iframe.setAttribute("src", propURL.getValor());
        			iframe.setAttribute("id", "iframe_" + id);
        			iframe.setAttribute("width", "100%");
        			iframe.setAttribute("height", "100%");
        			iframe.setAttribute("style", "border: 0px none ; margin: 0px; padding: 0px;");
        			
        			box.setAttribute("isPrimeSize", "true");
        			box.addContent(iframe);
        		}
        		else {
        			DWRUtils util = new DWRUtils();
        			// The request carries the control number and the URL; the reply replaces
        			// dados.
        			Map dados = new HashMap();
        			
        			dados.put("numControle", propNumero.getValor()); 
        			dados.put("url", propURL.getValor());
        			
        			// executa o forward para obter o contéudo da tela.
        			dados = util.forward(dados);

   					// The forward result must contain an "abrirDSWindow" map with "onLoad" and
   					// "content". Without a utilRender on the renderable, the screen's one is looked up.
   					Map resultado = (Map) dados.get("abrirDSWindow");
        			if (utilRender == null) {
        				utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        			}
        			utilRender.addOnLoadAttribute((String) resultado.get("onLoad"));
        			
        			/*
        			 * transforma os caracteres de maior e menor nos marcadores ${lt} e ${gt}
        			 */
        			StringBuffer buf = new StringBuffer((String) resultado.get("content"));

        			StringUtils.replaceString("<", "${lt}", buf, true);
        			StringUtils.replaceString(">", "${gt}", buf, true);

        			// Example: "<b>x</b>" is added as "${lt}b${gt}x${lt}/b${gt}".
        			box.addContent(buf.toString());
        		}
        		
        		return box;
        	}
        	else {
        		// Reached when the URL is set but the screen number property or its value is
        		// missing.
        		throw new IllegalStateException("Propriedade 'number.static.screen' com a número da tela statica é obrigatória para um controle tipo Página.");
        	}
        } else {
        	// Reached when the URL property or its value is missing, whether or not a number is
        	// set.
        	throw new IllegalStateException("Propriedade 'url.static.screen' com a url da tela statica é obrigatória para um controle tipo Página.");
        }
    }

}
