/*
 * Works on a JDOM element tree. removePrinterApplets deletes direct children that carry one of the
 * listed applets and returns the PARAM pairs of each matching OBJECT as one string.
 * addAppletsElement adds an empty div for each listed applet name.
 */
package br.com.meldaria.dwf.view.html.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class LauncherAppletUtil {
	
	/**
	 * Applet names are matched case-insensitively, by substring for EMBED code and by exact id for
	 * OBJECT.
	 */
	private static final List<String> appletsList = new ArrayList<String>();
	
	static{
		appletsList.add("centralNotaAppletImpressao");
        appletsList.add("impressaoChequeApplet");
	}
	
	public static String removePrinterApplets(Element rootElement){
		
		StringBuilder appletParameters = new StringBuilder();
		List<Element> rootList = rootElement.getChildren();
        for (Iterator<Element> iterator = rootList.iterator(); iterator.hasNext();) {
			Element element = iterator.next();
			
			// A COMMENT child is removed when the code attribute of its EMBED contains a listed
			// name; without an EMBED or a code attribute, it is kept.
			if ("COMMENT".equals(element.getName())) {
				Element embed = element.getChild("EMBED");
				if(embed == null || embed.getAttribute("code") == null){
					continue;
				}
				
				String code =  embed.getAttribute("code").getValue();
				
				if (code != null) {
					for (String applet : appletsList) {
						if (code.toLowerCase().contains(applet.toLowerCase())) {
							// Removing through the iterator drops the child from rootElement while
							// the loop goes on; break stops after the first matching name.
							iterator.remove();
							break;
						}
					}
				}		
				
			} else if ("OBJECT".equals(element.getName()) && (element.getAttribute("id") != null)) {
				String id = element.getAttribute("id").getValue();
				for (String applet : appletsList) {
					if (id != null && id.equalsIgnoreCase(applet)) {
						for (Element child : element.getChildren()) {
							if (child.getName().equals("PARAM")) {
								if (appletParameters.length() > 0){
									appletParameters.append("__;__");
								}
								// The pairs are joined as name__=__value and separated by __;__,
								// so the params a=1 and b=2 give "a__=__1__;__b__=__2".
								appletParameters.append(child.getAttributeValue("name")).append("__=__").append(child.getAttributeValue("value"));								
							}
						}						
						iterator.remove();
						break;
					}
				}
			}
		}
        
        return appletParameters.toString();
	}

	/**
	 * Appends one empty div per list entry, whose id is the applet name.
	 */
	public static void addAppletsElement(Element element){
		for (String applet : appletsList) {
			Element divImpressao = new Element("div");
	        divImpressao.setAttribute("id",applet);
	        element.addContent(divImpressao);
		}
        
	}
}
