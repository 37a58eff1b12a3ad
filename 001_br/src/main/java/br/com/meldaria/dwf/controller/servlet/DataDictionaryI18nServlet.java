/*
 * Translates a text posted in the request body into the current user's locale and answers with the
 * result Base64-encoded. It opens a JapeSession and a JDBC session, and makes the front facade's
 * AuthenticationInfo current to get the locale. It then runs the body through I18nInterpreter and
 * closes both sessions afterwards.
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

public class DataDictionaryI18nServlet extends SnkDefaultServlet  {
	private static final long serialVersionUID = 1L;
	
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        AuthenticationInfo authInfo = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        InputStream is = null;
        try {
        	hnd = JapeSession.open();
            jdbc.openSession();
            MGEFrontFacade frontFacade = Facade.getMgeFrontFacade();
            authInfo = frontFacade.getAuthenticationInfo();
            authInfo.makeCurrent();
            
            StringBuilder builder =new StringBuilder();
            String line;
            BufferedReader br = new BufferedReader(request.getReader());
            // Reading line by line turns every line ending, including "\r\n", into "\n", and adds
            // one after the last line too.
            while ((line = br.readLine()) != null) {
              builder.append(line).append("\n");
            }
            
            is = new ByteArrayInputStream(builder.toString().getBytes("UTF-8"));
            
            String localeStr = authInfo.getLocale();
            I18nInterpreter i18n = new I18nInterpreter();
            i18n.readStream(is);
            String interpretado = i18n.getInterpretado(localeStr);
            // The result is encoded as UTF-8 bytes before Base64, so the client must decode Base64
            // and then read the bytes as UTF-8.
            String interpretadoEncoded = Base64Impl.encode(interpretado.getBytes("UTF-8"));
            
            response.setContentType("text/plain; charset=UTF-8");
            
            response.getWriter().append(interpretadoEncoded);
            response.getWriter().flush();
        } catch (Throwable e) {
        	e.printStackTrace();
			String erro = ExceptionNavigator.getLastNotEmptyMessage(e);
			if(erro==null) erro = "Erro interno.";
			response.sendRedirect("/mge/errorSAS.jsp?e="+URLEncoder.encode(erro, "UTF-8"));
			return;
		}finally{
            if ( is != null ) {
                try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
            }
            // Closed in reverse order of opening, after the input stream, and reached even when
            // setup failed partway.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        
    }
    

}
