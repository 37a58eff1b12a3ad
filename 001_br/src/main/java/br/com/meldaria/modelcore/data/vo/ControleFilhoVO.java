/*
 * Exposes only getters, with no setters: the child control number and a ControleTelaVO.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * Filho de um controle (TRDFCO).
 */
public interface ControleFilhoVO extends EntityVO {
	BigDecimal getNumeroControleFilho();

	ControleTelaVO getControle();
}
