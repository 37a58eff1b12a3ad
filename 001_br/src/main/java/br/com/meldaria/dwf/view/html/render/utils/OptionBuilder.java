/*
 * Holds a select option's value and display text; when required, the getters append a marker, so
 * value A becomes A:req and display Nome becomes Nome (*).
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
	// A null display or value is rendered as the text null.
	return new StringBuilder(String.valueOf(display)).append((required) ? " (*)" : "").toString();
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
	return new StringBuilder(String.valueOf(value)).append((required) ? ":req" : "").toString();
    }

}
