package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.math.BigDecimal;

/**
 * Configuração de um campo de tela para o usuário: ordem no formulário, visibilidade e valor padrão, com o
 * controle de campo (CP) de que ela vem.
 */
public class FieldConfig implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final BigDecimal numeroControle;
	private final String description;
	private final transient CampoTelaVO campoTelaVO;
	private final boolean required;
	private int formIndex;
	private boolean visible = true;
	private boolean fixed;
	private DefaultFieldValue defaultValue;

	public FieldConfig(ControleTelaVO controleTelaVO) {
		numeroControle = controleTelaVO.getNumero();
		description = controleTelaVO.getDescricao();
		campoTelaVO = (CampoTelaVO) controleTelaVO.getSubControle();
		PropriedadeControleVO obrigatorio = controleTelaVO.getPropriedades("required");
		required = obrigatorio != null && Boolean.valueOf(obrigatorio.getValor()).booleanValue();
	}

	public BigDecimal getNumeroControle() {
		return numeroControle;
	}

	public String getDescription() {
		return description;
	}

	public CampoTelaVO getCampoTelaVO() {
		return campoTelaVO;
	}

	public CampoVO getCampoVO() {
		return campoTelaVO == null ? null : campoTelaVO.getCampo();
	}

	/**
	 * Tipo do campo (TDDCAM.TIPCAMPO), ou null num controle sem campo.
	 */
	public String getType() {
		return getCampoVO() == null ? null : getCampoVO().getTipo();
	}

	/**
	 * Relação de pesquisa do campo, ou null se ele não tem instância de apresentação.
	 */
	public RelationshipMetadata getRelationshipMetadata() {
		return campoTelaVO == null || campoTelaVO.getNumeroInstanciaApresentacao() == null ? null
				: RelationshipMetadata.buildFromCampoTelaVO(campoTelaVO);
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * Aceita valor padrão se tem campo que não é calculado e o dicionário não o proíbe (PERMITEPADRAO = 'N').
	 */
	public boolean canDefault() {
		CampoVO campo = getCampoVO();
		return campo != null && !"S".equals(campo.getProperty("calculado"))
				&& !"N".equals(campo.getProperty("permitePadrao"));
	}

	/**
	 * Campos obrigatórios não podem ser escondidos.
	 */
	public boolean canPersonalize() {
		return !required;
	}

	public int getFormIndex() {
		return formIndex;
	}

	public void setFormIndex(int formIndex) {
		this.formIndex = formIndex;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(Boolean fixed) {
		this.fixed = fixed != null && fixed.booleanValue();
	}

	public DefaultFieldValue getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(DefaultFieldValue defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Valor padrão de um campo: estratégia 0 é o valor digitado; acima de 0, uma expressão.
	 */
	public static class DefaultFieldValue implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final int strategy;
		private final String value;

		public DefaultFieldValue(int strategy, String value) {
			this.strategy = strategy;
			this.value = value;
		}

		public int getStrategy() {
			return strategy;
		}

		public String getValue() {
			return value;
		}
	}
}
