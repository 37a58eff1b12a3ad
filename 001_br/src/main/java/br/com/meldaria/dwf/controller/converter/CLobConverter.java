/*
 * Converts form text to a char array and back, passing null through unchanged in both directions.
 */
package br.com.meldaria.dwf.controller.converter;

import br.com.meldaria.dwf.controller.form.FormField;

public class CLobConverter implements Converter {

	public Object toData(FormField field, String text) throws ConverterException {
		if ( text == null ){
			return null; 
		}else{
			return text.toCharArray();
		}
	}

	public String toText(FormField field, Object data) throws ConverterException {
		if (data == null){
			return null;
		}else{
			// data must be a char[], otherwise the cast throws ClassCastException.
			return new String((char[]) data);
		}
	}

}
