package br.com.meldaria.dwf.controller.command;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface para criao de converters de parmetros. Objetos que implementem
 * essa interface devem ser informados na declarao do comando em commands.xml.
 * 
 */
public interface CommandParameterConverter extends Serializable {
	
	/**
	 * parValue is the raw string. parList is the whole command data map, and the returned value
	 * replaces the entry.
	 */
	public Object convert(String parName, String parValue, Map parList);
}
