/*
 * Adapts EntitySearchField to the SanDataControl contract, exposing the search field's code as a
 * String value and passing the service invokable through to it.
 */
package br.com.meldaria.dwf.view.controls;

import br.com.meldaria.dwf.view.applets.cube.CubeBaseApplet;

import com.meldaria.util.StringUtils;

import org.w3c.dom.Element;

public class SanEntitySearch extends EntitySearchField implements SanDataControl {

	private static final long serialVersionUID = -3748023764630305364L;

	protected boolean isRequired = true;

	@Override
	public void setIsRequired(String isRequired) {
		this.isRequired = Boolean.parseBoolean(isRequired);
	}

	public SanEntitySearch(Element element) {

		super(element);

		// Set after the superclass has been built from the same element.
		this.setIsRequired(element.getAttribute("isRequired"));

	}

	@Override
	public Object getData() {
		return getCode();
	}

	@Override
	public Class<?> getDataType() {
		return String.class;
	}

	@Override
	public void setData(Object value) {

		if (value == null)
			setCode(null);
		else
			setCode(StringUtils.getEmptyAsNull(value.toString()));

	}

	@Override
	public void setServiceInvokable(CubeBaseApplet.ServiceInvokable invokable) {
		setInvokable(invokable);
	}

	@Override
	public boolean isRequired() {
		return this.isRequired;
	}

}
