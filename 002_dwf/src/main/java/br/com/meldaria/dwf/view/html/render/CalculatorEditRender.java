/*
 * Renders a calculator field by reusing the widget's "textEdit" composite and registering a script
 * that creates the calculator on page load. The mask comes from the screen-control object when one
 * is set, otherwise from the widget's own "mask" property, and reaches the script through
 * makeOptions. The UtilRender that receives the script is also passed to the text edit, so both
 * use the same instance.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TextEditWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Renderizador do CalculatorEdit.
 */
public class CalculatorEditRender implements WidgetRender {

	public Element render(Renderable wc) {
		TextEditWidget textEditWidget = (TextEditWidget) wc.getComposite("textEdit");

		String id = (String) wc.getProperty("id");
		Object value = wc.getProperty("value");
		String mask = null;
		ControleTelaVO telaVO = null;
		
		if(wc.getProperty("controleVO") != null){
			telaVO = (ControleTelaVO) wc.getProperty("controleVO");
			mask = telaVO.getPropriedades("mask") != null ? telaVO.getPropriedades("mask").getValor() : null;
		} else{
			mask = (String) wc.getProperty("mask");
		}
		
		Map options = new HashMap();
		options.put("mask", mask);

		if(value != null){
			textEditWidget.getComposite("input").setProperty("value", value.toString());
		}
		
		//A CalculatorEdit ao ser sempre apenas de leitura, nao permite alteracao com teclado
		if(wc.getProperty("readonly") != null && wc.getProperty("readonly").equals("true")){
			// Only a readonly property equal to the String "true" disables the field.
			textEditWidget.setProperty("disabled", "true");
		}
		
		UtilRender utilRender = (UtilRender)wc.getProperty("utilRender");
		if(utilRender == null){
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(wc));	
		}
		//Adiciona codigo javascript para criacao da calculadora.
		utilRender.addOnLoadAttribute("new Widget.CalculatorEdit('"+id+"'"+ makeOptions(options)+");");
		textEditWidget.setProperty("utilRender", utilRender);
		
		return textEditWidget.doRender();
	}

	/**
	 * Builds the options argument from the entries with non-null values, as key: 'value' pairs
	 * joined by ", ". With mask "99.99" it returns ", {mask: '99.99'}", giving "new
	 * Widget.CalculatorEdit('id', {mask: '99.99'});". With no mask it returns an empty buffer, so
	 * the call carries only the id.
	 */
	private StringBuffer makeOptions(Map options) {
		StringBuffer retorno = new StringBuffer("");
		for (Iterator i = options.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if(entry.getValue() != null){ 
				if(retorno.length()>0){
					retorno.append(", ");
				}			
				retorno.append(entry.getKey() + ": '" + entry.getValue() + "'");
			}
		}
		if(retorno.length() > 0){ 
			return new StringBuffer(", {" + retorno + "}");
		} else {
			return retorno;
		}
	}
	
}
