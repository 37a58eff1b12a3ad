/*
 * Static helpers that build the grid payload for a screen in three cases: from filtered data,
 * empty, or from a virtual datasource. carregaDadosGrid runs the screen's filter through the
 * session's filter facade and renders the result in the session GridTableRender. It then selects
 * the first row, stores it as the TelaBean's current record, and returns the grid command map.
 * carregaGridVazio renders an empty grid, and carregaGridVirtual renders the rows the CRUD facade
 * supplies for the screen. All three read the session through ThreadLocalWrapper, so it must be
 * set for the current request.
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
    public static Map carregaDadosGrid( TelaBean telaBean ) throws Exception {
        FiltroBean filtroBean = telaBean.getFiltroBean();
        BigDecimal codigoTela = telaBean.getCodigoTela();
        DWFFilterFacade filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());
        Collection dados = null;
        boolean isChangeRow = false;
        Map camposFiltro = filtroBean.getVarsFiltroTela();
        // With no filter descriptor the same facade call is made with null, and the stored
        // parameter values and screen filter variables are still passed.
        if(filtroBean.getFilterDescriptor()!=null) {
            DynamicLog.getLog().info("aplicando filtro: " + filtroBean.getFilterDescriptor().getIndex() + " p: " + filtroBean.getValoresParametros());
            dados = filtroTelaFacade.aplicarFiltro(codigoTela, filtroBean.getFilterDescriptor(), filtroBean.getValoresParametros(), camposFiltro);
        } else {
            dados = filtroTelaFacade.aplicarFiltro(codigoTela, null, filtroBean.getValoresParametros(), camposFiltro);
        }
        // The raw filter result is also exposed to the request as attribute "dados".
        ThreadLocalWrapper.getRequest().setAttribute("dados", dados);
        DynamicLog.getLog().info("dados encontrados: " + dados.size());
        GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
        TableRenderer tableRender = grid.buildGrid(dados, codigoTela.toString(), false);
        TableData tableData = tableRender.getTableData();
        // When there is at least one row, row 0 becomes the current row, the selected row and the
        // bean's record. Otherwise the bean's record is set to null so a record from an earlier
        // load does not remain.
        if(tableData.getData().size() > 0) {
            DynamicVO voGridCorrente = (DynamicVO) tableData.getRowByIndex(0);
            tableRender.setCurrentRow(voGridCorrente.getPrimaryKey());
            tableRender.setSelectedRow(0);
            telaBean.setDynamicVO(voGridCorrente);
            isChangeRow = true;
        } else {
            telaBean.setDynamicVO(null);
        }
        Map retCommand = grid.buildGridCommandRet(codigoTela.toString());
        if(isChangeRow) {
            // The extra entry points at row 0 of this screen. For screen 122, the key
            // "posicionarLinha-Tela:122" maps to "tela:122_0", using the row-id form whose suffix
            // after the last underscore is the row index.
            retCommand.put("posicionarLinha-Tela:" + codigoTela.toString(), "tela:" + codigoTela.toString() + "_0");
        }
        DynamicLog.getLog().info("TelaGrid: "  + codigoTela);
        return retCommand;
    }

    public static Map carregaGridVazio(ControleTelaVO controleTelaVO) throws Exception {
        TelaVO telaVO = (TelaVO)controleTelaVO.getSubControle();
        // sem instância definida não há grid a montar
        if(telaVO.getNumeroInstancia()==null) return new HashMap();
        BigDecimal codigoTela = controleTelaVO.getNumero();
        GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
        // An empty ArrayList is rendered, so the returned map describes this screen's grid with no
        // rows.
        grid.buildGrid(new ArrayList(), codigoTela.toString());
        return grid.buildGridCommandRet(codigoTela.toString());
    }

    public static Map carregaGridVirtual(TelaBean telaBean) throws Exception {
        BigDecimal codigoTela = telaBean.getCodigoTela();
        GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
        DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
        // Unlike carregaDadosGrid, no row is selected and the TelaBean's record is left untouched.
        grid.buildGrid(facade.getVirtualDatasourceRows(codigoTela), codigoTela.toString(), false);
        return grid.buildGridCommandRet(codigoTela.toString());
    }

}
