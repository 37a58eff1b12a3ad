/*
 * Contract for supplying a screen field's value and a field-name prefix.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;

public interface PopulateDatasource {
	Object getProperty(String nomeCampo, CampoTelaVO campoTela, String tipoCampo);
	String getPrefixFieldName();
}
