/*
 * Maps field type codes to presentation codes and holds the code constants for presentation styles
 * and control types. CRUDFacadeBean compares control types against the codes DS, CP, GR, BT, LK
 * and MN.
 */
package br.com.meldaria.dwf.model.facades;

public class ControleTipos
{
	/**
	 * Each pair is {field type, presentation code}. Pairs are searched in order and the first
	 * match wins.
	 */
	private static String[][] tipos = { { "B", "T" }, { "C", "T" }, { "S", "X" }, { "D", "D" }, { "I", "Z" }, { "F", "F" }, { "T", "T" }, { "H", "M" } };

	/**
	 * For example, "I" gives "Z" (SPIN) and "H" gives "M" (TIME). A null or unlisted code gives
	 * "P" (PADRAO), and matching is case-sensitive.
	 */
	public static String getTipoApresentacao(String tipoCampo)
	{
		for (String[] ss : tipos) {
			if (ss[0].equals(tipoCampo))
				return ss[1];
		}
		return "P";
	}

	public static abstract interface TypeApresentacao
	{
		public static final String PADRAO = "P";

		public static final String PESQUISA = "E";

		public static final String RADIO_BOX = "R";

		public static final String CHECK_BOX = "C";

		public static final String COMBO_BOX = "O";

		public static final String TEXT_AREA = "T";

		public static final String CUSTON_SELECT = "S";

		public static final String LABEL = "L";

		public static final String LINK = "K";

		public static final String DATE = "D";

		/**
		 * Has the same value as TEXT_AREA, so a "T" result stands for either.
		 */
		public static final String DATE_TIME = "T";

		public static final String TIME = "M";

		public static final String SPIN = "Z";

		public static final String TEXT = "X";

		public static final String CALULATOR = "F";
	}

	public static abstract interface TypeControle
	{
		public static final String DS = "DS";

		public static final String PAINEL = "PL";

		public static final String CONTROLE_ABA = "CA";

		public static final String ABA = "AB";

		public static final String CAMPO = "CP";

		public static final String MODULO = "ML";

		public static final String CONTROLE_MENU = "CM";

		public static final String MENU = "MN";

		public static final String BOTAO = "BT";

		public static final String LINK = "LK";

		public static final String GRID = "GR";

		public static final String FRAME_BUILDER = "FB";

		public static final String TREE_VIEW = "TV";

		public static final String PAGINA = "PG";

		public static final String FIELD_SET = "FS";

		public static final String LABEL = "LB";

		public static final String FAST_VIEW = "FV";
	}
}
