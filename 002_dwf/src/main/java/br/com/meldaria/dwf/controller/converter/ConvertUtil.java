package br.com.meldaria.dwf.controller.converter;

public class ConvertUtil {

    public static Object convert(String tipo, String valor) throws ConverterException {
        Object ret = null;
        // Both "I" and "F" select BigDecimal conversion; a null tipo throws NullPointerException
        // from equals.
        if (tipo.equals("I") || tipo.equals("F")) {
            ret = NumberConverter.toNumber(valor);
        } else if ("D".equals(tipo)) {
            ret = TimestampConverter.toTimestamp(valor);
        } else if ("T".equals(tipo)) {
            ret = DataHoraToTimestampConverter.toTimestamp(valor);
        } else if ("H".equals(tipo)) {
            ret = HoraToTimestampConverter.toTimestamp(valor);
        } else if ("S".equals(tipo)) {
            ret = valor;
        } else {
            throw new ConverterException("Tipo inválido para conversão: " + tipo);
        }
        return ret;
    }
    
    /**
     * As in convert, a null tipo throws NullPointerException from equals at the first test.
     */
    public static String convertToText(String tipo, Object valor) throws ConverterException {
        Converter converter = null;
        if (tipo.equals("I") || tipo.equals("F")) {
            converter = new NumberConverter();
        } else if ("D".equals(tipo)) {
            converter = new TimestampConverter();
        } else if ("T".equals(tipo)) {
            converter = new DataHoraToTimestampConverter();
        } else if ("H".equals(tipo)) {
            converter = new HoraToTimestampConverter();
        } else if ("S".equals(tipo)) {
            // For S the value is only cast, so non-String data throws ClassCastException.
            return (String)valor;
        } else {
            throw new ConverterException("Tipo inválido para conversão: " + tipo);
        }
        return converter.toText(null, valor);
    }

}
