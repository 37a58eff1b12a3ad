package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * Propriedade de um controle de tela (TRDPCO).
 */
public interface PropriedadeControleVO extends EntityVO {
	BigDecimal getNumeroControle();

	String getNome();

	void setNome(String nome);

	String getValor();

	void setValor(String valor);
}
