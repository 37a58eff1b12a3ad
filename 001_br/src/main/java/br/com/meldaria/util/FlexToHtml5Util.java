package br.com.meldaria.util;

import java.time.LocalDate;

/**
 * Fim das telas Flex: os navegadores deixaram de rodar Flash em 12/01/2021 (fim do Flash Player); depois dessa
 * data só o cliente Electron as abre.
 */
public class FlexToHtml5Util {
	private static final LocalDate DATA_MAXIMA_FLEX = LocalDate.of(2021, 1, 12);

	public static boolean isMaxDateFlex() {
		return !LocalDate.now().isBefore(DATA_MAXIMA_FLEX);
	}
}
