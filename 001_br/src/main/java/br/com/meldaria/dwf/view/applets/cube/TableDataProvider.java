/*
 * Loads a tabular result set from a server and exposes it as a JIDE CalculatedTableModel. loadData
 * parses an XML description into a request map: the query text, typed query parameters, an
 * optional personal filter, params config and env parameters. executeRemoteQuery sends that map as
 * a serialized object over the URL connection on a background thread, then fetches any further
 * pages by result key. callBackAplicar then stores the column arrays and rows, and initialize
 * builds the models and notifies observers on the event dispatch thread. The cube.dataType system
 * property chooses where rows live: "database" puts them in embedded tables behind a CubeDBList,
 * and any other value keeps the server's in-memory list. colLabels, colTypes, colSize and dados
 * are only set once a load has finished, so the metadata getters and applyDateGroup depend on that
 * having happened.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.util.I18nUtils;
import br.com.meldaria.dwf.view.applets.util.W3CElementUtils;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.AbstractCalculatedColumn;
import com.jidesoft.grid.CalculatedTableModel;
import com.jidesoft.grouper.ObjectGrouper;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

import javax.swing.JProgressBar;
import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableDataProvider {

	/**
	 * QUERY, PERSONAL_FILTER and PARAMS_CONFIG serve both as XML element names and as keys in the
	 * request map. QUERY_PARAM is only a map key. QUERY_EXECUTOR_PARAM names an env parameter
	 * whose presence lets the XML leave out the query element.
	 */
	public static final String QUERY = "query";
	public static final String QUERY_PARAM = "queryParam";
	public static final String PERSONAL_FILTER = "personalFilter";
	public static final String PARAMS_CONFIG = "paramsConfig";
	public static final String QUERY_EXECUTOR_PARAM = "queryExecutorJndiName";

	/**
	 * Built by initialize on top of tableModel, and replaced on every load.
	 */
	private CalculatedTableModel calculatedTableModel;
	/**
	 * Created on the first add, so it stays null until a calculated column is registered.
	 */
	private Collection<CalculatedColumnContext> calculatedColumns;
	private final Collection<TableDataObserver> observers;
	/**
	 * Holds Object[] rows. In memory mode this is the server's colValues list; in database mode it
	 * is the CubeDBList that createDBList creates again on each load.
	 */
	private List dados;
	private Map<Integer, String> cache;
	/**
	 * Env parameters from the last parsed XML. The map is cleared on each parse and merged into
	 * every request map.
	 */
	private final Map<String, String> parameters;
	private Map<String, Map<String, String>> propertyByFieldName;
	private Map<Integer, Object> refIndexCache;
	/**
	 * maxRowsMatch and maxRowsLimit are copied from the server reply, and become false and 0 when
	 * the reply has no such entries.
	 */
	private boolean maxRowsMatch;
	private int maxRowsLimit;
	private SimpleDateFormat sdfDate;
	private SimpleDateFormat sdfDateAndTime;
	private TableModel tableModel;
	/**
	 * Worker thread for the latest query. Each executeRemoteQuery call replaces it.
	 */
	private Thread threadAplicar;
	/**
	 * Opened once for the first request and once more for every extra page.
	 */
	private final URL urlMgeCore;
	/**
	 * colLabels, colSize and colTypes are parallel arrays, so index i describes column i in each
	 * of them.
	 */
	private String[] colLabels;
	private String groupDataType;
	private int[] colSize;
	private String[] colTypes;
	private QueryMetadataInterceptor queryMetadataInterceptor;
	private JProgressBar progressBar = null;
	/**
	 * Only held while createDBList runs; it is set back to null once the CubeDBList owns the
	 * connector.
	 */
	private EmbeddedDataBaseConnector databaseConnector = null;
	/**
	 * Generated once per provider and reused, so every load drops and recreates tables under the
	 * same name.
	 */
	private String databaseName = null;
	private boolean isConfigured = false;
	/**
	 * Fixed at construction from the cube.dataType system property, which defaults to "ram".
	 */
	private boolean isDatabase = false;
	/**
	 * Stays null with the one-argument constructor, and createDBList then uses the folder
	 * "database".
	 */
	private CubeBaseApplet.ContextInfo contextInfo;

	private boolean permiteExportar;

	public void setProgressBar(JProgressBar pb) {
		this.progressBar = pb;
	}

	/**
	 * Registers the percent converter for Double under its own converter context. That context is
	 * later handed to every calculated column in initializeColumns.
	 */
	public TableDataProvider(URL urlMgeCore, CubeBaseApplet.ContextInfo contextInfo) {
		this.isDatabase = "database".equals(System.getProperty("cube.dataType", "ram"));
		this.urlMgeCore = urlMgeCore;
		this.observers = new ArrayList<TableDataObserver>();
		this.parameters = new HashMap<String, String>();
		this.percentConverterContext = new ConverterContext("percentConvertContext");
		ObjectConverterManager.registerConverter(Double.class, new CubePanel.PercentConverter(), percentConverterContext);
		this.contextInfo = contextInfo;
	}

	public TableDataProvider(URL urlMgeCore) {
		this.isDatabase = "database".equals(System.getProperty("cube.dataType", "ram"));
		this.urlMgeCore = urlMgeCore;
		this.observers = new ArrayList<TableDataObserver>();
		this.parameters = new HashMap<String, String>();
		this.percentConverterContext = new ConverterContext("percentConvertContext");
		ObjectConverterManager.registerConverter(Double.class, new CubePanel.PercentConverter(), percentConverterContext);

	}

	/**
	 * Only records the column. It is set up and fed rows when initialize runs after the next load.
	 */
	public void addCalculatedColumn(CalculatedColumnContext col) {

		if (calculatedColumns == null) {
			calculatedColumns = new ArrayList<CalculatedColumnContext>();
		}

		calculatedColumns.add(col);
	}

	public void addObserver(TableDataObserver o) {
		observers.add(o);
	}

	/**
	 * For every column whose type name is java.sql.Timestamp, this installs a fresh instance of
	 * the given class as the grouper and marks the column as String. The class must have a
	 * no-argument constructor and implement ObjectGrouper, or an exception is thrown. The method
	 * relies on calculated column i matching base column i, as laid out by addAllColumns in
	 * initialize.
	 */
	public void applyDateGroup(Class<?> dateGrouper) throws Exception {

		if (dateGrouper == null) {
			return;
		}

		for (int i = 0; i < colTypes.length; i++) {

			if (Timestamp.class.getName().equals(colTypes[i])) {
				AbstractCalculatedColumn col = (AbstractCalculatedColumn) calculatedTableModel.getCalculatedColumnAt(i);
				col.setObjectGrouper((ObjectGrouper) dateGrouper.newInstance());
				col.setHeaderValue(colLabels[i]);
				col.setColumnClass(String.class);
			}
		}
	}

	/**
	 * Interruption only sets a flag that the worker checks between pages and before its callback.
	 * A page already being read still completes, and an interrupted run reports neither data nor
	 * an error.
	 */
	public void cancelExecuteQuery() {
		if (threadAplicar.isAlive()) {
			threadAplicar.interrupt();
		}
	}

	public Collection<CalculatedColumnContext> getCalculatedColumns() {
		return calculatedColumns;
	}

	public int[] getColSize() {
		return colSize;
	}

	/**
	 * The FieldMetadata constructor takes (name, label, ...), so name receives the raw column
	 * label and label receives the calculated model's column name. That column name may carry a
	 * numeric suffix added by renameDuplicateLabelsUsingNumberOfOccurrence.
	 */
	public FieldMetadata[] getFieldMetadata() {
		FieldMetadata[] metadata = new FieldMetadata[colLabels.length];
		for (int i = 0; i < colLabels.length; i++) {
			metadata[i] = new FieldMetadata(colLabels[i], calculatedTableModel.getColumnName(i), colTypes[i],
					colSize[i]);
		}

		return metadata;
	}

	public Map<String, Map<String, String>> getFieldProperties() {
		return propertyByFieldName;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * With standalone.cube set to "true" in database mode, CubeTableModel receives no cache and no
	 * refIndexCache. After the models are built, every calculated column is initialized and fed
	 * every row before observers hear of the load.
	 */
	public void initialize() throws Exception {

		if ("true".equals(System.getProperty("standalone.cube")) && isDatabase) {
			this.tableModel = new CubeTableModel(null, dados,
					renameDuplicateLabelsUsingNumberOfOccurrence(colLabels), colTypes, null);
		} else {
			this.tableModel = new CubeTableModel(cache, dados, renameDuplicateLabelsUsingNumberOfOccurrence(colLabels),
					colTypes, refIndexCache);
		}

		this.calculatedTableModel = new CalculatedTableModel(tableModel);
		this.calculatedTableModel.addAllColumns();
		initializeColumns(null);

		// Observers are notified on the event dispatch thread
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				try {
					callObeserverMethod(ObserverCallType.LOAD_DATA_FINISH, tableModel, calculatedTableModel,
							groupDataType);
					callObeserverMethod(ObserverCallType.AFTER_LOAD_DATA);
				} catch (Exception e) {
					// Runnable.run cannot throw checked exceptions, so observer failures are
					// wrapped and rethrown on the event dispatch thread.
					IllegalStateException error = new IllegalStateException();
					error.initCause(e);
					throw error;
				}
			}
		});
	}

	/**
	 * A null document is reported to observers as ERROR_LOAD_DATA, and the method returns ""
	 * instead of throwing.
	 */
	public String loadData(Document xmlDoc) throws Exception {
		Element elem = null;
		try {

			if (xmlDoc != null) {
				elem = xmlDoc.getDocumentElement();
			} else {
				throw new IllegalArgumentException(I18nUtils.getString("messageXmlParametroInvalido"));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			callObeserverMethod(ObserverCallType.ERROR_LOAD_DATA, e);
			return "";
		}
		return loadData(elem);
	}

	/**
	 * Returns "" as soon as the worker thread has started, and results arrive later through
	 * observer calls. Failures before that point, such as XML or parameter errors, go to observers
	 * as ERROR_LOAD_DATA.
	 */
	public String loadData(Element cubeElem, Map<String, Object> additionalParams) throws Exception {

		try {
			callObeserverMethod(ObserverCallType.LOAD_INIT);
			Map<String, Object> params = parseXmlParam(cubeElem);
			String query = (String) params.get(QUERY);

			// parseXmlParam already rejects a missing query element. This check also catches a
			// select element whose text is empty.
			if (!parameters.containsKey(QUERY_EXECUTOR_PARAM) && (query == null || query.isEmpty())) {
				throw new IllegalArgumentException(I18nUtils.getString("messageFaltaQuery"));
			}

			// fieldMetaData is copied only when it is non-null, while visionName and configKey are
			// put even when they are null.
			if (additionalParams != null) {
				if (additionalParams.get("fieldMetaData") != null) {
					params.put("fieldMetaData", additionalParams.get("fieldMetaData"));
				}
				params.put("visionName", additionalParams.get("visionName"));
				params.put("configKey", additionalParams.get("configKey"));
			}

			// Sends the client's default time zone ID along with the query.
			params.put("timeZone", TimeZone.getDefault().getID());

			executeRemoteQuery(params);

		} catch (Throwable e) {
			e.printStackTrace();
			callObeserverMethod(ObserverCallType.ERROR_LOAD_DATA, e);
		}

		return "";
	}

	public String loadData(Element cubeElem) throws Exception {
		return loadData(cubeElem, null);
	}

	/**
	 * Does nothing when no calculated column was ever added; otherwise the context removes itself
	 * from the calculated model.
	 */
	public void removeCalculatedColumn(CalculatedColumnContext col) {

		if (calculatedColumns != null) {
			calculatedColumns.remove(col);
			col.remove(calculatedTableModel);
		}
	}

	public void setFieldProperties(Map<String, Map<String, String>> properties) {
		this.propertyByFieldName = properties;
	}

	/**
	 * Runs on the worker thread once every page has arrived. In database mode dados was already
	 * set by createDBList, so only memory mode adopts colValues here.
	 */
	protected void callBackAplicar(final Map<String, Object> dataMap) throws Exception {

		this.colLabels = (String[]) dataMap.get("colLabels");
		this.colTypes = (String[]) dataMap.get("colTypes");
		this.colSize = (int[]) dataMap.get("colSize");

		if (!isDatabase) {
			this.dados = (List) dataMap.get("colValues");
		}

		this.cache = (Map<Integer, String>) dataMap.get("cache");
		this.refIndexCache = (Map<Integer, Object>) dataMap.get("refIndexCache");

		// Absent entries default to 0, false and null.
		this.maxRowsLimit = dataMap.containsKey("maxRowsLimit") ? (Integer) dataMap.get("maxRowsLimit") : 0;
		this.maxRowsMatch = dataMap.containsKey("maxRowsMatch") ? (Boolean) dataMap.get("maxRowsMatch") : false;
		this.groupDataType = dataMap.containsKey("groupDataType") ? (String) dataMap.get("groupDataType") : null;

		// Trata campos que foram remapeados
		// Números que eram double e foram remapeados para inteiros tem que ser
		// convertidos para int
		boolean[] columnIsDouble = (boolean[]) dataMap.get("columnIsDouble");
		String doubleClassName = Double.class.getName();
		String intClassName = Integer.class.getName();

		// A false columnIsDouble[j] on a Double column changes its type to Integer and truncates
		// each non-null cell with intValue, so 3.0 becomes 3. Null cells stay null.
		if (colTypes != null && columnIsDouble != null) {
			for (int j = 0; j < colTypes.length; j++) {
				if (!columnIsDouble[j] && colTypes[j] != null && colTypes[j].equals(doubleClassName)) {
					colTypes[j] = intClassName;

					// Database mode walks the CubeDBList by index, while memory mode iterates the
					// list. Both branches convert cells the same way.
					if (isDatabase) {
						for (int i = 0; i < dados.size(); i++) {
							Object[] row = (Object[]) dados.get(i);
							row[j] = row[j] == null ? null : ((Double) row[j]).intValue();
						}
					} else {
						for (Object[] row : (Collection<Object[]>) dados) {
							row[j] = row[j] == null ? null : ((Double) row[j]).intValue();
						}
					}
				}
			}
		}

		// Called only after the types are final, so CubeTableModel sees Integer for the remapped
		// columns.
		initialize();
	}

	/**
	 * Builds a map with rootEntity, expression, an alias map and, when a parameters element
	 * exists, a params list in element order. A missing rootEntity or expression throws.
	 */
	private Map<String, Object> buildPersonalFilter(Element personalFilterElem) throws Exception {
		Map<String, Object> personalFilter = new HashMap<String, Object>();
		String rootEntity = personalFilterElem.getAttribute("rootEntity");

		if (rootEntity == null || rootEntity.trim().length() == 0) {
			throw new Exception(I18nUtils.getString("messageFaltaRootEntityFiltro"));
		}
		personalFilter.put("rootEntity", rootEntity);

		Element expressionElem = getElement(personalFilterElem, "expression");

		if (expressionElem == null) {
			throw new Exception(I18nUtils.getString("messageFaltaExpressionFiltro"));
		}

		personalFilter.put("expression", expressionElem.getTextContent());

		Map<String, String> mAlias = new HashMap<String, String>();
		// getElementsByTagName searches every descendant, so alias elements at any depth count.
		// With duplicate names the last aliasName wins.
		NodeList aliasNodeList = personalFilterElem.getElementsByTagName("alias");

		for (int i = 0; i < aliasNodeList.getLength(); i++) {
			if (aliasNodeList.item(i) instanceof Element) {
				Element alias = (Element) aliasNodeList.item(i);
				mAlias.put(alias.getAttribute("name"), alias.getAttribute("aliasName"));
			}
		}

		personalFilter.put("alias", mAlias);

		Element paramsElem = getElement(personalFilterElem, "parameters");
		if (paramsElem != null) {

			Collection<Object> paramsList = new ArrayList<Object>();
			NodeList paramNodeList = paramsElem.getChildNodes();
			for (int i = 0; i < paramNodeList.getLength(); i++) {
				if (paramNodeList.item(i) instanceof Element) {
					Element paramElem = (Element) paramNodeList.item(i);
					String strValue = paramElem.getAttribute("value");
					String type = paramElem.getAttribute("type");
					Object value = null;
					// Type codes I, F and T become BigDecimal. D and H are both parsed with the
					// dd/MM/yyyy HH:mm pattern, so a date without a time fails to parse.
					if ("I-F-T".indexOf(type) > -1) {
						value = new BigDecimal(strValue);
					} else if ("S".equals(type)) {
						value = strValue;
					} else if ("D-H".indexOf(type) > -1) {
						value = getSdfDateAndTime().parse(strValue);
					} else {
						throw new Exception(String.format(I18nUtils.getString("messageTipoDadoDesconhecido"),type));
					}
					paramsList.add(value);
				}
			}

			personalFilter.put("params", paramsList);
		}
		return personalFilter;
	}

	/**
	 * Dispatches to each observer in the order it was registered, and an exception from one
	 * observer stops the remaining ones. ERROR_PARSE_XML has no case here, so dispatching it calls
	 * no observer.
	 */
	protected void callObeserverMethod(ObserverCallType callType, Object... param) throws Exception {

		for (Iterator iterator = observers.iterator(); iterator.hasNext();) {

			TableDataObserver observer = (TableDataObserver) iterator.next();

			switch (callType) {

			case ERROR_EXECUTE_QUERY:

				Object pException = param.length > 0 ? param[0] : null;
				observer.errorExecuteQuery((Exception) pException);
				break;
			case LOAD_INIT:

				observer.loadDataInit();
				break;

			case ERROR_LOAD_DATA:
				Object p = param.length > 0 ? param[0] : null;
				observer.errorLoadData((Exception) p);
				break;

			case LOAD_DATA_FINISH:

				if (param.length < 2) {
					throw new RuntimeException(I18nUtils.getString("messageParametrosInvalidos"));
				}

				// Expects the base model, the calculated model and the group data type, in that
				// order.
				observer.loadDataFinish((TableModel) param[0],
						(CalculatedTableModel) param[1], (String) param[2]);
				break;
			case AFTER_LOAD_DATA:
				observer.afterLoadData();
				break;
			}

		}

	}

	/**
	 * The first character of type picks the conversion, so type must be non-empty. For any type
	 * other than S, a null or empty value yields null. E keeps the value as a string, and an
	 * unknown letter returns null. For example, ("I", "42") gives Integer 42 and ("N", "1.5")
	 * gives BigDecimal 1.5; a number that fails to parse is rethrown as a RuntimeException
	 * carrying the same message.
	 */
	private Object convertValueToObject(String type, String value) {
		Object valueRet = null;

		if ('S' != type.charAt(0) && (value == null || value.isEmpty())) {
			return null;
		}

		try {
			switch (type.charAt(0)) {
			case 'S':

				valueRet = value;

				break;
			case 'I':

				valueRet = new Integer(value);

				break;
			case 'E':

				valueRet = value;

				break;
			case 'N':
			case 'F':

				valueRet = new BigDecimal(value);

				break;
			case 'T':
				try {
					// T needs day/month/year plus hours and minutes, while D below accepts only
					// day/month/year. The error message tells the user which format was expected.
					valueRet = new Timestamp(getSdfDateAndTime().parse(value).getTime());
				} catch (ParseException e) {
					RuntimeException re = new RuntimeException(
							"A data informada é inválida. Deve ser informado data e hora no seguinte formato: dd/mm/aaaa hh:mm");
					re.initCause(e);
					throw re;
				}
				break;
			case 'D':
			try {
				valueRet = new TimeUtils.OnlyDate(getSdfDate().parse(value).getTime());
			} catch (ParseException e) {
				RuntimeException re = new RuntimeException(
						"A data informada é inválida. Deve ser informado o seguinte formato: dd/mm/aaaa");
				re.initCause(e);
				throw re;
			}
			break;
			}
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e.getMessage());
			re.initCause(e);
			throw re;
		}

		return valueRet;
	}

	/**
	 * Switches the progress bar to indeterminate on the event dispatch thread, lets the
	 * interceptor rewrite the request, then starts the worker thread. Env parameters are merged
	 * last, so they override entries of the same name parsed from the XML.
	 */
	private void executeRemoteQuery(Map<String, Object> param) throws Exception {
		if (progressBar != null) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (progressBar != null) {
						progressBar.setValue(0);
						progressBar.setStringPainted(false);
						progressBar.setIndeterminate(true);
					}
				};
			});
		}
		// This clears the field itself, so the interceptor stays off for later queries too.
		if ("true".equals(System.getProperty("standalone.cube.ufCidadeBairro"))) {
			queryMetadataInterceptor = null;
		}

		// The map the interceptor returns is used as is and then has entries added to it.
		final Map<String, Object> finalParams = queryMetadataInterceptor == null ? param : queryMetadataInterceptor
				.interceptQueryMetadata(param);
		if ("true".equals(System.getProperty("standalone.cube"))) {
			finalParams.put("standalone", "true");
		}
		finalParams.putAll(parameters);
		// Each exchange writes one serialized map and reads one serialized map back. The first
		// reply may carry resultKey, totalPageCount and pageIndex, and later pages are requested
		// by sending only the resultKey and the next page index.
		threadAplicar = new Thread("executeRemoteQuery") {
			public void run() {
				Integer currentPage = 0;
				int totalPageCount = 0;
				String resultSetKey = null;
				try {

					URLConnection urlConn = urlMgeCore.openConnection();
					urlConn.setDoOutput(true);
					urlConn.setDoInput(true);

					ObjectOutputStream objOut = new ObjectOutputStream(urlConn.getOutputStream());
					objOut.writeObject(finalParams);
					objOut.flush();

					ObjectInputStream objIn = new ObjectInputStream(urlConn.getInputStream());

					Map<String, Object> data = (Map<String, Object>) objIn.readObject();

					objIn.close();
					objOut.close();

					// In database mode, rows from the first reply are loaded into the embedded
					// tables before paging starts, so later pages append to the same CubeDBList.
					if (isDatabase) {
						if (data.containsKey("error")) {
						} else {
							createDBList(data);
						}
					}

					Map<String, Object> nextPageParams;

					// Without resultKey, totalPageCount stays 0 and the page loop never runs, so
					// the first reply is the whole result.
					if (data.containsKey("resultKey")) {
						resultSetKey = (String) data.get("resultKey");
						totalPageCount = (Integer) data.get("totalPageCount");
						currentPage = (Integer) data.get("pageIndex");
						if (progressBar != null) {
							final int totalPages = totalPageCount;
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									if (progressBar != null) {
										progressBar.setStringPainted(true);
										progressBar.setIndeterminate(false);
										progressBar.setMinimum(0);
										progressBar.setMaximum(totalPages);
										progressBar.setValue(1);
									}
								};
							});
						}
					}
					Collection<Object[]> colValues = null;

					// With totalPageCount 3 and pageIndex 0, the loop requests pages 1 and 2, then
					// stops when currentPage + 1 equals 3. Interrupting the thread ends the loop
					// early.
					while (!Thread.currentThread().isInterrupted() && ((currentPage + 1) < totalPageCount)) {

						nextPageParams = new HashMap<String, Object>();

						nextPageParams.put("resultKey", resultSetKey);
						nextPageParams.put("pageIndex", currentPage + 1);

						URLConnection urlConn2 = urlMgeCore.openConnection();
						urlConn2.setDoOutput(true);
						urlConn2.setDoInput(true);

						ObjectOutputStream objOut2 = new ObjectOutputStream(urlConn2.getOutputStream());
						objOut2.writeObject(nextPageParams);
						objOut2.flush();

						ObjectInputStream objIn2 = new ObjectInputStream(urlConn2.getInputStream());
						Map<String, Object> pageData = (Map<String, Object>) objIn2.readObject();

						// The next request is based on the index the server reports, not the one
						// that was sent.
						currentPage = (Integer) pageData.get("pageIndex");
						// Page rows come as a gzip-compressed, serialized Collection of Object[].
						byte[] compressedFileData = (byte[]) pageData.get("compressedColValues");
						ByteArrayInputStream bais = new ByteArrayInputStream(compressedFileData);
						GZIPInputStream zis = new GZIPInputStream(bais);
						ObjectInputStream objectIn = new ObjectInputStream(zis);

						colValues = (Collection<Object[]>) objectIn.readObject();

						if (colValues == null) {
							System.out.println("page index " + currentPage + " is null.");
						} else {
							// Memory mode appends to the first reply's colValues list, which
							// callBackAplicar later adopts as dados.
							if (isDatabase) {
								if (data.containsKey("error")) {
								} else {

									dados.addAll(colValues);
								}
							} else {
								((Collection<Object[]>) data.get("colValues")).addAll(colValues);
							}
						}

						objIn2.close();
						objOut2.close();

						if (progressBar != null) {
							// The value counts pages received including the first one, so after
							// page index 1 of 3 the bar shows 2.
							final int page = currentPage + 1;
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									if (progressBar != null) {
										progressBar.setValue(page);
									}
								};
							});
						}

					}

					// An interrupted run skips both the callback and the error notification.
					if (!Thread.currentThread().isInterrupted()) {

						// A server error comes back as the "error" entry and is rethrown. If it
						// has no message, it is wrapped in an exception with a generic message.
						if (data.containsKey("error")) {

							Exception e = (Exception) data.get("error");
							Exception newE = null;
							if (e.getMessage() == null) {
								newE = new Exception("Erro ao executar a consulta do relatório no servidor.\nSem mensagem de erro.");
								newE.initCause(e);

							} else {
								newE = e;
							}
							throw newE;
						} else {
							// Model building in initialize also runs on this worker thread; only
							// the observer calls are moved to the event dispatch thread.
							callBackAplicar(data);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						if (!Thread.currentThread().isInterrupted()) {
							callObeserverMethod(ObserverCallType.ERROR_EXECUTE_QUERY, e);
						}
					} catch (Exception e1) {
					}
				}
			}
		};
		threadAplicar.start();
	}

	/**
	 * Returns the first Element with that tag name anywhere below elem in document order, or null
	 * when there is none.
	 */
	private Element getElement(Element elem, String elemName) {
		Element elemRet = null;
		NodeList nodeQuery = elem.getElementsByTagName(elemName);

		for (int i = 0; i < nodeQuery.getLength(); i++) {

			if (nodeQuery.item(i) instanceof Element) {
				elemRet = (Element) nodeQuery.item(i);
				break;
			}
		}

		return elemRet;
	}

	/**
	 * Both date formats are created on first use and reused after that.
	 */
	private SimpleDateFormat getSdfDate() {

		if (sdfDate == null) {
			sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		}

		return sdfDate;
	}

	private SimpleDateFormat getSdfDateAndTime() {

		if (sdfDateAndTime == null) {
			sdfDateAndTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		}

		return sdfDateAndTime;
	}

	/**
	 * With null, every registered context is initialized and then given every row. With a specific
	 * context, only that one is. With no contexts, nothing happens.
	 */
	private void initializeColumns(CalculatedColumnContext onlyThisColumn) {

		if (calculatedColumns == null || calculatedColumns.isEmpty()) {
			return;
		}

		if (onlyThisColumn == null) {
			for (CalculatedColumnContext columnCtx : calculatedColumns) {
				columnCtx.initialize(colLabels, this.tableModel, this.calculatedTableModel, percentConverterContext);
			}
		} else {
			onlyThisColumn.initialize(colLabels, this.tableModel, this.calculatedTableModel, percentConverterContext);

		}

		for (Object[] row : (Collection<Object[]>) this.dados) {
			if (onlyThisColumn == null) {
				for (CalculatedColumnContext columnCtx : calculatedColumns) {
					columnCtx.processDataRow(row);
				}
			} else {
				onlyThisColumn.processDataRow(row);
			}
		}
	}

	/**
	 * Refills parameters from the name and value attributes of the env-parameters children, and a
	 * later duplicate name overwrites an earlier one. A query element is required unless
	 * QUERY_EXECUTOR_PARAM is among those parameters.
	 */
	private Map<String, Object> parseXmlParam(Element cubeElem) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();

		Element paramsElem = getElement(cubeElem, "env-parameters");

		parameters.clear();

		if (paramsElem != null) {
			NodeList paramList = paramsElem.getChildNodes();
			for (int i = 0; i < paramList.getLength(); i++) {

				if (paramList.item(i) instanceof Element) {

					Element paramElem = (Element) paramList.item(i);
					String name = paramElem.getAttribute("name");
					String value = paramElem.getAttribute("value");
					parameters.put(name, value);
				}
			}
		}

		Element queryElem = getElement(cubeElem, QUERY);
		Element personalFilterElem = getElement(cubeElem, PERSONAL_FILTER);
		Element paramsConfigElem = getElement(cubeElem, PARAMS_CONFIG);
		

		if (queryElem == null && !parameters.containsKey(QUERY_EXECUTOR_PARAM)) {
			throw new Exception(I18nUtils.getString("messageFaltaQueryXML"));
		}

		if (queryElem != null) {

			Element selectElem = getElement(queryElem, "select");

			if (selectElem == null) {
				throw new Exception(I18nUtils.getString("messageFaltaSelectXML"));
			}

			String select = selectElem.getTextContent();
			params.put(QUERY, select);

			Element queryParamsElem = getElement(queryElem, "parameters");
			if (queryParamsElem != null) {

				Collection<Object> paramQuery = new ArrayList<Object>();
				NodeList paramList = queryParamsElem.getChildNodes();

				for (int i = 0; i < paramList.getLength(); i++) {

					if (paramList.item(i) instanceof Element) {

						Element paramElem = (Element) paramList.item(i);
						String value = paramElem.getAttribute("value");

						String type = paramElem.getAttribute("type");
						String literalExpression = paramElem.getAttribute("literalExpression");
						Object valueObj = null;
						
						// Every "?" in literalExpression is replaced by the value, and
						// quoteReplacement keeps any $ or \ in the value literal. For example,
						// "%?%" with value "abc" becomes "%abc%" before type conversion.
						if (! (literalExpression == null || "".equals(literalExpression)) ) {
							//Substitui parametros
							value = literalExpression.replaceAll("\\?", Matcher.quoteReplacement(value));
						} 

						// The list follows the order of the parameter elements.
						valueObj = convertValueToObject(type, value);

						paramQuery.add(valueObj);
					}
				}

				params.put(QUERY_PARAM, paramQuery);
			}

		}

		if (personalFilterElem != null) {
			params.put(PERSONAL_FILTER, buildPersonalFilter(personalFilterElem));
		}

                if (paramsConfigElem != null){
                    // The params config element is sent as a marshalled string rather than as a
                    // DOM node.
                    params.put(PARAMS_CONFIG, W3CElementUtils.marshal(paramsConfigElem));
                }

		return params;
	}

	public QueryMetadataInterceptor getQueryMetadataInterceptor() {
		return queryMetadataInterceptor;
	}

	public void setQueryMetadataInterceptor(QueryMetadataInterceptor queryMetadataInterceptor) {
		this.queryMetadataInterceptor = queryMetadataInterceptor;
	}

	public boolean isMaxRowsMatch() {
		return maxRowsMatch;
	}

	public int getMaxRowsLimit() {
		return maxRowsLimit;
	}

	/**
	 * Drops and recreates this provider's embedded tables on every load, using contextInfo's
	 * folder when present. Duplicate labels are renamed and written back into data, so
	 * callBackAplicar later reads the renamed labels. Rows from the first reply are added at the
	 * end, and any table setup failure is rethrown as a RuntimeException.
	 */
	protected void createDBList(Map<String, Object> data) {
		if (!isConfigured) {
			if (databaseName == null) {
				databaseName = UIDGenerator.getNextID();
			}
			isConfigured = true;
		}

		databaseConnector = new EmbeddedDataBaseConnector(databaseName);

		if (contextInfo != null) {
			databaseConnector.setDataBaseFolder(contextInfo.getDataBaseInfo());
		} else {
			databaseConnector.setDataBaseFolder("database");
		}
		databaseConnector.dropTables(databaseName);

		String[] labels = (String[]) data.get("colLabels");

		// Renomeia campos duplicados
		labels = renameDuplicateLabels(labels);
		data.put("colLabels", labels);

		try {
			databaseConnector.createTable(data, databaseName);
			databaseConnector.configureDatabase(databaseName);
		} catch (Exception e) {
			System.out.println(e);
			throw new RuntimeException(e);
		}

		dados = new CubeDBList(databaseConnector);
		// The CubeDBList keeps the connector, so the field is no longer needed.
		databaseConnector = null;

		if (dados instanceof CubeDBList) {
			((CubeDBList) dados).setColLabels((String[]) data.get("colLabels"));
			((CubeDBList) dados).setColTypes((String[]) data.get("colTypes"));
			((CubeDBList) dados).setCache((Map<Integer, String>) data.get("cache"));
		}

		List<Object[]> dataList = (List<Object[]>) data.get("colValues");

		if (dataList != null) {
			dados.addAll(dataList);
		}
	}

	/**
	 * Returns the same array when every label is distinct. Otherwise each repeat of a label
	 * already emitted gets "_" plus its index, so ["A","B","A"] becomes ["A","B","A_2"].
	 */
	private String[] renameDuplicateLabels(String[] colLabelArray) {
		ArrayList<String> newColLabelArray = new ArrayList<String>();

		Set<String> helperSet = new HashSet<String>(Arrays.asList(colLabelArray));

		if (helperSet.size() == colLabelArray.length) {
			return colLabelArray;
		}

		for (int i = 0; i < colLabelArray.length; i++) {
			if (newColLabelArray.contains(colLabelArray[i])) {
				newColLabelArray.add(colLabelArray[i] + "_" + i);
			} else {
				newColLabelArray.add(colLabelArray[i]);
			}
		}

		String[] newArray = new String[newColLabelArray.size()];

		for (int i = 0; i < newArray.length; i++) {
			newArray[i] = newColLabelArray.get(i);
		}

		return newArray;
	}

	/**
	 * Each label is trimmed; its first occurrence keeps the trimmed name, and the nth occurrence
	 * gets " " plus n-1. For example, ["A","A ","A"] becomes ["A","A 1","A 2"].
	 */
	private String[] renameDuplicateLabelsUsingNumberOfOccurrence(String[] colLabels) {
		String[] newColLabels = new String[colLabels.length];
		HashMap<String, Integer> uniqueLabels = new HashMap<String, Integer>();
		for (int i = 0; i < colLabels.length; i++) {
			String oldLabel = colLabels[i].trim();
			Integer labelOccurrence = uniqueLabels.containsKey(oldLabel) ? uniqueLabels.get(oldLabel) : 0;
			String newLabel = labelOccurrence == 0 ? oldLabel : oldLabel + " " + labelOccurrence;
			newColLabels[i] = newLabel;
			uniqueLabels.put(oldLabel, labelOccurrence + 1);
		}

		return newColLabels;
	}

	public void setPermiteExportar(boolean permiteExportar) {
		this.permiteExportar = permiteExportar;
	}

	public boolean getPermiteExportar() {
		return this.permiteExportar;
	}

	/**
	 * May return the same map or a new one; either way, executeRemoteQuery adds entries to the
	 * result.
	 */
	public static interface QueryMetadataInterceptor {
		public Map<String, Object> interceptQueryMetadata(Map<String, Object> params);
	}

	protected static enum ObserverCallType {
		ERROR_EXECUTE_QUERY, LOAD_INIT, ERROR_LOAD_DATA, LOAD_DATA_FINISH, AFTER_LOAD_DATA, ERROR_PARSE_XML
	}

	/**
	 * Created by both constructors and shared by every calculated column initialized by this
	 * provider.
	 */
	private final ConverterContext percentConverterContext;

	/**
	 * Immutable description of one column, and toString returns the label rather than the name.
	 */
	public static class FieldMetadata {

		private final String label;
		private final String name;
		private final String type;
		private final int size;

		public FieldMetadata(String name, String label, String type, int size) {
			this.name = name;
			this.label = label;
			this.type = type;
			this.size = size;
		}

		public String getLabel() {
			return label;
		}

		public String getName() {
			return name;
		}

		public int getSize() {
			return size;
		}

		public String getType() {
			return type;
		}

		@Override
		public String toString() {
			return label;
		}

	}
}
