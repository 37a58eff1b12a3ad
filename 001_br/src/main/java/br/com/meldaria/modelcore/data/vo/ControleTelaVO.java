package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Controle de tela do desenhista (TRDCON): filhos (ControleFilhoVO, em ordem), evento, propriedades por nome e
 * subcontrole conforme o tipo (CP: CampoTelaVO, GR: GridTelaVO, DS: TelaVO).
 */
public interface ControleTelaVO extends EntityVO {
	BigDecimal getNumero();

	void setNumero(BigDecimal numero);

	String getNome();

	String getDescricao();

	String getTipo();

	void setTipo(String tipo);

	String getTipoFilhos();

	String getOrientacaoFilhos();

	Collection getFilhos();

	EventoControleVO getEvento();

	EntityVO getSubControle();

	void setSubControle(EntityVO subControle);

	/**
	 * PropriedadeControleVO por nome.
	 */
	Map getPropriedades();

	void setPropriedades(Map propriedades);

	default PropriedadeControleVO getPropriedades(String nome) {
		Map propriedades = getPropriedades();
		return propriedades == null ? null : (PropriedadeControleVO) propriedades.get(nome);
	}
}
