/*
 * WebSocket endpoint at "/sat" that handles one request per connection. The message is JSON whose
 * "params" field is Base64 text holding a second JSON document. If that document names an
 * "ipCompartilhamento" different from this host's IP, the request is forwarded over HTTP with
 * EquipFiscalClient. Otherwise a "notas" array led by an "enviarDadosVenda" command goes to
 * SatUtils.processaDadosVendas, and any other request goes to SatMessageHandler.processaMensagem.
 * The result or error is held in a SatResponse, serialized with Gson, sent back, and the session
 * is closed.
 */
package br.com.meldaria.webconnection.websockets;

import br.com.meldaria.sat.EquipFiscalClient;
import br.com.meldaria.sat.SatMessageHandler;
import br.com.meldaria.sat.SatResponse;
import br.com.meldaria.sat.SatUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@ServerEndpoint("/sat")
public class SatWebSocket {

    private static Logger LOG = Logger.getLogger(SatWebSocket.class.getName());

    /**
     * One handler per endpoint instance, shared by every message this instance receives.
     */
    SatMessageHandler messageHandler = new SatMessageHandler();

    public SatWebSocket() throws IOException {
        PropertyConfigurator.configure(new File(".").getCanonicalPath() +
                "\\src\\br\\com\\sankhya\\sat\\resources\\log4j.properties");
    }

    @OnOpen
    public void connect(Session session) throws IOException {
        LOG.info(String.format("session [%s]", session.getId()));
    }

    @OnMessage
    public void message(String message, Session session) throws Throwable {
        LOG.error(String.format("session [%s]", session.getId()));

        // Created before the try so the error path can fill the same object and a response is
        // always sent.
        SatResponse resp = new SatResponse();
        try {

            // Raised inside the try, so on other systems the client gets an error response instead
            // of a thrown exception.
            if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
                throw new Exception("Os equipamentos SAT e MFE são utilizados apenas no sistema operacional Windows.");
            }

            JsonParser jsonParser = new JsonParser();
            JsonElement messageObject = jsonParser.parse(message);
            String paramsJson = messageObject.getAsJsonObject().get("params").getAsString();
            // The decoded bytes become a String using the platform default charset.
            byte[] msg = Base64Impl.decode(paramsJson);
            String params =  new String(msg);

            JsonElement paramsObject = jsonParser.parse(params);
            JsonObject jsonObject = new JsonObject();

            InetAddress enderecoLocal = InetAddress.getLocalHost();
            String ipLocal = enderecoLocal.getHostAddress();
            // Encaminha para o equipamento compartilhado quando o IP informado nao e o desta maquina
            if (paramsObject.getAsJsonObject().get("ipCompartilhamento") != null
                    && !paramsObject.getAsJsonObject().get("ipCompartilhamento").getAsString().isEmpty()
                    && !paramsObject.getAsJsonObject().get("ipCompartilhamento").getAsString().trim().equals(ipLocal)) {

                String jsonStringFromElement = paramsObject.toString();
                // The whole params document is forwarded, and its response replaces resp.
                resp = EquipFiscalClient.requestEquipFiscalByHttpWebconnection(jsonStringFromElement, paramsObject.getAsJsonObject().get("ipCompartilhamento").getAsString());

            } else {
                if(paramsObject.getAsJsonObject().get("notas") != null){
                    JsonArray objectArray = paramsObject.getAsJsonObject().get("notas").getAsJsonArray();
                    // JsonElement.toString keeps the JSON quotes, hence the quoted literal. When
                    // "notas" is present but its first entry is not this command, resp keeps its
                    // initial fields. An empty array throws, and the catch below turns that into
                    // an error response.
                    if(objectArray.get(0) != null && objectArray.get(0).getAsJsonObject().get("comando") != null && objectArray.get(0).getAsJsonObject().get("comando").toString().equals("\"enviarDadosVenda\"")){
                        SatUtils.processaDadosVendas(objectArray, resp, messageHandler);
                    }
                }else{
                    // The raw decoded params string is passed, not the parsed object.
                    resp.retorno = messageHandler.processaMensagem(params);
                }
            }
        } catch (Exception t) {
            t.printStackTrace();
            // Status 0 marks failure. When the exception has no message, toString supplies at
            // least its class name, so errorMessage is never empty.
            resp.status = 0;
            resp.errorMessage = t.getMessage();
            if (null==resp.errorMessage || resp.errorMessage.isEmpty()){
                resp.errorMessage = "Erro Sat Web Connection " + t.toString();
            }
        }
        Gson gson = new Gson();
        String jsonResponse = gson.toJson(resp);
        // Sent and closed on both success and error, so each connection carries exactly one
        // request.
        session.getBasicRemote().sendText(jsonResponse);

        session.close();
    }

    @OnClose
    public void close(CloseReason closeReason, Session session) throws Exception{

        LOG.info(String.format("session [%s]", session.getId()) + "\n");
    }

    @OnError
    public void onError(Session session, Throwable t) throws Exception {
        LOG.error(String.format("session [%s]. Message: %s", session.getId(), t.toString()));
        session.getBasicRemote().sendObject(t.toString());
        session.close();
    }
}
