package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * Controle de campo (TRDCAM): o campo da instância e, nas pesquisas, o campo e a instância de apresentação.
 */
public interface CampoTelaVO extends EntityVO {
	BigDecimal getNumeroControle();

	String getChave();

	void setChave(String chave);

	String getTipoExibicao();

	void setTipoExibicao(String tipoExibicao);

	BigDecimal getNumeroInstancia();

	void setNumeroInstancia(BigDecimal numeroInstancia);

	BigDecimal getNumeroCampo();

	void setNumeroCampo(BigDecimal numeroCampo);

	BigDecimal getNumeroInstanciaApresentacao();

	void setNumeroInstanciaApresentacao(BigDecimal numeroInstanciaApresentacao);

	BigDecimal getNumeroCampoApresentacao();

	void setNumeroCampoApresentacao(BigDecimal numeroCampoApresentacao);

	InstanciaVO getInstancia();

	CampoVO getCampo();

	InstanciaVO getInstanciaApresentacao();

	CampoVO getCampoApresentacao();
}
