package br.com.meldaria.modelcore;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;

/**
 * Valor convertido de um campo de tela, com o controle de campo a que pertence.
 */
public class ValorCampoTela implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final CampoTelaVO vo;
	private final Object value;

	public ValorCampoTela(CampoTelaVO vo, Object value) {
		this.vo = vo;
		this.value = value;
	}

	public CampoTelaVO getVo() {
		return vo;
	}

	public Object getValue() {
		return value;
	}
}
