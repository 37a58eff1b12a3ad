/*
 * Starts and stops an embedded Undertow server that hosts the websocket endpoints. start creates
 * an XNIO worker and deploys a servlet deployment that carries the websocket endpoints. It then
 * builds a plain listener on the port and, when ServerConfig has an SSLContext, a second listener
 * on the SSL port. stop takes these down in reverse order. The worker, manager and server live in
 * fields between the two calls, so stop must be called on the same instance after start.
 */
package br.com.meldaria.snktrayprinter.server;

import br.com.meldaria.webconnection.websockets.AberturaGavetaWebSocket;
import br.com.meldaria.webconnection.websockets.CadastroPdvSocket;
import br.com.meldaria.webconnection.websockets.CallAssistantWebSocket;
import br.com.meldaria.webconnection.websockets.SatWebSocket;
import br.com.meldaria.webconnection.websockets.TEFWebSocket;
import br.com.meldaria.webconnection.websockets.WsBalancaEmula;

import io.undertow.Undertow;
import io.undertow.server.DefaultByteBufferPool;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.websockets.jsr.WebSocketDeploymentInfo;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.xnio.OptionMap;
import org.xnio.Xnio;
import org.xnio.XnioWorker;

/**
 * Servidor Undertow com os websockets do web connection (ws na porta e wss na porta SSL, quando há SSLContext).
 */
public class UndertowServerManager {

	private static final Logger log = Logger.getLogger(UndertowServerManager.class);
	/**
	 * Listeners bind to every local interface.
	 */
	private static final String HOST = "0.0.0.0";

	private final ServerConfig config;
	private XnioWorker worker;
	private DeploymentManager manager;
	private Undertow server;

	public UndertowServerManager(ServerConfig config) {
		this.config = config;
	}

	public void start() throws Exception {
		// Created first because the websocket container needs the worker for its I/O.
		worker = Xnio.getInstance(Undertow.class.getClassLoader()).createWorker(OptionMap.EMPTY);
		// The buffer pool hands out direct buffers of 1024 bytes each.
		WebSocketDeploymentInfo webSockets = new WebSocketDeploymentInfo()
				.setWorker(worker)
				.setBuffers(new DefaultByteBufferPool(true, 1024))
				.addEndpoint(AberturaGavetaWebSocket.class)
				.addEndpoint(WsBalancaEmula.class)
				.addEndpoint(CadastroPdvSocket.class)
				.addEndpoint(SatWebSocket.class)
				.addEndpoint(TEFWebSocket.class)
				.addEndpoint(CallAssistantWebSocket.class);
		// The websocket info reaches the container only through this servlet context attribute;
		// without it the endpoints would not be registered.
		DeploymentInfo deployment = Servlets.deployment()
				.setClassLoader(UndertowServerManager.class.getClassLoader())
				.setContextPath("/")
				.setDeploymentName("webconnection-websockets")
				.addServletContextAttribute(WebSocketDeploymentInfo.ATTRIBUTE_NAME, webSockets);
		manager = Servlets.defaultContainer().addDeployment(deployment);
		// deploy must come before start; manager.start() returns the HttpHandler that becomes the
		// server's root handler.
		manager.deploy();

		Undertow.Builder builder = Undertow.builder().addHttpListener(config.getPort(), HOST);
		// Without an SSLContext, sslPort is ignored and only ws is served.
		if (config.getSslContext() != null) {
			builder.addHttpsListener(config.getSslPort(), HOST, config.getSslContext());
		}
		server = builder.setHandler(manager.start()).build();
		server.start();
		log.info("WebSockets aguardando na porta: " + config.getPort()
				+ (config.getSslContext() != null ? " e na porta SSL: " + config.getSslPort() : " (sem SSL)"));
	}

	public void stop() {
		try {
			// The null checks let stop run after a failed or missing start.
			if (server != null) {
				server.stop();
			}
			if (manager != null) {
				manager.stop();
				manager.undeploy();
			}
		} catch (Exception e) {
			log.error("Erro ao parar o servidor de websockets", e);
		}
		// Outside the try, so the worker is shut down even when stopping the server or undeploying
		// fails.
		if (worker != null) {
			worker.shutdown();
		}
	}

	/**
	 * Mutable holder filled through the setters before start; a port that is never set stays at
	 * the int default of 0.
	 */
	public static class ServerConfig {

		private int port;
		private int sslPort;
		private SSLContext sslContext;

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getSslPort() {
			return sslPort;
		}

		public void setSslPort(int sslPort) {
			this.sslPort = sslPort;
		}

		public SSLContext getSslContext() {
			return sslContext;
		}

		public void setSslContext(SSLContext sslContext) {
			this.sslContext = sslContext;
		}
	}
}
