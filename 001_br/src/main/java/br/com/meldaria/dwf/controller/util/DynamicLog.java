/*
 * Writes log messages through commons-logging, tagged with the caller's method and line and
 * filtered per class by an XML file read once when the singleton is built. The XML gives a log-all
 * default and per-class info, error and debug switches; the system property dwf.log.enable
 * switches all output on or off. Whichever of getInstance/init or getLog runs first fixes the
 * singleton. If getLog runs first, the instance has no configuration and stays disabled, and later
 * init calls return that same instance.
 */
package br.com.meldaria.dwf.controller.util;

import br.com.meldaria.hacks.jaxen.JDomJaxenJBossDocumentNavigator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.jaxen.BaseXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DynamicLog {

	/**
	 * Maps a fully qualified class name to its LogBean; only setPropXml fills it.
	 */
	private Map classes = new HashMap();

	private String xmlFile;

	private boolean enable = false;

	private boolean logAll;

	private static final int INFO = 0;

	private static final int DEBUG = 1;

	private static final int ERRO = 2;

	private static DynamicLog dynamicLog;

	private DynamicLog() {
		super();
	}

	private DynamicLog(String xmlFile) {
		this();
		this.xmlFile = xmlFile;
		// A failure loading or parsing the XML is printed and swallowed. enable then stays false,
		// so log calls write nothing.
		try {
			Document doc = createDocument();
			setPropXml(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static DynamicLog getInstance(String nomXmlLog) {
		if (dynamicLog == null)
			dynamicLog = new DynamicLog(nomXmlLog);
		return dynamicLog;
	}

	public static DynamicLog getLog() {
		if (dynamicLog == null)
			dynamicLog = new DynamicLog();
		return dynamicLog;
	}

	public static DynamicLog init(String nomXmlLog) {
		return DynamicLog.getInstance(nomXmlLog);
	}

	public void debug(String msg) {
		log(DEBUG, msg);
	}

	public void error(String msg) {
		log(ERRO, msg);
	}

	public void info(String msg) {
		log(INFO, msg);
	}

	public void log(int tipo, String msgLog) {
		StackTraceElement stack = getStackElement();
		String msg = msgLog;
		LogBean logBean = (LogBean) classes.get(stack.getClassName());
		if (!enable)
			return;
		// A class missing from the map is logged only when log-all is true, and then with all
		// three levels on.
		if (logBean == null && !logAll)
			return;
		if (logBean == null)
			logBean = new LogBean("true", "true", "true");
		msg = new StringBuilder("<").append(stack.getMethodName()).append("(").append(stack.getLineNumber()).append(")")
				.append("> ").append(msgLog).toString();
		switch (tipo) {
		case INFO:
			if (logBean.info)
				LogFactory.getLog(stack.getClassName()).info(msg);
			break;
		case DEBUG:
			if (logBean.debug)
				LogFactory.getLog(stack.getClassName()).debug(msg);
			break;
		case ERRO:
			if (logBean.error)
				LogFactory.getLog(stack.getClassName()).error(msg);
			break;
		// An unknown tipo is still written, as an error with the invalid-type notice in front,
		// whatever the class switches say.
		default:
			LogFactory.getLog(stack.getClassName())
					.error(new StringBuilder("tipo de log invalido. ").append(msg).toString());
			break;
		}
	}

	private void setPropXml(Document doc) throws Exception {
		Element rootElement = doc.getRootElement();
		List listElements = rootElement.getChildren("default");
		if (listElements.size() > 0) {
			Element defaultElement = (Element) listElements.get(0);
			String logAllXml = defaultElement.getAttributeValue("log-all");
			logAll = "true".equals(logAllXml);
		}
		// enable comes from the JVM property, not from the XML, and defaults to false.
		String logPropertie = System.getProperty("dwf.log.enable", "false");
		enable = "true".equals(logPropertie);
		listElements = rootElement.getChildren("classes");
		if (listElements.size() > 0) {
			List lista = ((Element) listElements.get(0)).getChildren();
			String className = null;
			LogBean logBean;
			Element classAtt;
			// The put sits in the loop's update step, so each class entry is stored right after
			// its body runs. A repeated full-name overwrites the earlier entry.
			for (Iterator iter = lista.iterator(); iter.hasNext(); classes.put(className, logBean)) {
				classAtt = (Element) iter.next();
				className = classAtt.getAttributeValue("full-name");
				logBean = new LogBean(classAtt.getAttributeValue("info"), classAtt.getAttributeValue("error"),
						classAtt.getAttributeValue("debug"));
			}

		}
	}

	private void setPropXmlAnt(Document doc) throws Exception {
		BaseXPath baseXPath = new BaseXPath("/logs/default", new JDomJaxenJBossDocumentNavigator());
		Element element = (Element) baseXPath.selectSingleNode(doc);
		String enableXml = element.getAttributeValue("enable");
		String logAllXml = element.getAttributeValue("log-all");
		enable = "true".equals(enableXml);
		logAll = "true".equals(logAllXml);
		BaseXPath xp = new BaseXPath("/logs/classes/class", new JDomJaxenJBossDocumentNavigator());
		List lista = xp.selectNodes(doc);
		String className = null;
		LogBean logBean;
		Element classAtt;
		for (Iterator iter = lista.iterator(); iter.hasNext(); classes.put(className, logBean)) {
			classAtt = (Element) iter.next();
			className = classAtt.getAttributeValue("full-name");
			logBean = new LogBean(classAtt.getAttributeValue("info"), classAtt.getAttributeValue("error"),
					classAtt.getAttributeValue("debug"));
		}

	}

	/**
	 * A new Exception's stack trace starts at this method. The loop picks the first frame whose
	 * class is outside br.com.meldaria.dwf.controller.util, which skips this class and DynamicUtil
	 * so that messages name the real caller. If every frame is inside that package, frame 0 is
	 * returned.
	 */
	private static StackTraceElement getStackElement() {
		Exception e = new Exception();
		StackTraceElement[] stack = e.getStackTrace();
		int i = 0;
		for (int j = 0; j < stack.length; j++)
			if (stack[j].getClassName().indexOf("br.com.meldaria.dwf.controller.util") < 0) {
				i = j;
				break;
			}

		return stack[i];
	}

	private Document createDocument() throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// The file is found as a resource through the current thread's context class loader, not
		// as a file path.
		return builder.build(Thread.currentThread().getContextClassLoader().getResource(xmlFile));
	}

	/**
	 * Holds the three per-class switches. Each is on only for the exact string "true", so a
	 * missing attribute means off.
	 */
	class LogBean {

		protected boolean debug;

		protected boolean error;

		protected boolean info;

		@SuppressWarnings({ "unused" })
		public LogBean(String info, String error, String debug) {
			this.info = "true".equals(info);
			this.error = "true".equals(error);
			this.debug = "true".equals(debug);
		}

	}

}
