/*
 * Restricts a search to the partner codes returned by
 * AlunoUniversidadeUtil.buscaParceirosCertificacaoUsuario, by putting an IN clause on
 * ParceiroUniversidade->CODPARC in the literal criteria. Only beforeLoad acts. loadCustomData
 * returns null, and the other hooks are empty.
 */
package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.AlunoUniversidadeUtil;
import br.com.meldaria.modelcore.util.CriterioPesquisa;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class AlunoMatriculaClienteListener implements PesquisaSP.PesquisaListener {

	@Override
	public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {

	}

	@Override
	public void beforeLoad(CriterioPesquisa criterio) throws Exception {
		Collection<BigDecimal> parceiros = AlunoUniversidadeUtil.buscaParceirosCertificacaoUsuario();

		// When no partner codes are returned, the criterion is left untouched and the search is
		// not restricted.
		if (!parceiros.isEmpty()) {

			String whereParceiros = SQLUtils.buildINClauseByValues("ParceiroUniversidade->CODPARC", parceiros);

			// Any non-empty existing criteria is kept and joined with AND after the partner
			// clause; empty or null criteria is replaced by the clause alone.
			if (StringUtils.getEmptyAsNull(criterio.getLiteralCriteria()) != null) {
				criterio.setLiteralCriteria(whereParceiros + " AND " + criterio.getLiteralCriteria());

			} else {
				criterio.setLiteralCriteria(whereParceiros);
			}
		}
	}

	@Override
	public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception {
		return null;
	}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {

	}

}
