package br.com.meldaria.dwf.controller.wizard;

/**
 * Tarefa de finalizacao do wizard, que sera utilizada pelo wizard.
 */
public interface WizardFinishTask {
	/*
	 * Executa a tarefa.
	 */
	public void doFinish(Wizard wizard) throws WizardFinishException;
}
