package br.com.meldaria.dwf.controller.wizard;

import java.io.Serializable;

/**
 * Interface que deve ser implementada para montar um passo em um wizard.
 * 
 */
public interface WizardStep extends Serializable {
	
	public String getContent();
	public String getDescription();
	/**
	 *
	 * @return
	 * Define o texto do botao, de acordo com o passo.
	 */
	public String getLabelNextButton();
	public boolean isLast();
	public String getName();
	/**
	 * Comma-separated field names, trimmed; null means no field is required.
	 */
	public String getRequeridFields();
	/**
	 * Invisible steps are skipped by next and previos, including when a response is built moving
	 * forward.
	 */
	public boolean isVisible();
	/**
	 * @return
	 * @throws WizardException
	 * Verifica se o assistente pode ser finalizado.
	 */
	public boolean canFinish() throws WizardException;
	/**
	 * @return
	 * @throws WizardException
	 * Verifica se o assistente pode prosseguir.
	 */
	public boolean canNext() throws WizardException;
	
	/**
	 * @return
	 * @throws WizardException
	 * Verifica se o assistente pode voltar ao anterior.
	 */	
	public boolean canPrevious() throws WizardException;
	/**
	 * Wizard's constructor calls this for the success step; addStep does not.
	 */
	public void setWizard(Wizard wizard);
}
