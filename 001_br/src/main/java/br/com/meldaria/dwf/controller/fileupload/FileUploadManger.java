package br.com.meldaria.dwf.controller.fileupload;

import br.com.meldaria.dwf.controller.servlet.MgeContext;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;

import javax.servlet.http.HttpSession;

/**
 * Keeps uploaded bytes in a session attribute. Every overload without a name shares one default
 * attribute, so a second upload in the same session overwrites the first.
 */
public class FileUploadManger {

	/**
	 * Nome do atributo de sessão para armazenar o arquivo.
	 */
	private static final String NAME_FILE_SESSION = "nome_file_session";
	
	/**
	 * Grava um arquivo na sessão.
	 * @param session
	 * @param arquivo
	 */
	public static void setFile( HttpSession session, byte[] arquivo ){
		setFile(session, arquivo, NAME_FILE_SESSION); 
	}
	
	/**
	 * Grava um arquivo na sessão.<br>
	 * Deve ser usado apenas em flows onde dois formulários na mesma tela fazem upload concorrente. 
	 * @param session
	 * @param arquivo
	 * @param sessionKey nome do atributo de sessão
	 */
	public static void setFile( HttpSession session, byte[] arquivo, String sessionKey ){
		// Replaces any array already stored under this name. The array itself is stored, with no
		// copy made here.
		session.setAttribute(sessionKey, arquivo);
	}
	
	/**
	 * Retorna um arquivo que foi gravado na sessão.
	 * @return
	 */
	public static byte[] getFile(){
		// Resolves the session from the request bound to the current thread, so this only works
		// while a request is being handled.
		return getFile(NAME_FILE_SESSION);
	}

	/**
	 * Retorna um arquivo que foi gravado na sessão.
	 * Deve ser usado apenas em flows onde dois formulários na mesma tela fazem upload concorrente.
	 * @param sessionKey nome do atributo de sessão
	 * @return
	 */
	public static byte[] getFile( String sessionKey ){
	    HttpSession session = getSession();
		return getFile(session, sessionKey);
	}

	/**
	 * Retorna um arquivo que foi gravado na sessão.
	 * @param session
	 * @return
	 */
	public static byte[] getFile( HttpSession session ){
		return getFile(session, NAME_FILE_SESSION);
	}

	/**
	 * Retorna um arquivo que foi gravado na sessão.
	 * Deve ser usado apenas em flows onde dois formulários na mesma tela fazem upload concorrente.
	 * @param session
	 * @param sessionKey nome do atributo de sessão
	 * @return
	 */
	public static byte[] getFile( HttpSession session, String sessionKey ){
		// Returns null when nothing was stored under this name.
		return (byte[]) session.getAttribute(sessionKey);
	}
	
	private static HttpSession getSession() {

		HttpSession session = MgeContext.getMainSession( ThreadLocalWrapper.getRequest() );

		// Fails instead of returning null, so callers never get a null session back.
		if ( session == null ) {
			throw new IllegalArgumentException( "Sessão não inicializada" );
		}

		return session;
	}
}
