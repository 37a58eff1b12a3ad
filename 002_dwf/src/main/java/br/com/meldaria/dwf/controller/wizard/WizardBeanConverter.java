package br.com.meldaria.dwf.controller.wizard;

import java.util.Map;

/**
 * Interface que deve ser implementada para definir o converter do bean do wizard.
 * 
 */
public interface WizardBeanConverter {
	/**
	 * @param nome O nome do componente.
	 * @param valor O valor do componente.
	 * @return O texto a ser substituído no componente
	 * @throws WizardException
	 */
	public String toText(String nome, Object valor)throws WizardException;
	
	/**
	 * @param viewComponentes Map com o valor já mapeado (view=bean) e nome
	 * @param bean O bean do wizard
	 * @throws WizardException
	 */
	public void beforPopulate(Map viewComponentes, Object bean) throws WizardException;
}
