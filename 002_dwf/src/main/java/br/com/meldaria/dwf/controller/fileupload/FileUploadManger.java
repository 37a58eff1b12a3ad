/*
 * Stores and reads uploaded file bytes as HttpSession attributes, under a caller-given key or the
 * default key NAME_FILE_SESSION. Overloads without a session parameter resolve it through
 * MgeContext.getMainSession from the request held by ThreadLocalWrapper, so they depend on that
 * request being set for the current thread.
 */
package br.com.meldaria.dwf.controller.fileupload;

import br.com.meldaria.dwf.controller.servlet.MgeContext;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;

import javax.servlet.http.HttpSession;

public class FileUploadManger {

    private static final String NAME_FILE_SESSION = "nome_file_session";

    public static void setFile(HttpSession session, byte[] arquivo) {
        setFile(session, arquivo, NAME_FILE_SESSION);

    }

    public static void setFile(HttpSession session, byte[] arquivo, String sessionKey) {
        session.setAttribute(sessionKey, arquivo);

    }

    
    public static byte[] getFile() {
    	return getFile(NAME_FILE_SESSION);
    }
    
    public static byte[] getFile(String sessionKey) {
    	HttpSession session = getSession();
    	return getFile(session, sessionKey);
    }
    
    public static byte[] getFile(HttpSession session) {
    	return getFile(session, NAME_FILE_SESSION);
    }
    
    public static byte[] getFile(HttpSession session, String sessionKey) {
		// Returns null when nothing is stored under the key; an attribute that is not a byte[]
		// throws ClassCastException.
		return (byte[]) session.getAttribute(sessionKey);
	}
    
    /**
     * A null main session throws IllegalArgumentException here rather than a NullPointerException
     * on getAttribute.
     */
    private static HttpSession getSession() {
    	HttpSession session = MgeContext.getMainSession(ThreadLocalWrapper.getRequest());
    	if (session == null)
    		throw new IllegalArgumentException("Sessão não inicializada");
    	return session;
	}
    

}
