/*
 * Narrows a search to the sellers of the logged-in user's region before it loads, and only when
 * the core parameter checked at the top is on; the other listener hooks do nothing. beforeLoad
 * opens a JDBC session from the DWF facade and finds the region code of the seller tied to the
 * current user. It then appends a region filter to the criteria's literal where clause, and the
 * JDBC session is closed in the finally block.
 */
package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class VendedorRegiaoPesquisaListener implements PesquisaSP.PesquisaListener {

    @Override
    public void afterLoad(final Collection<DynamicVO> lista, final CriterioPesquisa criterio) throws Exception {
    }

    @Override
    public void beforeLoad(final CriterioPesquisa criterio) throws Exception {
        if (!MGECoreParameter.getParameterAsBoolean("mgecom.restringir.acesso.vendedores.por.regiao")) {
            return;
        }

        JdbcWrapper jdbc = null;
        try {
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            final AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            BigDecimal codReg = ComercialUtils.getCodRegVendedorUsuLogado(jdbc, authInfo.getUserID());
            // A null region code counts as zero, and a zero code leaves the criteria untouched, so
            // the user sees every seller.
            if (BigDecimalUtil.getValueOrZero(codReg).compareTo(BigDecimal.ZERO) != 0) {
                StringBuffer where = new StringBuffer(StringUtils.getNullAsEmpty(criterio.getLiteralCriteria()));
                // Existing criteria are wrapped in parentheses so that an OR inside them cannot
                // bind to the new filter. For example, "A OR B" with region 5 becomes "(A OR B)
                // AND (5 = 0 OR this.CODREG = 5 OR this.CODVEND = 0)".
                if (where.length() != 0) {
                    where.insert(0, "(").append(") AND ");
                }
                where.append(String.format("(%s = 0 OR this.CODREG = %s OR this.CODVEND = 0)", codReg, codReg));
                criterio.setLiteralCriteria(where.toString());
            }
        } finally {
            // This runs even when the facade lookup or the region lookup throws.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @Override
    public Collection<DynamicVO> loadCustomData(final CriterioPesquisa criterio) throws Exception {
        return null;
    }

    @Override
    public void visitMetadata(final Collection<FieldMetadata> metadata) throws Exception {
    }
}
