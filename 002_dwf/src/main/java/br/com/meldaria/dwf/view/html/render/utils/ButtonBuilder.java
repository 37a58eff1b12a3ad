/*
 * Wraps the named composite as a button whose value comes from the renderable property of the same
 * name and whose onclick runs the given action script.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;

public class ButtonBuilder {

	private AbstractWidget button;

	public ButtonBuilder(Renderable renderable, String name, String action) {
		AbstractWidget button = renderable.getComposite(name);
        button.setProperty("value", (String) renderable.getProperty(name));
        button.setProperty("onclick", action);
        this.button = button;
	}
	
	public AbstractWidget get(){
		return button;
	}
	
}
