package br.com.meldaria.modelcore.report;

import java.io.Serializable;

/**
 * Parâmetro de um relatório pedido ao usuário: texto apresentado e tipo (0 texto, 1 data, 2 inteiro,
 * 3 data e hora, 4 decimal).
 */
public class MGECriteriaParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String relatedExpression;
	private final int type;

	public MGECriteriaParameter(String relatedExpression, int type) {
		this.relatedExpression = relatedExpression;
		this.type = type;
	}

	public String getRelatedExpression() {
		return relatedExpression;
	}

	public int getType() {
		return type;
	}
}
