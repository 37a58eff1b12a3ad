/*
 * Holds one grid's view state over a TableElement and turns it into HTML or a PDF; that state is
 * its data, page, selected row, ordering and checked row ids. Cell values come from the
 * ColumnDataSource by the column's fields and are shown through the column's renderer or as a
 * checkbox. Ordering sorts the TableData, and paging, fragments, live-grid ranges and the PDF then
 * read rows by index from it. Page size comes from the table definition; when that is 0 or less,
 * the whole data set forms one page. setTableData resets paging, selection and checks, so it must
 * come before any page or row call meant for the new data.
 */
package br.com.meldaria.mge.table.client;

import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.mge.table.xml.ColumnElement;
import br.com.meldaria.mge.table.xml.SelectionColumnElement;
import br.com.meldaria.mge.table.xml.TableElement;

import com.meldaria.util.ClasspathUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Shows a TableData through a TableElement: pages (1-based), ordering, the selected row of the
 * page, the checked rows, and the HTML of the grid, of its page navigator and of live-grid view
 * ports. Rows are &lt;tr id="instanceId_index"&gt; with the index in the whole data set; header
 * cells carry column="NAME"; navigator links carry page="N".
 */
public class TableRenderer implements Serializable {

	private TableElement table;

	private ColumnDataSource columnDataSource;

	/**
	 * Starts empty so that paging and rendering work before any data is set.
	 */
	private TableData tableData = new TableData();

	/**
	 * Defaults to the table name; it becomes the id of the HTML table and the prefix of every row
	 * id.
	 */
	private String instanceId;

	private int currentPage = 1;

	/**
	 * An index in the whole data set, not within the page; -1 means none.
	 */
	private int selectedRow = -1;

	private String orderingColumn;

	private boolean ascending = true;

	/**
	 * Holds row ids from TableData.getRowId, not indexes, so checks stay with their rows when the
	 * order changes; setOrderingColumn leaves it as is.
	 */
	private Set checkedRows = new HashSet();

	private Map properties = new HashMap();
	/**
	 * A LinkedHashMap, so the data- attributes come out in the order the variables were set.
	 */
	private Map<String, String> staticVariables = new LinkedHashMap<String, String>();

	public TableRenderer(TableElement table, ColumnDataSource columnDataSource) {
		this.table = table;
		this.columnDataSource = columnDataSource;
		this.instanceId = table.getName();
	}

	public TableElement getTableElement() {
		return table;
	}

	public TableData getTableData() {
		return tableData;
	}

	/**
	 * Shows new data from the first page, nothing selected, in the current ordering.
	 */
	public void setTableData(TableData tableData) throws Exception {
		// Re-sorting here keeps the chosen ordering for new data; the direction stays as it was
		// because ordena is called directly instead of setOrderingColumn, which would flip it.
		this.tableData = tableData;
		currentPage = 1;
		selectedRow = -1;
		checkedRows.clear();
		if (orderingColumn != null) {
			ordena();
		}
	}

