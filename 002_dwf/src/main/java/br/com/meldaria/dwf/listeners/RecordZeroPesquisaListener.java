/*
 * Excludes the record whose primary key is zero from searches by adding this.<pkField> <> 0 to the
 * literal criteria in beforeLoad; setPkField must be called first with the key column name.
 */
package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class RecordZeroPesquisaListener implements PesquisaSP.PesquisaListener {
    private String pkField;

    public void setPkField(String pkField) {
        this.pkField = pkField;
    }

    @Override
    public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio)
            throws Exception {

    }

    @Override
    public void beforeLoad(CriterioPesquisa criterio)
            throws Exception {

        String strCriteria = StringUtils.getEmptyAsNull(criterio.getLiteralCriteria());

        // E.g. with pkField CODX, an empty criteria becomes this.CODX <> 0, and A OR B becomes (A
        // OR B) AND (this.CODX <> 0).
        if (strCriteria == null) {
            strCriteria = "%s";
        } else {
            strCriteria = "(" + strCriteria + ") AND (%s)";
        }

        criterio.setLiteralCriteria(String.format(strCriteria, "this." + pkField + " <> 0"));

    }

    @Override
    public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio)
            throws Exception {

        return null;
    }

    @Override
    public void visitMetadata(Collection<FieldMetadata> fieldsMetadata)
            throws Exception {

    }

}
