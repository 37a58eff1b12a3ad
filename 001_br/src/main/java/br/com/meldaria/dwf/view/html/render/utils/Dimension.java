/*
 * Holds a width and height pair as properties, parsed at construction from text of the form
 * width;height.
 */
package br.com.meldaria.dwf.view.html.render.utils;

public class Dimension extends Properties {

    public Dimension(String properties) {
	// For 100px;50px this passes width:100px;height:50px; text without a semicolon throws
	// StringIndexOutOfBoundsException.
	super(new StringBuilder("width:").append(properties.substring(0, properties.indexOf(";"))).append(";height:")
		.append(properties.substring(properties.indexOf(";") + 1)).toString());
    }

    public void setHeight(String value) {
	props.put("height", value);

    }

    public String getHeight() {
	return getProperty("height");
    }

    public void setWidth(String value) {
	props.put("width", value);
    }

    public String getWidth() {
	return getProperty("width");
    }

}
