/*
 * Turns an HTTP request into a reflective call on a service provider. doPost reads the body as a
 * serviceRequest element from XML or JSON, resolves the service name, builds a ServiceContext and
 * publishes it as current for the thread. executar then authenticates, finds the provider and
 * method, and invokes it. escreverResposta writes back whatever status and body the context holds,
 * in the request's format. Providers are created once per name and cached, so one instance serves
 * every concurrent request.
 */
package br.com.meldaria.ws;

import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonParser;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Servlet de /service.sbr?serviceName=Servico.metodo: chama o método metodo(ServiceContext) do provedor de serviço
 * Servico (ou ServicoSP) de um dos pacotes do parâmetro service-packages, com o requestBody do serviceRequest
 * (XML, ou JSON quando o Content-Type é JSON), e devolve o serviceResponse no mesmo formato.
 * Parâmetros de init: authenticator (ServiceAuthenticator), service-packages (lista separada por vírgulas) e,
 * opcional, invocation-listener (ServiceInvocationListenerAdapter).
 */
public class HttpServiceBroker extends HttpServlet {
	/**
	 * Set only while doPost runs on this thread; when it is absent, the current service was not
	 * entered through this servlet.
	 */
	private static final ThreadLocal<Boolean> chamadaHttp = new ThreadLocal<Boolean>();

	private ServiceAuthenticator authenticator;
	private ServiceInvocationListenerAdapter listener;
	private final List<String> pacotes = new ArrayList<String>();
	/**
	 * Concurrent because requests run on many threads; two threads may both create a provider for
	 * the same name, and the later put wins.
	 */
	private final Map<String, Object> provedores = new ConcurrentHashMap<String, Object>();

	/** true quando o serviço corrente não foi pedido por HTTP a este servlet (chamada direta na mesma JVM). */
	public static boolean isDirectCall() {
		return chamadaHttp.get() == null;
	}

