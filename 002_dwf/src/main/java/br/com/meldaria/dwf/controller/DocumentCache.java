/*
 * Per-session cache of DocumentTag objects keyed by screen code. getInstance creates the cache on
 * first use and stores it as the "documentCache" session attribute, so each session has its own
 * map. Writes, clearing and removal synchronize on the map; reads do not.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.view.tags.DocumentTag;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class DocumentCache implements Serializable{
	private Map cache = new HashMap();
	public final static String ID_CACHE_CONTEXT = "documentCache";	
	private static DocumentCache documentCache;
	
	private DocumentCache(){}

	public static DocumentCache getInstance(HttpSession session){
		
		DocumentCache documentCache = (DocumentCache)session.getAttribute(ID_CACHE_CONTEXT);
		
		// The first call for a session creates the cache and registers it; later calls return the
		// stored one.
		if(documentCache == null){
			documentCache = new DocumentCache();
			session.setAttribute(ID_CACHE_CONTEXT, documentCache);
		}
		
		return documentCache;
	} 
	
	/**
	 * Lookup uses BigDecimal.equals, which compares scale too, so a key of "1.0" does not find an
	 * entry stored under "1". Returns null when absent.
	 */
	public DocumentTag getDocument(BigDecimal codigoTela){
		return (DocumentTag)cache.get(codigoTela);
	}

	public void add(BigDecimal codigoTela, DocumentTag document){
		synchronized (cache) {
			cache.put(codigoTela, document);			
		}
	}

	public void clearCache(){
		synchronized (cache) {
			cache.clear();
		}
	}
	
	public Object removeDocumment(BigDecimal codigoTela){
		synchronized (cache) {
			// Logs each cached key before removing; the return value is the removed document, or
			// null when none was stored under that code.
			for(Iterator iter = cache.entrySet().iterator(); iter.hasNext(); ){
				Map.Entry element = (Map.Entry) iter.next();
	        	DynamicLog.getLog().info("Tela em cache: " + element.getKey());			
			}
			return cache.remove(codigoTela);
		}
	}
	
}
