package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

/**
 * Evento de um controle (TRDEVE).
 */
public interface EventoControleVO extends EntityVO {
	String getOnClick();
}
