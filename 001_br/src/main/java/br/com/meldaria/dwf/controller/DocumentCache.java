/*
 * Keeps DocumentTag objects by screen code for one HTTP session: getInstance creates the cache on
 * first use and stores it as the "documentCache" session attribute, so later calls on that session
 * get the same object back.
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

public class DocumentCache implements Serializable {
	
	private Map cache = new HashMap();
	
	public static final String ID_CACHE_CONTEXT = "documentCache";
	
	private static DocumentCache documentCache;
	
	private DocumentCache() {
		
	}
	
	public static DocumentCache getInstance(HttpSession session) {
		DocumentCache documentCache = (DocumentCache) session.getAttribute(ID_CACHE_CONTEXT);
		if ( documentCache == null ) {
			documentCache = new DocumentCache();
			session.setAttribute(ID_CACHE_CONTEXT, documentCache);
		}
		return documentCache;
	}
	
	public DocumentTag getDocument(BigDecimal codigoTela) {
		// Returns null for a code that was never added or has been removed.
		return (DocumentTag) cache.get(codigoTela);
	}
	
	public void add(BigDecimal codigoTela, DocumentTag document) {
		synchronized ( cache ) {
			cache.put(codigoTela, document);
		}
	}
	
	public void clearCache() {
		synchronized ( cache ) {
			cache.clear();
		}
	}
	
	public Object removeDocumment(BigDecimal codigoTela) {
		synchronized ( cache ) {
			// Logs every cached key, then removes the entry and returns the removed document, or
			// null if the code was not cached.
			Iterator iter = cache.entrySet().iterator();
			while ( iter.hasNext() ) {
				Map.Entry element = (Map.Entry) iter.next();
				DynamicLog.getLog().info("Tela em cache: " + element.getKey() );
			}
			return cache.remove(codigoTela);
		}
	}

}
