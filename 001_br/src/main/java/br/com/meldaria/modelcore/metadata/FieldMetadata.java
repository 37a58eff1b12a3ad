package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Metadados de um campo do dicionário, lidos das propriedades do VO do campo (CampoVO): as do TDDCAM e as
 * propriedades do campo (TDDPCO), que getProperty devolve pelo nome.
 */
public interface FieldMetadata extends DynamicVO {

	default BigDecimal getId() {
		return asBigDecimal("numero");
	}

	default String getName() {
		return asString("nome");
	}

	default String getDescription() {
		return asString("descricao");
	}

	default void setDescription(String description) {
		setProperty("descricao", description);
	}

	/**
	 * Tipo do campo no dicionário (TIPCAMPO): S, I, F, D, H, T, C ou B.
	 */
	default String getUserType() {
		return asString("tipo");
	}

	/**
	 * Tamanho do dicionário (TAMANHO) ou, sem ele, o da coluna na base.
	 */
	default int getSize() {
		if (getProperty("tamanho") != null) {
			return asInt("tamanho");
		}
		DBColumnMetadata coluna = (DBColumnMetadata) getProperty("metadata");
		return coluna == null ? 0 : coluna.getColumnSize();
	}

	/**
	 * Tipo JDBC (java.sql.Types) da coluna na base ou, sem ela, o que corresponde ao tipo do dicionário.
	 */
	default int getSqlType() {
		DBColumnMetadata coluna = (DBColumnMetadata) getProperty("metadata");
		if (coluna != null) {
			return coluna.getSqlDataType();
		}
		String tipo = getUserType();
		return "I".equals(tipo) ? Types.INTEGER : "F".equals(tipo) ? Types.FLOAT : "D-H-T".indexOf(String.valueOf(tipo)) > -1 ? Types.TIMESTAMP : Types.VARCHAR;
	}

	default boolean isVisibleSearchGrid() {
		return "S".equals(asString("visivelGridPesquisa"));
	}

	/**
	 * Instância de origem de um campo trazido de outra entidade (propriedade instanciaVO), ou null.
	 */
	default InstanciaVO getInstanciaVO() {
		return (InstanciaVO) getProperty("instanciaVO");
	}

	/**
	 * Campo de outra instância mostrado na grade da pesquisa.
	 */
	default boolean isMergeToSearch() {
		return getInstanciaVO() != null;
	}

	/**
	 * Campo de outra instância usado como critério (nome "Instancia.CAMPO").
	 */
	default boolean isMergeToFind() {
		return getInstanciaVO() != null;
	}

	/**
	 * Opções do campo (TDDOPC), na ordem do dicionário.
	 */
	default Collection<FieldOption> getOptions() {
		Collection<FieldOption> opcoes = new ArrayList<FieldOption>();
		Collection vos = (Collection) getProperty("opcoes");
		if (vos != null) {
			for (Iterator it = vos.iterator(); it.hasNext();) {
				OpcaoCampoVO opcao = (OpcaoCampoVO) it.next();
				opcoes.add(new FieldOption(opcao.getValor(), opcao.getOpcao()));
			}
		}
		return opcoes;
	}

	/**
	 * Opção de valor dado, ou null.
	 */
	default FieldOption getOption(String value) {
		for (FieldOption opcao : getOptions()) {
			if (opcao.getValue().equals(value)) {
				return opcao;
			}
		}
		return null;
	}
}
