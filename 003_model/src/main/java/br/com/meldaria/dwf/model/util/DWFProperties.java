/*
 * Keys of the system properties for designer version and debug mode.
 */
package br.com.meldaria.dwf.model.util;

public interface DWFProperties {
	
	String PROP_VERSION = "dwf.designer.version";
	String PROP_DEBUG_MODE = "dwf.designer.debug.mode";

}
