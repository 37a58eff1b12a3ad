package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Campo do dicionário (TDDCAM), com as opções (OpcaoCampoVO) e os metadados da coluna; visto também como FieldMetadata.
 */
public interface CampoVO extends EntityVO, FieldMetadata {
	BigDecimal getNumero();

	String getNome();

	String getNomeTabela();

	String getDescricao();

	/**
	 * Tipo do campo: S texto, I inteiro, F decimal, D data, H data e hora, T hora, C texto longo, B binário.
	 */
	String getTipo();

	String getMascara();

	String getApresentacao();

	String getVisivelGridPesquisa();

	boolean getEhPrimaryKey();

	DBColumnMetadata getMetadata();

	Collection getOpcoes();
}
