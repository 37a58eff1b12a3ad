package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * Instância do dicionário (TDDINS): uma entidade sobre uma tabela.
 */
public interface InstanciaVO extends EntityVO {
	BigDecimal getNumero();

	String getNome();

	String getDescricao();

	String getNomeTabela();

	InstanciaVO getInstanciaPai();
}
