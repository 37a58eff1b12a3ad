/*
 * Loads the Instancia records to export, leaving out those flagged adicional 'S' or liberado 'N'.
 * With a filter, getResult bounds nuInstancia by faixaIni and faixaFim when present. It then keeps
 * instances with or without nuInstanciaExt, depending on whether the filter has a filtraExt key.
 * Without a filter it selects only instances lacking nuInstanciaExt. In every case
 * validaInstancias then strips, from the returned list, any instance whose nomeTab is null or
 * blank.
 */
package br.com.meldaria.dwf.model.exporta.props;

import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.exporta.ExportPropert;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.ConverterUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class InstanciaPropert extends ExportPropert {

	public InstanciaPropert(String nodeName, String queryName) {
		super(nodeName, queryName);
	}

	public Collection getResult(Map<String, Object> filtro) throws DWFPersistenceException {
		Collection result = null;

		if (filtro != null) {
			BigDecimal faixaIni = ConverterUtil.converter(filtro.get("faixaIni"));
			BigDecimal faixaFim = ConverterUtil.converter(filtro.get("faixaFim"));

			StringBuilder build = new StringBuilder(
					"SELECT I FROM Instancia I where (I.adicional IS NULL OR I.adicional <> 'S') AND I.liberado <> 'N' ");
			Map<String, BigDecimal> parameter = new HashMap<>();

			String whereEnd = " and ";
			if (faixaIni != null) {
				build.append(whereEnd).append(" I.nuInstancia >= :FAIXAINI ");
				whereEnd = "and";
				parameter.put("FAIXAINI", faixaIni);
			}

			if (faixaFim != null) {
				build.append(whereEnd).append(" I.nuInstancia <= :FAIXAFIM ");
				whereEnd = "and";
				parameter.put("FAIXAFIM", faixaFim);
			}

			// Only the presence of the filtraExt key matters, not its value: a key mapped to null
			// still selects instances with nuInstanciaExt set.
			if (filtro.containsKey("filtraExt"))
				build.append(whereEnd).append(" I.nuInstanciaExt IS NOT NULL ");
			else
				build.append(whereEnd).append(" I.nuInstanciaExt IS NULL ");

			EntityManager manager = ServiceLocator.getInstance().getManager();

			Query query = manager.createQuery(build.toString());

			if (!parameter.isEmpty()) {
				if (parameter.containsKey("FAIXAINI")) {
					query.setParameter("FAIXAINI", faixaIni);
				}

				if (parameter.containsKey("FAIXAFIM")) {
					query.setParameter("FAIXAFIM", faixaFim);
				}
			}

			result = query.getResultList();

		} else {
			StringBuilder build = new StringBuilder(
					"SELECT I FROM Instancia I WHERE  I.nuInstanciaExt IS NULL and (I.adicional IS NULL OR I.adicional <> 'S') and I.liberado <> 'N'");
			EntityManager manager = ServiceLocator.getInstance().getManager();

			Query query = manager.createQuery(build.toString());

			result = query.getResultList();
		}

		validaInstancias(result);

		return result;
	}

	/**
	 * Removes entries in place through the iterator, so the list from getResultList must support
	 * removal; an instance with nomeTab "  " trims to empty and is dropped.
	 */
	private void validaInstancias(Collection instancias) {
		Iterator ite = instancias.iterator();
		while (ite.hasNext()) {
			Instancia inst = (Instancia) ite.next();
			if (inst.getNomeTab() == null || inst.getNomeTab().trim().length() == 0)
				ite.remove();
		}
	}
}
