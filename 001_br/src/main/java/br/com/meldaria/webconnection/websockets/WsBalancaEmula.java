/*
 * WebSocket endpoint at "/balanca/pesagem" that lists configured scales and streams weights to the
 * client. "getbalancas" replies with the scale names and whether multi-scale mode is set, then
 * closes. "getpeso", "getpeso2" and "getpesoV2" each wrap a weight source in a PesoReader and hand
 * it with the session to a TakeWeigh started with start(); the session stays open. Invalid
 * commands get an error reply and a close. The fields hold this connection's capture state, and
 * onClose interrupts the capture and closes the serial port.
 */
package br.com.meldaria.webconnection.websockets;

import br.com.meldaria.balancas.BalancaReader;
import br.com.meldaria.balancas.PesoReader;
import br.com.meldaria.balancas.helper.BalancaUtil;
import br.com.meldaria.balancas.integracao.ConnectionSerialPort;
import br.com.meldaria.balancas.integracao.ConnectionSerialPortMult;
import br.com.meldaria.balancas.integracao.TakeWeigh;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EncodeException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/balanca/pesagem")
public class WsBalancaEmula {

    /**
     * The capture running for this connection, or null when none is running. Commands check it to
     * decide whether to start, replace or skip a capture.
     */
    private TakeWeigh capituraEnviaPeso;
    private static final Logger LOG = Logger.getLogger(WsBalancaEmula.class.getSimpleName());
    /**
     * Created lazily by "getpeso" and closed in onClose.
     */
    private ConnectionSerialPort connectionSerialPort;
    private ConnectionSerialPortMult connectionSerialPortMult;
    /**
     * Built once by the first "getpeso2" or "getpesoV2" and reused afterwards, so a later
     * "balanca" value does not change which scale is read.
     */
    private BalancaReader balancaReader;

    @OnOpen
    public void onOpen(Session session) {
        LOG.info("Connected ... " + session.getId());
    }

    @OnMessage
    public void onMessage(String message, Session session) throws IOException, EncodeException {

        LOG.log(Level.INFO, "onMessage: {0}", message);

        JsonObject root = null;
        try {
            // A parse failure is only logged; root stays null, so nothing is sent and the session
            // stays open.
            root = new JsonParser().parse(message).getAsJsonObject();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Erro:", e);
        }

        if (null != root){

            JsonElement jsonCmdElement = root.get("comando");


            String cmd;
            if (jsonCmdElement != null) {
                cmd = jsonCmdElement.getAsString();
            } else {
                cmd = "NaoIdentificado";
            }
            switch (cmd) {
                case "getbalancas": {
                    // Example: scales named A and B give "A;B;", with a trailing semicolon and in
                    // the map's key order.
                    StringBuffer nomesBalancas = new StringBuffer();
                    JsonObject jsonObjs = new JsonObject();
                    Map<String, SnkLocalAppWindowManager.MultBalanca> balancas = SnkLocalAppWindowManager.lerBalancaJsonMap();
                    for (String nome : balancas.keySet()) {
                        SnkLocalAppWindowManager.MultBalanca multBalanca = balancas.get(nome);
                        nomesBalancas.append(multBalanca.getNome()).append(";");
                    }

                    jsonObjs.addProperty("comando", cmd);
                    jsonObjs.addProperty("balancas", nomesBalancas.toString());
                    // True only when the setting is exactly the string "true".
                    jsonObjs.addProperty("isBalancaMult", "true".equals(SnkLocalAppConfig.getInstance().getUsaPESMULT()));
                    session.getBasicRemote().sendText(jsonObjs.toString());
                    session.close();
                    break;
                }
                case "getpeso":
                    // A repeated "getpeso" while a capture exists is ignored, so at most one
                    // capture is started by this branch.
                    if (capituraEnviaPeso == null) {
                        if (connectionSerialPort == null) {
                            connectionSerialPort = new ConnectionSerialPort();
                        }
                        // The anonymous reader reads the connectionSerialPort field on each call.
                        PesoReader pesoReader = new PesoReader() {
                            @Override
                            public String getPeso() {
                                return connectionSerialPort.getWeightBalance();
                            }
                        };
                        capituraEnviaPeso = new TakeWeigh(session, pesoReader);
                        capituraEnviaPeso.start();
                    }
                    break;
                case "getpeso2": {
                    if (balancaReader == null){
                        JsonElement jsonBalancElement = root.get("balanca");
                        // A missing "balanca" becomes the key "", and any name not in the map
                        // yields null for the scale configuration.
                        String nmBalanca = jsonBalancElement != null ? jsonBalancElement.getAsString() : "";
                        Map<String, SnkLocalAppWindowManager.MultBalanca> balancas  = SnkLocalAppWindowManager.lerBalancaJsonMap();
                        this.balancaReader = BalancaUtil.buildBalancaReader(true,balancas.get(nmBalanca));
                    }
                    PesoReader pesoReader = new PesoReader() {
                        @Override
                        public String getPeso() {
                            BigDecimal peso = balancaReader.getPeso();
                            // A null weight is reported as "0" rather than passing null to the
                            // capture.
                            return peso != null ? peso.toString() : "0";
                        }
                    };

                    // This branch replaces any running capture: the old one is interrupted before
                    // the new one starts, so only one sends weights over the session.
                    if (capituraEnviaPeso != null) {
                        capituraEnviaPeso.interrupt();
                    }
                    capituraEnviaPeso = new TakeWeigh(session, pesoReader);
                    capituraEnviaPeso.start();
                    break;
                }
                case "getpesoV2":
                    // This branch starts a capture only when no reader exists yet. After any
                    // earlier "getpeso2" or "getpesoV2", it does nothing.
                    if (balancaReader == null) {
                        if (balancaReader == null) {
                            // The reader is built with no scale configuration, unlike "getpeso2",
                            // which passes the named scale's entry.
                            balancaReader = BalancaUtil.buildBalancaReader(true,null);
                        }
                        PesoReader pesoReader = new PesoReader() {
                            @Override
                            public String getPeso() {
                                BigDecimal peso = balancaReader.getPeso();
                                return peso != null ? peso.toString() : "0";
                            }
                        };
                        capituraEnviaPeso = new TakeWeigh(session, pesoReader);
                        capituraEnviaPeso.start();
                    }
                    break;
                default:
                    LOG.log(Level.SEVERE, "comando de entrada invalido.");
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty("comando", cmd);
                    jsonObj.addProperty("Erro", "comando invalido");
                    session.getBasicRemote().sendText(jsonObj.toString());
                    session.close();
                    break;
            }
        }
    }
    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        // Cleanup runs only when a capture exists. Serial ports are closed only in that case,
        // after the capture is interrupted.
        if (capituraEnviaPeso != null) {
            capituraEnviaPeso.interrupt();;
            if (connectionSerialPort != null) {
                connectionSerialPort.encerraPortaSerial();
            }
            if (connectionSerialPortMult != null) {
                connectionSerialPortMult.encerraPortaSerial();
            }
            capituraEnviaPeso = null;
        }
        LOG.info(String.format("Session %s closed because of %s", session.getId(), closeReason));
    }
}
