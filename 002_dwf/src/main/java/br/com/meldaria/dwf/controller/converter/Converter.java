/*
 * Two-way contract between form text and data values; implementations must accept a null form
 * field, since ConvertUtil passes one.
 */
package br.com.meldaria.dwf.controller.converter;

import br.com.meldaria.dwf.controller.form.FormField;

import java.io.Serializable;

public interface Converter extends Serializable {

    public Object toData(FormField formField, String text) throws ConverterException;

    public String toText(FormField formField, Object data) throws ConverterException;

}
