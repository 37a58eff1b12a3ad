/*
 * Hook that receives a DynamicVO together with a TelaBean and may throw to signal failure.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.jape.vo.DynamicVO;

public interface DwfFormListener
{
	public void beforePopulate(DynamicVO pVO, TelaBean telaBean) throws Exception;
}
