package br.com.meldaria.dwf.controller.wizard;

/**
 * Classe de excecao para a finalizacao da acao definida pela logica do cliente a ser exibida no wizard.
 * 
 */
public class WizardFinishException extends Exception {

	/**
	 * Thrown by doFinish; finish() rethrows it wrapped as a WizardException.
	 */
	public WizardFinishException(String msg) {
		super(msg);
	}

}
