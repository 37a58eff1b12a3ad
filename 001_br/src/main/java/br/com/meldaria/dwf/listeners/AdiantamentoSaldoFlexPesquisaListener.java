/*
 * Builds the search results for advance records with its own native SQL join of TGFASA and TGFVEN,
 * instead of the default load. loadCustomData opens a Jape session and adds a filter when the
 * criterion has a value. It turns each row into a clone of the AdiantamentoSaldoFlex default value
 * object, with the seller entity looked up by key. The session is closed in finally, whether the
 * query succeeds or throws. The other three hooks do nothing.
 */
package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class AdiantamentoSaldoFlexPesquisaListener implements PesquisaSP.PesquisaListener{

	@Override
	public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {
		
	}

	@Override
	public void beforeLoad(CriterioPesquisa criterio) throws Exception {
		
	}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
		
	}

	@Override
	public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception {

		// Declared outside the try so the finally block can close the session opened at the start
		// of the try.
		JapeSession.SessionHandle hnd = null;
		DWFCRUDFacade crudFacade = null;
		Collection<DynamicVO> result = new ArrayList<DynamicVO>();

		try {
			hnd = JapeSession.open();
			
			crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
			StringBuffer sqlBuffer = new StringBuffer();
			Collection<Object> sqlParams = new ArrayList<Object>();
			String customWhere = "";
			// getEmptyAsNull treats an empty value as absent, so with no typed value every row
			// with SEQUENCIA 0 is listed.
			if (StringUtils.getEmptyAsNull(criterio.getValor()) != null) {
				String valor = criterio.getValor();
				String operador;
				// Type "S" fields get prefix matching: "JO" becomes "JO%" and is compared with
				// like. Other types use equality, and both sides are upper-cased.
				if (criterio.getCampoCriterio().getTipo().equalsIgnoreCase("S")) {
					valor = valor + '%';
					operador = "like";
				} else {
					operador = "=";
				}
				// Fields of TGFASA are qualified with ASA; a field of any other table gets VEN.
				String aliasTabela = (criterio.getCampoCriterio().getNomeTabela().equalsIgnoreCase("TGFASA") ? "ASA" : "VEN");
				// valor informado é passado como parâmetro da consulta
				customWhere = String.format(" AND UPPER(%s.%s) %s UPPER(?) ", aliasTabela,
						criterio.getCampoCriterio().getNome(), operador);
				// The only parameter, matching the single ? in customWhere. The list stays empty
				// when there is no filter.
				sqlParams.add(valor);
			}
			sqlBuffer.append("SELECT ASA.NUADIANT ");
			sqlBuffer.append(", ASA.CODVEND ");
			sqlBuffer.append(", ASA.VALOR ");
			sqlBuffer.append(", ASA.DTADIAN ");
			sqlBuffer.append(", VEN.APELIDO ");
			sqlBuffer.append(", ASA.SEQUENCIA ");
			sqlBuffer.append("FROM TGFASA ASA ");
			sqlBuffer.append(", TGFVEN VEN ");
			// Only sequence-zero rows are listed, each joined to its seller by CODVEND.
			sqlBuffer.append("WHERE ASA.SEQUENCIA = 0 ");
			sqlBuffer.append("AND ASA.CODVEND = VEN.CODVEND ");
			// customWhere starts and ends with a space so it joins the fixed SQL cleanly; it is
			// empty when there is no filter.
			sqlBuffer.append(customWhere);
			sqlBuffer.append("ORDER BY ASA.NUADIANT DESC ");
			
			// Each row comes back as an Object[] in SELECT column order, which the indices used
			// below depend on.
			Collection<Object[]> adiantamentosSaldoFlex = crudFacade.runNativeSelect(sqlBuffer.toString(), sqlParams, 0);
			
			if (!adiantamentosSaldoFlex.isEmpty()) {
				// Fetched once and cloned for each row, so every result starts from the entity's
				// default values.
				DynamicVO baseVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("AdiantamentoSaldoFlex");
				EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				Iterator<Object[]> ite = adiantamentosSaldoFlex.iterator();
				while (ite.hasNext()) {
					Object[] adiantamentoSaldoFlex = ite.next();
					
					DynamicVO dynamicVO = baseVO.buildClone();
					// Transient properties are allowed so that properties such as Vendedor can be
					// set on the clone.
					dynamicVO.setAceptTransientProperties(true);
					dynamicVO.setProperty("NUADIANT"   , adiantamentoSaldoFlex[0]);
					dynamicVO.setProperty("CODVEND"    , adiantamentoSaldoFlex[1]);
					dynamicVO.setProperty("VALOR"      , adiantamentoSaldoFlex[2]);
					dynamicVO.setProperty("DTADIAN"    , adiantamentoSaldoFlex[3]);
					// Vendedor gets the seller entity found by the CODVEND value at index 1, one
					// lookup per row.
					dynamicVO.setProperty("Vendedor"   , EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor", adiantamentoSaldoFlex[1]));
					dynamicVO.setProperty("SEQUENCIA"  , adiantamentoSaldoFlex[5]);
					result.add(dynamicVO);
				}
				return result;
			}
		} finally {
			JapeSession.close(hnd);
		}
		// Reached when the query returns no rows, so the caller gets an empty list rather than
		// null.
		return result;
	
	}

}
