package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

/**
 * Script do dicionário (TDDSCR), por nome e tipo.
 */
public interface ScriptVO extends EntityVO {
	String getConteudo();
}
