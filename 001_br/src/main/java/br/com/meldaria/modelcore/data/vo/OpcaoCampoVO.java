package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

/**
 * Opção de um campo (TDDOPC): valor gravado e texto mostrado.
 */
public interface OpcaoCampoVO extends EntityVO {
	String getValor();

	String getOpcao();
}
