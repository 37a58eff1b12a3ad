package br.com.meldaria.dwf.view.controls;

import br.com.meldaria.dwf.view.applets.cube.CubeBaseApplet;

/**
 * <p>
 * Interface que deve ser implementada por tipos de campos ativos.
 * </p>
 * 
 */
public interface SanDataControl {

	/**
	 * Retorna o dado do campo ativo.
	 * 
	 * @return Qualquer tipo de objeto com o dado.
	 */
	public Object getData();

	/**
	 * Retorna o tipo de dado do campo.
	 * 
	 * @return Tipo de dado do conteúdo do campo ativo. 
	 */
	public Class getDataType();

	/**
	 * Estabelece o dado para o campo ativo.
	 * 
	 * @param value
	 *            Qualquer tipo de objeto com o dado.
	 */
	public void setData(Object value);

	/**
	 * Recebe um invokable que pode ser utilizado pelos componentes para executar
	 * ações no servidor.
	 * 
	 * @param invokable Serviço de callback do servidor.
	 */
	public void setServiceInvokable(CubeBaseApplet.ServiceInvokable invokable);

	/**
	 * Indica se o conteúdo do campo é obrigatório.
	 * 
	 * @return True caso o campo é obrigatório.
	 */
	public boolean isRequired();

	/**
	 * 
	 * @param value Diz se o campo é obrigatório ou não.
	 */
	public void setIsRequired(String value);

}
