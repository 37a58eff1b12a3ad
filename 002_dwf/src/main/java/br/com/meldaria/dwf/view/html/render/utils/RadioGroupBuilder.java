package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

public class RadioGroupBuilder {

	private AbstractWidget radioGroup;

	/**
	 * The group composite is fetched and configured again for every radio. An empty collection
	 * leaves radioGroup null, so get() throws. Exceptions are printed and rethrown unchecked.
	 */
	public RadioGroupBuilder(Renderable renderable, String name,
			Collection radios, String orientation) {

		try {
			for (Iterator ite = radios.iterator(); ite.hasNext();) {

				RadioBuilder radioBuilder = (RadioBuilder) ite.next();
				// recupera o widget de dentro do radioBuilder
				AbstractWidget radio = radioBuilder.get();

				String label = StringUtils
						.getEmptyAsNull((String) renderable.getProperty(name));

				radioGroup = renderable.getComposite(name);

				radioGroup.setProperty("id", name);

				if (label != null) {
					radioGroup.setProperty("label", label);
				}

				radioGroup
						.setProperty("orientation", orientation != null ? orientation:"H");

				radioGroup.addChild(radio);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	public RadioGroupBuilder(Renderable renderable, String name,
			Collection radios) {
		// This passes "V"; the "H" default applies only when null is passed.
		this(renderable, name, radios, "V");
	}
	
	public AbstractWidget get() throws Exception {
		if(radioGroup == null){
			throw new Exception("Radio Group não iniciado!");
		}
		
		return radioGroup;
	}

}
