/*
 * Produces the field options (OpcaoCampo) to export for tables that some Instancia references.
 * filtraOpcoes joins each option to its Campo and Tabela and runs the JPQL query. getResult then
 * gives any option with a null opcao a single space and removes options whose key valor is null or
 * blank.
 */
package br.com.meldaria.dwf.model.exporta.props;

import br.com.meldaria.dwf.model.entity.OpcaoCampo;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.exporta.ExportPropert;
import br.com.meldaria.dwf.model.facades.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class OpcaoCampoPropert extends ExportPropert {

	public OpcaoCampoPropert(String nodeName, String queryName) {
		super(nodeName, queryName);
	}

	public Collection getResult(Map<String, Object> filtro) throws DWFPersistenceException {
		Collection opcaoCampos = filtraOpcoes(filtro);
		Iterator ite = opcaoCampos.iterator();
		while (ite.hasNext()) {
			OpcaoCampo opc = (OpcaoCampo) ite.next();
			if (opc.getOpcao() == null) {
				opc.setOpcao(" ");
			}
			if (opc.getPk().getValor() == null || opc.getPk().getValor().trim().length() == 0)
				ite.remove();
		}

		return opcaoCampos;
	}

	private Collection<OpcaoCampo> filtraOpcoes(Map<String, Object> filtro) throws DWFPersistenceException {
		Collection<OpcaoCampo> opcoes = new ArrayList<>();

		StringBuilder builder = new StringBuilder("SELECT OPC FROM OpcaoCampo OPC, Campo CAM, Tabela TAB ");
		builder.append(" WHERE OPC.pk.nuCampo = CAM.nuCampo AND CAM.nomeTab = TAB.nomeTab AND OPC.liberado <> 'N' ");
		builder.append(" AND TAB.nomeTab IN(SELECT INS.nomeTab FROM Instancia INS WHERE ");

		// With filtraExt, only tables of instances that have nuInstanciaExt count, and no
		// adicional checks apply. Otherwise the instance must lack nuInstanciaExt, and options
		// whose instance, table or field is adicional 'S' are left out.
		if (filtro != null && filtro.containsKey("filtraExt")) {
			builder.append(" INS.nuInstanciaExt IS NOT NULL)");
		} else {
			builder.append(" INS.nuInstanciaExt IS NULL and (INS.adicional IS NULL OR INS.adicional <> 'S'))");
			builder.append(" and (TAB.adicional IS NULL OR TAB.adicional <> 'S')");
			builder.append(" and (CAM.adicional IS NULL OR CAM.adicional <> 'S')");
		}

		EntityManager manager = ServiceLocator.getInstance().getManager();
		Query query = manager.createQuery(builder.toString());
		// Results are copied into a new ArrayList, so the iterator removal in getResult acts on
		// this copy and not on the list from getResultList.
		opcoes.addAll(query.getResultList());

		return opcoes;
	}

}
