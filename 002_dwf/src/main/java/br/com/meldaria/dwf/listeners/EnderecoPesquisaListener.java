/*
 * Limits address searches to the companies the logged-in user may see: beforeLoad reads the user's
 * company restrictions over a JDBC wrapper and rewrites the literal criteria with a CODEMP filter,
 * closing the wrapper in the finally block. The remaining hooks do nothing.
 */
package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class EnderecoPesquisaListener implements PesquisaSP.PesquisaListener {
    @Override
    public void beforeLoad(CriterioPesquisa criterio)
            throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        UsuarioVO usuarioVO = AuthenticationInfo.getCurrent().getUsuVO();

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            RestricaoPermissaoEmpresa restricaoPermissaoEmp = new RestricaoPermissaoEmpresa(jdbc,
                    usuarioVO.getCODUSU());

            // When neither set has entries the user has no company restriction and the criteria is
            // left as it was.
            if (!restricaoPermissaoEmp.getEmpresasPermitidasSet().isEmpty() ||
                    !restricaoPermissaoEmp.getEmpresasNaoPermitidasSet().isEmpty()) {
                StringBuffer novoCriterio = new StringBuffer();
                // The allowed list takes precedence: if both sets have entries only the IN filter
                // is applied and the disallowed set is ignored.
                if (!restricaoPermissaoEmp.getEmpresasPermitidasSet().isEmpty()) {
                    if (StringUtils.getEmptyAsNull(criterio.getLiteralCriteria()) != null) {
                        // The existing criteria is wrapped in parentheses so an OR inside it
                        // cannot bind with the added filter, e.g. A OR B becomes (A OR B) AND
                        // this.CODEMP IN( ... ).
                        novoCriterio.append("(" + criterio.getLiteralCriteria() + ")");
                        novoCriterio.append(" AND this.CODEMP IN( " +
                                restricaoPermissaoEmp.getEmpresasPermitidasStr() + " )");
                    } else {
                        novoCriterio.append(" this.CODEMP IN( " +
                                restricaoPermissaoEmp.getEmpresasPermitidasStr() + " )");
                    }
                } else if (!restricaoPermissaoEmp.getEmpresasNaoPermitidasSet().isEmpty()) {
                    // Reached only when no allowed list exists; it excludes the listed companies
                    // instead of naming the permitted ones.
                    if (StringUtils.getEmptyAsNull(criterio.getLiteralCriteria()) != null) {
                        novoCriterio.append("(" + criterio.getLiteralCriteria() + ")");
                        novoCriterio.append(" AND this.CODEMP NOT IN( " +
                                restricaoPermissaoEmp.getEmpresasNaoPermitidasStr() + " )");
                    } else {
                        novoCriterio.append(" this.CODEMP NOT IN( " +
                                restricaoPermissaoEmp.getEmpresasNaoPermitidasStr() + " )");
                    }
                }
                // The rebuilt text replaces the criteria, so the original survives only through
                // the copy appended above.
                criterio.setLiteralCriteria(novoCriterio.toString());
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    @Override
    public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio)
            throws Exception {

        return null;
    }

    @Override
    public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio)
            throws Exception {

    }

    @Override
    public void visitMetadata(Collection<FieldMetadata> fieldsMetadata)
            throws Exception {

    }
}
