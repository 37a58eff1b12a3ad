/*
 * Shows a data cube, either embedded in a page or standalone in a frame. Metadata comes from a
 * servlet, and user views and date grouping are saved back to it; every exchange is a serialized
 * Map over an HTTP connection. getParameter and getCodeBase both resolve in the same order: debug
 * values first, then the standalone map, then the applet host. Together they decide the request
 * target and the report code. getMetadata fetches once and caches the result in info, turning
 * parameter maps into DOM elements; each save method clears info so the next read fetches again.
 * The class registers itself as metadata provider and query interceptor. When no report code is
 * given, it builds a JavaScript-backed table data provider.
 */
package br.com.meldaria.mge.core.applet.visualizadorcubo;

import br.com.meldaria.dwf.view.applets.cube.CubeBaseApplet;
import com.meldaria.util.SecureXmlParserFactory;
import br.com.meldaria.dwf.view.applets.cube.JavaScriptTableDataProvider;
import br.com.meldaria.dwf.view.applets.cube.Perspective;
import br.com.meldaria.dwf.view.applets.cube.SnkJSObject;
import br.com.meldaria.dwf.view.applets.cube.TableDataProvider;
import br.com.meldaria.dwf.view.applets.cube.perspective.UserPerspective;
import br.com.meldaria.dwf.view.applets.util.AppletUtil;
import br.com.meldaria.dwf.view.applets.util.W3CElementUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.parsers.DocumentBuilderFactory;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CubeViewerApplet extends CubeBaseApplet implements CubeBaseApplet.CubeMetadataProvider, TableDataProvider.QueryMetadataInterceptor {

	private static final long	serialVersionUID						= 1456L;
	private static final String	URL_SERVLET								= "/mge/cubeviewer.mge";
	/**
	 * Group 1 captures the name in a $P{Pn} placeholder; group 2 captures a whole :DATn
	 * placeholder. Matching ignores case.
	 */
	private static final Pattern QUERY_PARAMETERS_PLACE_HOLDERS_PATTERN = Pattern.compile("\\$P\\{(P\\d+)\\}|(:DAT\\d+)", Pattern.CASE_INSENSITIVE);

	private JLabel													title;
	/**
	 * Cached servlet metadata; null means the next getMetadata call fetches again.
	 * getDefaultPerspective stores its built perspective here too.
	 */
	private Map														info;
	/**
	 * When true, getParameter and getCodeBase return fixed local values instead of host values.
	 */
	private boolean													debugMode			= false;	
	/**
	 * Non-null only after the map constructor runs; getParameter then answers every name from this
	 * map alone.
	 */
	private Map<String,String> 										standaloneParams 	= null;		
	private Container												wraper 				= null;
	private Object													metadataColumn 		= null;
	private Object													dataRows 			= null;

	public CubeViewerApplet() {
		infoText = " Carregando informações. ";
	}	
	
	/**
	 * Construtor necessário para a execução no modo standalone
	 * @param params
	 */	
	public CubeViewerApplet(Map<String, String> params) {
		infoText = " Carregando informações. ";
		this.standaloneParams = params;
	}

	public void start() {
		super.start();
	}

	/**
	 * Metodo necessário para a execução no modo standalone
	 * @param wraper
	 */
	public void setWraper(Container wraper) {
		this.wraper = wraper;
	}

	/**
	 * Retorna a URL de onde a applet foi executada. Se o modo de desenvolvimento
	 * estiver ativo, será acessado o servidor local; no modo standalone, a origem
	 * informada nos parâmetros
	 * 
	 */
	public URL getCodeBase() {
		URL value = null;
		try {
			if (debugMode) {
				value = new URL("http://localhost:8080/mge/cubeviewer.jsp");
			} else if(standaloneParams != null){
				value = new URL(this.getParameter("origin") +  "/mge/cubeviewer.jsp");
			} else {
				value = super.getCodeBase();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public char getDateGroupingType() throws Exception {
		Map metadata = getMetadata();
		// The metadata must contain dateGroupingType, because a missing value cannot be unboxed to
		// char.
		return (Character) metadata.get("dateGroupingType");
	}
	
	/**
	 * Returns null when optimisation is off or when any lookup fails, including a missing key;
	 * otherwise it returns the one-character grouping code as a string.
	 */
	public String getDateGroupingTypeOptimize() {
		try {
			Map metadata = getMetadata();
			if(!((Boolean)metadata.get("dateGroupingOptimize"))) return null;
			return String.valueOf(((Character) metadata.get("dateGroupingType")));
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Retorna um parâmetro específico para a applet
	 * @param name
	 * @return String
	 */
	public String getParameter(String name) {
		// In debug mode only codRel, descricao and resourceID have fixed values, and other names
		// fall through to the host. In standalone mode the map answers every name, so an absent
		// name gives null and the host is never asked.
		if (debugMode) {
			if ("codRel".equals(name)) {
				return "181";
			} else if ("descricao".equals(name)) {
				return "DebugMode";
			} else if ("resourceID".equals(name)) {
				return "br.com.meldaria.mge.fin.cubo.181";
			}
		} else if(standaloneParams != null){
			return standaloneParams.get(name);
		}	
		
		return super.getParameter(name);
	}

	/**
	 * Implementação de interceptação do query metadata para converter uma query que
	 * possui o parâmetro no formato nomeado para o formato não nomeado.
	 * 
	 */
	public Map<String, Object> interceptQueryMetadata(Map<String, Object> queryMetadata) {
		// Each value gets the key P<index>, counting from 0; each Timestamp also gets :DAT<n>,
		// counting from 1. With params [t1, 5, t2] and query "a = $P{P1} and d > :DAT2", the
		// result is "a = ? and d > ?" with params [5, t2]. A placeholder used twice adds its value
		// twice, and a placeholder with no matching key adds null. When there are no params, the
		// query is left as it is.
		Collection<Object> originalParams = (Collection<Object>) queryMetadata.get("queryParam");

		// Caso possua parâmetros
		if (originalParams != null && !originalParams.isEmpty()) {
			// Como os parâmetros estão recebidos no vetor, este é transformado no map com
			// suas respectivas chaves
			Map<String, Object> paramsByName = new HashMap<String, Object>();
			int dateIndex = 1;
			int paramIndex = 0;
			for (Object param : originalParams) {
				if (param instanceof Timestamp){
					paramsByName.put(":DAT" + dateIndex++, param);
				}
				paramsByName.put("P" + paramIndex++, param);
			}

			// Gera a nova query, substituindo as chaves nomeadas por '?'
			// e adicionando os valores de acordo
			Matcher matcher = QUERY_PARAMETERS_PLACE_HOLDERS_PATTERN.matcher((String) queryMetadata.get("query"));
			Collection<Object> parameters = new ArrayList<Object>();

			// Matcher.appendReplacement takes a StringBuffer, so a StringBuilder cannot be used
			// here.
			StringBuffer query = new StringBuffer();
			while (matcher.find()) {
				// "?" contains no $ or backslash, so it is inserted literally.
				matcher.appendReplacement(query, "?");
				String chaveParam = matcher.group(1);
				if (chaveParam == null) {
					chaveParam = matcher.group(2);
				}
				parameters.add(paramsByName.get(chaveParam));
			}
			// Copies the text after the last placeholder, or the whole query when nothing matched.
			matcher.appendTail(query);

			// Atualiza a query e seus parâmetros
			queryMetadata.put("query", query.toString());
			queryMetadata.put("queryParam", parameters);
		}

		return queryMetadata;
	}

	/**
	 * A fetch failure is rethrown as IllegalStateException; the method returns null when the
	 * metadata has no fieldMetaData.
	 */
	public List<Map<String, String>> getFieldsMetadata() {
		List<Map<String, String>> fieldsMetadata = null;
		Map metadata = null;
		try {
			metadata = getMetadata();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		if (metadata != null) {
			fieldsMetadata = (List<Map<String, String>>) metadata.get("fieldMetaData");
		}
		

	
		return fieldsMetadata;
	}

	public Collection<Element> getParams() throws Exception {
		Map metadata = getMetadata();
		return (Collection<Element>) metadata.get("params");
	}

	public String getQuery() throws Exception {
		Map metadata = getMetadata();
		return (String) metadata.get("query");
	}

	/**
	 * Parses the generic view XML with the hardened factory and returns its userView child; a null
	 * string gives null.
	 */
	private Element getGenericView(String strConfig) throws Exception {
		Element configElem = null;
		if (strConfig != null) {
			DocumentBuilderFactory factory = SecureXmlParserFactory.newDocumentBuilderFactory();
			Document dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(strConfig)));
			configElem = AppletUtil.getElement(dom.getDocumentElement(), "userView");
		}

		return configElem;

	}

	/**
	 * Unlike getGenericView, this returns the whole root element of the saved user configuration.
	 */
	public Element getUserConfig() throws Exception {
		Map metadata = getMetadata();
		String config = (String) metadata.get("strConfig");

		Element configElem = null;
		if (config != null) {
			DocumentBuilderFactory factory = SecureXmlParserFactory.newDocumentBuilderFactory();
			Document dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(config)));
			configElem = dom.getDocumentElement();
		}

		return configElem;
	}

	public void init() {
		super.init();
		new ParserDelegator();

		// Set to true in both the embedded and the standalone mode.
		setStandAlone(true);

		setMetadataProvider(this);
		setResourceID(getParameter("resourceID"));
		container = new JPanel();

		Font fontTitle = null;
		// Configura o wraper, sendo o frame quando em modo standalone
		// ou a própria applet quando embedada
		if(standaloneParams != null){
			// A frame given earlier through setWraper is reused; otherwise a new JFrame is
			// created.
			if (wraper == null) 
				wraper = new JFrame();
	  
			fontTitle = new Font("Verdana", Font.BOLD, 12);	
		} else{
			wraper = getContentPane();
			fontTitle = wraper.getFont();
		}
		
		wraper.setLayout(new BorderLayout());
		title = new JLabel(getParameter("descricao"), JLabel.CENTER);
		// The XOR flips the bold bit, so the bold Verdana used standalone becomes plain 16pt, and
		// a plain page font becomes bold.
		fontTitle = fontTitle.deriveFont(fontTitle.getStyle() ^ Font.BOLD, 16f);
		title.setFont(fontTitle);
		wraper.add(title, BorderLayout.NORTH);
		wraper.add(container);
		wraper.setSize(1000, 700);
		wraper.setVisible(true);
	}

	/**
	 * Clears the cache before the request so the next read sees the new grouping; afterSave runs
	 * only if the request does not throw.
	 */
	public void persistDateGrouper(String groupType, boolean optimize, Runnable afterSave) throws Exception {
		String codRel = getParameter("codRel");
		info = null;

		Map requestParams = new HashMap();
		requestParams.put("DATE_GROUPER", groupType);
		requestParams.put("DATE_GROUPER_OPTIMIZE", optimize);
		requestParams.put("COD_REL", codRel);
		requestParams.put("DATEGROUPER_RESOURCEID", getDategrouperResourceID(codRel));

		requestServlet("changeDateGrouper", requestParams);

		if (afterSave != null) {
			afterSave.run();
		}

	}

	/**
	 * True only for a codRel that is not blank.
	 */
	public boolean allowSaveAsGenericPerspective() {
		String codRel = getParameter("codRel");
		if (codRel == null) {
			return false;
		} else {
			return codRel.trim().length() > 0;
		}
	}

	/**
	 * Any failure is shown in a dialog instead of being thrown; a null message is replaced by a
	 * default permission text.
	 */
	public void saveGenericPerspective(Element config) throws Exception {
		try {
			info = null;

			if (config != null) {
				Map requestParams = new HashMap();
				requestParams.put("CONFIG", W3CElementUtils.marshal(config));
				requestParams.put("COD_REL", getParameter("codRel"));

				requestServlet("saveGenericPerspective", requestParams);
			}

		} catch (Exception e) {
			String msg = e.getMessage();
			if(msg==null) msg = "Não foi possível salvar o layout padrão. Verifique suas permissões de acesso";
			JOptionPane.showMessageDialog(null, msg);
		}
	}

	/**
	 * A null config sends nothing, but the cache is still cleared.
	 */
	public void saveUserConfig(Element config) throws Exception {
		info = null;
		if (config != null) {
			Map requestParams = new HashMap();
			requestParams.put("CONFIG", W3CElementUtils.marshal(config));

			requestServlet("saveUserConfig", requestParams);
		}

	}

	/**
	 * Tries, in order, the perspective cached in metadata, then the user config's defaultView,
	 * then the generic view's userView, then an empty perspective. A user config without
	 * defaultView also ends in the empty perspective and does not fall back to the generic view.
	 * Failures are registered as CORE_E00036. Whatever is returned is marked auto-save and
	 * default.
	 */
	protected Perspective getDefaultPerspective() {
		UserPerspective p = null;
		try {
			Map metadata = getMetadata();
			p = (UserPerspective) metadata.get("defaultPerspective");
			if (p == null) {
				Element elem = getUserConfig();
				if (elem == null) {
					elem = getGenericView((String) metadata.get("strGenericView"));
				} else {
					elem = AppletUtil.getElement(elem, "defaultView");
				}

				if (elem == null) {
					p = new UserPerspective();
				} else {
					// Remove os possíveis campos que possuem filtro se
					// o usuário não tiver permissão de salvar visão padrão
					if(!super.isSaveFilterDefaultVision()){
						super.removeFilterOfFields(elem);
					}
					
					p = new UserPerspective(elem);
				}
				// info is non-null here because getMetadata has just filled it; later calls reuse
				// this perspective until a save clears the cache.
				info.put("defaultPerspective", p);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "CORE_E00036", new IllegalStateException(e));
		}

		p.setAutoSave(true);
		p.setDefault(true);

		return p;
	}

	/**
	 * For a non-default perspective the title gets its name in brackets, in red when its view has
	 * changed. For example, "Vendas" with a changed "Mensal" gives "<html>Vendas <FONT
	 * color='red'>[Mensal]</FONT></html>".
	 */
	protected void updateDescription(Perspective selectedPerspective) {
		super.updateDescription(selectedPerspective);

		String descricao = getParameter("descricao");
		StringBuffer buf = new StringBuffer();

		buf.append("<html>");
		buf.append(descricao);
		if (selectedPerspective != null) {

			if (!selectedPerspective.isDefault()) {
				if (selectedPerspective.isViewChanged()) {
					buf.append(" <FONT color='red'>[").append(selectedPerspective.getDisplay()).append("]</FONT>");
				} else {
					buf.append(" [").append(selectedPerspective.getDisplay()).append("]");
				}
			}
		}
		buf.append("</html>");

		title.setText(buf.toString());
	}

	/**
	 * Keeps the code base's protocol, host and port and replaces the path with the servlet path.
	 */
	private URL buildURL() throws Exception {
		URL codeBaseUrl = getCodeBase();
		String url = URL_SERVLET;
		if (debugMode)
			url += ";jsessionid=SESSION_ID_PLACEHOLDER";
		return new URL(codeBaseUrl.getProtocol(), codeBaseUrl.getHost(), codeBaseUrl.getPort(), url);
	}

	private Map getMetadata() throws Exception {

		if (info == null) {
			String codRel = getParameter("codRel");

			Map requestParams = new HashMap();
			// COD_REL is sent only when codRel is present.
			if (codRel != null) {
				requestParams.put("COD_REL", codRel);
			}

			info = requestServlet("getMetadata", requestParams);

			List<Map<String, String>> fieldMetadata = (List<Map<String, String>>) info.get("fieldMetaData");

			ArrayList<Element> params = new ArrayList<Element>();
			DocumentBuilderFactory factory = SecureXmlParserFactory.newDocumentBuilderFactory();
			Document dom = factory.newDocumentBuilder().newDocument();

			// Each parameter map becomes a <param> element that carries value, type, fieldName and
			// isRequired. The entity attributes are added only for type "E" with an entity.
			// literalExpression is added unless it is null or "?", and the label becomes a CDATA
			// child. The list of maps is then replaced by this list of Elements, which getParams
			// depends on.
			if (info.get("params") != null) {
				for (Map<String, String> param : (ArrayList<Map<String, String>>) info.get("params")) {
					Element paramElem = dom.createElement("param");

					paramElem.setAttribute("value", param.get("value"));
					paramElem.setAttribute("type", param.get("type"));
					paramElem.setAttribute("fieldName", param.get("fieldName"));
					paramElem.setAttribute("isRequired", param.get("isRequired"));

					if ("E".equals(param.get("type")) && param.get("entity") != null) {
						paramElem.setAttribute("entity", param.get("entity"));
						paramElem.setAttribute("entity.description", param.get("entity.description"));
					}

					String literalExpression = param.get("literalExpression");

					if (literalExpression != null && !"?".equals(literalExpression)) {
						paramElem.setAttribute("literalExpression", literalExpression);
					}
					
		
					paramElem.appendChild(dom.createCDATASection(param.get("label")));

					params.add(paramElem);
				}

				info.put("params", params);
			}

		}

		return info;
	}

	/**
	 * Sends ACTION and three resource IDs, then adds aditionalParams, which must not be null and
	 * override on a shared key. The cookie parameter is forwarded when present. A serialized Map
	 * is written and a serialized Map is read back. A result containing ERROR_MESSAGE becomes an
	 * exception registered as CORE_E00037.
	 */
	public Map requestServlet(String action, Map aditionalParams) throws Exception {
		URLConnection conn = null;
		ObjectInputStream inputStream = null;
		ObjectOutputStream outputStream = null;

		Map result = null;

		try {
			URL url = buildURL();

			Map parameters = new HashMap();
			parameters.put("ACTION", action);

			parameters.put("PARAMETER_RESOURCEID", getParameterResourceID());
			parameters.put("CONFIG_RESOURCEID", getConfigResourceID());
			parameters.put("DATEGROUPER_RESOURCEID", getDategrouperResourceID((String) aditionalParams.get("COD_REL")));

			if ("true".equals(System.getProperty("standalone.cube"))) {
				parameters.put("standalone", "true");
			}

			parameters.putAll(aditionalParams);

			conn = url.openConnection();
			
			String cookie = this.getParameter("cookie"); 
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);				
			}
			
			// Output must be enabled before getOutputStream, and the request is fully written and
			// flushed before the response is read.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			outputStream = new ObjectOutputStream(conn.getOutputStream());
			outputStream.writeObject(parameters);
			outputStream.flush();

			inputStream = new ObjectInputStream(conn.getInputStream());
			result = (Map) inputStream.readObject();
		} finally {

			// Both streams are closed even when the exchange throws.
			if (inputStream != null) {
				inputStream.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}
		}

		if (result != null && result.containsKey("ERROR_MESSAGE")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00037",
					new IllegalStateException((String) result.get("ERROR_MESSAGE")));
		}

		return result;
	}

	private String getDategrouperResourceID(String codRel) {
		String resourceID;

		// A non-blank codRel is inserted into the per-report template. Otherwise the current
		// resource ID gets ".dategrouping" appended.
		if (codRel != null && codRel.trim().length() != 0) {
			resourceID = String.format("br.com.meldaria.mge.cubo.%s.dategrouping", codRel.toString());
		} else {
			resourceID = getResourceID() + ".dategrouping";
		}

		return resourceID;
	}

	public TableDataProvider.QueryMetadataInterceptor getQueryMetadataInterceptor() {
		return this;
	}

	public boolean useRemoteMetadata() {
		String codRel = getParameter("codRel");
		// Remote metadata is used exactly when codRel is null or blank.
		return codRel == null || codRel.trim().length() == 0;
	}

	public Object getNextRows() {
		return dataRows;
	}
	
	public Object getMetadadosColumns() {
		return metadataColumn;
	}

	/**
	 * Returns null when a report code is present. Otherwise it builds a JavaScript provider; its
	 * window comes from the standalone map when the standalone.cube system property is "true", and
	 * from the page otherwise.
	 */
	public TableDataProvider buildTableDataProvider() {
		TableDataProvider tableDP = null;

		if (this.useRemoteMetadata()) {			
			JSObject window;
			if ("true".equals(System.getProperty("standalone.cube"))){
				window = new SnkJSObject(this.standaloneParams);
			}else{
				window = AppletUtil.getWindow(this);
			}
			
			tableDP = new JavaScriptTableDataProvider(window, this.getResourceID(), this.getParameter("UID"), this.getParameter("HTML5"), this.getParameter("encoded"));
		}

		return tableDP;
	}

}
