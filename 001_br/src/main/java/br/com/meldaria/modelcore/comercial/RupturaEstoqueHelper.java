package br.com.meldaria.modelcore.comercial;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * Verificação de ruptura de estoque.
 */
public class RupturaEstoqueHelper {

	/**
	 * Hoje é dia útil (segunda a sexta).
	 */
	public static boolean validaDiaUtil() {
		DayOfWeek dia = LocalDate.now().getDayOfWeek();
		return dia != DayOfWeek.SATURDAY && dia != DayOfWeek.SUNDAY;
	}
}
