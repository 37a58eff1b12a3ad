/*
 * Limits partner searches to the sales portfolio of the logged-in user by adding a literal CODVEND
 * criterion before the load. beforeLoad opens a Jape session, asks ComercialUtils for the user's
 * restricted vendors, builds the clause and closes the session in finally; the other hooks do
 * nothing, and loadCustomData returns null.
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

/**
 * Aplicar restrição da carteira de vendedores na pesquisa de parceiros
 *
 */

public class RestricaoCarteiraFichaParceiroListener implements PesquisaSP.PesquisaListener {

	@Override
	public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {
		
	}

	@Override
	public void beforeLoad(CriterioPesquisa criterio) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
            Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codUsuLogado);
            StringBuffer where = new StringBuffer();
            if(!vendedores.isEmpty()) {
	            for ( BigDecimal vendedor : vendedores) {
	            	// The first vendor opens the clause and later ones are comma-appended; vendors
	            	// 5 and 7 give " (this.CODVEND IN ( 5 , 7) OR this.CODVEND = 0 OR this.CODVEND
	            	// IS NULL)".
	            	if (StringUtils.getEmptyAsNull(where.toString()) == null) {
	            		where.append(" (this.CODVEND IN ( ");
	            		where.append(vendedor);
	            	}
	            	else {
	            		where.append(" , "+vendedor);
	            	}            		
				}
            }
            // With no vendors the criterion is left unchanged, so no restriction is applied;
            // otherwise partners with vendor 0 or no vendor stay visible.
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
