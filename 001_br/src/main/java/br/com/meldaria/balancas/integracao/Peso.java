package br.com.meldaria.balancas.integracao;

/**
 * <b>Classe responsável por agrupar os dados do peso.</b>
 */
public class Peso {

	/**
	 * A tara.
	 */
	private String pesoTara;

	/**
	 * O bruto.
	 */
	private String pesoBruto;

	/**
	 * O liquido.
	 */
	private String pesoLiquido;

	/**
	 * Recupera o valor do campo PesoTara.
	 * 
	 * @return Valor do campo PesoTara.
	 */
	public String getPesoTara() {
		return pesoTara;
	}

	/**
	 * Atribui valor ao campo PesoTara.
	 * 
	 * @param pesoTara
	 *            Valor a ser atribuído.
	 */
	public void setPesoTara(String pesoTara) {
		this.pesoTara = pesoTara;
	}

	/**
	 * Recupera o valor do campo PesoBruto.
	 * 
	 * @return Valor do campo PesoBruto.
	 */
	public String getPesoBruto() {
		return pesoBruto;
	}

	/**
	 * Atribui valor ao campo PesoBruto.
	 * 
	 * @param pesoBruto
	 *            Valor a ser atribuído.
	 */
	public void setPesoBruto(String pesoBruto) {
		this.pesoBruto = pesoBruto;
	}

	/**
	 * Recupera o valor do campo PesoLiquido.
	 * 
	 * @return Valor do campo PesoLiquido.
	 */
	public String getPesoLiquido() {
		return pesoLiquido;
	}

	/**
	 * Atribui valor ao campo PesoLiquido.
	 * 
	 * @param pesoLiquido
	 *            Valor a ser atribuído.
	 */
	public void setPesoLiquido(String pesoLiquido) {
		this.pesoLiquido = pesoLiquido;
	}

	/**
	 * Uses only the argument, not the fields. A comma decimal is accepted, for example "12,5"
	 * gives 12.5. null throws NullPointerException and non-numeric text throws
	 * NumberFormatException.
	 */
	public double getParsedValue(String value) {
		return new Double(value.replace(',', '.'));
	}

	/**
	 * Order is tare, net, then gross.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Peso Tara: ").append(pesoTara).append(" | ");
		sb.append("Peso Liquido: ").append(pesoLiquido).append(" | ");
		sb.append("Peso Bruto: ").append(pesoBruto);
		return sb.toString();
	}

}
