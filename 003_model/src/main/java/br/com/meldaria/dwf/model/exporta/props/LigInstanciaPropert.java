/*
 * Collects the LigInstancia links to export, together with their field links. getResult fetches
 * links through DynamicFinder and the CRUD facade, keeping those not marked liberado 'N' or
 * adicional 'S'; null values pass. It then removes each LigCampoInstancia whose liberado is 'N'
 * and drops any link left with no field links. getResult does not read its filter argument.
 * getResultPorFaixa holds a variant that bounds the origin instance number.
 */
package br.com.meldaria.dwf.model.exporta.props;

import br.com.meldaria.dwf.model.entity.LigCampoInstancia;
import br.com.meldaria.dwf.model.entity.LigInstancia;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.exporta.ExportPropert;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.ConverterUtil;
import br.com.meldaria.dwf.model.util.DynamicFinder;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class LigInstanciaPropert extends ExportPropert {

	public LigInstanciaPropert(String nodeName, String queryName) {
		super(nodeName, queryName);
	}

	public Collection getResult(Map<String, Object> filtro) throws DWFPersistenceException {
		StringBuilder builder = new StringBuilder(
				"(this.liberado is null OR this.liberado <> 'N') AND (this.adicional is null OR this.adicional <> 'S')");

		DynamicFinder finder = new DynamicFinder(LigInstancia.class, builder.toString(), null);

		Collection<LigInstancia> ligacoes = ServiceLocator.getInstance().getCRUDFacade().getByDynamicFinder(finder);

		Iterator<LigInstancia> ite = ligacoes.iterator();
		while (ite.hasNext()) {
			LigInstancia ligInstancia = ite.next();
			Collection<LigCampoInstancia> ligCampos = ligInstancia.getCamposLig();
			Iterator<LigCampoInstancia> iteCampos = ligCampos.iterator();
			while (iteCampos.hasNext()) {
				LigCampoInstancia ligCampo = iteCampos.next();
				// For a link whose fields have liberado 'N', 'S' and null, only the 'N' field is
				// removed; if every field were 'N', the link itself is dropped below.
				if ("N".equals(ligCampo.getLiberado()))
					iteCampos.remove();
			}
			// The pruned collection is set back on the link, so the exported link carries only
			// fields not marked 'N'.
			if (ligCampos.isEmpty())
				ite.remove();
			else
				ligInstancia.setCamposLig(ligCampos);
		}

		return ligacoes;
	}

	/**
	 * Follows the same range pattern as the other properties, but the bounds apply to
	 * instOrig.nuInstancia; with no filter or no bound it returns the inherited getResult.
	 */
	private Collection getResultPorFaixa(Map<String, Object> filtro) throws DWFPersistenceException {
		Collection result = null;

		if (filtro != null) {
			BigDecimal faixaIni = ConverterUtil.converter(filtro.get("faixaIni"));
			BigDecimal faixaFim = ConverterUtil.converter(filtro.get("faixaFim"));

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT L FROM LigInstancia L where L.liberado <> 'N' ");

			Map<String, BigDecimal> parameter = new HashMap<>();

			if (faixaIni != null) {
				sql.append(" and L.instOrig.nuInstancia >= :FAIXAINI ");
				parameter.put("FAIXAINI", faixaIni);
			}

			if (faixaFim != null) {
				sql.append(" and L.instOrig.nuInstancia <= :FAIXAFIM ");
				parameter.put("FAIXAFIM", faixaFim);
			}

			if (!parameter.isEmpty()) {
				EntityManager manager = ServiceLocator.getInstance().getManager();

				Query query = manager.createQuery(sql.toString());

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
