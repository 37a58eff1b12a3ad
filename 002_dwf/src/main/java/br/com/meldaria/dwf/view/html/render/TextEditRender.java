/*
 * Renders a single-line text field as a label and an input, taken from the renderable's composed
 * label and input widgets and arranged by AlignDecorator. The label is left out when there is no
 * caption; alignment defaults to right and position to west. When no UtilRender is passed,
 * buildInput picks one using the control held in the thread-local context, or else the parent
 * control number, together with the thread-local session, and uses it to attach events to the
 * input.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.InputWidget;
import br.com.meldaria.dwf.view.widget.LabelWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

public class TextEditRender implements WidgetRender {
	
	public Element render(Renderable renderable) {
		
		String id = (String) renderable.getProperty("id");
		String labelAlign = (String) renderable.getProperty("labelAlign");
		String labelPosition = (String) renderable.getProperty("labelPosition");
		// Blank values fall back to the defaults just as nulls do.
		if(Validator.isBlankOrNull(labelAlign)){
			labelAlign = "right";
		}
		if(Validator.isBlankOrNull(labelPosition)){
			labelPosition = "west";
		}
		
		LabelWidget labelWidget = (LabelWidget) renderable.getComposite("label");
		String caption = (String) renderable.getProperty("label");
		labelWidget.setProperty("caption", caption);
		labelWidget.setProperty("required", (Boolean) renderable.getProperty("required"));
		labelWidget.setProperty("id", "label-" + id);
		labelWidget.setProperty("target", id);
		labelWidget.setProperty("align", labelAlign);
		
		Element label = null;
		// The label widget is configured even without a caption but is rendered only with one. The
		// decorator still receives the position along with a null label.
		if (caption != null) {
			label = labelWidget.doRender();
		}
		
		Element input = buildInput(renderable);
		
		AlignDecorator decorator = new AlignDecorator(id);
		Integer labelLenght = (Integer) renderable.getProperty("label.lenght");
		if(labelLenght != null){
			decorator.setLabelLenght(labelLenght);
		}
		decorator.setLabel(label, labelPosition);
		decorator.addElement(input, "input");
		
		return decorator.wrap();
	}
	
	private Element buildInput(Renderable renderable) {
		
		// Styles and selonfocus are copied onto the input widget even when null.
		InputWidget inputWidget = (InputWidget) renderable.getComposite("input");
		String inputStyle = (String) renderable.getProperty("inputStyle");
		String inputClass = (String) renderable.getProperty("inputClass");
		Boolean selOnFocus = (Boolean) renderable.getProperty("selonfocus");
		
		inputWidget.setProperty("inputStyle", inputStyle);
		inputWidget.setProperty("inputClass", inputClass);
		inputWidget.setProperty("selonfocus", selOnFocus);
		
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		if (utilRender == null) {
			// The control stored in the thread-local context takes priority over the parent number
			// taken from the renderable.
			ControleTelaVO controleTelaPai = (ControleTelaVO) ThreadLocalWrapper
					.get("br.com.meldaria.dwf.view.ControleVoThread");
			if (controleTelaPai != null) {
				utilRender = UtilRender.getUtilRender(controleTelaPai.getNumero(), ThreadLocalWrapper.getSession());
			} else {
				utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable), ThreadLocalWrapper
						.getSession());
			}
		}
		
		ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		// Events are added to the widget before doRender so they are part of the rendered input.
		// telaVO is passed here without a null check.
		utilRender.addEventos(telaVO, renderable, inputWidget);
		// class is always set to text; inputClass, set above, is a separate property.
		inputWidget.setProperty("class", "text");
		Element input = inputWidget.doRender();
		// A null element from the input widget aborts the whole render with an
		// IllegalArgumentException.
		if (input == null) {
			throw new IllegalArgumentException("Erro ao criar composição de input em TextEdit");
		}
		UtilRender.setInlineStyle(input, telaVO);
		return input;
	}
	
}
