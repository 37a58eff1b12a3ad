/*
 * Creates, stores and renders table renderers held in the HTTP session. iniciaTableRender asks the
 * "mge-core" table manager for a renderer for a table and user, loads the rows into it, tags it
 * with the bean name and stores it in a session map keyed by table name. getTableRenderer later
 * fetches it by that name, and buildGrid packs a renderer's output and page navigator into a map
 * for the view.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.mge.table.client.TableManager;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.MGETable;
import br.com.meldaria.mge.table.mbean.TableData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class TableRenderManager {

	public final static String NOME_TABLE_RENDER_SESSION = "TableRenderer";

	public final static String NOME_FORWARD = "fw";
	public final static String NOME_BEAN = "nbean";
	public final static String NOME_TABELA = "tabela";
	public final static String NOME_PAGE = "page";

	public static void setTableRenderer(TableRenderer tabRender, String nomeTabela) throws Exception {
		HttpSession session = ThreadLocalWrapper.getRequest().getSession();

		Map mapRender = null;
		// getMapTableRender signals a missing session map by throwing, so the catch starts an
		// empty map here.
		try {
			mapRender = getMapTableRender();
		} catch (Exception e) {
			mapRender = new HashMap();
		}

		mapRender.put(nomeTabela, tabRender);

		// The map is set on the session on every call, so a newly created map gets stored.
		session.setAttribute(NOME_TABLE_RENDER_SESSION, mapRender);
	}

	public static TableRenderer getTableRenderer(String nomeTabela) throws Exception {
		Map mapRender = getMapTableRender();
		return getTableRendererFromMap(mapRender, nomeTabela);
	}

	public static void iniciaTableRender(String nomeTable, String nomeBean, Collection dados) throws Exception {
		// Passes the logged-in user's ID, as an int, as the user code.
		iniciaTableRender(nomeTable, nomeBean, dados, DynamicUtil.getUsuarioLogado().getUserID().intValue());
	}

	public static void iniciaTableRender(String nomeTable, String nomeBean, Collection dados, int codUsuarioLogado)
			throws Exception {

		try {
			TableManager tableManager = MGETable.getInstance().getTableManager("mge-core");
			TableRenderer tableRenderer = tableManager.getTableRenderer(nomeTable, codUsuarioLogado);
			TableData tableData = new TableData();
			tableData.setData(dados);
			tableRenderer.setTableData(tableData);
			tableRenderer.putProperty(NOME_BEAN, nomeBean);

			// Storing replaces any earlier renderer kept under the same table name in this
			// session.
			setTableRenderer(tableRenderer, nomeTable);
		} catch (Exception e) {
			// The trace is printed and the same exception rethrown, so callers still see the
			// failure.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Throws rather than returning null when no renderer has been stored in this session yet.
	 */
	private static Map getMapTableRender() throws Exception {
		HttpSession session = ThreadLocalWrapper.getSession();
		Object objMapRender = session.getAttribute(NOME_TABLE_RENDER_SESSION);

		Map mapRender = null;
		if (objMapRender == null) {
			throw new Exception("Informações de renders não encontrado.");
		}
		mapRender = (Map) objMapRender;
		return mapRender;
	}

	/**
	 * A missing table name throws with that name in the message instead of returning null.
	 */
	private static TableRenderer getTableRendererFromMap(Map mapRender, String nomeTabela) throws Exception {
		Object objRenderer = mapRender.get(nomeTabela);

		TableRenderer tabRenderer = null;
		if (objRenderer == null) {
			throw new Exception("Renderer da tabela: " + nomeTabela + " não encontrado.");
		}
		tabRenderer = (TableRenderer) objRenderer;
		return tabRenderer;
	}

	public static Map buildGrid(String tabela, TableRenderer render) throws Exception {
		Map result = new HashMap();
		// Keys carry the table name, e.g. table "itens" gives "grid-itens" and "nav-itens", so
		// entries for different tables do not collide.
		result.put("grid-" + tabela, render.getOutput());
		result.put("nav-" + tabela, render.getPageNavigator());
		return result;
	}
}
