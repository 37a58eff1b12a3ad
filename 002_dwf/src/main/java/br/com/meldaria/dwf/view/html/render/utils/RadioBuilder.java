/*
 * Configures one radio button from a composite, using the composite name as its id and groupName
 * as the shared name attribute that groups radios. The shorter constructors default action to null
 * and checked to FALSE.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;

import com.meldaria.util.StringUtils;

public class RadioBuilder {

	private AbstractWidget widget;
	
	public RadioBuilder(Renderable renderable, String groupName, String value,
			String composite, String action, Boolean checked) {

		// The label comes from the renderable property named after the composite and is applied
		// only when getEmptyAsNull returns non-null.
		String label = StringUtils
				.getEmptyAsNull((String) renderable.getProperty(composite));

		widget = renderable.getComposite(composite);

		widget.setProperty("id", composite);

		if (label != null) {
			widget.setProperty("label", label);
		}

		widget.setProperty("value", value);
		
		widget.setProperty("name", groupName);

		// Unboxed here, so a null checked throws NullPointerException; FALSE leaves the checked
		// property unset.
		if (checked) {
			widget.setProperty("checked", checked);
		}

		if (action != null) {
			widget.setProperty("onclick", action);
		}
	}

	public RadioBuilder(Renderable renderable, String groupName, String value, String composite) {
		this(renderable, groupName, value, composite, null, Boolean.FALSE);
	}

	public RadioBuilder(Renderable renderable, String groupName, String value,
			String composite, String action) {
		this(renderable, groupName, value, composite, action, Boolean.FALSE);
	}

	public RadioBuilder(Renderable renderable, String groupName, String value,
			String composite, Boolean checked) {
		this(renderable, groupName, value, composite, null, checked);
	}
	
	public AbstractWidget get() throws Exception{
		if(widget == null){
			throw new Exception("Radio não iniciado!");
		}
		
		return widget;
	}
	
}
