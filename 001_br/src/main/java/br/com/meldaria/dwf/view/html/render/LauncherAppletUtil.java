/*
 * Handles the printer applets named in appletsList. removePrinterApplets drops matching applets
 * from a JDOM element's direct children and returns the parameters collected from object-style
 * ones. addAppletsElement appends one empty div per listed applet, with the applet name as its id.
 */
package br.com.meldaria.dwf.view.html.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class LauncherAppletUtil {

	private static final List<String> appletsList = new ArrayList<String>();
	
	static {
		appletsList.add("centralNotaAppletImpressao");
		appletsList.add("impressaoChequeApplet");
	}

	public static String removePrinterApplets(Element rootElement) {
		StringBuilder appletParameters = new StringBuilder();

		List<Element> rootList = rootElement.getChildren();

		Iterator<Element> iterator = rootList.iterator();
		// The label lets a removal jump straight to the next child. Removal goes through the
		// iterator because changing the live child list directly while iterating would fail.
		applet: while(iterator.hasNext()) {
			Element element = iterator.next();

	    	// Trata tags de applets antigos
	    	if("COMMENT".equals(element.getName())) {
	    		Element embed = element.getChild("EMBED");
	    		
	    		if(embed != null && embed.getAttribute("code") != null) {
	    			String code = embed.getAttribute("code").getValue();
	    			
	    			if(code != null) {
		    			// Retira o applet para ser adiconado depois
		    			for(String applet : appletsList) {
		    				if(code.toLowerCase().contains(applet.toLowerCase())) {
		    					iterator.remove();
		    					continue applet;
		    				}
		    			}
	    			}
	    		}
	    		
	    	// Trata tags novas de applets
	    	} else if("OBJECT".equals(element.getName()) && element.getAttribute("id") != null) {
	    		String id = element.getAttribute("id").getValue();
	    	
	    		// Retira o applet para ser adiconado depois
	        	for(String applet : appletsList) {
	    			if(id!=null && id.equalsIgnoreCase(applet)) {
	    				
	    				for (Element child : (List<Element>) element.getChildren()) {
	    					if (child.getName().equals("PARAM")) {
	    						if (appletParameters.length() > 0)
	    							appletParameters.append("__;__");
	    						appletParameters.append(child.getAttributeValue("name")).append("__=__").append(child.getAttributeValue("value"));
	    					}
						}
	    				
	    				iterator.remove();
	    				continue applet;
	    			} 
	    		}
			}
		}

		return appletParameters.toString();
	}

	public static void addAppletsElement(Element element) {
    	for(String applet : appletsList) {
	    	Element divImpressao = new Element("div");
	    	divImpressao.setAttribute("id", applet);
	    	element.addContent(divImpressao);
    	}
	}

}
