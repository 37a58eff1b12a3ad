/*
 * Runs a blocking HTTP/1.1 server on one port, built on HttpCore. The constructor binds the
 * ServerSocket and fixes the connection params: a 5000 ms socket timeout, an 8 KB buffer, no
 * stale-connection check and TCP_NODELAY. It also loads conf/log4j.conf when that file exists and
 * creates a single HttpFileHandler that every connection shares. Listeners are registered on that
 * handler by pattern. run accepts sockets in a loop, builds a protocol processor and service for
 * each, and hands each connection to a daemon WorkerThread that serves its requests.
 */
package br.com.meldaria.http;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class HttpServer implements Runnable {

	private static Logger log = Logger.getLogger(HttpServer.class.getName());
	private HttpParams params;
	private HttpRequestHandler httpHandler;
	private ServerSocket serversocket;
	private boolean keepHttpSession;

	/**
	 * Defaults keepHttpSession to true.
	 */
	public HttpServer(int port) throws Exception {
		this(port, true);
	}
	
	public HttpServer(int port, boolean keepHttpSesion) throws Exception {
		try {
			// Binding comes first, so a port already in use fails before any other setup.
			serversocket = new ServerSocket(port);
			params = new BasicHttpParams();
			params
					.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
							8 * 1024).setBooleanParameter(
							CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY,
							true).setParameter(CoreProtocolPNames.ORIGIN_SERVER,
							"HttpComponents/1.1");
			
			keepHttpSession = keepHttpSesion;
			
			File fileLogConf = new File("conf/log4j.conf");
			
			// When the file is absent, log4j's configuration is left as it is.
			if (fileLogConf.exists()) {
				PropertyConfigurator.configure("conf/log4j.conf");
			}
			
			// Set up the request handler
			httpHandler = new HttpFileHandler(keepHttpSession);
		} catch (BindException be) {
			// BindException is a subclass of IOException, so this catch must come before the
			// IOException catch. This one turns a busy port into a checked Exception that names
			// the port and keeps the cause.
			Exception e = new Exception(
					"Erro ao iniciar o http server. Possível causa: Porta: " + port + " em uso");
			e.initCause(be);
			throw e;
		} catch (IOException e) {
			// Other I/O failures become unchecked, with the cause kept.
			RuntimeException rt = new RuntimeException(e.getMessage());
			rt.initCause(e);
			throw rt;
		}
	}

	/**
	 * The cast holds because the constructor assigns an HttpFileHandler to httpHandler. Patterns
	 * look like ".html".
	 */
	public void addListener(String pattern, HttpListener listener) {
		((HttpFileHandler)httpHandler).addListener(pattern, listener);
	}
	
	public static void main(String[] args) throws Exception {
		// Example setup: port 9090, with .html and .htm served by a filesystem listener. The
		// server thread is non-daemon, so it keeps the JVM alive.
		HttpServer httpServer = new HttpServer(9090);
		HttpListener fileSystem = new HttpFilesystem("d:/temp");
		
		httpServer.addListener(".html", fileSystem);
		httpServer.addListener(".htm", fileSystem);
		
		Thread threadServer = new Thread(httpServer, "HttpServer");
		threadServer.setDaemon(false);
		threadServer.start();		
	}

	public void removeListener(String pattern) {
		((HttpFileHandler)httpHandler).removeListener(pattern);
	}

	public void run() {
		log.info("Aguardando na porta: " + serversocket.getLocalPort());
		// Thread.interrupted clears the flag while testing it, and it is checked only between
		// accepts.
		while (!Thread.interrupted()) {
			try {
				// Set up HTTP connection
				Socket socket = serversocket.accept();
				DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
				log.info("Conexão de: " + socket.getInetAddress());
				// Binding applies params to the connection, including the 5000 ms read timeout.
				conn.bind(socket, params);

				// Set up the HTTP protocol processor
				BasicHttpProcessor httpproc = new BasicHttpProcessor();
				// These interceptors add the Date, Server, Content-Length or Transfer-Encoding,
				// and Connection headers to every response.
				httpproc.addInterceptor(new ResponseDate());
				httpproc.addInterceptor(new ResponseServer());
				httpproc.addInterceptor(new ResponseContent());
				httpproc.addInterceptor(new ResponseConnControl());

				// Set up request handlers
				HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
				// The "*" pattern sends every request URI to the one shared handler, which then
				// runs on many worker threads at once.
				reqistry.register("*", httpHandler);

				// Set up the HTTP service
				HttpService httpService = new HttpService(httpproc,
						new DefaultConnectionReuseStrategy(),
						new DefaultHttpResponseFactory());
				httpService.setParams(params);
				httpService.setHandlerResolver(reqistry);

				// Start worker thread
				Thread t = new WorkerThread(httpService, conn);
				// Daemon workers do not keep the JVM running once non-daemon threads end.
				t.setDaemon(true);
				t.start();
			} catch (InterruptedIOException ex) {
				// An interrupted accept ends the loop. Any other I/O error also ends it after
				// printing, which stops the whole server.
				break;
			} catch (IOException e) {
				System.err.println("I/O error initialising connection thread: "
						+ e.getMessage());
				break;
			}
		}
	}
	
	/**
	 * Builds a log4j setup: the root logger at INFO writes to log/httpserver.log, rewritten on
	 * each start, and this package logs at debug to the console.
	 */
	private Properties getDefaultLogProperties() {
		Properties logProp = new Properties();
		
		logProp.put("log4j.rootLogger", "INFO, arquivo");
		logProp.put("log4j.logger.br.com.meldaria.http", "debug, console");
		
		logProp.put("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
		logProp.put("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
		logProp.put("log4j.appender.console.layout.ConversionPattern", "%d %p (%F:%L) [%M] %x - %m%n");
		logProp.put("log4j.appender.arquivo", "org.apache.log4j.FileAppender");
		logProp.put("log4j.appender.arquivo.File", "log/httpserver.log");
		logProp.put("log4j.appender.arquivo.Append", "false");
		logProp.put("log4j.appender.arquivo.layout", "org.apache.log4j.PatternLayout");
		logProp.put("log4j.appender.arquivo.layout.ConversionPattern", "%d %p (%F:%L) [%M] %x - %m%n");
		
		return logProp;
	}

	/**
	 * Serves one connection on its own thread until it closes.
	 */
	static class WorkerThread extends Thread {

		private final HttpServerConnection conn;
		private final HttpService httpservice;

		public WorkerThread(final HttpService httpservice,
				final HttpServerConnection conn) {
			super();
			this.httpservice = httpservice;
			this.conn = conn;
		}

		public void run() {
			// One context is kept for all requests on this connection.
			HttpContext context = new BasicHttpContext(null);
			try {
				// Handles keep-alive requests in turn until the reuse strategy closes the
				// connection or the thread is interrupted.
				while (!Thread.interrupted() && this.conn.isOpen()) {
					this.httpservice.handleRequest(this.conn, context);
				}
			} catch (ConnectionClosedException ex) {
				System.err.println("Client closed connection");
			} catch (IOException ex) {
				System.err.println("I/O error: " + ex.getMessage());
			} catch (HttpException ex) {
				System.err.println("Unrecoverable HTTP protocol violation: "
						+ ex.getMessage());
			} finally {
				try {
					// The socket is shut down on every exit path, including a normal end of the
					// loop, and errors from the shutdown are ignored.
					conn.shutdown();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
}
