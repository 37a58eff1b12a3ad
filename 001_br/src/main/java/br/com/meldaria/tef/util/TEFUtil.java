/*
 * Static helpers for a TEF flow. They convert money between BigDecimal and integer-cent or
 * comma-decimal strings, parse and format timestamps in fixed patterns, normalise null and blank
 * strings, pad with zeros, parse JSON with Gson and read classpath resources as text. The date
 * methods share static SimpleDateFormat instances, one per pattern, between parsing and
 * formatting.
 */
package br.com.meldaria.tef.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class TEFUtil {

	private TEFUtil() {
	}

	private final static BigDecimal HUNDRED = new BigDecimal("100");
	/**
	 * This gives 64 significant digits with half-up rounding, enough to hold the result of
	 * dividing or multiplying amounts by 100 exactly.
	 */
	private final static MathContext MATH_CTX = new MathContext(64,
			RoundingMode.HALF_UP);

	/**
	 * SimpleDateFormat is lenient by default and uses the JVM's default time zone. For example,
	 * "32/01/2020 00:00:00" rolls over to 1 February instead of failing.
	 */
	private final static SimpleDateFormat DDMMYYYYHHMMSS = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");

	private final static SimpleDateFormat DDMMYYYYHHMMSS2 = new SimpleDateFormat(
			"ddMMyyyyHHmmss");

	private final static SimpleDateFormat DDMMYY = new SimpleDateFormat(
			"ddMMyy");

	private final static SimpleDateFormat DDMMYYYY = new SimpleDateFormat(
			"ddMMyyyy");

	private final static SimpleDateFormat HHMMSS = new SimpleDateFormat(
			"HHmmss");

	private final static SimpleDateFormat YYMMDDHHMMSS = new SimpleDateFormat(
			"yyMMddHHmmss");

	/**
	 * Turns an integer count of hundredths into a decimal amount: "12345" gives 123.45. Null or
	 * blank input gives ZERO.
	 */
	public static BigDecimal buildValue(String value) {

		if ((value == null) || (value.trim().length() == 0))
			return BigDecimal.ZERO;

		// The blank test trims, but this parse does not. An input such as " 12" therefore reaches
		// the BigDecimal constructor with its spaces and throws NumberFormatException.
		return new BigDecimal(value).divide(HUNDRED, MATH_CTX);
	}

	/**
	 * Every comma becomes a dot before parsing, so "12,34" gives 12.34.
	 */
	public static BigDecimal buildValueWithSeparator(String value) {

		if ((value == null) || (value.trim().length() == 0))
			return BigDecimal.ZERO;

		return new BigDecimal(value.replaceAll("\\,", "\\."));
	}

	public static String formatValue(BigDecimal value) {

		BigDecimal valueOrZero = getValueOrZero(value);

		// The amount is scaled by 100 and everything after the dot is dropped, so the result is
		// truncated, not rounded: 123.45 gives "12345.00", which becomes "12345", and 1.234 gives
		// "123". Null counts as zero.
		String[] str = String.valueOf(valueOrZero.multiply(HUNDRED, MATH_CTX))
				.split("\\.");
		return str[0];
	}

	public static String formatValueWithSeparator(BigDecimal value) {

		BigDecimal valueOrZero = getValueOrZero(value);

		// ROUND_DOWN cuts toward zero: 12.349 gives "12,34", -1.239 gives "-1,23", and null gives
		// "0,00".
		valueOrZero = valueOrZero.setScale(2, BigDecimal.ROUND_DOWN);

		return valueOrZero.toPlainString().replaceAll("\\.", "\\,");
	}

	/**
	 * String.valueOf turns null into "null", which fails to parse. Any failure, such as a
	 * ParseException, is rethrown as an IllegalArgumentException with the original exception as
	 * its cause. The other build methods below work the same way.
	 */
	public static Timestamp buildTimestampDDMMYYYYHHMMSS(Object value) {
		try {
			return new Timestamp(
					DDMMYYYYHHMMSS.parse(String.valueOf(value)).getTime());
		} catch (Exception ex) {
			IllegalArgumentException error = new IllegalArgumentException();
			error.initCause(ex);
			throw error;
		}
	}

	public static Timestamp buildTimestampDDMMYYYYHHMMSS2(Object value) {
		try {
			return new Timestamp(
					DDMMYYYYHHMMSS2.parse(String.valueOf(value)).getTime());
		} catch (Exception ex) {
			IllegalArgumentException error = new IllegalArgumentException();
			error.initCause(ex);
			throw error;
		}
	}

	public static Timestamp buildTimestampDDMMYY(Object value) {
		try {
			return new Timestamp(DDMMYY.parse(String.valueOf(value)).getTime());
		} catch (Exception ex) {
			IllegalArgumentException error = new IllegalArgumentException();
			error.initCause(ex);
			throw error;
		}
	}

	public static Timestamp buildTimestampDDMMYYYY(Object value) {
		try {
			return new Timestamp(DDMMYYYY.parse(String.valueOf(value))
					.getTime());
		} catch (Exception ex) {
			IllegalArgumentException error = new IllegalArgumentException();
			error.initCause(ex);
			throw error;
		}
	}

	public static Timestamp buildTimestampHHMMSS(Object value) {
		try {
			return new Timestamp(HHMMSS.parse(String.valueOf(value)).getTime());
		} catch (Exception ex) {
			IllegalArgumentException error = new IllegalArgumentException();
			error.initCause(ex);
			throw error;
		}
	}

	public static Timestamp buildTimestampYYMMDDHHMMSS(Object value) {
		try {
			return new Timestamp(YYMMDDHHMMSS.parse(String.valueOf(value))
					.getTime());
		} catch (Exception ex) {
			IllegalArgumentException error = new IllegalArgumentException();
			error.initCause(ex);
			throw error;
		}
	}

	public static String formatTimestampDDMMYYYYHHMMSS(Timestamp value) {
		return DDMMYYYYHHMMSS.format(value);
	}

	public static String formatTimestampDDMMYY(Timestamp value) {
		return DDMMYY.format(value);
	}

	public static String formatTimestampDDMMYYYY(Timestamp value) {
		return DDMMYYYY.format(value);
	}

	public static String formatTimestampHHMMSS(Timestamp value) {
		return HHMMSS.format(value);
	}

	public static String formatTimestampYYMMDDHHMMSS(Timestamp value) {
		return YYMMDDHHMMSS.format(value);
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static Timestamp getValueOrNow(Timestamp value) {

		return value != null ? value : getNow();
	}

	public static BigDecimal getValueOrZero(BigDecimal value) {

		return value != null ? value : BigDecimal.ZERO;
	}

	/**
	 * The input is trimmed before returning: "  a " gives "a", and "" or "   " gives null.
	 */
	public static String getEmptyAsNull(String s) {

		if (s == null || s.length() == 0)
			return null;

		String trimed = s.trim();

		return trimed.length() == 0 ? null : trimed;
	}

	public static String getNullAsEmpty(String s) {

		if (s == null)
			return "";

		return s;
	}

	public static BigDecimal round(double value, int scale) {
		// Building from String.valueOf keeps the short decimal form of the double. round(2.675, 2)
		// therefore gives 2.68, whereas new BigDecimal(2.675) holds 2.67499... and would give
		// 2.67.
		return new BigDecimal(String.valueOf(value)).setScale(scale,
				BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Pads on the left with '0' (char 48) up to width: (42, 5) gives "00042". Text already longer
	 * than width is returned unchanged, and null gives width zeros.
	 */
	public static String stringZero(Object value, int width) {
		StringBuilder sb = new StringBuilder();
		String valstr = value == null ? "" : value.toString();
		if (valstr.length() > width) {
			return valstr;
		} else if (valstr.length() <= width) {
			for (int i = 0; i < (width - valstr.length()); i++) {
				sb.append((char) 48);
			}
			sb.append(valstr);
		}
		return sb.toString();
	}

	public static JsonObject convertStringToJsonObject(String value) {
		// Gson throws if the text is not valid JSON, and getAsJsonObject throws
		// IllegalStateException if the top-level value is not an object.
		return new JsonParser().parse(value).getAsJsonObject();
	}

	public static String loadResource(Class baseClass, String resourcePath)
			throws Exception {

		// The path resolves relative to baseClass's package unless it starts with "/". A missing
		// resource gives an IllegalArgumentException naming both the class and the path.
		InputStream inStream = baseClass.getResourceAsStream(resourcePath);

		if ((inStream == null)) {
			throw new IllegalArgumentException("Arquivo não encontrado: "
					+ baseClass.getName() + " -> " + resourcePath);
		}

		byte[] buf = new byte[1024];
		int readen;
		StringBuffer contentBuf = new StringBuffer();
		try {
			while ((readen = inStream.read(buf)) > 0) {
				// ISO-8859-1 maps each byte to one character, so decoding each 1024-byte chunk on
				// its own never splits a character. The finally block closes the stream even if a
				// read fails.
				contentBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
			}
		} finally {
			inStream.close();
		}

		return contentBuf.toString();
	}
}
