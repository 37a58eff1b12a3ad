/*
 * Renders a named grid to an HTML string. A session-bound GridTableRender builds the table from
 * the data, and its grid and navigator fragments are wrapped in result and navigator divs. The
 * whole element is then serialised, and get() returns that string.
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

	public GridBuilder(String numControle, String nomeGrid, String tableManager) {
		this(new ArrayList(), numControle, nomeGrid, tableManager);
	}

	public GridBuilder(Collection dados, String numControle, String nomeGrid,
			String tableManager) {
		Map gridResult = null;

		// Build errors are printed and rethrown unchecked, keeping the cause.
		try {
			gridResult = build(dados, nomeGrid, numControle, tableManager);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		Element grid = new Element("div");
		grid.setAttribute("class", "grid");
		Element result = new Element("div");
		result.setAttribute("class", "result");
		result.setAttribute("id", "result-" + nomeGrid);
		// Fragments are looked up by "grid-" and "nav-" plus the grid name, e.g. grid-itens and
		// nav-itens for a grid named itens.
		result.addContent((String) gridResult.get("grid-" + nomeGrid));
		Element nav = new Element("div");
		nav.setAttribute("class", "navigator");
		nav.setAttribute("id", "navigator-" + nomeGrid);
		nav.addContent((String) gridResult.get("nav-" + nomeGrid));
		grid.addContent(result);
		grid.addContent(nav);

		// A write failure is only printed, leaving gridHtml null so get() throws.
		try {
			gridHtml = DynamicUtil.elementWriter(grid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Map build(Collection dados, String gridName, String codTela,
			String tableManager) throws Exception {
		GridTableRender grid = GridTableRender
				.getInstance(ThreadLocalWrapper.getSession());

		TableRenderer table = grid.buildGrid(dados, gridName, tableManager,
				true);

		// The table instance id is the grid name, the same name used to fetch the command result
		// below.
		table.setInstanceId(gridName);

		return grid.buildGridCommandRet(gridName);
	}

	public String get() throws Exception {
		if (gridHtml == null) {
			throw new Exception("Grid não foi iniciado!");
		}

		return gridHtml;
	}

}
