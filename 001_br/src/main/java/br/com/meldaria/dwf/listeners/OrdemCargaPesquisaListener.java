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

/**
 * Listener da tela de pesquisa de OrdemCarga.
 * 
 */
public class OrdemCargaPesquisaListener implements PesquisaSP.PesquisaListener {

	/**
	 * Nenhum processamento antes da execução.
	 * 
	 * @param criterio
	 *            Critérios da pesquisa
	 */
	public void beforeExecute(CriterioPesquisa criterio) throws Exception {

	}

	/**
	 * Nenhum processamento sobre o resultado.
	 * 
	 * @param data
	 *            Dados do result
	 */
	public void processResult(Collection data) throws Exception {

	}

	/**
	 * Possibilita a alteração do CriterioPesquisa. Ex: para adicionar uma
	 * restrição de valor para um campo.
	 * 
	 * @param criterio
	 *            Critérios da pesquisa
	 */
	@Override
	public void beforeLoad(CriterioPesquisa criterio) throws Exception {

	}

	/**
	 * Permite a alteracao da lista de resultado da pesquisa após a execução da
	 * query.
	 * 
	 * @param result
	 *            Resultado da Pesquisa
	 * @param criterio
	 *            Critérios da pesquisa
	 */
	@Override
	public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception {

	}

	/**
	 * Ajusta os metadados da pesquisa, mantendo apenas ORDEMCARGA e a PLACA do
	 * veículo.
	 * 
	 * @param fieldsMetadata
	 *            Metadados da pesquisa
	 */
	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {

		DWFUtilsFacade utilsFacade = ServiceUtils.getDWFUtilsFacade();

		// Busca do campo PLACA da Ordem de Carga referente ao veículo e não do campo
		// equivalente da tabela de Ordem de Carga.
		FieldMetadata field = utilsFacade.getCampo("Veiculo", "PLACA");
		field.setDescription(field.getDescription());
		fieldsMetadata.add(field);

		Iterator<FieldMetadata> ite = fieldsMetadata.iterator();

		while (ite.hasNext()) {
			FieldMetadata metadata = ite.next();

			if ((!StringUtils.isEmpty(metadata.getName())) && ("ORDEMCARGA-PLACA".indexOf(metadata.getName()) >= 0)) {
				continue;
			}

			ite.remove();
		}

	}

	/**
	 * Retorna as informações customizadas
	 * 
	 * @param criterio
	 *            Critérios da pesquisa
	 */
	@Override
	public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception {

		JdbcWrapper jdbc = null;
		Collection<DynamicVO> customData = new ArrayList<DynamicVO>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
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
				if (campo.getTipo().equalsIgnoreCase("S")) {
					valor = valor + '%';
					operador = "like";
				} else {
					operador = "=";
				}

				String alias = "PLACA".equalsIgnoreCase(campo.getNome()) ? "VEI" : "ORD";
				sql.appendSql(String.format("AND UPPER(%s.%s) %s UPPER(:%s) ", alias, campo.getNome(), operador, campo.getNome()));

				sql.setNamedParameter(campo.getNome(), valor);
			}

			sql.appendSql("ORDER BY 1 ");

			ResultSet rset = sql.executeQuery();
			DynamicVO baseVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("OrdemCarga");
			while (rset.next()) {
				// clona o protótipo vindo da entity facade
				DynamicVO dynamicVO = baseVO.buildClone();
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

}
