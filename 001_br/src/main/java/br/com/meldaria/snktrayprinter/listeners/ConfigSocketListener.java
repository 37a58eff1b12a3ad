/*
 * Runs as a daemon thread that takes one-line text commands on a loopback socket at the HTTP port
 * plus one and sends them to the configuration window or to shutdown. Each accepted connection
 * carries one command, gets back "ok" or an error line, and is closed before the next accept.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.snktrayprinter.WebConnectionMain;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Recebe, na porta HTTP + 1 do endereço local, os comandos do menu do web connection (uma linha por conexão):
 * "configurar", "impressao" e "finalizar". Serve onde não há ícone na bandeja.
 */
public class ConfigSocketListener extends Thread {

	private static final Logger log = Logger.getLogger(ConfigSocketListener.class);

	private final ServerSocket serverSocket;

	public ConfigSocketListener() throws IOException {
		super("ConfigSocketListener");
		setDaemon(true);
		// The configured HTTP port is a string; for example "8090" gives 8091, and a non-numeric
		// value makes the constructor throw NumberFormatException.
		int porta = Integer.parseInt(SnkLocalAppConfig.getInstance().getPorta()) + 1;
		// Bound to the loopback address with a backlog of 5, so only local processes can connect.
		serverSocket = new ServerSocket(porta, 5, InetAddress.getLoopbackAddress());
		log.info("Comandos de configuração na porta local: " + porta);
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				// Autoflush sends "ok" before the window opens; configureWindow shows a modal
				// dialog and blocks this thread until it closes, so later commands wait in the
				// backlog.
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				String comando = in.readLine();
				// A connection that closes without sending a line gives null, which becomes "" and
				// falls into the invalid-command branch.
				comando = comando == null ? "" : comando.trim();
				if ("configurar".equals(comando)) {
					out.println("ok");
					SnkLocalAppWindowManager.configureWindow();
				} else if ("impressao".equals(comando)) {
					out.println("ok");
					SnkLocalAppWindowManager.configureWindow(null, "pnImpressao");
				} else if ("finalizar".equals(comando)) {
					out.println("ok");
					// The connection is closed before shutdown starts, so the client is not left
					// waiting on it.
					socket.close();
					WebConnectionMain.stopWebConnection();
				} else {
					out.println("comando invalido: " + comando);
				}
			} catch (Exception e) {
				// Errors are logged and the loop goes on; it ends only once the server socket is
				// closed.
				log.error("Erro no comando de configuração", e);
			}
		}
	}
}
