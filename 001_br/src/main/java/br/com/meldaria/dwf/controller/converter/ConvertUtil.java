/*
 * Picks a conversion by a one-letter type code. convert turns a string into a value through static
 * helper methods. convertToText turns a value back into text through converter instances, using
 * the same codes.
 */
package br.com.meldaria.dwf.controller.converter;

public class ConvertUtil {

	/**
	 * "I" and "F" both take the numeric path. A null tipo fails in equals before any branch. An
	 * unknown type raises ConverterException instead of returning null.
	 */
	public static Object convert(String tipo, String valor) throws ConverterException{
		Object ret = null;
		if (tipo.equals("I") || tipo.equals("F")){
			ret = NumberConverter.toNumber(valor);
		}else if ("D".equals(tipo)){
			ret = TimestampConverter.toTimestamp(valor);
		}else if ("T".equals(tipo)){
			ret = DataHoraToTimestampConverter.toTimestamp(valor);
		}else if ("H".equals(tipo)){
			ret = HoraToTimestampConverter.toTimestamp(valor);
		}else if ("S".equals(tipo)){
			// "S" hands back the input string itself, with no conversion.
			ret = valor;
		}else{
			throw new ConverterException("Tipo inválido para conversão: " + tipo);
		}
		
		return ret;
	}
	
	/**
	 * Accepts the same codes as convert, with the same NullPointerException for a null tipo and
	 * the same exception for an unknown code.
	 */
	public static String convertToText(String tipo, Object valor) throws ConverterException{
		Converter converter = null;
		if (tipo.equals("I") || tipo.equals("F")){
			converter = new NumberConverter();
		}else if ("D".equals(tipo)){
			converter = new TimestampConverter();
		}else if ("T".equals(tipo)){
			converter = new DataHoraToTimestampConverter();
		}else if ("H".equals(tipo)){
			converter = new HoraToTimestampConverter();
		}else if ("S".equals(tipo)){
			// "S" only casts, so a value that is not a String throws ClassCastException, and null
			// comes back as null.
			return (String)valor;
		}else{
			throw new ConverterException("Tipo inválido para conversão: " + tipo);
		}
		
		// Passes null as the FormField, so the chosen converter gets no field metadata.
		return converter.toText(null, valor);
	}
	

}
