/*
 * Serves live-grid operations called through DWR. Each method finds the TableRenderer registered
 * for idTela in the caller's session, acts on it, and returns a map the client reads by key. Every
 * reply carries idGrid so the page can route it to the right grid; content, rowId or per-viewport
 * HTML come alongside.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.mge.table.client.TableRenderer;

import java.util.HashMap;
import java.util.Map;

import uk.ltd.getahead.dwr.WebContext;

public class LiveGridController {

	/**
	 * Sets the sort column, then renders output for the given viewport size, scroll offset and
	 * line height in the same call.
	 */
	public Map setOrderingColumn(String idTela, int viewPortSize, int currentScrollTop, int lineHeight, String columnName) throws Exception {

		TableRenderer tableRenderer = getTableRenderer(idTela);
		tableRenderer.setOrderingColumn(columnName);

		Map returnMap = new HashMap();
		returnMap.put("idGrid", idTela);
		returnMap.put("content", tableRenderer.getOutput(viewPortSize, currentScrollTop, lineHeight));

		return returnMap;
	}

	public Map getDataTable(String idTela, int viewPortSize, int currentScrollTop, int lineHeight) throws Exception {

		TableRenderer tableRenderer = getTableRenderer(idTela);

		Map returnMap = new HashMap();
		returnMap.put("idGrid", idTela);
		returnMap.put("content", tableRenderer.renderLiveGridDataTable(viewPortSize, currentScrollTop, lineHeight));

		return returnMap;
	}

	/**
	 * Records rowIndex on the renderer; rowId is only echoed back, not checked against the index.
	 */
	public Map selectRow(String idTela, int rowIndex, String rowId) throws Exception {

		TableRenderer tableRenderer = getTableRenderer(idTela);
		tableRenderer.setSelectedRow(rowIndex);

		Map returnMap = new HashMap();
		returnMap.put("idGrid", idTela);
		returnMap.put("rowId", rowId);

		return returnMap;
	}

	/**
	 * The limits are computed from init and end and sent as strings. Each viewport key has the
	 * form viewPort_<idTela>_<n>; for example, idTela 7 and n 3 give viewPort_7_3.
	 */
	public Map getViewPorts(String idTela, int[] viewPorts, int[] removeViewPorts, int init, int end) throws Exception {

		TableRenderer tableRenderer = getTableRenderer(idTela);

		Map returnMap = new HashMap();
		returnMap.put("idGrid", idTela);
		returnMap.put("initViewPort", String.valueOf(init));
		returnMap.put("endViewPort", String.valueOf(end));
		returnMap.put("topLimit", String.valueOf(tableRenderer.getLiveGridTopLimit(init)));
		returnMap.put("bottomLimit", String.valueOf(tableRenderer.getLiveGridBottomLimit(end)));


		for (int i = 0; i < viewPorts.length; i++) {
			int vpNumber = viewPorts[i];
			// the rows keep the grid's ids (tela:<idTela>_<row>); the view port takes the reply key's id
			String viewPort = tableRenderer.renderLiveGridViewPort("tela:" + idTela, vpNumber, false, false);
			returnMap.put("viewPort_" + idTela + "_" + vpNumber, viewPort.replaceFirst("^<div id=\"viewPort_tela:", "<div id=\"viewPort_"));
		}

		// These use the same keys as the loop above, so a number present in both arrays ends with
		// this loop's output. Here idTela is passed without the tela: prefix.
		for (int i = 0; i < removeViewPorts.length; i++) {
			int vpNumber = removeViewPorts[i];
			returnMap.put("viewPort_" + idTela + "_" + vpNumber, tableRenderer.renderLiveGridViewPort(idTela, vpNumber, false, true));
		}

		return returnMap;
	}

	/**
	 * Binds the DWR WebContext to the thread first, then looks the renderer up in the
	 * GridTableRender held for that session.
	 */
	private TableRenderer getTableRenderer(String idTela) throws Exception {
		WebContext webContext = DWRController.setThreadLocalContext();
		return GridTableRender.getInstance(webContext.getSession()).getTableRender(idTela);
	}

}