	public void init() throws ServletException {
		try {
			// The authenticator is required: a missing parameter makes Class.forName fail, which
			// becomes a ServletException. The listener is optional.
			authenticator = (ServiceAuthenticator) novaInstancia(getInitParameter("authenticator"));
			String nomeListener = getInitParameter("invocation-listener");
			if (nomeListener != null) {
				listener = (ServiceInvocationListenerAdapter) novaInstancia(nomeListener);
			}
		} catch (Exception e) {
			throw new ServletException("Configuração inválida do HttpServiceBroker", e);
		}
		String lista = getInitParameter("service-packages");
		if (lista != null) {
			// For example "a.b, ,c.d" gives ["a.b", "c.d"]; order is kept and decides lookup
			// precedence.
			for (String pacote : lista.split(",")) {
				if (pacote.trim().length() > 0) {
					pacotes.add(pacote.trim());
				}
			}
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET is handled exactly like POST.
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String contentType = req.getContentType();
		// Any content type containing "json" in any case counts, for example "application/json;
		// charset=UTF-8".
		boolean json = contentType != null && contentType.toLowerCase().contains("json");
		Element requisicao;
		try {
			requisicao = lerRequisicao(req, json);
		} catch (Exception e) {
			// A body that cannot be parsed ends with 400 and no serviceResponse.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Requisição de serviço inválida");
			return;
		}
		// depois do corpo lido: o corpo (XML ou o fluxo serializado das applets) não é lido como formulário
		String serviceName = req.getParameter("serviceName");
		// The query parameter wins over the envelope's serviceName attribute.
		if (serviceName == null) {
			serviceName = requisicao.getAttributeValue("serviceName");
		}
		Element requestBody = requisicao.getChild("requestBody");
		if (requestBody == null) {
			// An empty element stands in for a missing requestBody, so services always get a body.
			requestBody = new Element("requestBody");
		}

		ServiceContext ctx = new ServiceContext(req, serviceName, requestBody);
		// The context and the flag are set before executar. The finally block clears both,
		// together with the authenticator context, so pooled threads do not carry them into the
		// next request.
		ServiceContext.setCurrent(ctx);
		chamadaHttp.set(Boolean.TRUE);
		try {
			executar(ctx);
		} catch (Throwable e) {
			// Reflection wraps provider exceptions in InvocationTargetException; unwrapping
			// reports the service's own message. The body is emptied so partial output is not
			// returned with the error status.
			Throwable erro = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
			erro.printStackTrace();
			ctx.getBodyElement().removeContent();
			ctx.setStatus(ServiceContext.STATUS_ERROR);
			ctx.setStatusMessage(erro.getMessage() != null ? erro.getMessage() : erro.toString());
		} finally {
			authenticator.clearContext();
			ServiceContext.setCurrent(null);
			chamadaHttp.remove();
		}
		// Runs after cleanup in every case that got past parsing, so each parsed request gets a
		// response.
		escreverResposta(ctx, resp, json);
	}

	private void executar(ServiceContext ctx) throws Exception {
		HttpServletRequest req = ctx.getHttpRequest();
		// An authentication failure returns normally with a status instead of throwing.
		if (!authenticator.isAuthenticated(ctx)) {
			ctx.setStatus(ServiceContext.STATUS_NOT_AUTHENTICATED);
			ctx.setStatusMessage("Usuário não autenticado.");
			return;
		}
		String resourceID = req.getParameter("resourceID");
		// resourceID is optional and is checked against the session id; getSession() creates a
		// session if none exists.
		if (resourceID != null && !authenticator.checkValidity(resourceID, req.getSession().getId())) {
			ctx.setStatus(ServiceContext.STATUS_ERROR);
			ctx.setStatusMessage("Acesso negado pelo servidor de licenças.");
			return;
		}
		authenticator.setupContext(ctx);

		String serviceName = ctx.getServiceName();
		// Splits at the first dot: "Foo.bar" gives provider "Foo" and method "bar". No dot, or a
		// leading dot as in ".bar", gives ponto < 1 and is rejected.
		int ponto = serviceName == null ? -1 : serviceName.indexOf('.');
		if (ponto < 1) {
			throw new IllegalArgumentException("Nome de serviço inválido: " + serviceName);
		}
		Object provedor = getProvedor(serviceName.substring(0, ponto));
		Method metodo;
		try {
			// getMethod finds only public methods, inherited ones included, whose single parameter
			// is ServiceContext.
			metodo = provedor.getClass().getMethod(serviceName.substring(ponto + 1), ServiceContext.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Serviço não encontrado: " + serviceName);
		}
		if (listener != null) {
			// The listener runs after authentication and lookup, just before the invoke.
			listener.beforeExecute(ctx);
		}
		metodo.invoke(provedor, ctx);
	}

	private static Object novaInstancia(String classe) throws Exception {
		// Loads through the thread's context class loader and needs an accessible no-argument
		// constructor.
		return Class.forName(classe, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
	}

	private Object getProvedor(String nome) throws Exception {
		Object provedor = provedores.get(nome);
		if (provedor == null) {
			for (String pacote : pacotes) {
				// Tries Nome, then NomeSP, in each package before moving to the next; with
				// packages [p1, p2] and name "Foo": p1.Foo, p1.FooSP, p2.Foo, p2.FooSP. Only
				// ClassNotFoundException is skipped, and any other failure propagates.
				for (String classe : new String[] { pacote + "." + nome, pacote + "." + nome + "SP" }) {
					try {
						provedor = novaInstancia(classe);
						break;
					} catch (ClassNotFoundException e) {
					}
				}
				if (provedor != null) {
					// The break above leaves only the inner loop; this one stops the package
					// search.
					break;
				}
			}
			if (provedor == null) {
				throw new IllegalArgumentException("Provedor de serviço não encontrado: " + nome);
			}
			// Only successful lookups are cached; a failed name is searched again on the next
			// request.
			provedores.put(nome, provedor);
		}
		return provedor;
	}

	private Element lerRequisicao(HttpServletRequest req, boolean json) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = req.getInputStream();
		byte[] bloco = new byte[8192];
		for (int n; (n = in.read(bloco)) != -1;) {
			buffer.write(bloco, 0, n);
		}
		// Decodes with the request's charset, or UTF-8 when none is given.
		String encoding = req.getCharacterEncoding() != null ? req.getCharacterEncoding() : "UTF-8";
		String corpo = buffer.toString(encoding).trim();
		// JSON is used only when the content type says so and the body starts with "{"; anything
		// else falls through to the XML check.
		if (json && corpo.startsWith("{")) {
			return Json2XMLParser.jsonToElement("serviceRequest", JsonParser.parseString(corpo));
		}
		// A body that does not start with "<", including an empty one, gives an empty
		// serviceRequest, so the name must come from the query.
		if (corpo.startsWith("<")) {
			SAXBuilder builder = new SAXBuilder();
			// Any body that contains a DOCTYPE declaration is rejected.
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Detached so the root element can stand without its parsed Document.
			return builder.build(new StringReader(corpo)).detachRootElement();
		}
		return new Element("serviceRequest");
	}

	private void escreverResposta(ServiceContext ctx, HttpServletResponse resp, boolean json) throws IOException {
		Element resposta = new Element("serviceResponse");
		if (ctx.getServiceName() != null) {
			resposta.setAttribute("serviceName", ctx.getServiceName());
		}
		// The status is written as its numeric string.
		resposta.setAttribute("status", String.valueOf(ctx.getStatus()));
		if (ctx.getStatusMessage() != null) {
			resposta.addContent(new Element("statusMessage").setText(ctx.getStatusMessage()));
		}
		resposta.addContent(ctx.getBodyElement());
		if (ctx.getClientEvents() != null) {
			resposta.addContent(ctx.getClientEvents());
		}
		// Must come before getWriter so that the writer encodes in UTF-8.
		resp.setCharacterEncoding("UTF-8");
		if (json) {
			resp.setContentType("application/json");
			resp.getWriter().write(Json2XMLParser.elementToJson(resposta).toString());
		} else {
			resp.setContentType("text/xml");
			// Raw format means no indentation, and empty elements are written as <a></a> instead
			// of <a/>.
			new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8").setExpandEmptyElements(true)).output(new Document(resposta), resp.getWriter());
		}
	}
}
