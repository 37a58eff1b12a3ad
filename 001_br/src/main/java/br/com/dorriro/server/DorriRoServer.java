/*
 * Builds and runs an embedded Apache HttpCore server on one port, and gives it a servlet-like
 * setup. Every request path goes to one HttpHandler, and listeners are added to it by pattern. The
 * constructor creates that handler and an optional SSL context, then builds the server, records a
 * shared start time for uptime reports and configures log4j. start and run start the server and
 * register a JVM shutdown hook; stop halts it.
 */
package br.com.dorriro.server;

import br.com.dorriro.listeners.FileSystemListener;
import br.com.dorriro.util.SimpleServerUtil;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Classe de inicialização de um projeto HttpServer usando Apache HttpCore. Essa
 * classe tem o objetivo de ser parecida com a implementação servlet. Servlet é
 * usado apenas para criar uma hierarquia parecida com java web.
 * 
 */
public class DorriRoServer implements Runnable {

	private static final Logger log = Logger.getLogger(DorriRoServer.class);
	private Integer port;
	private HttpHandler httpHandler;
	/**
	 * Static, so all instances share it, and each constructor call overwrites it; uptime is
	 * therefore measured from the most recently built server, and a server must be constructed
	 * before getUpTimeString is used.
	 */
	private static Long serverInitTime;
	private HttpServer server;

	public DorriRoServer(Integer port, Boolean keepSession, Boolean isSSL) {
		this(port, keepSession, isSSL, null, null);
	}

	public DorriRoServer(Integer port, Boolean keepSession, Boolean isSSL, File keystoreFile, String keystorePass) {
		super();
		this.port = port;
		this.httpHandler = new HttpHandler(keepSession);
		SSLContext sslcontext = null;
		// A caller's keystore is used only when both file and password are given, otherwise the
		// default one. If building the context fails it comes back null, and buildServer then
		// creates a plain, non-SSL server.
		if (isSSL) {
			if (keystoreFile != null && keystorePass != null) {
				sslcontext = SimpleServerUtil.buildSSLContext(keystoreFile, keystorePass);
			} else {
				sslcontext = SimpleServerUtil.buildSSLContext();
			}
		}
		this.server = buildServer(port, isSSL, sslcontext);
		serverInitTime = System.currentTimeMillis();
		PropertyConfigurator.configure(DorriRoServer.class.getResource("log4j.properties"));
	}

	private HttpServer buildServer(Integer port, Boolean isSSL, SSLContext sslcontext) {
		ServerBootstrap serverCreator = ServerBootstrap.bootstrap();
		// 15000 ms socket read timeout, with Nagle's algorithm turned off so small responses are
		// sent at once.
		SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(15000).setTcpNoDelay(true).build();
		
		serverCreator.setListenerPort(port);
		serverCreator.setServerInfo("HTTP/1.1");
		serverCreator.setSocketConfig(socketConfig);
		serverCreator.setExceptionLogger(new StdErrorExceptionLogger());
		// The "*" pattern sends every request path to the single handler, and matching against
		// listener patterns happens inside HttpHandler.
		serverCreator.registerHandler("*", httpHandler);
		
		if (sslcontext != null) {
			serverCreator.setSslContext(sslcontext);
		}
		
		return serverCreator.create();
	}

	public static String getUpTimeString() {
		return SimpleServerUtil.getUpTimeString(serverInitTime);
	}

	public void addListener(String pattern, HttpListener listener) {
		this.httpHandler.addListener(pattern, listener);
	}

	public void start() {
		if (server != null) {
			run();
		}
	}

	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	@Override
	public void run() {
		try {
			server.start();
			log.info("Aguardando na porta: " + port);
			// Every call to run registers another hook; at JVM exit the hook gives the server up
			// to 5 seconds to finish before shutting it down.
			Runtime.getRuntime().addShutdownHook(new Thread() {

				@Override
				public void run() {
					server.shutdown(5, TimeUnit.SECONDS);
				}
			});
		} catch (Exception e) {
			// Runnable.run cannot throw checked exceptions, so failures such as an IOException
			// while binding the port are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Demo: port 9196, sessions kept, SSL with the default keystore, one listener writing the
	 * current time for ".info" and files served for ".html".
	 */
	public static void main(String[] args) {
		DorriRoServer server = new DorriRoServer(9196, true, true);
		server.addListener(".info", new HttpListener() {
			@Override
			public void processRequest(RequestWrapper httpRequest, ResponseWrapper response) throws Exception {
				System.out.println(new Date());
				response.addHeader("Access-Control-Allow-Origin", "https://server.example:9196");
				response.getOutputStream().write(new Date().toString().getBytes());
			}
		});
		server.addListener(".html", new FileSystemListener("files"));
		// A non-daemon thread keeps the JVM alive after main returns.
		Thread t = new Thread(server);
		t.setDaemon(false);
		t.start();
	}
}
