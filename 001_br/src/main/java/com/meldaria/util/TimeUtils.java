package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Utilitários de data e hora.
 */
public class TimeUtils {

	/** Formatos aceitos por buildTimestamp; "yy" aceita também o ano com quatro dígitos. */
	private static final String[] FORMATOS = { "dd/MM/yy HH:mm:ss", "dd/MM/yy HH:mm", "dd/MM/yy HHmm", "dd/MM/yy",
			"HH:mm:ss", "HH:mm" };

	/** Hoje, à meia-noite, em milissegundos. */
	public static long getToday() {
		return getToday(new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND });
	}

	/** Agora, com os campos de Calendar informados zerados. */
	public static long getToday(int[] fieldsToClear) {
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < fieldsToClear.length; i++) {
			cal.set(fieldsToClear[i], 0);
		}
		return cal.getTimeInMillis();
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * Converte "dd/MM/yyyy[ HH:mm[:ss]]", "dd/MM/yyyy HHmm" ou "HH:mm[:ss]"; vazio volta null.
	 */
	public static Timestamp buildTimestamp(String text) {
		text = StringUtils.getEmptyAsNull(text);
		if (text == null) {
			return null;
		}
		text = text.trim().replaceAll("\\s+", " ");
		for (int i = 0; i < FORMATOS.length; i++) {
			SimpleDateFormat sdf = new SimpleDateFormat(FORMATOS[i]);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(text, pos);
			if (date != null && pos.getIndex() == text.length()) {
				return new Timestamp(date.getTime());
			}
		}
		throw new IllegalArgumentException("Data/hora inválida: " + text);
	}

	public static Timestamp clearTime(Timestamp ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(ts);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	/** Quantidade de dias de calendário entre as duas datas, sempre positiva. */
	public static int getDifference(Timestamp ts1, Timestamp ts2) {
		return (int) Math.abs(ChronoUnit.DAYS.between(ts1.toLocalDateTime().toLocalDate(), ts2.toLocalDateTime().toLocalDate()));
	}

	/** Data sem hora: mostra-se como dd/MM/yyyy. */
	public static class OnlyDate extends Timestamp {

		public OnlyDate(long time) {
			super(clearTime(new Timestamp(time)).getTime());
		}

		public String toString() {
			return new SimpleDateFormat("dd/MM/yyyy").format(this);
		}
	}
}
