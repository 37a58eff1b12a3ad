package br.com.meldaria.modelcore.filter;

import java.math.BigDecimal;

/**
 * Filtro de uma tela: os do desenhista (TRDFIL, buildIn) e os criados pelo usuário, cada grupo numerado à parte.
 */
public class FilterDescriptor implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final BigDecimal index;
	private final String name;
	private final boolean buildIn;

	public FilterDescriptor(BigDecimal index, String name, boolean buildIn) {
		this.index = index;
		this.name = name;
		this.buildIn = buildIn;
	}

	public BigDecimal getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public boolean isBuildIn() {
		return buildIn;
	}

	/**
	 * A entidade é sempre a instância raiz da tela; o nome dado não muda o filtro.
	 */
	public void setEntityName(String entityName) {
	}
}
