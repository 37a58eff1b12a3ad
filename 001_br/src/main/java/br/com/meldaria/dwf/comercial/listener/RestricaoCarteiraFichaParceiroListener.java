/*
 * Restricts a search so the logged-in user sees only records whose CODVEND is one of the sellers
 * tied to that user's partner restriction, plus records with seller 0 or no seller. The work is
 * done in beforeLoad, which adds a literal criterion before the search runs; the other callbacks
 * do nothing.
 */
package br.com.meldaria.dwf.comercial.listener;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class RestricaoCarteiraFichaParceiroListener implements PesquisaSP.PesquisaListener {


	@Override
	public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {
	}

	@Override
	public void beforeLoad(CriterioPesquisa criterio) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// A session is opened around the seller lookup and closed in finally, even if the
			// lookup throws.
			hnd = JapeSession.open();
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codUsuLogado);
			StringBuffer where = new StringBuffer();

			if (!vendedores.isEmpty()) {
				for (BigDecimal vendedor : vendedores) {
					// The first seller opens the IN clause and each later one is appended after a
					// comma, so sellers 5 and 7 give " (this.CODVEND IN ( 5 , 7".
					if (StringUtils.getEmptyAsNull(where.toString()) == null) {
						where.append(" (this.CODVEND IN ( ");
						where.append(vendedor);
					} else {
						where.append(new StringBuilder(" , ").append(vendedor).toString());
					}
				}
			}

			// The clause is closed and applied only when at least one seller was found; with none,
			// the search keeps no seller filter.
			if(StringUtils.getEmptyAsNull(where.toString()) != null) {				
				where.append(") OR this.CODVEND = 0 OR this.CODVEND IS NULL)");
				
				criterio.setLiteralCriteria(where.toString());
			}
			
		} finally {
			JapeSession.close(hnd);
		}

	}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
	}

	@Override
	public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception {
		return null;
	}

}
