/*
 * Renders a page control inside a box whose id is staticScreen_ followed by the control id. The
 * page URL and page number are both required screen properties. When pagina.iframe is true, the
 * page is shown in a full-size borderless iframe pointing at the URL. Otherwise the page is
 * fetched through DWRUtils.forward, its onLoad script is registered on the UtilRender, and its
 * content is added to the box as text.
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

	public Element render(Renderable renderable) {

		String id = (String) renderable.getProperty("id");
		BoxView box = new BoxView("staticScreen_" + id);

		ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");

		// The properties are read from the controleVO without a null check, so this render needs a
		// controleVO property.
		PropriedadeControleVO propURL = telaVO.getPropriedades("url.static.screen");
		PropriedadeControleVO propNumero = telaVO.getPropriedades("number.static.screen");
		PropriedadeControleVO pgIframe = telaVO.getPropriedades("pagina.iframe");

		// A missing pagina.iframe property means false. Boolean.valueOf is true only for the text
		// "true", ignoring case, so any other value selects the forwarded-content path.
		boolean isIframe = pgIframe == null ? false : Boolean.valueOf(pgIframe.getValor()).booleanValue();

		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");

		// Both checks run before either branch, so a page number is required even for the iframe
		// path, which never reads it.
		if (propURL == null || propURL.getValor() == null) {
			throw new IllegalStateException(
					"Propriedade 'url.static.screen' com a url da tela statica é obrigatória para um controle tipo Página.");
		}
		if (propNumero == null || propNumero.getValor() == null) {
			throw new IllegalStateException("Propriedade 'number.static.screen' com a número da tela statica é "
					+ "obrigatória para um controle tipo Página.");
		}

		if (isIframe) {
			Element iframe = new Element("IFRAME");
			iframe.setExpandWhenEmpty(true);
			iframe.setAttribute("src", propURL.getValor());
			iframe.setAttribute("id", "iframe_" + id);
			iframe.setAttribute("width", "100%");
			iframe.setAttribute("height", "100%");
			iframe.setAttribute("style", "border: 0px none ; margin: 0px; padding: 0px;");
			box.setAttribute("isPrimeSize", "true");
			box.addContent(iframe);
		} else {
			DWRUtils util = new DWRUtils();
			// The request carries numControle and url. The reply is read as a map whose
			// abrirDSWindow entry is itself a map holding the onLoad and content strings.
			Map dados = new HashMap();
			dados.put("numControle", propNumero.getValor());
			dados.put("url", propURL.getValor());
			dados = util.forward(dados);
			Map resultado = (Map) dados.get("abrirDSWindow");
			// A UtilRender is looked up only on this path, because the iframe path registers no
			// script.
			if (utilRender == null) {
				utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
			}
			utilRender.addOnLoadAttribute((String) resultado.get("onLoad"));
			StringBuffer buf = new StringBuffer((String) resultado.get("content"));
			// Every angle bracket in the fetched content becomes a ${lt} or ${gt} placeholder
			// before the text is added to the box.
			StringUtils.replaceString("<", "${lt}", buf, true);
			StringUtils.replaceString(">", "${gt}", buf, true);
			box.addContent(buf.toString());
		}
		return box;
	}
}
