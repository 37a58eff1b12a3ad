package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.vo.EntityVO;

/**
 * Entidade persistente carregada: o value object de uma linha e a gravação dele de volta na tabela.
 */
public interface PersistentLocalEntity {
	EntityVO getValueObject();

	void setValueObject(EntityVO vo) throws Exception;
}
