/*
 * WebSocket endpoint at "/tef" that hands each text message to a new TEFHelper and sends back the
 * string it returns. Two flags are read from SnkLocalAppConfig on every message and passed along
 * with the text. The session is left open between messages. Errors are logged and reported to the
 * client as a small JSON object built by hand with escapeJson.
 */
package br.com.meldaria.webconnection.websockets;

import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.tef.helper.TEFHelper;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;

@ServerEndpoint("/tef")
public class TEFWebSocket {
    private static final Logger LOG = Logger.getLogger(TEFWebSocket.class);

    @OnOpen
    public void connect(Session session) {
        LOG.info(String.format("Connect - session [%s]", session.getId()));
    }

    @OnMessage
    public void message(String message, Session session) throws Exception {
        // The flags are read per message, so a configuration change applies from the next message
        // on.
        boolean isDesfazTefEnabled = SnkLocalAppConfig.getInstance().isDesfazTef();
        boolean isNovoSiTefTefEnabled = SnkLocalAppConfig.getInstance().isUsarNovoSiTef();

        TEFHelper helper = new TEFHelper();

        String response = helper.process(message, isDesfazTefEnabled, isNovoSiTefTefEnabled);

        // Unlike the other endpoints, the session is not closed, so a client can send further
        // messages on it.
        session.getBasicRemote().sendObject(response);
    }

    @OnClose
    public void close(CloseReason closeReason, Session session){
        LOG.info(String.format("Close - session [%s]", session.getId()));
    }

    @OnError
    public void onError(Session session, Throwable t) {
        LOG.info(String.format("Error - session [%s]. Message: %s", session.getId(), t.getMessage()));
        try {
            // String.valueOf turns a null message into "null". Example: the message a"b is sent as
            // {"erro": "a\"b"}.
            String errorJson = String.format("{\"erro\": \"%s\"}", escapeJson(String.valueOf(t.getMessage())));
            session.getBasicRemote().sendText(errorJson);
        } catch (IOException e) {
            LOG.error("Falha ao enviar mensagem de erro via WebSocket", e);
        }

    }

    private static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
