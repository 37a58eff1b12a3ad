/*
 * Filters log calls by calling class, using an XML file read once from the context class loader
 * into a singleton. log finds the caller by walking the stack past frames from this package. It
 * then checks the dwf.log.enable system property, the per-class mapping and the log-all default
 * before passing the message to commons-logging with a method and line prefix. Whichever of
 * getInstance or getLog runs first fixes the singleton. A later file name is ignored.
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
	 * Maps a class's full name to its LogBean; only setPropXml fills it.
	 */
	private Map classes = new HashMap();
	
	private String xmlFile;
	/**
	 * Set from the dwf.log.enable system property in setPropXml, not from the XML file.
	 */
	private boolean enable = false;
	private boolean logAll;
	
	private static final int INFO = 0;
	private static final int DEBUG = 1;
	private static final int ERRO = 2;
	
	private static DynamicLog dynamicLog;

	
	private DynamicLog(){
		
	}
	
	/**
	 * A parse or read failure is printed and swallowed. The instance then has enable false and no
	 * mapped classes, so it logs nothing.
	 */
	private DynamicLog(String xmlFile) {
		this();
		this.xmlFile = xmlFile;
		try {
			Document doc = createDocument();
			setPropXml(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static DynamicLog getInstance(String nomXmlLog){
		if(dynamicLog == null)
			dynamicLog = new DynamicLog(nomXmlLog);
		
		return dynamicLog;
	}
	
	/**
	 * With no prior getInstance call, this creates an instance that never reads a file and so
	 * never logs. Later getInstance calls return that same instance.
	 */
	public static DynamicLog getLog(){
		if(dynamicLog == null)
			dynamicLog = new DynamicLog();
		
		return dynamicLog;
	}

	public static DynamicLog init(String nomXmlLog){
		return getInstance(nomXmlLog);
	}

	public void debug(String msg){
		log(DEBUG,msg);
	}
	
	public void error(String msg){
		log(ERRO, msg);
	}

	public void info(String msg){
		log(INFO, msg);
	}
	
	public void log(int tipo, String msgLog) {
			
			StackTraceElement stack = getStackElement();
			String msg = msgLog;
			LogBean logBean = (LogBean)classes.get(stack.getClassName());
			
			/*
			 * Verifica se o log esta configurado para ser impresso ou nao
			 * conforme regra abaixo:
			 * 
			 * - A classe esta mapeada no xml
			 * - A classe nao esta mapeada e o atributo log-all = true.
			 * 
			 * Caso sejam false, o log nao sera' impresso 
			 * */
			if(enable==false)
				return;
			// An unmapped class is logged only when log-all is true, and then gets all three
			// levels turned on.
			if(logBean == null && logAll==false)
				return;
			
			if(logBean == null)
				logBean = new LogBean("true","true","true");
			
			msg =  "<"+stack.getMethodName()+"("+stack.getLineNumber()+")"+
						"> "+msgLog;
			
			switch (tipo) {
			case INFO:
				if (logBean.info) {
					LogFactory.getLog(stack.getClassName()).info(msg);
				}
				break;
			case DEBUG:
				if (logBean.debug) {
					LogFactory.getLog(stack.getClassName()).debug(msg);
				}
				break;
			case ERRO:
				if (logBean.error) {
					LogFactory.getLog(stack.getClassName()).error(msg);
				}
				break;
			// An unknown tipo is written at error level even when the error flag is off.
			default:
				LogFactory.getLog(stack.getClassName()).error("tipo de log invalido. "+msg);
				break;
			}
	}

	private void setPropXml(Document doc) throws Exception{
		
		Element rootElement = doc.getRootElement();
		// Only the first default element and the first classes element are read. A missing log-all
		// attribute counts as false.
		List listElements = rootElement.getChildren("default");
		
		if(listElements.size() > 0){
			Element defaultElement = (Element)listElements.get(0);
			String logAllXml = defaultElement.getAttributeValue("log-all");
			logAll = "true".equals(logAllXml);
		}
		
		/*Recupera a property setada quando o sistema e' iniciado.
		 * O valor pode ser passado como parametro da JVM.
		 * 
		 * Ex.: -Ddwf.log.enable=false*/
		String logPropertie = System.getProperty("dwf.log.enable", "false");
		enable = "true".equals(logPropertie);

		listElements = rootElement.getChildren("classes");
		if(listElements.size() > 0){
			List lista = ((Element)listElements.get(0)).getChildren();
			String className = null;
			Iterator iter = lista.iterator();
			while(iter.hasNext()){
				// Every child of classes is read whatever its tag name. A repeated full-name
				// replaces the earlier entry, and missing level attributes count as false.
				Element classAtt = (Element)iter.next();
				className = classAtt.getAttributeValue("full-name");
				LogBean logBean = new LogBean(
						classAtt.getAttributeValue("info"),
						classAtt.getAttributeValue("error"),
						classAtt.getAttributeValue("debug"));
				this.classes.put(className, logBean);
			}
		}
	}

	private void setPropXmlAnt(Document doc) throws Exception{
		
		// Reads the same settings by XPath but takes enable from the default element's attribute
		// instead of the system property.
		BaseXPath baseXPath = new BaseXPath("/logs/default",new JDomJaxenJBossDocumentNavigator());
		Element element = (Element)baseXPath.selectSingleNode(doc);
		String enableXml = element.getAttributeValue("enable");
		String logAllXml = element.getAttributeValue("log-all");
		enable = "true".equals(enableXml);
		logAll = "true".equals(logAllXml);
		
		BaseXPath xp = new BaseXPath("/logs/classes/class",new JDomJaxenJBossDocumentNavigator());
		List lista = xp.selectNodes(doc);		
		String className = null;
		Iterator iter = lista.iterator();
		while(iter.hasNext()){
			Element classAtt = (Element)iter.next();
			className = classAtt.getAttributeValue("full-name");
			LogBean logBean = new LogBean(
					classAtt.getAttributeValue("info"),
					classAtt.getAttributeValue("error"),
					classAtt.getAttributeValue("debug"));
			this.classes.put(className, logBean);
		}
	}
	
	/**
	 * Returns the first frame whose class name lies outside this package. Callers in the package,
	 * such as DynamicUtil, are also skipped, so their messages are credited to their own caller.
	 * If every frame matches, index 0 is returned.
	 */
	private static StackTraceElement getStackElement(){
		Exception e = new Exception();
		StackTraceElement stack[] = e.getStackTrace();
		int i=0;
		for(int j=0;j<stack.length;++j){
			if(stack[j].getClassName().indexOf("br.com.meldaria.dwf.controller.util")<0){
				i=j;
				break;
			}
		}
		
		return stack[i];
	}
	
	private Document createDocument() throws Exception{
		SAXBuilder builder = new SAXBuilder();
		// Resolves xmlFile as a classpath resource; if building throws, the constructor's catch
		// handles it.
		return builder.build(
				Thread.currentThread().getContextClassLoader().getResource(xmlFile));
		
	}
	
	/**
	 * Each flag is true only for the exact string true. The constructor takes its arguments in
	 * info, error, debug order.
	 */
	class LogBean{
		protected boolean debug;
		protected boolean error;
		protected boolean info;
		
		public LogBean(String info, String error, String debug){
			this.info = "true".equals(info);
			this.error = "true".equals(error);
			this.debug = "true".equals(debug);
		}
	}

}
