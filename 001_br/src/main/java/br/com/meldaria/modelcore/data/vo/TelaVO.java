package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * Fonte de dados de tela (TRDTEL): a instância raiz de um controle DS.
 */
public interface TelaVO extends EntityVO {
	BigDecimal getNumeroInstancia();

	InstanciaVO getInstancia();
}
