/*
 * Builds the HTML for a data grid. build asks the session's GridTableRender to lay out the rows
 * and returns a map of HTML fragments. The constructor wraps the grid and navigator fragments in
 * nested divs and serialises them, and get then hands out that HTML.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.mge.table.client.TableRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class GridBuilder {

    private String gridHtml;

    public GridBuilder(final String numControle, String nomeGrid, String tableManager) {
	// With no rows given, the grid is built from an empty list.
	this(new ArrayList(), numControle, nomeGrid, tableManager);
    }

    public GridBuilder(Collection dados, final String numControle, String nomeGrid, String tableManager) {
	Map gridResult = null;
	// Build errors are printed and rethrown unchecked, keeping the cause.
	try {
	    gridResult = GridBuilder.build(dados, nomeGrid, numControle, tableManager);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e);
	}
	final Element grid = new Element("div");
	grid.setAttribute("class", "grid");
	final Element result = new Element("div");
	result.setAttribute("class", "result");
	result.setAttribute("id", new StringBuilder("result-").append(nomeGrid).toString());
	// The map is keyed by prefix and grid name, for example grid-clientes and nav-clientes for
	// grid name clientes; a missing key passes null to addContent.
	result.addContent((String) gridResult.get(new StringBuilder("grid-").append(nomeGrid).toString()));

	final Element nav = new Element("div");
	nav.setAttribute("class", "navigator");
	nav.setAttribute("id", new StringBuilder("navigator-").append(nomeGrid).toString());
	nav.addContent((String) gridResult.get(new StringBuilder("nav-").append(nomeGrid).toString()));

	grid.addContent(result);
	grid.addContent(nav);

	try {
	    // A serialisation failure is only printed, leaving gridHtml null so that get throws.
	    gridHtml = DynamicUtil.elementWriter(grid);
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    public static Map build(Collection dados, String gridName, String codTela, String tableManager) throws Exception {
	GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
	TableRenderer table = grid.buildGrid(dados, gridName, tableManager, true);
	// The grid name serves as both the table's instance id and the key for the returned fragments.
	table.setInstanceId(gridName);
	return grid.buildGridCommandRet(gridName);
    }

    public String get() throws Exception {
	if (gridHtml == null)
	    throw new Exception("Grid não foi iniciado!");

	return gridHtml;
    }

}
