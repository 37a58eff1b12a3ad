/*
 * Builds the TableElement behind each renderer or column setup in one of two ways: it is parsed
 * whole from the TableDataSource, or it is assembled from the TableTemplateModel's columns and
 * then reshaped by the user's saved XML through aplica. The static and dynamic variants of the
 * public methods differ only in which of these two builders they call. The setters turn a
 * TableSetup back into bare ColumnElements, apply them the same way, and write the whole table XML
 * back under the table's name and user. Every public call reads the data source again, so the
 * manager keeps no per-user state.
 */
package br.com.meldaria.mge.table.client;

import br.com.meldaria.mge.table.xml.ColumnElement;
import br.com.meldaria.mge.table.xml.SelectionColumnElement;
import br.com.meldaria.mge.table.xml.TableElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Makes TableRenderers and keeps the users' column setups. A static table is defined whole by its
 * TableDataSource; a dynamic table gets its columns from the TableTemplateModel, and the data
 * source keeps only the user's order, widths and hidden columns of it.
 */
public class TableManager {

	/**
	 * Relation of a dynamic table whose rows can be checked: it gets the selection column.
	 */
	public static final String ONE_TO_MANY = "oneToMany";

	/**
	 * Name given to the selection column that montaTabela adds for the ONE_TO_MANY relation.
	 */
	public static final String SELECTION_COLUMN_ID = "selection-column-id";

	/**
	 * Used only in the error messages, to say which manager lacks a table definition or a template
	 * model.
	 */
	private String name;

	private TableDataSource dataSource;

	/**
	 * null for a manager that serves only static tables; every dynamic method then fails in
	 * montaTabela.
	 */
	private TableTemplateModel templateModel;

	/**
	 * Passed as is to every TableRenderer made here, which reads all its cell values through it.
	 */
	private ColumnDataSource columnDataSource;

	public TableManager(String name, TableDataSource dataSource, TableTemplateModel templateModel, ColumnDataSource columnDataSource) {
		this.name = name;
		this.dataSource = dataSource;
		this.templateModel = templateModel;
		this.columnDataSource = columnDataSource;
	}

	public TableRenderer getTableRenderer(String tableName, int userId) throws Exception {
		return new TableRenderer(carregaTabela(tableName, userId), columnDataSource);
	}

	public TableRenderer getDynamicTableRenderer(String tableName, int userId) throws Exception {
		return getDynamicTableRenderer(tableName, null, userId);
	}

	public TableRenderer getDynamicTableRenderer(String tableName, String relation, int userId) throws Exception {
		return new TableRenderer(montaTabela(tableName, relation, userId), columnDataSource);
	}

	public TableSetup getTableSetup(String tableName, int userId) throws Exception {
		return buildSetup(carregaTabela(tableName, userId));
	}

	public void setTableSetup(TableSetup setup, int userId) throws Exception {
		salva(carregaTabela(setup.getTableName(), userId), setup, userId);
	}

	public TableSetup getDynamicTableSetup(String tableName, int userId) throws Exception {
		return buildSetup(montaTabela(tableName, null, userId));
	}

	public void setDynamicTableSetup(TableSetup setup, int userId) throws Exception {
		salva(montaTabela(setup.getTableName(), null, userId), setup, userId);
	}

	private TableElement carregaTabela(String tableName, int userId) throws Exception {
		String xml = dataSource.getTableDefinition(tableName, userId);
		if (xml == null) {
			throw new TableEngineException("Tabela '" + tableName + "' não definida no gerenciador '" + name + "'.");
		}
		return TableElement.parse(xml);
	}

