package br.com.dorriro.server;

/**
 * Interface para invalidar a session
 *
 */
public interface HttpSessionInvalidateListener {

	void invalidate(HttpSession session);

}
