package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.ExceptionNavigator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * LauncherIncludesServlet Servlet que tem a funcionalidade de ser chamada
 * via AJAX pelo LauncherHandler para adquirir e remontar os includes
 * definidos para o cabecalho e para o corpo da aplicacao, baseado no TAG
 * descrito na variavel <code>htmlDescriptor</code> definida nos seus
 * resources. Estes TAGs sao processados, traduzidos e inseridos de acordo
 * com a descricao do que deve ser incluido no cabecalho e no corpo da
 * aplicacao. Os mapeamentos das versoes traduzidas sao resolvidos no
 * MGELauncher e enviado no proprio TAG de inclusao os caminhos dos
 * arquivos para serem processados pelo MGE.
 * 
 **/
public class LauncherIncludesServlet extends SnkDefaultServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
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

			XMLOutputter outter = new XMLOutputter();
			Format format = Format.getPrettyFormat();
			format.setExpandEmptyElements(true);
			format.setEncoding("UTF-8");
			format.setOmitDeclaration(true);
			outter.setFormat(format);
			SAXBuilder saxBuilder = new SAXBuilder();
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element htmlReq = saxBuilder.build(request.getReader())
					.getRootElement();
			
			Element htmlRes = new Element("html");
			Element headRes = new Element("head");
			Element bodyRes = new Element("body");

			htmlRes.addContent(headRes);
			htmlRes.addContent(bodyRes);
			
			Collection<String> params = new TreeSet<String>();
			if (htmlReq.getChildren("param") != null) {
				for (Object param : htmlReq.getChildren("param")) {
					params.add(((Element) param).getTextTrim());
				}
			}

			Element mgeParamsElement = processMGEParams(params);
			if (mgeParamsElement != null) {
				headRes.addContent(mgeParamsElement);
			}

			boolean isHTML5 = true;
			boolean isXHTML5 = true;
			Element include = new Element("ignored");
			Element body = new Element("ignored");

			if (htmlReq.getChild("head") != null) {
				Collection<Element> includes = htmlReq.getChild("head")
						.cloneContent();
				if (includes != null) {
					include.addContent(includes);
				}
			}

			if (htmlReq.getChild("body") != null) {
				Collection<Element> bodies = htmlReq.getChild("body")
						.cloneContent();
				if (bodies != null) {
					body.addContent(bodies);
				}
			}

			InputStream inputInclude = new ByteArrayInputStream(outter
					.outputString(include).getBytes("utf-8"));
			InputStream inputBody = new ByteArrayInputStream(outter
					.outputString(body).getBytes("utf-8"));

			LauncherApplicationUtil.addIncludeFile(request, headRes, isHTML5,
					isXHTML5, inputInclude, "ApplicationName.include");
			LauncherApplicationUtil.addIncludeFile(request, bodyRes, isHTML5,
					isXHTML5, inputBody, "ApplicationName.body");
			
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().append(outter.outputString(htmlRes));
			response.getWriter().flush();
			
		} catch (final Throwable e) {
			e.printStackTrace();
			String erro = ExceptionNavigator.getLastNotEmptyMessage(e);
			if (erro == null) {
				erro = "Erro interno.";
			}
			response.sendRedirect("/mge/errorSAS.jsp?e=" + URLEncoder.encode(erro, "UTF-8"));
			return;
		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * 
	 * Recebe um coleção de parâmetros enviados no mge-descriptor e realiza o processamento correspondente
	 * 
	 * @param requestParams coleção com os parâmetro como estão prontos no descritor
	 * @return um elemento do tipo <code>TAG</code> com o script com as informações pronta para ser configuradas dentro no MGE.PARAMS.TAG
	 **/
	private Element processMGEParams(Collection <String> requestParams){
		return TagParamsProcessor.buildTag(requestParams);
	}
}
