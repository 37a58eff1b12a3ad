/*
 * Static helpers that fill a screen's grid in the session-scoped GridTableRender and return the
 * map built by buildGridCommandRet for the client. carregaDadosGrid runs the screen's filter,
 * stores the rows as request attribute "dados", and makes the first row the TelaBean's current
 * record. carregaGridVazio builds an empty grid, and carregaGridVirtual builds one from the CRUD
 * facade's virtual-datasource rows. Session and request come from ThreadLocalWrapper, so these
 * methods must run on a thread where it has been set.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.FiltroBean;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GridTelaPrincipal {

	@SuppressWarnings("unchecked")
	public static Map carregaDadosGrid(TelaBean telaBean) throws Exception {
		FiltroBean filtroBean = telaBean.getFiltroBean();
		BigDecimal codigoTela = telaBean.getCodigoTela();
		DWFFilterFacade filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());
		Collection dados = null;
		boolean isChangeRow = false;
		Map camposFiltro = filtroBean.getVarsFiltroTela();
		// Both branches call aplicarFiltro with the same parameters and field map, passing a null
		// descriptor when there is none. The branch adds only the log line.
		if (filtroBean.getFilterDescriptor() != null) {
			DynamicLog.getLog().info(
					new StringBuilder("aplicando filtro: ").append(filtroBean.getFilterDescriptor().getIndex()).append(
							" p: ").append(filtroBean.getValoresParametros()).toString());

			dados = filtroTelaFacade.aplicarFiltro(codigoTela, filtroBean.getFilterDescriptor(), filtroBean
					.getValoresParametros(), camposFiltro);
		} else {
			dados = filtroTelaFacade.aplicarFiltro(codigoTela, null, filtroBean.getValoresParametros(), camposFiltro);

		}

		ThreadLocalWrapper.getRequest().setAttribute("dados", dados);

		DynamicLog.getLog().info(
				new StringBuilder("dados encontrados: ").append(dados.size()).toString());
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		// The three-argument buildGrid is called with false here; carregaGridVazio uses the
		// two-argument form.
		TableRenderer tableRender = grid.buildGrid(dados, codigoTela.toString(), false);
		TableData tableData = tableRender.getTableData();
		// When rows exist, the first becomes current in both renderer and bean, and isChangeRow
		// adds a positioning entry below. With no rows, the bean's current record is set to null.
		if (tableData.getData().size() > 0) {
			DynamicVO voGridCorrente = (DynamicVO) tableData.getRowByIndex(0);
			tableRender.setCurrentRow(voGridCorrente.getPrimaryKey());
			tableRender.setSelectedRow(0);
			telaBean.setDynamicVO(voGridCorrente);
			isChangeRow = true;
		} else {
			telaBean.setDynamicVO(null);
		}

		Map retCommand = grid.buildGridCommandRet(codigoTela.toString());
		if (isChangeRow) {
			// For screen 122 this adds the key "posicionarLinha-Tela:122" with the value
			// "tela:122_0", which points at row 0.
			retCommand.put(new StringBuilder("posicionarLinha-Tela:").append(codigoTela.toString()).toString(),
					new StringBuilder("tela:").append(codigoTela.toString()).append("_0").toString());
		}
		DynamicLog.getLog().info(new StringBuilder("TelaGrid: ").append(codigoTela).toString());

		return retCommand;
	}

	@SuppressWarnings("unchecked")
	public static Map carregaGridVazio(ControleTelaVO controleTelaVO) throws Exception {

		TelaVO telaVO = (TelaVO) controleTelaVO.getSubControle();
		// A screen without an instance number gets an empty map, and no grid is built.
		if (telaVO.getNumeroInstancia() == null) {
			return new HashMap();
		}
		BigDecimal codigoTela = controleTelaVO.getNumero();
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		grid.buildGrid(new ArrayList(), codigoTela.toString());
		return grid.buildGridCommandRet(codigoTela.toString());
	}

	@SuppressWarnings("unchecked")
	public static Map carregaGridVirtual(TelaBean telaBean) throws Exception {
		BigDecimal codigoTela = telaBean.getCodigoTela();
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
		grid.buildGrid(facade.getVirtualDatasourceRows(codigoTela), codigoTela.toString(), false);
		return grid.buildGridCommandRet(codigoTela.toString());
	}

}
