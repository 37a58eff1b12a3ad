package br.com.meldaria.jape.metadata;

/**
 * Campo de uma entidade (linha do TDDCAM) com o seu tipo Jape.
 */
public class EntityField {
	public static final int DATA = 0;
	public static final int TEXTO = 1;
	public static final int NUMERO = 2;
	public static final int CLOB = 3;
	public static final int BLOB = 4;

	private final String name;
	private final int type;

	public EntityField(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Tipo Jape de um TIPCAMPO do dicionário (S texto, I/F número, D/H/T data, C clob, B blob).
	 */
	public static int tipoDoCampo(String tipCampo) {
		switch (tipCampo == null ? "S" : tipCampo) {
			case "I": case "F":
				return NUMERO;
			case "D": case "H": case "T":
				return DATA;
			case "C":
				return CLOB;
			case "B":
				return BLOB;
			default:
				return TEXTO;
		}
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
