/*
 * WebSocket endpoint at "/callAssistant" that bridges a CallAssistantApplet to the browser. The
 * first message with action "initialize" builds the applet from the message's "mgeSessionId",
 * "protocol", "host" and "port" fields. It then registers this endpoint as the applet's listener
 * and starts it. Text the applet reports through onMessageCallAssist is forwarded over the session
 * saved in connect. Closing the socket stops the applet. In TS mode every message is ignored.
 */
package br.com.meldaria.webconnection.websockets;

import br.com.meldaria.mge.core.applet.tel.CallAssistantApplet;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;

@ServerEndpoint("/callAssistant")
public class CallAssistantWebSocket implements CallAssistantApplet.CallAssistListener {
    private static final Logger LOG = Logger.getLogger(CallAssistantWebSocket.class);
    private CallAssistantApplet callAssistantApplet;
    /**
     * Saved in connect and used later by onMessageCallAssist, which the applet calls outside any
     * WebSocket event.
     */
    private Session session;

    @OnOpen
    public void connect(Session session) {
        LOG.info(String.format("Connect - session [%s]", session.getId()));
        this.session = session;
    }

    @OnMessage
    public void message(String message, Session session) throws Exception {
        try {

            if (SnkLocalAppConfig.getInstance().isModoTS()) {
                LOG.info("Não é possível iniciar o listener do Assistente. Pois, o webconnection foi iniciado em Modo TS.");
                return;
            }

            JsonObject json = parseStringToJson(message);

            // Only the first "initialize" creates the applet; once it exists, later messages on
            // this connection do nothing.
            if (callAssistantApplet == null && json.isJsonObject()) {
                if ("initialize".equals(json.get("action").getAsString())) {
                    callAssistantApplet = new CallAssistantApplet(
                            json.get("mgeSessionId").getAsString(),
                            json.get("protocol").getAsString(),
                            json.get("host").getAsString(),
                            json.get("port").getAsInt()
                    );
                    callAssistantApplet.setListener(this);
                    callAssistantApplet.start();
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @OnClose
    public void close(CloseReason closeReason, Session session) {
        LOG.info(String.format("Close - session [%s]", session.getId()));
        // Stops the applet only if an "initialize" message created it.
        if (callAssistantApplet != null) {
            callAssistantApplet.stop();
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        LOG.info(String.format("Error - session [%s]. Message: %s", session.getId(), t.getMessage()));
    }

    /**
     * Throws JsonParseException for malformed text and IllegalStateException when the JSON is
     * valid but not an object.
     */
    public JsonObject parseStringToJson(String message) {
        return new JsonParser().parse(message).getAsJsonObject();
    }

    @Override
    public void onMessageCallAssist(String msg) {
        try {
            session.getBasicRemote().sendText(msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
