package br.com.meldaria.modelcore.aviso.tela;

/**
 * Aviso mostrado ao abrir uma tela; os launchers criam a classe do módulo pelo nome.
 */
public interface AvisoInicializacaoTelaLoader {

	/**
	 * O aviso, ou null se não há o que avisar.
	 */
	AvisoInicializacaoTela loadAviso() throws Exception;

	class AvisoInicializacaoTela {
		public String title;
		public String message;
	}
}
