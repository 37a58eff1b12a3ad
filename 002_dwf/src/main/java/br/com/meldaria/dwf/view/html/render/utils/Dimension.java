/*
 * Parses "width;height" into width and height properties, e.g. "100px;20px" gives
 * width:100px;height:20px; input without ';' throws StringIndexOutOfBoundsException.
 */
package br.com.meldaria.dwf.view.html.render.utils;

public class Dimension extends Properties {

	public Dimension(String properties) {
		super("width:" + properties.substring(0, properties.indexOf(";")) + ";" +
				"height:" + properties.substring(properties.indexOf(";")+1));
	}
	
	public void setHeight(String value) {
		props.put("height", value);
	}

	public String getHeight(){
		return getProperty("height");
	}
	
	public void setWidth(String value) {
		props.put("width", value);
	}
	
	public String getWidth(){
		return getProperty("width");
	}
	
}
