/*
 * Converts text to BigDecimal and back; blank or null text maps to null, and null data maps to an
 * empty string.
 */
package br.com.meldaria.dwf.controller.converter;

import br.com.meldaria.dwf.controller.form.FormField;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class NumberConverter implements Converter {

    @Override
    public Object toData(FormField field, String text) throws ConverterException {
        text = StringUtils.getEmptyAsNull(text);
        if (text == null)
            return null;
        return toNumber(text);
    }
    
    /**
     * Uses the BigDecimal String constructor, so 12.50 keeps scale 2 and 1,5 throws
     * ConverterException; null or empty text returns null, but whitespace-only text reaches the
     * constructor and fails.
     */
    public static BigDecimal toNumber(String text) throws ConverterException {
        BigDecimal ret = null;
        if (text != null && text.length() > 0) {
            try {
                ret = new BigDecimal(text);
            } catch (NumberFormatException e) {
                throw new ConverterException("Dado inválido para conversão");
            }
        }
        return ret;
    }

    @Override
    public String toText(FormField field, Object data) {
        // Data that is not a BigDecimal throws ClassCastException.
        return data == null ? "" : ((BigDecimal) data).toString();
    }

}
