package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;

import com.meldaria.util.StringUtils;

import java.util.Collection;

/**
 * Listener que inibe o registro ZERO da pesquisa.
 * 
 */
public class RecordZeroPesquisaListener implements PesquisaSP.PesquisaListener {
	
	/** Campo PK */
	private String pkField;
	
	/**
	 * Permite informar o campo para a restricao a ser incluida para inibir o registro ZERO.
	 *
	 * @param pkField nome do campo
	 */
	public void setPkField(String pkField) {
		this.pkField = pkField;
	}
	
	/* Listener */
	@Override
	public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {
	}

	@Override
	public void beforeLoad(CriterioPesquisa criterio) throws Exception {
		String strCriteria = StringUtils.getEmptyAsNull(criterio.getLiteralCriteria());
		if (strCriteria == null) {
			strCriteria = "%s";
		}
		else {
			// '%' do critério existente é escapado para o String.format
			strCriteria = new StringBuilder("(").append(strCriteria.replace("%", "%%")).append(") AND (%s)").toString();
		}
		criterio.setLiteralCriteria(String.format(strCriteria, new StringBuilder("this.").append(pkField).append(" <> 0").toString()));
	}

	@Override
	public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception {
		return null;
	}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
		
	}
}
