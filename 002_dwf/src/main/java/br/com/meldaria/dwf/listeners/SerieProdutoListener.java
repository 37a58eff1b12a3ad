/*
 * Loads product serial numbers from VGFSER with a native query, optionally filtered by the typed
 * search value on SERIE or SMARTCARD. The parameter mge.core.usar.smartcard.com.serie, read in
 * both loadCustomData and visitMetadata, decides whether SMARTCARD is filled on each row and
 * whether its column is kept alongside SERIE.
 */
package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SerieProdutoListener implements PesquisaSP.PesquisaListener {
	@Override
	public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {
	}

	@Override
	public void beforeLoad(CriterioPesquisa criterio) throws Exception {

	}

	@Override
	public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception {

		JdbcWrapper jdbc = null;
		boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
		Collection<DynamicVO> customData = new ArrayList<DynamicVO>();

		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT SERIE, SMARTCARD FROM VGFSER WHERE ");
			String fieldPesquisa = null;
			String valorPesquisa = null;

			// The value is bound to LIKE as given, with no wildcard appended; any field other than
			// SMARTCARD filters SERIE.
			if (!StringUtils.isEmpty(criterio.getValor())) {
				valorPesquisa = criterio.getValor();
				if ("SMARTCARD".equals(criterio.getCampoCriterio().getNome())) {
					fieldPesquisa = " AND SMARTCARD LIKE :VALORPESQUISA ";
				} else {
					fieldPesquisa = " AND SERIE LIKE :VALORPESQUISA ";
				}
			}
			String literalCriteria = criterio.getLiteralCriteria();
			// The query already ends with WHERE, so an empty criteria becomes 1 = 1 to give the
			// appended AND clause a left-hand side, e.g. WHERE 1 = 1 AND SERIE LIKE
			// :VALORPESQUISA.
			if (StringUtils.isEmpty(literalCriteria)) {
				literalCriteria = " 1 = 1 ";
			}
			if (StringUtils.isEmpty(fieldPesquisa)) {
				fieldPesquisa = literalCriteria;
			} else {
				fieldPesquisa = literalCriteria + fieldPesquisa;
			}
			sql.appendSql(fieldPesquisa);
			// The parameter is bound only when the clause that names it was appended.
			if (valorPesquisa != null) {
				sql.setNamedParameter("VALORPESQUISA", valorPesquisa);
			}
			ResultSet rset = sql.executeQuery();

			EntityDAO dao = dwfFacade.getDAOInstance("SerieProduto");
			DynamicVO vo;
			while (rset.next()) {

				// Each row gets a fresh default SerieProduto instance from the entity DAO.
				vo = (DynamicVO) dao.getDefaultValueObjectInstance();
				vo.setProperty("SERIE", rset.getString("SERIE"));
				// SMARTCARD is selected on every query but stored only when the parameter is on.
				if (utilSmartCard) {
					vo.setProperty("SMARTCARD", rset.getString("SMARTCARD"));
				}
				customData.add(vo);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return customData;
	}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
		boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
		Iterator<FieldMetadata> ite = fieldsMetadata.iterator();
		FieldMetadata metadata;
		while (ite.hasNext()) {

			metadata = ite.next();

			if (utilSmartCard) {
				if (!"SERIE".equals(metadata.getName()) && !"SMARTCARD".equals(metadata.getName())) {
					ite.remove();
				}
			} else {
				if (!"SERIE".equals(metadata.getName())) {
					ite.remove();
				}
			}

		}
	}
}
