/*
 * Converts form text to a char array and a char[] back to a String, returning null for null input
 * in both directions.
 */
package br.com.meldaria.dwf.controller.converter;

import br.com.meldaria.dwf.controller.form.FormField;

public class CLobConverter implements Converter {

    @Override
    public Object toData(FormField field, String text) throws ConverterException {
        if (text == null)
            return null;
        else
            return text.toCharArray();
    }

    @Override
    public String toText(FormField field, Object data) throws ConverterException {
        if (data == null)
            return null;
        else
            return new String((char[]) data);
    }

}
