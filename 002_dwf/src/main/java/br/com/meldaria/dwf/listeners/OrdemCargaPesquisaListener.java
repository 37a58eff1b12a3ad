/*
 * Replaces the load-order search with a native query that lists each distinct pair of vehicle
 * plate and load order, joining TGFORD to TGFVEI by vehicle code and sorting by plate.
 * loadCustomData builds and runs that query with an optional filter on the searched field.
 * visitMetadata trims the result columns down to ORDEMCARGA and a PLACA field taken from Veiculo,
 * so the columns shown match the two properties each row carries.
 */
package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/*
 * DESCRIÇÃO: altera busca de ordem de carga para mostrar o campo PLACA e passando a traz-la ordenada.
 * 
 */

public class OrdemCargaPesquisaListener implements PesquisaSP.PesquisaListener {

    public void beforeExecute(CriterioPesquisa criterio)
            throws Exception {

    }

    public void processResult(Collection data)
            throws Exception {

    }

    @Override
    public void beforeLoad(CriterioPesquisa criterio)
            throws Exception {

    }

    @Override
    public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio)
            throws Exception {

        JdbcWrapper jdbc = null;
        Collection<DynamicVO> customData = new ArrayList<DynamicVO>();

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session is opened explicitly on the wrapper and closed in the finally block.
            jdbc.openSession();

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT ");
            sql.appendSql("VEI.PLACA ");
            sql.appendSql(",ORD.ORDEMCARGA ");
            sql.appendSql("FROM ");
            sql.appendSql("TGFORD ORD ");
            sql.appendSql(",TGFVEI VEI ");
            sql.appendSql("WHERE ");
            sql.appendSql("ORD.CODVEICULO = VEI.CODVEICULO ");

            String valor = criterio.getValor();

            if (!StringUtils.isEmpty(valor)) {
                CampoVO campo = criterio.getCampoCriterio();
                String operador;

                // String fields match by prefix with LIKE, e.g. ABC becomes ABC%, while other
                // types compare with equals; both sides are upper-cased.
                if (campo.getTipo().equalsIgnoreCase("S")) {
                    valor += "%";
                    operador = "like";
                } else {
                    operador = "=";
                }

                // Only PLACA is qualified with the vehicle alias; every other field gets the
                // TGFORD alias.
                String alias = "PLACA".equalsIgnoreCase(campo.getNome()) ? "VEI" : "ORD";
                // The bind parameter is named after the field itself, e.g. PLACA gives :PLACA,
                // which matches the setNamedParameter call below.
                sql.appendSql(String.format("AND UPPER(%s.%s) %s UPPER(:%s) ",
                        alias, campo.getNome(), operador, campo.getNome()));
                sql.setNamedParameter(campo.getNome(), valor);
            }

            // Sorts by the first selected column, the plate.
            sql.appendSql("ORDER BY 1 ");

            ResultSet rset = sql.executeQuery();
            DynamicVO dynamicVO;
            // A default OrdemCarga instance is cloned per row, and transient properties are
            // accepted so that PLACA, which comes from the vehicle table, can be set on it.
            DynamicVO baseVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .getDefaultValueObjectInstance("OrdemCarga");

            while (rset.next()) {
                dynamicVO = baseVO.buildClone();
                dynamicVO.setAceptTransientProperties(true);

                dynamicVO.setProperty("PLACA", rset.getString("PLACA"));
                dynamicVO.setProperty("ORDEMCARGA", rset.getBigDecimal("ORDEMCARGA"));

                customData.add(dynamicVO);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return customData;
    }

    @Override
    public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio)
            throws Exception {

    }

    @Override
    public void visitMetadata(Collection<FieldMetadata> fieldsMetadata)
            throws Exception {

        DWFUtilsFacade utilsFacade = ServiceUtils.getDWFUtilsFacade();

        //adicionando o campo placa para comparar com as colunas da tabela
        FieldMetadata field = utilsFacade.getCampo("Veiculo", "PLACA");
        field.setDescription(field.getDescription());
        // Added before the filtering loop, whose test it passes, so it stays in the list.
        fieldsMetadata.add(field);

        // mantém apenas os campos ORDEMCARGA e PLACA
        for (Iterator<FieldMetadata> ite = fieldsMetadata.iterator(); ite.hasNext();) {
            field = ite.next();

            // A field is kept when its name is non-empty and occurs as a substring of
            // ORDEMCARGA-PLACA, which covers both wanted names; every other field is removed
            // through the iterator, so the collection is not modified behind the loop.
            if ((!StringUtils.isEmpty(field.getName())) && ("ORDEMCARGA-PLACA".indexOf(field.getName()) >= 0)) {
                continue;
            }

            ite.remove();
        }
    }

}
