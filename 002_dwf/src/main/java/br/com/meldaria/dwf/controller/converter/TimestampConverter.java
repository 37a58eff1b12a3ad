/*
 * Converts date text to a Timestamp through TimeUtils.buildTimestamp and formats a Timestamp as a
 * date with DateUtil.DATA.
 */
package br.com.meldaria.dwf.controller.converter;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.dwf.controller.form.FormField;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class TimestampConverter implements Converter {

    @Override
    public Object toData(FormField field, String text) throws ConverterException {
        // IllegalArgumentException from the parse becomes ConverterException with the same
        // message.
        try {
            return TimeUtils.buildTimestamp(text);
        } catch (IllegalArgumentException e) {
            throw new ConverterException(e.getMessage());
        }
    }

    @Override
    public String toText(FormField formField, Object data) {
        return DateUtil.dataFormat((Timestamp) data, DateUtil.DATA);
    }
    
    /**
     * Static path used by ConvertUtil; skips the exception wrapping of toData.
     */
    public static Timestamp toTimestamp(String text) throws ConverterException {
        return TimeUtils.buildTimestamp(text);
    }

}
