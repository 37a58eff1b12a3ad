/*
 * Turns a BigDecimal or a numeric String into a BigDecimal and passes null through unchanged.
 */
package br.com.meldaria.dwf.model.util;

import java.math.BigDecimal;

public class ConverterUtil {
	
    public static BigDecimal converter(Object value) {
        BigDecimal result = null;
        if (value != null) {
            try {
                // The exact-class test sends BigDecimal subclasses, and any other type such as
                // Integer, down the String cast. Those cases end in IllegalArgumentException;
                // "12.5" gives 12.5.
                if (value.getClass() == BigDecimal.class) {
                    result = (BigDecimal) value;
                } else {
                    result = new BigDecimal((String) value);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(new StringBuilder("Impossível converter o valor: ").append(value).toString());
            }
        }
        return result;
    }

}
