/*
 * Converts date-and-time text to a Timestamp and formats a Timestamp back with DateUtil.DATAHORA.
 */
package br.com.meldaria.dwf.controller.converter;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.dwf.controller.form.FormField;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataHoraToTimestampConverter implements Converter {

    @Override
    public Object toData(FormField field, String text) throws ConverterException {
        // Blank text becomes null here, skips the pattern check and reaches buildTimestamp as
        // null.
        text =  StringUtils.getEmptyAsNull(text);
        if ( text != null ){
            // Needs a d/m date with a two- or four-digit year, optionally followed by whitespace
            // and four digits, e.g. 5/3/2024 1430; find accepts it anywhere inside longer text.
            Matcher m = Pattern.compile("\\b\\d{1,2}/\\d{1,2}/(?:\\d{2}|\\d{4})(?:\\s+\\d{4})?\\b").matcher(text);
            
            if (!m.find())
                throw new ConverterException("Formato de data inválido!");
        }
        
        try {
            return TimeUtils.buildTimestamp(text);
        } catch (IllegalArgumentException e) {
            throw new ConverterException(e.getMessage());
        }
    }
    
    /**
     * Unlike toData, skips the pattern check and does not wrap IllegalArgumentException.
     */
    public static Timestamp toTimestamp(String text) throws ConverterException {
        return TimeUtils.buildTimestamp(text);
    }

    @Override
    public String toText(FormField field, Object data) {
        return DateUtil.dataFormat((Timestamp) data, DateUtil.DATAHORA);
    }

}
