/*
 * WebSocket endpoint at "/gaveta" that calls PdvHelper.acionarGaveta once for each text message
 * and then closes the session. Log4j is configured from a properties file each time an endpoint
 * instance is built. Opening and closing are only logged. On an error, the error text is logged
 * and also sent to the client before the session is closed.
 */
package br.com.meldaria.webconnection.websockets;

import br.com.meldaria.snktrayprinter.helpers.PdvHelper;

import java.io.File;
import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@ServerEndpoint("/gaveta")
public class AberturaGavetaWebSocket {
    private static Logger LOG = Logger.getLogger(AberturaGavetaWebSocket.class.getName());

    public AberturaGavetaWebSocket() throws IOException {
        // The path is built with backslashes, so it is a Windows-style path resolved against the
        // process's current working directory, not against the classpath.
        PropertyConfigurator.configure(new File(".").getCanonicalPath() + "\\src\\br\\com\\sankhya\\sat\\resources\\log4j.properties");
    }

    @OnOpen
    public void connect(Session session) throws IOException {
        LOG.info(String.format("session [%s]", session.getId()));
    }

    @OnMessage
    public void message(String message, Session session) throws Throwable {
        LOG.error(String.format("session [%s]", session.getId()));
        // The message text is never read, so any text message triggers the call.
        PdvHelper.acionarGaveta();
        session.close();
    }

    @OnClose
    public void close(CloseReason closeReason, Session session) throws Exception{
        LOG.info(String.format("session [%s]", session.getId()) + "\n");
    }

    @OnError
    public void onError(Session session, Throwable t) throws Exception {
        LOG.error(String.format("session [%s]. Message: %s", session.getId(), t.toString()));
        // The error text goes out as a plain string before the close, so the client receives it
        // before the connection ends.
        session.getBasicRemote().sendObject(t.toString());
        session.close();
    }
}
