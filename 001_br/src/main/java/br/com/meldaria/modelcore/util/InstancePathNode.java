package br.com.meldaria.modelcore.util;

/**
 * Caminho de uma instância a partir da instância raiz de uma tela: nomes das instâncias ligadas separados por
 * ponto ("" na raiz) e se cada passo é uma ligação um-para-um.
 */
public class InstancePathNode implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String path;
	private final boolean oneToOne;

	public InstancePathNode(String path, boolean oneToOne) {
		this.path = path;
		this.oneToOne = oneToOne;
	}

	public String getPath() {
		return path;
	}

	public boolean isOneToOne() {
		return oneToOne;
	}
}
