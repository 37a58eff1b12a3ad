/*
 * Builds a label element with its caption, an optional required marker and a closing text. When a
 * help property and a UtilRender exist, it also adds an onclick that opens field help. Settings on
 * the control override the renderable's own properties.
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

public class LabelRender implements WidgetRender {

	public Element render(Renderable renderable) {

		Element root = new Element("label");

		String id = (String) renderable.getProperty("id");

		String align = (String) renderable.getProperty("align");
		String target = (String) renderable.getProperty("target");

		// A null or empty caption becomes a single space.
		String caption = (StringUtils.getEmptyAsNull((String) renderable.getProperty("caption")) != null) ? (String) renderable.getProperty("caption")
				: " ";

        root.setAttribute("id", id);

		// With no align given, the class becomes "label left".
		if (Validator.isBlankOrNull(align))
			align = "left";

		root.setAttribute("class", "label " + align);

		if (!Validator.isBlankOrNull(target))
			root.setAttribute("for", target);
		
		PropriedadeControleVO propRequired = null;
		PropriedadeControleVO finalizador = null;
		PropriedadeControleVO htmlHelp = null;
		
		ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		if (telaVO != null) {
			propRequired = telaVO.getPropriedades("required");
			finalizador = telaVO.getPropriedades("finalizador");
			htmlHelp = telaVO.getPropriedades("htmlHelp");
		}

		boolean isRequired = false;
		// A required property on the control decides alone, and only the exact value "true"
		// counts; without that property, the renderable's Boolean is used.
		if (propRequired != null) {
			isRequired = (propRequired != null) ? "true".equals(propRequired.getValor()) : false;
		} else {
			isRequired = Validator.isTrue((Boolean) renderable.getProperty("required"));
		}
		
		String stringFinalizador;
		// The control's finalizador wins over the renderable's, and a blank or missing value
		// becomes " ".
		if (finalizador != null) {
			stringFinalizador = (StringUtils.getEmptyAsNull(finalizador.getValor()) != null) ? finalizador.getValor()	: " ";
		} else {
			stringFinalizador = (StringUtils.getEmptyAsNull((String) renderable.getProperty("finalizador")) != null) ? (String) renderable.getProperty("finalizador")	: " ";
		}

		// When required, the class becomes, for example, "label left required", and the caption,
		// the "*" span and the finalizer are added as three separate children; otherwise they are
		// added as one concatenated string.
		if (isRequired) {
			Element required = new Element("span");
			required.setAttribute("class", "required");
			required.addContent("*");

			root.incrementAttribute("class", " required");

			root.addContent(caption);
			root.addContent(required);
			root.addContent(stringFinalizador);
		} else {
			root.addContent(caption + stringFinalizador);
		}

		// Help needs both the htmlHelp property and a UtilRender; the onclick passes the label id
		// and that UtilRender's control number.
		if (htmlHelp != null) {
			UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
			if (utilRender != null) {
				root.setAttribute("onclick", "Util.openHelpCampo('" + id + "'," + utilRender.getNuControle() + ")");
				root.incrementAttribute("class", " htmlHelp");
			}
		}

		return root;
	}
	
}
