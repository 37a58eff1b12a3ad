package br.com.meldaria.modelcore.filter;

/**
 * Parâmetro (:NOME) da expressão de um filtro, com o tipo do valor (S texto, I/F número, D data).
 */
public class ParametroFiltro implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String expressao;
	private final String tipo;

	public ParametroFiltro(String expressao, String tipo) {
		this.expressao = expressao;
		this.tipo = tipo;
	}

	public String getExpressao() {
		return expressao;
	}

	public String getTipo() {
		return tipo;
	}
}
