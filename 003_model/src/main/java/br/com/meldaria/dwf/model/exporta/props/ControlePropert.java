/*
 * Supplies the Controle records for an export node, narrowing them by a numeric range on
 * nuControle when the filter carries one. getResult builds a JPQL query for controls of type DS,
 * or controls listed as a child in ControleFilho, that are not marked liberado 'N'. It appends a
 * condition for each of faixaIni and faixaFim that is present and runs the query through the
 * EntityManager from ServiceLocator. With no filter, or with no bound, it uses the inherited
 * getResult instead.
 */
package br.com.meldaria.dwf.model.exporta.props;

import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.exporta.ExportPropert;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.ConverterUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class ControlePropert extends ExportPropert {

    public ControlePropert(String nodeName, String queryName) {
        super(nodeName, queryName);
    }

    public Collection getResult(Map<String, Object> filtro) throws DWFPersistenceException {
        Collection result = null;

        if (filtro != null) {
            BigDecimal faixaIni = ConverterUtil.converter(filtro.get("faixaIni"));
            BigDecimal faixaFim = ConverterUtil.converter(filtro.get("faixaFim"));

            StringBuilder build = new StringBuilder(
                    "SELECT C FROM Controle C WHERE (C.tipoControle = 'DS' OR C.nuControle in(SELECT F.controleFilho.nuControle FROM ControleFilho F)) and c.liberado <> 'N'");
            Map<String, BigDecimal> parameter = new HashMap<>();

            // Each bound goes into parameter as it is appended, so only placeholders that are in
            // the query string get a value below.
            if (faixaIni != null) {
                build.append(" AND c.nuControle >= :FAIXAINI ");
                parameter.put("FAIXAINI", faixaIni);
            }

            if (faixaFim != null) {
                build.append(" AND c.nuControle <= :FAIXAFIM ");
                parameter.put("FAIXAFIM", faixaFim);
            }

            // A filter that holds neither bound, such as one with only filtraExt, skips this query
            // and uses the inherited result.
            if (!parameter.isEmpty()) {
                EntityManager manager = ServiceLocator.getInstance().getManager();

                Query query = manager.createQuery(build.toString());

                if (parameter.containsKey("FAIXAINI")) {
                    query.setParameter("FAIXAINI", faixaIni);
                }

                if (parameter.containsKey("FAIXAFIM")) {
                    query.setParameter("FAIXAFIM", faixaFim);
                }

                result = query.getResultList();
            } else
                result = super.getResult(filtro);
        } else
            result = super.getResult(filtro);

        return result;
    }
}
