/*
 * Gives each request thread its own name-to-object map held in a ThreadLocal, with typed shortcuts
 * for the servlet request, response and context. Values stored with set on one thread are seen
 * only by get calls on that same thread. The shortcuts all go through the same map under fixed
 * string keys.
 */
package br.com.meldaria.dwf.controller.util;

import com.meldaria.util.ThreadLocalsRemover;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ThreadLocalWrapper {
    private static final String THREAD_LOCAL_WRAPPER_KEY = "br.com.meldaria.mge.controlador.ThreadLocalWrapper";
    
    private static final String THREAD_LOCAL_WRAPPER_REQUEST_KEY = "br.com.meldaria.mge.controlador.ThreadLocalWrapper.Request";
    public static final String THREAD_LOCAL_WRAPPER_RESPONSE_KEY = "br.com.meldaria.mge.controlador.ThreadLocalWrapper.response";
    public static final String THREAD_LOCAL_WRAPPER_SERVLET_KEY = "br.com.meldaria.mge.controlador.ThreadLocalWrapper.servlet";
    
    /**
     * Raw ThreadLocal holding the thread's map; entries stay until something clears the map or the
     * thread-local.
     */
    private static ThreadLocal threadObjs = new ThreadLocal();
        
    public static void setRequest(HttpServletRequest request) {
    	set(THREAD_LOCAL_WRAPPER_REQUEST_KEY,request);
    }
    
    public static HttpServletRequest getRequest() {
    	HttpServletRequest request = null;
    	Object objReq = get(THREAD_LOCAL_WRAPPER_REQUEST_KEY);
    	if (objReq != null) {
    		request = (HttpServletRequest)objReq;
    	}
    	return request;
    }
    
    /**
     * Needs setRequest on this thread first; otherwise getRequest returns null and this call
     * throws NullPointerException.
     */
    public static HttpSession getSession() {
    	return getRequest().getSession();
    }
        
    public static Object get(String nome) {
        HashMap objetos = getMap();
        return objetos.get(nome);
    }
    
    /**
     * Stores the map back into the ThreadLocal every time, which is what makes a fresh map from
     * getMap persist.
     */
    public static void set(String nome, Object obj) {
    	HashMap objetos = getMap();
        objetos.put(nome,obj);
        threadObjs.set(objetos);
    }
    
    public static void setResponse(HttpServletResponse response){ 
    	set(THREAD_LOCAL_WRAPPER_RESPONSE_KEY, response);
    }
    
    public static HttpServletResponse getResponse(){
    	return (HttpServletResponse) get(THREAD_LOCAL_WRAPPER_RESPONSE_KEY);
    }
    
    
    
    public static void setServletContext(ServletContext servletContext){ 
    	set(THREAD_LOCAL_WRAPPER_SERVLET_KEY,servletContext);
    }
    
    public static ServletContext getServlet(){
    	return (ServletContext) get(THREAD_LOCAL_WRAPPER_SERVLET_KEY);
    }
    
    /**
     * On a thread with nothing stored yet, a new empty CleanableMap is returned but not stored, so
     * get on such a thread returns null without leaving a map behind.
     */
    private static HashMap getMap(){
    	Object objMap = threadObjs.get();
    	HashMap objRet = null;
    	
        if (null == objMap) {
        	objRet = new ThreadLocalsRemover.CleanableMap();
        } else {
        	objRet = (HashMap)objMap;
        }
        
        return objRet;
    }
}
