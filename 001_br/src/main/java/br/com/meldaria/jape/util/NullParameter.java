package br.com.meldaria.jape.util;

/**
 * Parâmetro SQL nulo com o tipo (java.sql.Types) com que é ligado.
 */
public class NullParameter {
	private int sqlType;

	public NullParameter(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getSqlType() {
		return sqlType;
	}
}
