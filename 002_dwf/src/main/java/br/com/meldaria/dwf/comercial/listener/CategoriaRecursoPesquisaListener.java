/*
 * Fills resource lookups with custom results: it takes a root category (CODCRE) and a CODPLP from
 * the criterion's literal parameters, then gathers every active descendant of that category.
 * loadCustomData gets a JDBC wrapper from the DWF facade, builds the category set with the
 * recursive buscaCategoriasFilhas, and picks the entity from the searched table through
 * buscaTipoRecurso. It then runs a dynamic finder on that entity, filtered by CODPLP and the
 * category set. The wrapper is closed in a finally block, and the chosen entity pair is also
 * written to a static field shared by every instance.
 */
package br.com.meldaria.dwf.comercial.listener;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Classe para preencher as pesquisas de recursos (Equipamentos, Máquinas e Humanos).
 * Usa o CODCRE da consulta, incluindo as categorias filhas, e filtra pelo CODPLP.
 *
 */
public class CategoriaRecursoPesquisaListener implements PesquisaSP.PesquisaListener {
    /**
     * Table names matched against the search field's table in buscaTipoRecurso to choose which
     * resource entity is queried.
     */
    public final String EQUIPAMENTO = "TPREQP";
    public final String MAQUINA = "TPRMQP";
    public final String HUMANO = "TPRRHP";

    /**
     * Receives the entity/key pair chosen by the latest loadCustomData call; being static, the
     * last caller's value is what any instance sees.
     */
    public static String[] entidadeItemRecurso;

    @Override
    public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {

    }

    @Override
    public void beforeLoad(CriterioPesquisa criterio) throws Exception {
        //NADA
    }

    @Override
    public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            Collection<DynamicVO> result = new ArrayList<>();
            Collection<BigDecimal> categoriasRecurso = new ArrayList<>();

            if (criterio.getLiteralCriterioParameters().isEmpty()) {
                throw new IllegalStateException("Erro interno: CategoriaRecursoPesquisaListener precisa de LiteralCriterioParameters");
            }

            // Parameter order is fixed: the first value is read as the root CODCRE and the second
            // as the CODPLP filter, both cast to BigDecimal.
            Iterator<Collection> parametros = criterio.getLiteralCriterioParameters().iterator();

            BigDecimal codCre = (BigDecimal) parametros.next();
            BigDecimal codPlp = (BigDecimal) parametros.next();
            
            // The root is added before the walk so it is part of the filter even when it has no
            // children; e.g. root 10 with child 11 and grandchild 12 ends as [10, 12, 11].
            categoriasRecurso.add(codCre);
            categoriasRecurso = buscaCategoriasFilhas(categoriasRecurso, codCre, jdbc);

            String[] entidadeRecurso = buscaTipoRecurso(criterio.getCampoCriterio().getNomeTabela());
            entidadeItemRecurso = entidadeRecurso;

            if (!categoriasRecurso.isEmpty()) {
			// The category collection is bound as parameter index 1 for the $IN macro on CODCRE,
			// after CODPLP at index 0.
			result = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(entidadeRecurso[0],
					"CODPLP = ? AND $IN{this.CODCRE}IN$ inCollection[1]", new Object[]{codPlp, categoriasRecurso}));
            }
            return result;

        } finally {
            // Runs whether the finder succeeds or throws, so the JDBC session opened above is
            // always handed back.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Depth-first: reads the active direct children of codCre, recurses into each child before
     * adding it, and returns the same collection it was given, so each branch lists its deepest
     * categories first.
     */
    public Collection<BigDecimal> buscaCategoriasFilhas(Collection<BigDecimal> categoriasFilhas, BigDecimal codCre, JdbcWrapper jdbc) throws Exception {
        NativeSql queBuscaCategoria = new NativeSql(jdbc);
        queBuscaCategoria.setReuseStatements(true);
        queBuscaCategoria.setIdStatementFromCache("CategoriaRecursoPesquisaListener.queBuscaCategoria.sql");

        queBuscaCategoria.appendSql("SELECT CRE.CODCRE ");
        queBuscaCategoria.appendSql("  ,CRE.ANALITICO ");
        queBuscaCategoria.appendSql(" FROM TPRCRE CRE WHERE ATIVO = 'S' ");
        queBuscaCategoria.appendSql(" AND CODCREPAI = :CODCRE");
        queBuscaCategoria.setNamedParameter("CODCRE", codCre);

        ResultSet rsetBuscaCategoria = queBuscaCategoria.executeQuery();

        Collection<BigDecimal> categoriasNivel = new ArrayList<>();
        while (rsetBuscaCategoria.next()) {
            categoriasNivel.add(rsetBuscaCategoria.getBigDecimal("CODCRE"));
        }

        // Closed before recursing, so nested calls do not keep this result set open while running
        // their own queries.
        rsetBuscaCategoria.close();

        for (BigDecimal categoria : categoriasNivel) {
            buscaCategoriasFilhas(categoriasFilhas, categoria, jdbc);
            categoriasFilhas.add(categoria);
        }
        return categoriasFilhas;
    }

    /**
     * Maps a table name to an {entity name, key field} pair; any table other than the three
     * constants yields null.
     */
    public String[] buscaTipoRecurso(String tabela) throws Exception {
	if (EQUIPAMENTO.equals(tabela)) {
    	return new String[] {"EquipamentoManufatura", "NUEQP"};
	}
	else if (MAQUINA.equals(tabela)) {
    	return new String[] {"MaquinaManufatura", "CODMQP"};
	}
	else if (HUMANO.equals(tabela)) {
    	return new String[] {"RecursosHumanosManufatura", "CODRHP"};
	}

	return null;
    }

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
	}
}
