/*
 * Configures the named composite as a label whose caption is the renderable property of the same
 * name. The finalizador property is set only when given, so the two-argument constructor leaves it
 * unset.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;

public class LabelBuilder {
	
	private AbstractWidget label;
	
	public LabelBuilder(Renderable renderable, String label,
			String finalizador) {

		AbstractWidget composite = UtilRender.getComposite(renderable, label);
		composite.setProperty("caption", (String) renderable.getProperty(label));
		
		if(finalizador != null){
			composite.setProperty("finalizador", finalizador);
		}
		
		this.label = composite;
	}
	
	public LabelBuilder(Renderable renderable, String label) {
		this(renderable, label, null);
	}
	
	public AbstractWidget get() throws Exception{
		if(label == null){
			throw new Exception("Label não iniciado!");
		}
		
		return label;
	}

}
