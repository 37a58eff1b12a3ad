/*
 * Applies the values typed into a filter panel to a screen's grid and returns the redrawn grid. It
 * first builds a map from attribute name to value out of the fields in the request's DataWrapper,
 * using each control's "filteringAttribute" property as the key when present and the field name
 * otherwise. It then finds the grid's renderer through the "grid" identifier and gives its table
 * data a new DWFTableFilter over that map. After a refresh it returns the grid output, and any
 * failure is wrapped in a CommandException.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.filter.DWFTableFilter;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PanelFilterDetailCommand implements Command {

    /* (non-Javadoc)
     * @see br.com.meldaria.dwf.controller.command.Command#execute(br.com.meldaria.dwf.controller.command.CommandContext, java.util.Map)
     */
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();

        String identificadorGrid = (String) data.get("grid");
        DataWrapper dataWrapper = (DataWrapper) data.get("dataWrapper");

        Map mapCamposTela = new HashMap();

        try {
            // idTela must be a decimal string; a missing or malformed value surfaces as a
            // CommandException from the catch below.
            TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(new BigDecimal((String) data.get("idTela")));

            Iterator iter = dataWrapper.getCamposTela().iterator();
            while (iter.hasNext()) {
                ValorCampoTela element = (ValorCampoTela) iter.next();

                // não levar em conta seção/seção repetitiva ?
                String viewId = telaBean.getControleView().getViewIDByControle(element.getVo().getNumeroControle());
                ControleTelaVO controleVoCampo = telaBean.getControleView().getControleByViewID(viewId);
                PropriedadeControleVO propFilteringPropVO = controleVoCampo.getPropriedades("filteringAttribute");
                String nomeAttributo = element.getVo().getCampo().getNome();

                if (propFilteringPropVO != null) {
                    // When "filteringAttribute" is set, its value replaces the field name as the
                    // key; two fields with the same key leave only the later value.
                    nomeAttributo = propFilteringPropVO.getValor();
                }

                mapCamposTela.put(nomeAttributo, element.getValue());

            }

            ControleTelaVO controleTelaVO = FormManagerImpl.getInstance().carregaControleVO(identificadorGrid);
            GridTelaVO gridVO = (GridTelaVO) (controleTelaVO.getSubControle());

            GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
            TableRenderer tableRenderer = grid.getTableRender(gridVO.getNumeroControleApres().toString());
            
            TableData tableData = tableRenderer.getTableData();

            DWFTableFilter filter = (DWFTableFilter) tableData.getFilter();
            
            // The filter is rebuilt only from this panel's values, so nothing from an earlier
            // filter is kept.
            filter = new DWFTableFilter(mapCamposTela);
            
            tableData.setFilter(filter);

            // The filter is set before refreshData so the reloaded rows use it.
            tableData.refreshData();

            // The presentation control number is the same key used above to fetch the renderer.
            commandResponse.addData(grid.buildGridCommandRet(gridVO.getNumeroControleApres().toString()));

        } catch (Exception e) {
            throw CommandException.build(e);
        }

        return commandResponse;
    }

}