	/**
	 * The selection column goes in before the template's columns, so it stays first. The saved
	 * XML, when present, can only reorder, resize and hide the template's columns, never add any,
	 * because aplica matches by name.
	 */
	private TableElement montaTabela(String tableName, String relation, int userId) throws Exception {
		if (templateModel == null) {
			throw new TableEngineException("Gerenciador '" + name + "' não monta tabelas dinâmicas.");
		}
		TableElement table = new TableElement(tableName);
		// Only the exact ONE_TO_MANY string adds the column; a null relation, as from the
		// two-argument overload and the setup methods, adds none.
		if (ONE_TO_MANY.equals(relation)) {
			SelectionColumnElement sel = new SelectionColumnElement();
			sel.setName(SELECTION_COLUMN_ID);
			table.addChild(sel);
		}
		for (Iterator ite = templateModel.getColumns(table, userId).iterator(); ite.hasNext();) {
			table.addChild((ColumnElement) ite.next());
		}
		String xml = dataSource.getTableDefinition(tableName, userId);
		if (xml != null) {
			aplica(table, TableElement.parse(xml).getColumns());
		}
		return table;
	}

	/**
	 * Puts the table's columns in the order of the given ones, with their widths and visibility;
	 * columns not given keep theirs, after them.
	 */
	private static void aplica(TableElement table, Collection colunas) {
		// Example: table columns A, B, C and given C, A. C and then A are moved out of resto,
		// leaving B, so the new order is C, A, B, after the selection column if any. A given name
		// with no match is skipped, and a name given twice matches only once because the matched
		// column has left resto.
		List resto = table.getColumns();
		List novos = new ArrayList();
		// The selection column is put back ahead of everything, since all children are cleared and
		// replaced by novos below.
		if (table.getSelectionColumn() != null) {
			novos.add(table.getSelectionColumn());
		}
		for (Iterator ite = colunas.iterator(); ite.hasNext();) {
			ColumnElement dada = (ColumnElement) ite.next();
			for (Iterator ite2 = resto.iterator(); ite2.hasNext();) {
				ColumnElement col = (ColumnElement) ite2.next();
				if (col.getName().equals(dada.getName())) {
					col.setWidth(dada.getWidth());
					col.setVisible(dada.isVisible());
					novos.add(col);
					ite2.remove();
					break;
				}
			}
		}
		novos.addAll(resto);
		// After this the children are exactly novos: the selection column, the matched columns,
		// then the unmatched ones in their old order.
		table.getChildren().clear();
		table.getChildren().addAll(novos);
	}

	private static TableSetup buildSetup(TableElement table) {
		Collection colunas = new ArrayList();
		for (Iterator ite = table.getColumns().iterator(); ite.hasNext();) {
			ColumnElement col = (ColumnElement) ite.next();
			// Default width: a column with a size in characters gets min(size, 80) characters at
			// pixelsPerChar, otherwise its current width. For example, size 100 at 7 pixels per
			// char gives 560. The minimum width passed is always three characters' worth.
			int padrao = col.getSize() > 0 ? Math.min(80, col.getSize()) * table.getPixelsPerChar() : col.getWidth();
			colunas.add(new ColumnSetup(col.getName(), col.getTitle(), col.getWidth(), padrao, 3 * table.getPixelsPerChar(), col.isVisible()));
		}
		return new TableSetup(table.getName(), colunas);
	}

	/**
	 * Only the name, the width and the visibility (the setup's selected flag) travel back.
	 * Everything else saved is the table as carregaTabela or montaTabela built it, so for a
	 * dynamic table the template's columns are written out too.
	 */
	private void salva(TableElement table, TableSetup setup, int userId) throws Exception {
		Collection colunas = new ArrayList();
		for (Iterator ite = setup.getColumnSetup().iterator(); ite.hasNext();) {
			ColumnSetup cs = (ColumnSetup) ite.next();
			ColumnElement col = new ColumnElement();
			col.setName(cs.getName());
			col.setWidth(cs.getWidth());
			col.setVisible(cs.isSelected());
			colunas.add(col);
		}
		aplica(table, colunas);
		dataSource.saveTableDefinition(table.getName(), userId, table.toXml());
	}
}
