/*
 * Holds a select option whose getters mark required options: value "3" reads back as "3:req" and
 * display "Name" as "Name (*)". The fields and setters keep the raw text.
 */
package br.com.meldaria.dwf.view.html.render.utils;

public class OptionBuilder {

	private String display;
	private String value;
	private boolean required;

	public OptionBuilder(String value, String display, boolean required) {
		this.value = value;
		this.display = display;
		this.required = required;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return this.display + (required ? " (*)" : "");
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value + (required ? ":req" : "");
	}

}
