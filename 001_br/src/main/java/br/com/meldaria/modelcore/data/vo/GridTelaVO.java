package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * Grade de tela (TRDGRD): mostra as linhas da instância do controle de apresentação (um DS).
 */
public interface GridTelaVO extends EntityVO {
	BigDecimal getNumeroControle();

	BigDecimal getNumeroControleApres();

	BigDecimal getQtdLinhas();

	InstanciaVO getInstancia();
}
