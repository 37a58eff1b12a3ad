/*
 * Wraps every request in per-thread bookkeeping: it registers the thread with the flight recorder,
 * binds a distributed transaction when the XDistributedTx header is present, records the URI, user
 * agent, application, resource and trimmed referer, and stamps the session's last-action time
 * unless the query names one of the ignored calls. The request then goes down the chain, either
 * directly or through EPollHangDetector when the sw.epoll.hang.detector system property is true.
 * The finally block undoes the binding and the thread registration. The thread-local sweep after
 * it runs only when the chain returned normally, because an exception leaves the method right
 * after the finally block.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.jape.core.DistributedTransaction;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.ThreadLocalsRemover;
import com.meldaria.util.UIDGenerator;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AnyURLFilter implements Filter {

	public static final String LAST_ACTION_ATTRIBUTE = "__lastActionTime__";
	/**
	 * These are substrings matched against the raw query string, and a request whose query
	 * contains any of them leaves the last-action time untouched. Matching uses plain indexOf, so
	 * a longer name that contains one of these also matches.
	 */
	private static final Set<String> toIgnore = new HashSet<>();
	
	static {
		toIgnore.add("AvisoSistemaSP.getNovosAvisos");
		toIgnore.add("ParadaProgramadaSP.getParadaAtiva");
		toIgnore.add("ManutencaoProgramadaSP.getManutencaoAtiva");
		toIgnore.add("SystemUtilsSP.getSASCommStatus");
		toIgnore.add("SystemUtilsSP.buildWpmSession");
		toIgnore.add("SystemUtilsSP.getBDRegistroStatus");
	}
	
	@Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
            ServletException {
    	String distributedTxId = null;
    	try {
	    	MGEUtils.changeLog4jLevelToInfo();
            HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
	    	String queryString = httpRequest.getQueryString();
	        SnkFlightRecorder fr = SnkFlightRecorder.getSingleton();
	        fr.registryThread( UIDGenerator.getNextID(), "http");
	        
	        String refererHeader = httpRequest.getHeader("Referer");
	        distributedTxId = httpRequest.getHeader("XDistributedTx");
	        if(distributedTxId != null){
	        	DistributedTransaction.bindTo(distributedTxId);
	        }
	        
	        if (refererHeader != null) {
	            // Everything from the first '?' onward is dropped, so '/mge/tela.jsp?x=1' is
	            // recorded as '/mge/tela.jsp'.
	            int paramsIdx = refererHeader.indexOf("?");
	            if (paramsIdx > -1) {
	                refererHeader = refererHeader.substring(0, paramsIdx);
	            }
	        }
	        
	        String application = getParameterValue("application", queryString);
	        String resourceID = getParameterValue("resourceID", queryString);
	        
	        fr.addOperationProperty(new Object[] {
	        		"uri", httpRequest.getRequestURI(),
	        		"!user-agent", httpRequest.getHeader("User-Agent"),
	        		"Application", application,
	        		"ResourceID", resourceID,
	        		"Referer", refererHeader
	        });
	        
	        if (queryString != null) {
	        	boolean podeAtualizarHora = true;
	        	for (String url : toIgnore) {
	        		if (queryString.indexOf(url) > -1) {
	        			podeAtualizarHora = false;
	        			break;
	        		}
	        	}
	        	
	        	if (podeAtualizarHora) {
					// The lookup key is the container session id, and when no MGE session matches,
					// nothing is stamped. Calling getSession() creates an HTTP session if the
					// request had none.
					MGESession mgeSession = ModuleMgr.getSingleton().getMgeSession(httpRequest.getSession().getId());
					if (mgeSession != null) {
						Long lastActionTime = System.currentTimeMillis();
						mgeSession.getMgeSession().setAttribute(LAST_ACTION_ATTRIBUTE, lastActionTime);
					}
	        	}
	        }
	        
	        // Boolean.getBoolean reads a JVM system property, not a request parameter, so every
	        // request takes the same branch until the property changes.
	        if(Boolean.getBoolean("sw.epoll.hang.detector")) {
	        	EPollHangDetector.doFilter(servletRequest, servletResponse, filterChain);
	        }
	        else {
	        	filterChain.doFilter(servletRequest, servletResponse);
	        }

	        // This is reached only when the chain returns without throwing.
	        JapeSession.closeNow();
    	} finally {
	    	if(distributedTxId != null){
	    		DistributedTransaction.unbind(distributedTxId);
	    	}
	    	SnkFlightRecorder.getSingleton().unregistryThread();
    	}
    	
    	// Thread locals held by classes under the listed package prefixes are cleared so that a
    	// pooled thread starts its next request without them. Any failure here is printed and not
    	// rethrown.
    	try {
	    	ThreadLocalsRemover tlr = new ThreadLocalsRemover();
	    	tlr.addPackagePrefix("br.com.meldaria");
	    	tlr.addPackagePrefix("com.meldaria");
	    	tlr.addPackagePrefix("net.sf.jasperreports");
	    	tlr.doClean();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
    
    private String getParameterValue(String name, String queryString) {
    	if (queryString == null) return null;
    	// The name is put into the regex unquoted and matched case-insensitively between word
    	// boundaries. The value runs from just after '=' to the next '&' or the end of the string.
    	// For 'a=1&resourceID=77' with name resourceID the result is '77'. A name without a
    	// following '=' yields null, and an empty value yields an empty string.
    	Pattern p = Pattern.compile("\\b"+name+"\\b=", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    	Matcher m = p.matcher(queryString);
    	if (m.find()) {
    		int vstart = m.end(0);
    		int vend = queryString.indexOf('&', vstart);
    		if (vend < 0) vend = queryString.length();
    		return queryString.substring(vstart, vend);
    	}
    	return null;
    }

}
