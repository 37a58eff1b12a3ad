/*
 * Converts time text to a Timestamp through TimeUtils.buildTimestamp and formats a Timestamp back
 * with DateUtil.HORA.
 */
package br.com.meldaria.dwf.controller.converter;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.dwf.controller.form.FormField;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class HoraToTimestampConverter implements Converter {

    @Override
    public Object toData(FormField field, String text) throws ConverterException {
        // IllegalArgumentException from the parse is rethrown as ConverterException with the same
        // message.
        try {
            return TimeUtils.buildTimestamp(text);
        } catch (IllegalArgumentException e) {
            throw new ConverterException(e.getMessage());
        }
    }
    
    /**
     * Static path used by ConvertUtil; any IllegalArgumentException escapes unwrapped.
     */
    public static Timestamp toTimestamp(String text) throws ConverterException {
        return TimeUtils.buildTimestamp(text);
    }

    @Override
    public String toText(FormField field, Object data) {
        return DateUtil.dataFormat((Timestamp) data, DateUtil.HORA);
    }

}
