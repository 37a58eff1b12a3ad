/*
 * Parses a Brazilian phone string into an area code (ddd) and a numeric line number (numero). The
 * area code is read from a leading slice only when the text is longer than nine characters, and
 * otherwise stays 0. Text that contains a space is split at fixed offsets into two digit groups
 * whose layout depends on the total length. Text without a space keeps only its last eight
 * characters as the number. nroPuro strips non-digits so that each slice can be passed to
 * Integer.parseInt or Long.parseLong.
 */
package com.meldaria.util;

public class NumeroTelefone {

	public long numero;
	public int ddd;

	/**
	 * Returns null when getEmptyAsNull yields null. A NumberFormatException is possible on the
	 * no-space path, where the trailing characters are parsed without being stripped of
	 * non-digits.
	 */
	public static NumeroTelefone parse(String telefone) throws Exception {
		telefone = StringUtils.getEmptyAsNull(telefone);

		NumeroTelefone result = null;
		String primeiraParte = "0";
		String segundaParte = "0";
		String numero = "0";
		String ddd = "0";
		if (telefone != null) {
			result = new NumeroTelefone();

			int indexOfEspaco = telefone.indexOf(' ');

			int size = telefone != null ? telefone.length() : 0;

			if (size > 9) { // possui o DDD
				// A three-digit result such as "011" is treated as a leading zero plus two digits,
				// and copy keeps the two digits. Any other result goes through padl and right so
				// that only two characters remain.
				ddd = nroPuro(StringUtils.copy(telefone, 1, 4));
				if (ddd.length() == 3) { // 0 + DDD (2 digitos)
					ddd = StringUtils.copy(ddd, 1, 2);
				} else {
					ddd = StringUtils.padl(ddd, 4, '0');
					ddd = StringUtils.right(ddd, 2);
				}
			}

			if (indexOfEspaco >= 0) {
				result.ddd = Integer.parseInt(ddd);
				// The three layouts are picked by length: 13 characters reads the groups at
				// offsets 6 and 10, 12 characters reads four digits at 5 and four at 9, and any
				// other length reads five digits at 5 and four at 10.
				if (size == 13) {
					if (size != telefone.length()) {
						primeiraParte = nroPuro(StringUtils.copy(telefone, 5, 4));
						segundaParte = nroPuro(StringUtils.copy(telefone, 9, 4));
					} else {
						primeiraParte = nroPuro(StringUtils.copy(telefone, 6, 4));
						segundaParte = nroPuro(StringUtils.copy(telefone, 10, 4));
					}
				} else if ((telefone.length() - 4) == 8) {
					primeiraParte = nroPuro(StringUtils.copy(telefone, 5, 4));
					segundaParte = nroPuro(StringUtils.copy(telefone, 9, 4));
				} else {
					primeiraParte = nroPuro(StringUtils.copy(telefone, 5, 5));
					segundaParte = nroPuro(StringUtils.copy(telefone, 10, 4));

				}
				// The two digit strings are concatenated before parsing, so any dash or other
				// separator between them has already been dropped by nroPuro.
				numero = primeiraParte + segundaParte;

				result.numero = Long.parseLong(numero);
			} else {
				result.ddd = Integer.parseInt(ddd);
				// Example: "1134567890" has no space and length 10, so the ddd comes from the
				// leading slice and the number is the last eight characters, "34567890", which
				// gives 34567890.
				result.numero = Long.parseLong(telefone.substring(Math.max(telefone.length() - 8, 0)).trim());
			}
		}
		return result;
	}

	/**
	 * Keeps only the ASCII digits 0 to 9 in their original order, so "(011)" becomes "011".
	 */
	public static String nroPuro(String valor) throws Exception {
		String strValor = "";
		for (int i = 0; i < valor.length(); i++) {
			char c = valor.charAt(i);
			switch (c) {
			case '0': /* caracter numerico */
			case '1': /* caracter numerico */
			case '2': /* caracter numerico */
			case '3': /* caracter numerico */
			case '4': /* caracter numerico */
			case '5': /* caracter numerico */
			case '6': /* caracter numerico */
			case '7': /* caracter numerico */
			case '8': /* caracter numerico */
			case '9': /* caracter numerico */
				strValor += c;
				break;
			}
		}
		// An input with no digits yields "0" rather than an empty string, so the callers' parseInt
		// and parseLong calls get a valid number.
		return strValor.isEmpty() ? "0" : strValor;
	}

}
