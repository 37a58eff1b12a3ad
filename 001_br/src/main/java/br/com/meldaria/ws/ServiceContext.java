/*
 * Holds the state of one service call: the incoming request body, an initially empty response body
 * element, optional client events, the authentication object and a status that starts at
 * STATUS_OK. Package code calls setCurrent to bind a context to the running thread, and code on
 * that thread reads it back through getCurrent. The stamper is kept in a separate inheritable
 * thread-local, so threads created from a stamped thread start with the same stamper.
 */
package br.com.meldaria.ws;

import br.com.meldaria.ws.gateway.Stamper;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * Contexto de uma chamada de serviço: o pedido (requestBody), a resposta (responseBody), a situação e a autenticação.
 */
public class ServiceContext {
	/**
	 * Status codes; a new context starts at STATUS_OK (1) until setStatus changes it.
	 */
	public static final int STATUS_ERROR = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_INFO = 2;
	public static final int STATUS_NOT_AUTHENTICATED = 3;

	/**
	 * Not inheritable: a thread started during a call gets null from getCurrent.
	 */
	private static final ThreadLocal<ServiceContext> current = new ThreadLocal<ServiceContext>();
	/**
	 * Inheritable: a thread created while a stamper is set begins with that same value, which is
	 * what StamperUtil.getCurrentStamper returns.
	 */
	private static final InheritableThreadLocal<Stamper> stamper = new InheritableThreadLocal<Stamper>();

	private final HttpServletRequest httpRequest;
	private final String serviceName;
	private final Element requestBody;
	/**
	 * Each context gets its own element with no setter, so services append their output to it
	 * rather than replace it.
	 */
	private final Element bodyElement = new Element("responseBody");
	private Element clientEvents;
	private Object autentication;
	private int status = STATUS_OK;
	private String statusMessage;

	ServiceContext(HttpServletRequest httpRequest, String serviceName, Element requestBody) {
		this.httpRequest = httpRequest;
		this.serviceName = serviceName;
		this.requestBody = requestBody;
	}

	public static ServiceContext getCurrent() {
		return current.get();
	}

	/**
	 * Null removes the entry instead of storing null, so a reused thread keeps no reference to a
	 * finished context.
	 */
	static void setCurrent(ServiceContext ctx) {
		if (ctx == null) {
			current.remove();
		} else {
			current.set(ctx);
		}
	}

	public static InheritableThreadLocal<Stamper> getInheritableThreadLocalStamper() {
		return stamper;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public Element getBodyElement() {
		return bodyElement;
	}

	public String getParameterAsString(String name) {
		return httpRequest.getParameter(name);
	}

	public boolean isParameterBlankOrNull(String name) {
		String valor = getParameterAsString(name);
		// A value made only of spaces, such as "  ", also counts as blank.
		return valor == null || valor.trim().length() == 0;
	}

	/** Evento para o cliente, devolvido em clientEvents/clientEvent[type] da resposta. */
	public void addClientEvent(String type, Element content) {
		// The wrapper is created on the first event only, so getClientEvents stays null when no
		// event was added.
		if (clientEvents == null) {
			clientEvents = new Element("clientEvents");
		}
		clientEvents.addContent(new Element("clientEvent").setAttribute("type", type).addContent(content));
	}

	Element getClientEvents() {
		return clientEvents;
	}

	public Object getAutentication() {
		return autentication;
	}

	public void setAutentication(Object autentication) {
		this.autentication = autentication;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
