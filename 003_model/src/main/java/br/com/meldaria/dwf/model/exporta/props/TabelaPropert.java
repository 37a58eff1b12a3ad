/*
 * Builds the Tabela records to export, each with its exportable Campo list attached. getResult
 * takes the tables from getTabelas and fills each table's campos through filterCampos using the
 * same filter; it then removes tables whose nomeTab is blank. getTabelas returns the tables of
 * external instances when the filter has a filtraExt key. Otherwise it returns tables named by
 * instances without nuInstanciaExt. filterCampos restricts fields by table name, adicional and
 * liberado, plus an optional nuCampo range.
 */
package br.com.meldaria.dwf.model.exporta.props;

import br.com.meldaria.dwf.model.entity.Campo;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.Tabela;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.exporta.ExportPropert;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.ConverterUtil;
import br.com.meldaria.dwf.model.util.DynamicFinder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class TabelaPropert extends ExportPropert {

	public TabelaPropert(String nodeName, String queryName) {
		super(nodeName, queryName);
	}

	public Collection getResult(Map<String, Object> filtro) throws DWFPersistenceException {
		Collection<Tabela> tabelas = getTabelas(filtro);
		Collection<Tabela> exclude = new ArrayList<>();

		for (Tabela tabela : tabelas) {
			// Blank-named tables are gathered in exclude and removed after the loop, because
			// removing from the ArrayList during the for-each would throw
			// ConcurrentModificationException.
			if (tabela.getNomeTab().trim().length() == 0) {
				exclude.add(tabela);
				continue;
			}
			// One query runs per table, and the same faixaIni and faixaFim bound the fields of
			// every table.
			Collection<Campo> campos = filterCampos(filtro, tabela.getNomeTab());
			tabela.setCampos(campos);
		}

		for (Tabela tabela : exclude) {
			tabelas.remove(tabela);
		}

		return tabelas;
	}

	private Collection<Tabela> getTabelas(Map<String, Object> filtro) throws DWFPersistenceException {
		Collection<Tabela> tabelas = new ArrayList<>();

		// In this branch the adicional and liberado conditions apply to the Instancia, not to the
		// Tabela it points to; one table is added per instance found.
		if (filtro != null && filtro.containsKey("filtraExt")) {
			DynamicFinder finder = new DynamicFinder(Instancia.class,
					"this.nuInstanciaExt is not null and (this.adicional IS NULL OR this.adicional <> 'S') AND this.liberado <> 'N'",
					null);

			Collection<Instancia> instancias = ServiceLocator.getInstance().getCRUDFacade()
					.getByDynamicFinder(finder);

			for (Instancia inst : instancias)
				tabelas.add(inst.getTabela());

			return tabelas;
		} else {
			StringBuilder builder = new StringBuilder(
					"this.nomeTab in (select INS.nomeTab FROM Instancia INS where INS.nuInstanciaExt is null) and (this.adicional IS NULL OR this.adicional <> 'S') and this.liberado <> 'N'");
			DynamicFinder finder = new DynamicFinder(Tabela.class, builder.toString(), null);

			Collection<?> tabelasTemp = ServiceLocator.getInstance().getCRUDFacade().getByDynamicFinder(finder);
			Iterator<?> ite = tabelasTemp.iterator();

			while (ite.hasNext()) {
				Tabela tabela = (Tabela) ite.next();
				// Tables with adicional 'S' are kept out here as well as by the finder condition.
				if (tabela.getAdicional() == null || !"S".equals(tabela.getAdicional()))
					tabelas.add(tabela);
			}

			return tabelas;

		}
	}

	/**
	 * Returns the fields of table nomeTab that may be exported, taken directly from getResultList.
	 */
	private Collection<Campo> filterCampos(Map<String, Object> filtro, String nomeTab)
			throws DWFPersistenceException {
		Collection<Campo> result = null;
		// With a non-empty filter, nuCampo is bounded by faixaIni and faixaFim. If neither bound
		// is present, for example a filter holding only filtraExt, the unbounded query runs.
		if (filtro != null && !filtro.isEmpty()) {
			BigDecimal faixaIni = ConverterUtil.converter(filtro.get("faixaIni"));
			BigDecimal faixaFim = ConverterUtil.converter(filtro.get("faixaFim"));

			StringBuilder build = new StringBuilder(
					"SELECT C FROM Campo C where C.nomeTab = :NOMETAB and (C.adicional is null or C.adicional <> 'S') and C.liberado <> 'N'");
			Map<String, BigDecimal> parameter = new HashMap<>();

			if (faixaIni != null) {
				build.append(" and C.nuCampo >= :FAIXAINI ");
				parameter.put("FAIXAINI", faixaIni);
			}

			if (faixaFim != null) {
				build.append(" and C.nuCampo <= :FAIXAFIM ");
				parameter.put("FAIXAFIM", faixaFim);
			}

			if (!parameter.isEmpty()) {
				EntityManager manager = ServiceLocator.getInstance().getManager();

				Query query = manager.createQuery(build.toString());
				// NOMETAB is bound unconditionally because it appears in every form of the query;
				// the range placeholders are set only when appended.
				query.setParameter("NOMETAB", nomeTab);

				if (parameter.containsKey("FAIXAINI")) {
					query.setParameter("FAIXAINI", faixaIni);
				}

				if (parameter.containsKey("FAIXAFIM")) {
					query.setParameter("FAIXAFIM", faixaFim);
				}

				result = query.getResultList();
			} else
				result = filterCampos(null, nomeTab);
		} else {
			// Reached with a null or empty filter and through the recursive call; only the
			// table-name, adicional and liberado conditions apply.
			StringBuilder build = new StringBuilder(
					"SELECT C FROM Campo C where C.nomeTab = :NOMETAB and (C.adicional is null or C.adicional <> 'S') and C.liberado <> 'N'");
			Map<String, BigDecimal> parameter = new HashMap<>();

			EntityManager manager = ServiceLocator.getInstance().getManager();

			Query query = manager.createQuery(build.toString());
			query.setParameter("NOMETAB", nomeTab);

			result = query.getResultList();
		}

		return result;
	}
}
