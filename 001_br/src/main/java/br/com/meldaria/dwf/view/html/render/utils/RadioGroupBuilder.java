/*
 * Fills the composite named by name with the widgets from a collection of RadioBuilder items. It
 * sets the composite's id and orientation, and sets its label when the renderable holds non-empty
 * text under the same name.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

public class RadioGroupBuilder {

    private AbstractWidget radioGroup;

    public RadioGroupBuilder(Renderable renderable, String name, Collection radios, String orientation) {
	try {
	    Iterator ite = radios.iterator();

	    while (ite.hasNext()) {
		RadioBuilder radioBuilder = (RadioBuilder) ite.next();
		AbstractWidget radio = radioBuilder.get();

		final String label = StringUtils.getEmptyAsNull((String) renderable.getProperty(name));

		// The composite is fetched and configured again on each pass; with an empty collection it
		// is never fetched, so get throws.
		radioGroup = renderable.getComposite(name);
		radioGroup.setProperty("id", name);
		if (label != null)
		    radioGroup.setProperty("label", label);
		radioGroup.setProperty("orientation", ((orientation != null) ? orientation : "H"));
		radioGroup.addChild(radio);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    // Any failure, including an item that is not a RadioBuilder, is printed and rethrown
	    // unchecked.
	    throw new RuntimeException(e);
	}
    }

    public RadioGroupBuilder(Renderable renderable, String name, Collection radios) {
	// This overload defaults to vertical, while a null orientation in the other constructor gives
	// horizontal.
	this(renderable, name, radios, "V");
    }

    public AbstractWidget get() throws Exception {
	if (radioGroup == null)
	    throw new Exception("Radio Group não iniciado!");

	return radioGroup;
    }

}
