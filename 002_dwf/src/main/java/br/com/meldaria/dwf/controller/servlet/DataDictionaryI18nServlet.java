/*
 * Handles POST requests that translate text for the logged-in user. It opens a Jape session and a
 * JDBC session, then makes the user's authentication current. It reads the whole request body into
 * UTF-8 bytes, interprets it for the user's locale and writes the result as Base64 plain text. Any
 * failure becomes a redirect to an error page, and the finally block closes the stream and both
 * sessions whether or not the request succeeded.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.I18nInterpreter;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.ExceptionNavigator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * DataDictionaryI18nServlet
 * Recebe no corpo da requisicao um conteudo a ser traduzido, interpreta-o
 * para o locale do usuario logado e devolve o resultado codificado em Base64.
 * 
 **/
public class DataDictionaryI18nServlet extends SnkDefaultServlet {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		AuthenticationInfo authInfo = null;
		JapeSession.SessionHandle hnd = null;
		// The wrapper is obtained before the try block, so the finally block can always reference
		// it when closing the session.
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		InputStream is = null;
		try {
			hnd = JapeSession.open();
			jdbc.openSession();

			MGEFrontFacade frontFacade = Facade.getMgeFrontFacade();
			authInfo = frontFacade.getAuthenticationInfo();
			// The authentication is made current before the body is read and interpreted, so the
			// work below runs as this user.
			authInfo.makeCurrent();

			StringBuilder builder = new StringBuilder();

			BufferedReader reader = new BufferedReader(request.getReader());
			String line;

			// Each line gets its own "\n" even at the end, so a body "a\r\nb" becomes "a\nb\n" and
			// line endings are normalized before decoding.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}

			is = new ByteArrayInputStream(builder.toString().getBytes("UTF-8"));

			String locale = authInfo.getLocale();
			
			I18nInterpreter i18n = new I18nInterpreter();
			i18n.readStream(is);
			// The interpreted text is turned into UTF-8 bytes before Base64 encoding, so the
			// client must decode the Base64 and then read the bytes as UTF-8.
			String encoded = Base64Impl.encode(i18n.getInterpretado(locale).getBytes("UTF-8"));

			response.setContentType("text/plain; charset=UTF-8");
			response.getWriter().append(encoded);
			response.getWriter().flush();
			
        } catch(final Throwable e) {
        	e.printStackTrace();
        	String erro = ExceptionNavigator.getLastNotEmptyMessage(e);
        	// When no exception in the chain carries a message, a generic text is used, so the
        	// redirect always has an e parameter.
        	if(erro == null) {
        		erro = "Erro interno.";
        	}
        	// The message is URL-encoded, so spaces and accents survive in the query string. The
        	// return still runs the finally block.
        	response.sendRedirect("/mge/errorSAS.jsp?e="+URLEncoder.encode(erro, "UTF-8"));
        	return;
        } finally {
        	
        	if(is != null) {
        		try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	
        	// Sessions are closed in the reverse order of opening: JDBC first, then Jape.
        	JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
        }
	}
}
