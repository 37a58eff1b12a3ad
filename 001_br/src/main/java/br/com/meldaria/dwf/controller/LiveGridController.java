package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.mge.table.client.TableRenderer;

import java.util.HashMap;
import java.util.Map;

import uk.ltd.getahead.dwr.WebContext;

/**
 * Each method returns a map keyed by "idGrid", which lets the page find which grid the answer
 * belongs to.
 */
public class LiveGridController {

    public Map setOrderingColumn(String idTela, int viewPortSize,int currentScrollTop, int lineHeight, String columnName)
            throws Exception {
        TableRenderer tableRenderer = getTableRenderer(idTela);
        //Define a coluna de ordenação.
        tableRenderer.setOrderingColumn(columnName);
        //Map para "returnar" as informações para a tela
        Map returnMap = new HashMap();

        //Seta o idTela, que identifica a grid na tela.
        returnMap.put("idGrid",idTela);

        //Retorna o conteúdo renderizado do Live Grid.
        returnMap.put("content", tableRenderer.getOutput(viewPortSize,currentScrollTop,lineHeight));
        return returnMap;

    }


    public Map getDataTable(String idTela, int viewPortSize,int currentScrollTop, int lineHeight)throws Exception {
        TableRenderer tableRenderer = getTableRenderer(idTela);
        //Map para "returnar" as informações para a tela
        Map returnMap = new HashMap();

        //Seta o idTela, que identifica a grid na tela.
        returnMap.put("idGrid",idTela);

        //Retorna o conteúdo renderizado do Live Grid.
        returnMap.put("content", tableRenderer.renderLiveGridDataTable(viewPortSize,currentScrollTop,lineHeight));
        return returnMap;
    }

    public Map selectRow(String idTela,int rowIndex,String rowId) throws Exception {
        TableRenderer tableRenderer = getTableRenderer(idTela);
        //Informa qual linha foi selecionada
        tableRenderer.setSelectedRow(rowIndex);

        //Map para "returnar" as informações para a tela
        Map returnMap = new HashMap();

        //Seta o idTela, que identifica a grid na tela.
        returnMap.put("idGrid",idTela);

        //Seta o id do elemento que deve ser exibido como selecionado
        returnMap.put("rowId",rowId);
        return returnMap;
    }

    public Map getViewPorts(String idTela,int[] viewPorts,int[] removeViewPorts, int initViewPort, int endViewPort)throws Exception {
        TableRenderer tableRenderer = getTableRenderer(idTela);

        //Map para "returnar" as informações para a tela
        Map returnMap = new HashMap();

        //Seta o idTela, que identifica a grid na tela.
        returnMap.put("idGrid", idTela);

        //Retorna para tela o start e o end do ViewPort.
        returnMap.put("initViewPort", String.valueOf(initViewPort));
        returnMap.put("endViewPort", String.valueOf(endViewPort));

        //Retorna para tela o limite superior e inferior dos ViewPorts.
        returnMap.put("topLimit", String.valueOf(tableRenderer.getLiveGridTopLimit(initViewPort)));
        returnMap.put("bottomLimit", String.valueOf(tableRenderer.getLiveGridBottomLimit(endViewPort)));

        //Renderiza os viewports a serem adicionados
        for (int i = 0; i < viewPorts.length; i++) {
            int vpNumber = viewPorts[i];
            returnMap.put("viewPort_"+idTela+"_"+vpNumber, tableRenderer.renderLiveGridViewPort("tela:" + idTela, vpNumber, false,false));
        }

        //Renderiza os viewports a serem removidos
        for (int i=0;i<removeViewPorts.length;i++){
            int vpNumber=removeViewPorts[i];
            // Removed viewports use the same key pattern as added ones. For example, idTela "abc"
            // and vpNumber 3 give "viewPort_abc_3", so a number in both arrays ends with the
            // removal entry. Here the renderer gets idTela without the "tela:" prefix and true as
            // the last flag.
            returnMap.put("viewPort_"+idTela+"_"+vpNumber, tableRenderer.renderLiveGridViewPort(idTela, vpNumber, false,true));
        }
        return returnMap;
    }

    private TableRenderer getTableRenderer(String idTela) throws Exception {
        // The DWR context is bound to the thread first, so the session used to find the renderer
        // is the current request's.
        WebContext webContext = DWRController.setThreadLocalContext();
        return GridTableRender.getInstance(webContext.getSession()).getTableRender(idTela);
    }


}
