package br.com.meldaria.util.cube;

/**
 * Agrupamento de um campo de data no cubo; o tipo é o texto mostrado e gravado com o campo.
 */
public enum DateGrouping {

	NONE("Nenhum"), DIARIO("Diário"), SEMANAL("Semanal"), MENSAL("Mensal"), TRIMESTRAL("Trimestral"), ANUAL("Anual");

	private final String type;

	DateGrouping(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * NONE para um tipo vazio ou desconhecido.
	 */
	public static DateGrouping getDateGroupingByType(String type) {
		for (DateGrouping grouping : values()) {
			if (grouping.type.equals(type)) {
				return grouping;
			}
		}
		return NONE;
	}

	public static String[] toArray() {
		DateGrouping[] values = values();
		String[] types = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			types[i] = values[i].type;
		}
		return types;
	}

	@Override
	public String toString() {
		return type;
	}
}
