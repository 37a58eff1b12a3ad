package br.com.meldaria.modelcore.facades.avisossistema;

/**
 * Avisos do sistema aos usuários (entidade AvisoSistema, TSIAVI).
 */
public interface IAvisoSistema {

	/**
	 * Importância do aviso, gravada em IMPORTANCIA.
	 */
	enum Importancia {
		ALTA("A");

		private final String value;

		Importancia(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
