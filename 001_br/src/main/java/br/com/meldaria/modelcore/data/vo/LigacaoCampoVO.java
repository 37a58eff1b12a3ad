package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * Par de campos de uma ligação entre instâncias (TDDLGC).
 */
public interface LigacaoCampoVO extends EntityVO {
	BigDecimal getNumCampoOrigem();

	CampoVO getCampoOrigem();

	CampoVO getCampoDestino();
}