	/**
	 * Every row, the filter not applied.
	 */
	public List getDataCollection() {
		return tableData.getAllData();
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Variável da grade que a página lê ao escolher uma linha: sai como atributo data-NOME da tabela.
	 */
	public void setStaticVariable(String name, String value) {
		staticVariables.put(name, value);
	}

	public ExternalPrint getExternalPrint() throws Exception {
		String classe = table.getExternalPrint();
		// The class is loaded through the context class loader and built with its no-argument
		// constructor, giving a new instance on each call.
		return classe == null ? null : (ExternalPrint) ClasspathUtils.getClassFromContextClassLoader(classe).newInstance();
	}

	// ---- paging and selection

	private int linhasPorPagina() {
		// Example: page size 0 with 37 rows gives 37, so all rows are one page. With no rows the
		// max keeps it at 1, which avoids division by zero in getPageCount and setCurrentRow.
		return table.getPageSize() > 0 ? table.getPageSize() : Math.max(1, tableData.size());
	}

	private int getPageCount() {
		// Ceiling division: 25 rows at 10 per page gives (25 + 9) / 10 = 3. An empty data set
		// still counts as one page.
		return Math.max(1, (tableData.size() + linhasPorPagina() - 1) / linhasPorPagina());
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Goes to the page, kept between the first and the last; the selected row is cleared when the
	 * page changes.
	 */
	public void setCurrentPage(int page) {
		// Clamped: 0 or a negative page goes to 1, and a page past the end goes to the last; for
		// example, 5 with 3 pages gives 3.
		int nova = Math.max(1, Math.min(page, getPageCount()));
		if (nova != currentPage) {
			selectedRow = -1;
		}
		currentPage = nova;
	}

	public void firstPage() {
		setCurrentPage(1);
	}

	public void lastPage() {
		setCurrentPage(getPageCount());
	}

	public void nextPage() {
		setCurrentPage(currentPage + 1);
	}

	public void previousPage() {
		setCurrentPage(currentPage - 1);
	}

	/**
	 * Index of the selected row in the data set (as in the row ids), -1 for none.
	 */
	public int getSelectedRow() {
		return selectedRow;
	}

	public void setSelectedRow(int row) {
		// Not checked against the data or the page; rendering just marks the row whose index
		// equals it.
		selectedRow = row;
	}

	/**
	 * Goes to the page of the row with this id and returns the row's index within that page, or -1
	 * when no row has it.
	 */
	public int setCurrentRow(Object rowId) {
		// Example: index 23 at 10 rows per page moves to page 3 and returns 3. If that changes the
		// page, selectedRow is cleared.
		int index = tableData.getRowIndexById(rowId);
		if (index < 0) {
			return -1;
		}
		setCurrentPage(index / linhasPorPagina() + 1);
		return index % linhasPorPagina();
	}

	/**
	 * Checks the row at this index of the data set.
	 */
	public void selectRow(int index) {
		// Stores the row's id, so the check survives sorting; checking an already checked row
		// leaves the set unchanged.
		checkedRows.add(tableData.getRowId(tableData.getRowByIndex(index)));
	}

	public void unselectRow(int index) {
		checkedRows.remove(tableData.getRowId(tableData.getRowByIndex(index)));
	}

	// ---- ordering

	/**
	 * Orders the rows by the column; the same column again reverses the order.
	 */
	public void setOrderingColumn(String columnName) throws Exception {
		if (coluna(columnName) == null) {
			throw new TableEngineException("Coluna não encontrada: " + columnName);
		}
		// Example: choosing NAME twice sorts ascending and then descending; choosing a different
		// column always starts ascending.
		ascending = columnName.equals(orderingColumn) ? !ascending : true;
		orderingColumn = columnName;
		ordena();
		// Reset after sorting because the old page and selected index no longer name the same
		// rows.
		currentPage = 1;
		selectedRow = -1;
	}

	private ColumnElement coluna(String name) {
		for (Iterator ite = table.getColumns().iterator(); ite.hasNext();) {
			ColumnElement col = (ColumnElement) ite.next();
			if (name.equals(col.getName())) {
				return col;
			}
		}
		return null;
	}

	private void ordena() throws Exception {
		// An ordering column that is no longer in the table leaves the rows unsorted instead of
		// failing.
		ColumnElement col = coluna(orderingColumn);
		if (col == null) {
			return;
		}
		final String criterio = col.getSortCriteria();
		try {
			// The comparator reads the ascending field at each comparison, which is why
			// setOrderingColumn sets it before calling ordena.
			tableData.sort(new Comparator() {
				public int compare(Object r1, Object r2) {
					int c = comparaValores(valor(r1, criterio), valor(r2, criterio));
					return ascending ? c : -c;
				}
			});
		} catch (IllegalStateException e) {
			// valor wraps the data source's exceptions in IllegalStateException to get them out of
			// the comparator. Here the original exception is rethrown, or the
			// IllegalStateException itself when its cause is not an Exception.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private Object valor(Object row, String campo) {
		try {
			return columnDataSource.getColumnValue(row, campo);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int comparaValores(Object v1, Object v2) {
		// Nulls come first in ascending order: null against 5 gives -1, 5 against null gives 1,
		// and two nulls give 0.
		if (v1 == null || v2 == null) {
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		if (v1 instanceof Number && v2 instanceof Number) {
			// Numbers of any types compare by value through BigDecimal of their text, so Integer 2
			// equals Double 2.0 and 10 comes after 9.
			return new BigDecimal(v1.toString()).compareTo(new BigDecimal(v2.toString()));
		}
		// A Comparable uses its own order only against an instance of its class; any other pair,
		// such as a Date against a String, compares by toString text.
		if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
			return ((Comparable) v1).compareTo(v2);
		}
		return v1.toString().compareTo(v2.toString());
	}

	// ---- HTML

	private List colunasVisiveis() {
		List result = new ArrayList();
		for (Iterator ite = table.getColumns().iterator(); ite.hasNext();) {
			ColumnElement col = (ColumnElement) ite.next();
			if (col.isVisible()) {
				result.add(col);
			}
		}
		return result;
	}

	private Object valorColuna(Object row, ColumnElement col) throws Exception {
		// A column with one field gives that field's value; with several it gives an Object[] in
		// field order, which is what its renderer receives.
		String[] campos = col.getFields();
		if (campos.length == 1) {
			return columnDataSource.getColumnValue(row, campos[0]);
		}
		Object[] valores = new Object[campos.length];
		for (int i = 0; i < campos.length; i++) {
			valores[i] = columnDataSource.getColumnValue(row, campos[i]);
		}
		return valores;
	}

	private static String escapa(String s) {
		// null becomes empty text. The ampersand is replaced first so that the entities added
		// after it are not escaped again.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void cabecalho(StringBuffer buf) {
		buf.append("<thead><tr>");
		SelectionColumnElement sel = table.getSelectionColumn();
		// The selection cell depends only on isUseRowSelection; the select-all box also needs a
		// SelectionColumnElement whose headerSelection is TRUE.
		if (table.isUseRowSelection()) {
			buf.append("<th class=\"selection\">");
			if (sel != null && Boolean.TRUE.equals(sel.getHeaderSelection())) {
				buf.append("<input type=\"checkbox\" class=\"selectAll\"/>");
			}
			buf.append("</th>");
		}
		for (Iterator ite = colunasVisiveis().iterator(); ite.hasNext();) {
			ColumnElement col = (ColumnElement) ite.next();
			buf.append("<th column=\"").append(escapa(col.getName())).append("\" class=\"sortable");
			// Only the ordering column gets asc or desc, marking the direction it is sorted in.
			if (col.getName().equals(orderingColumn)) {
				buf.append(ascending ? " asc" : " desc");
			}
			buf.append("\" style=\"width:").append(col.getWidth()).append("px\">").append(escapa(col.getTitle())).append("</th>");
		}
		buf.append("</tr></thead>");
	}

	private void linhas(StringBuffer buf, String tableId, int inicio, int fim) throws Exception {
		List colunas = colunasVisiveis();
		// fim is clamped to the data size, so callers may pass a block end past the last row. i
		// stays the index in the whole data set, used in the row id, in the row0/row1 stripe and
		// in the match with selectedRow.
		for (int i = inicio; i < Math.min(fim, tableData.size()); i++) {
			Object row = tableData.getRowByIndex(i);
			boolean marcada = checkedRows.contains(tableData.getRowId(row));
			buf.append("<tr id=\"").append(escapa(tableId)).append('_').append(i).append("\" class=\"row").append(i % 2);
			buf.append(i == selectedRow ? " selected" : "").append(marcada ? " checked" : "").append("\">");
			if (table.isUseRowSelection()) {
				buf.append("<td class=\"selection\"><input type=\"checkbox\"").append(marcada ? " checked=\"checked\"" : "").append("/></td>");
			}
			for (Iterator ite = colunas.iterator(); ite.hasNext();) {
				ColumnElement col = (ColumnElement) ite.next();
				Object valor = valorColuna(row, col);
				String align = col.getProperty("align");
				buf.append(align != null ? "<td style=\"text-align:" + escapa(align) + "\">" : "<td>");
				if ("check".equals(col.getUiComponent())) {
					buf.append("<input type=\"checkbox\"");
					for (Iterator a = col.getUIAttributes().entrySet().iterator(); a.hasNext();) {
						Map.Entry e = (Map.Entry) a.next();
						// In a check column's UI attributes, the two placeholders become the table
						// id and the row index, and the result is then escaped.
						String v = ((String) e.getValue()).replace("${var:table-id}", tableId).replace("${var:line-number}", String.valueOf(i));
						buf.append(' ').append(e.getKey()).append("=\"").append(escapa(v)).append('"');
					}
					String s = valor == null ? "" : valor.toString();
					// The box is ticked only when the value's text is S, true or 1; any other
					// value, null included, leaves it clear.
					buf.append("S".equals(s) || "true".equals(s) || "1".equals(s) ? " checked=\"checked\"/>" : "/>");
				} else {
					// The renderer's output is HTML-escaped here, so any markup it returns is
					// shown as text.
					buf.append(escapa(col.getRenderer().render(valor)));
				}
				buf.append("</td>");
			}
			buf.append("</tr>");
		}
	}

	/**
	 * The grid of the current page.
	 */
	public String getOutput() throws Exception {
		// Clamps the page again first, since the data may have shrunk since the page was set; a
		// change here also clears selectedRow.
		setCurrentPage(currentPage);
		StringBuffer buf = new StringBuffer("<table id=\"").append(escapa(instanceId)).append("\" class=\"gridTable\" cellspacing=\"0\"");
		for (Map.Entry<String, String> var : staticVariables.entrySet()) {
			// The variable's name goes into the attribute name as given, and its value is escaped.
			buf.append(" data-").append(var.getKey()).append("=\"").append(escapa(var.getValue())).append('"');
		}
		buf.append('>');
		cabecalho(buf);
		buf.append("<tbody>");
		// Example: page 3 at 10 rows per page renders indexes 20 to 29, or fewer on a short last
		// page.
		int inicio = (currentPage - 1) * linhasPorPagina();
		linhas(buf, instanceId, inicio, inicio + linhasPorPagina());
		return buf.append("</tbody></table>").toString();
	}

	public String getPageNavigator() {
		setCurrentPage(currentPage);
		int ultima = getPageCount();
		StringBuffer buf = new StringBuffer("<div class=\"pageNavigator\" table=\"").append(escapa(instanceId)).append("\">");
		buf.append("<span class=\"navFirst\" page=\"1\">&laquo;</span>");
		// The prior and next links are clamped to the first and last page, so on page 1 the prior
		// link also points to 1.
		buf.append("<span class=\"navPrior\" page=\"").append(Math.max(1, currentPage - 1)).append("\">&lsaquo;</span>");
		buf.append("<span class=\"navPage\">Página ").append(currentPage).append(" de ").append(ultima).append("</span>");
		buf.append("<span class=\"navNext\" page=\"").append(Math.min(ultima, currentPage + 1)).append("\">&rsaquo;</span>");
		buf.append("<span class=\"navLast\" page=\"").append(ultima).append("\">&raquo;</span>");
		buf.append("<span class=\"navCount\">").append(tableData.size()).append(" registro(s)</span>");
		return buf.append("</div>").toString();
	}

	/**
	 * The rows of the page-sized block holding the row of this index.
	 */
	public TableFragment getTableFragment(int row) throws Exception {
		// Rounds down to the start of the page-sized block: row 27 at 10 per page gives 20, and a
		// negative row counts as 0. The start index is returned with the HTML so the caller knows
		// where the rows go.
		int inicio = Math.max(0, row) / linhasPorPagina() * linhasPorPagina();
		StringBuffer buf = new StringBuffer();
		linhas(buf, instanceId, inicio, inicio + linhasPorPagina());
		return new TableFragment(buf.toString(), inicio);
	}

	// ---- live grid: the rows scroll in one box of size() * lineHeight pixels; view port n holds
	// the page-sized block n of rows

	/**
	 * Header, and the scroll box with the rows in sight.
	 */
	public String getOutput(int viewPortSize, int currentScrollTop, int lineHeight) throws Exception {
		StringBuffer buf = new StringBuffer("<div id=\"").append(escapa(instanceId)).append("\" class=\"liveGrid\">");
		buf.append("<table class=\"gridTable liveGridHeader\" cellspacing=\"0\">");
		cabecalho(buf);
		buf.append("</table><div class=\"liveGridScroll\" style=\"height:").append(viewPortSize).append("px;overflow:auto\">");
		// The body is as tall as all the rows together (for example, 500 rows at 20 pixels give
		// 10000px), so the scrollbar spans the whole data set while only the rows in sight are
		// rendered.
		buf.append("<div class=\"liveGridBody\" style=\"position:relative;height:").append(tableData.size() * lineHeight).append("px\">");
		buf.append(renderLiveGridDataTable(viewPortSize, currentScrollTop, lineHeight));
		return buf.append("</div></div></div>").toString();
	}

	/**
	 * The rows in sight for a box of viewPortSize pixels scrolled to currentScrollTop.
	 */
	public String renderLiveGridDataTable(int viewPortSize, int currentScrollTop, int lineHeight) throws Exception {
		// Example: scrollTop 250 with 20-pixel lines gives first row 12, placed at top 240. A
		// 100-pixel box then asks for 100 / 20 + 1 = 6 rows, 12 to 17, the extra one covering a
		// partly shown line. Math.max guards against a zero line height.
		int primeira = currentScrollTop / Math.max(1, lineHeight);
		StringBuffer buf = new StringBuffer("<table class=\"gridTable liveGridData\" cellspacing=\"0\" style=\"position:absolute;top:");
		buf.append(primeira * lineHeight).append("px\"><tbody>");
		linhas(buf, instanceId, primeira, primeira + viewPortSize / Math.max(1, lineHeight) + 1);
		return buf.append("</tbody></table>").toString();
	}

	/**
	 * Index of the first row of the view port.
	 */
	public int getLiveGridTopLimit(int viewPort) {
		// Example: view port 2 at 10 rows per page starts at row 20.
		return viewPort * linhasPorPagina();
	}

	/**
	 * Index of the last row of the view port.
	 */
	public int getLiveGridBottomLimit(int viewPort) {
		// Clamped to the last row, so view port 2 of 25 rows at 10 per page ends at 24. A view
		// port wholly past the data ends below its own top limit, and no rows render.
		return Math.min((viewPort + 1) * linhasPorPagina(), tableData.size()) - 1;
	}

	/**
	 * The view port's rows (with the header if asked), or an empty view port when removed.
	 */
	public String renderLiveGridViewPort(String tableId, int viewPort, boolean comCabecalho, boolean remover) throws Exception {
		// The div id and the row ids inside use the given tableId rather than instanceId. A
		// removed view port still returns its div, just empty.
		StringBuffer buf = new StringBuffer("<div id=\"viewPort_").append(escapa(tableId)).append('_').append(viewPort).append("\" class=\"viewPort\">");
		if (!remover) {
			buf.append("<table class=\"gridTable\" cellspacing=\"0\">");
			if (comCabecalho) {
				cabecalho(buf);
			}
			buf.append("<tbody>");
			// The +1 is needed because linhas takes an exclusive end.
			linhas(buf, tableId, getLiveGridTopLimit(viewPort), getLiveGridBottomLimit(viewPort) + 1);
			buf.append("</tbody></table>");
		}
		return buf.append("</div>").toString();
	}

	// ---- PDF

	/**
	 * PDF of every shown row in the visible columns, laid on the given JasperReports design (or on
	 * a blank landscape A4): fields named by the columns hold the shown text, and "t_" fields the
	 * numbers of the total columns (calculationType 1), summed at the end. Parameters TITULO_TELA
	 * (the table's description) and the given ones are declared when the design lacks them.
	 */
	public byte[] buildPdf(InputStream jrxml, Map parameters) throws Exception {
		JasperDesign design;
		if (jrxml != null) {
			design = JRXmlLoader.load(jrxml);
		} else {
			design = new JasperDesign();
			design.setName("grid");
			design.setOrientation(OrientationEnum.LANDSCAPE);
			design.setPageWidth(842);
			design.setPageHeight(595);
			design.setColumnWidth(802);
			design.setLeftMargin(20);
			design.setRightMargin(20);
			design.setTopMargin(20);
			design.setBottomMargin(20);
		}
		// The caller's map is copied before TITULO_TELA is added, and that value replaces any
		// TITULO_TELA the caller passed.
		Map params = new HashMap(parameters);
		params.put("TITULO_TELA", table.getDescription() != null ? table.getDescription() : table.getName());
		for (Iterator ite = params.keySet().iterator(); ite.hasNext();) {
			String nome = (String) ite.next();
			if (!design.getParametersMap().containsKey(nome)) {
				JRDesignParameter p = new JRDesignParameter();
				p.setName(nome);
				// Only String values get a String parameter type; any other value is declared as
				// Object.
				p.setValueClass(params.get(nome) instanceof String ? String.class : Object.class);
				design.addParameter(p);
			}
		}
		// A title band is built only when the design has none. It is two lines high when
		// SUBTITULO_TELA is declared, which includes a SUBTITULO_TELA passed in parameters, since
		// those were declared just above.
		if (design.getTitle() == null) {
			JRDesignBand titulo = new JRDesignBand();
			titulo.setHeight(design.getParametersMap().containsKey("SUBTITULO_TELA") ? 36 : 20);
			titulo.addElement(campo("$P{TITULO_TELA}", 0, 0, design.getColumnWidth(), 18, 12f, null));
			if (design.getParametersMap().containsKey("SUBTITULO_TELA")) {
				titulo.addElement(campo("$P{SUBTITULO_TELA}", 0, 18, design.getColumnWidth(), 16, 10f, null));
			}
			design.setTitle(titulo);
		}
		// An existing column header is reused, kept at least 14 high, and the column titles are
		// added to it. The detail band is always new and is added to the design's detail section.
		JRDesignBand cab = design.getColumnHeader() != null ? (JRDesignBand) design.getColumnHeader() : new JRDesignBand();
		cab.setHeight(Math.max(cab.getHeight(), 14));
		design.setColumnHeader(cab);
		JRDesignBand det = new JRDesignBand();
		det.setHeight(12);
		((JRDesignSection) design.getDetailSection()).addBand(det);
		// The summary band is set on the design only when at least one total column exists.
		JRDesignBand soma = design.getSummary() != null ? (JRDesignBand) design.getSummary() : new JRDesignBand();

		List colunas = colunasVisiveis();
		int total = 0;
		for (Iterator ite = colunas.iterator(); ite.hasNext();) {
			total += Math.max(1, ((ColumnElement) ite.next()).getWidth());
		}
		// Columns are shrunk in proportion when together they are wider than the design's column
		// width, never widened: widths totalling 1000 in 802 give a scale of 0.802, so a 200
		// column becomes 160.
		float escala = total > design.getColumnWidth() ? design.getColumnWidth() / (float) total : 1f;
		int x = 0;
		for (Iterator ite = colunas.iterator(); ite.hasNext();) {
			ColumnElement col = (ColumnElement) ite.next();
			String nome = nomeCampo(col);
			int w = Math.max(1, (int) (Math.max(1, col.getWidth()) * escala));
			// Total columns are right-aligned even without an align property; null keeps the
			// design's default alignment.
			HorizontalTextAlignEnum align = "right".equals(col.getProperty("align")) || col.getCalculationType() == 1 ? HorizontalTextAlignEnum.RIGHT : null;
			adicionaCampo(design, nome, String.class);
			JRDesignStaticText t = new JRDesignStaticText();
			t.setX(x);
			t.setWidth(w);
			t.setHeight(14);
			t.setText(col.getTitle());
			t.setBold(Boolean.TRUE);
			t.setFontSize(8f);
			t.setHorizontalTextAlign(align);
			cab.addElement(t);
			det.addElement(campo("$F{" + nome + "}", x, 0, w, 12, 8f, align));
			// A total column gets a BigDecimal t_ field, a SOMA_ variable that sums it over all
			// rows, and a #,##0.00 cell in the summary at the column's x.
			if (col.getCalculationType() == 1) {
				adicionaCampo(design, "t_" + nome, BigDecimal.class);
				JRDesignVariable v = new JRDesignVariable();
				v.setName("SOMA_" + nome);
				v.setValueClass(BigDecimal.class);
				v.setCalculation(CalculationEnum.SUM);
				v.setExpression(new JRDesignExpression("$F{t_" + nome + "}"));
				design.addVariable(v);
				JRDesignTextField f = campo("$V{SOMA_" + nome + "}", x, 0, w, 12, 8f, align);
				f.setPattern("#,##0.00");
				soma.addElement(f);
				soma.setHeight(Math.max(soma.getHeight(), 12));
				design.setSummary(soma);
			}
			x += w;
		}

		List linhas = new ArrayList();
		// Every row of the TableData goes in, in its current order, not only the current page.
		for (int i = 0; i < tableData.size(); i++) {
			Object row = tableData.getRowByIndex(i);
			Map registro = new HashMap();
			for (Iterator ite = colunas.iterator(); ite.hasNext();) {
				ColumnElement col = (ColumnElement) ite.next();
				Object valor = valorColuna(row, col);
				registro.put(nomeCampo(col), col.getRenderer().render(valor));
				// A value that is not a Number puts no t_ entry in that row's map.
				if (col.getCalculationType() == 1 && valor instanceof Number) {
					registro.put("t_" + nomeCampo(col), new BigDecimal(valor.toString()));
				}
			}
			linhas.add(registro);
		}
		// The design is compiled anew on each call, then filled with the parameters and the row
		// maps.
		return JasperExportManager.exportReportToPdf(JasperFillManager.fillReport(
				JasperCompileManager.compileReport(design), params, new JRMapCollectionDataSource(linhas)));
	}

	private static String nomeCampo(ColumnElement col) {
		// Turns a column name into a field name usable in expressions: any character other than
		// letters, digits and underscore becomes an underscore, and a leading digit gets an
		// underscore before it. For example, 1-VALOR becomes _1_VALOR.
		String nome = col.getName().replaceAll("[^A-Za-z0-9_]", "_");
		return Character.isDigit(nome.charAt(0)) ? "_" + nome : nome;
	}

	private static void adicionaCampo(JasperDesign design, String nome, Class tipo) throws Exception {
		// A field the design already declares is kept with its own type.
		if (!design.getFieldsMap().containsKey(nome)) {
			JRDesignField f = new JRDesignField();
			f.setName(nome);
			f.setValueClass(tipo);
			design.addField(f);
		}
	}

	private static JRDesignTextField campo(String expressao, int x, int y, int w, int h, float fonte, HorizontalTextAlignEnum align) {
		JRDesignTextField f = new JRDesignTextField();
		f.setX(x);
		f.setY(y);
		f.setWidth(w);
		f.setHeight(h);
		f.setFontSize(fonte);
		// A null value prints as blank rather than as the text null.
		f.setBlankWhenNull(true);
		f.setHorizontalTextAlign(align);
		f.setExpression(new JRDesignExpression(expressao));
		return f;
	}
}
