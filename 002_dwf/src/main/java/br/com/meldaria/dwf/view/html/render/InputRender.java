/*
 * Builds one HTML input element from the renderable's properties. It sets id, name, type, class,
 * value, the event handlers, tab index, title and the checked state, and it maps the readonly and
 * disabled flags onto both attributes.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import com.meldaria.util.StringUtils;

public class InputRender implements WidgetRender {

	public Element render(Renderable renderable) {

		String name = (String) renderable.getProperty("name");
		String styleClass = "text";

		Element input = new Element("input");
		
		input.setAttribute("id", (String) renderable.getProperty("id"));
		
		// When no name is given, the name falls back to the id.
		if (name != null)
			input.setAttribute("name", name);
		else 
			input.setAttribute("name", (String) renderable.getProperty("id"));
		
		String type = (renderable.getProperty("type") == null)? "text" : (String) renderable.getProperty("type");
		String buttonClass = (String) renderable.getProperty("buttonClass");

		// Class precedence is buttonClass, then inputClass, then the type; for example, with
		// neither class set and type "password", the class is "password". The initial "text" is
		// always overwritten.
		if (buttonClass == null) {
			if(renderable.getProperty("inputClass") == null){
				styleClass = type;
			}else{
				styleClass = (String) renderable.getProperty("inputClass");
			}
		} else {
			styleClass = buttonClass;
		}

		input.setAttribute("type", type);
		input.setAttribute("class", styleClass);
		
		input.setAttribute("value", (String) renderable.getProperty("value"));
		// getEmptyAsNull turns "" into null, and Boolean.valueOf then gives false for null; only
		// "true", in any case, makes the flag true.
		boolean readOnly = Boolean.valueOf(StringUtils.getEmptyAsNull((String)renderable.getProperty("readonly")));
		boolean disabled = Boolean.valueOf(StringUtils.getEmptyAsNull((String)renderable.getProperty("disabled")));

		// Either flag alone sets both readonly and disabled.
		if (readOnly || disabled){			
			input.setAttribute("readonly", "readonly");
			input.setAttribute("disabled", "disabled");
		}

		input.setAttribute("style", (String) renderable.getProperty("inputStyle"));
		input.setAttribute("onkeypress", (String) renderable.getProperty("onKeyPress"));
		input.setAttribute("onchange", (String) renderable.getProperty("onChange"));
		input.setAttribute("onclick", (String) renderable.getProperty("onclick"));
		input.setAttribute("onkeydown", (String) renderable.getProperty("onKeyDown"));
		input.setAttribute("onkeyup", (String) renderable.getProperty("onKeyUp"));
		input.setAttribute("maxlength", (String) renderable.getProperty("maxLength"));
		ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		
		// A tabIndex property on the control wins over the renderable's own tabindex.
		if (telaVO != null && telaVO.getPropriedades("tabIndex") != null) {
			input.setAttribute("tabindex", telaVO.getPropriedades("tabIndex").getValor());
		} else {
			input.setAttribute("tabindex", (String) renderable.getProperty("tabindex"));
		}
		
		input.setAttribute("title", (String) renderable.getProperty("title"));
		input.setAttribute("selonfocus", (Boolean) renderable.getProperty("selonfocus"));
		
		Boolean checked = (Boolean) renderable.getProperty("checked");
		// The checked attribute is added only for Boolean.TRUE; null or false leaves it off.
		if (checked != null && checked) {
			input.setAttribute("checked", (Boolean) renderable.getProperty("checked"));
		}

		return input;
	}

}
