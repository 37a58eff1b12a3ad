/*
 * WebSocket endpoint at "/cadastroPdv" that answers a JSON command with an identifier for the
 * machine it runs on. Only "getPdvMaquina" is recognised: it replies with {"comando", "idMaquina"}
 * and closes the session. Any other command value, or a missing one, gets an error reply and also
 * closes. The identifier comes from obterIdPlacaMae, which tries a board serial read through an OS
 * command, then a second OS command, and finally the host name. executarComando runs one command
 * and returns the first non-blank line of its output.
 */
package br.com.meldaria.webconnection.websockets;

import br.com.meldaria.balancas.integracao.ConnectionSerialPort;
import br.com.meldaria.balancas.integracao.ConnectionSerialPortMult;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.EncodeException;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/cadastroPdv")
public class CadastroPdvSocket {
    private static final Logger LOG = Logger.getLogger(CadastroPdvSocket.class.getSimpleName());
    private ConnectionSerialPort connectionSerialPort;
    private ConnectionSerialPortMult connectionSerialPortMult;

    @OnOpen
    public void onOpen(Session session) {
        LOG.info("Connected ... " + session.getId());
    }

    @OnMessage
    public void onMessage(String message, Session session) throws IOException, EncodeException {
        LOG.log(Level.INFO, "onMessage: {0}", message);

        JsonObject root = null;
        try {
            // If the text is not valid JSON or is not an object, the error is only logged and root
            // stays null, so no reply is sent and the session stays open.
            root = new JsonParser().parse(message).getAsJsonObject();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Erro:", e);
        }

        if (null != root){

            JsonElement jsonCmdElement = root.get("comando");


            String cmd;
            // A message without "comando" becomes "NaoIdentificado", which falls into the default
            // branch and gets the invalid-command reply.
            if (jsonCmdElement != null) {
                cmd = jsonCmdElement.getAsString();
            } else {
                cmd = "NaoIdentificado";
            }
            switch (cmd) {
                case "getPdvMaquina": {
                    JsonObject jsonObjs = new JsonObject();
                    // The value may be a serial number, a host name, null, or the fixed error text
                    // from obterHostName.
                    String idMaquina = obterIdPlacaMae();
                    jsonObjs.addProperty("comando", cmd);
                    jsonObjs.addProperty("idMaquina", idMaquina);
                    session.getBasicRemote().sendText(jsonObjs.toString());
                    session.close();
                    break;
                }
                default: {
                    LOG.log(Level.SEVERE, "comando de entrada invalido.");
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty("comando", cmd);
                    jsonObj.addProperty("Erro", "comando invalido");
                    session.getBasicRemote().sendText(jsonObj.toString());
                    session.close();
                }
                break;
            }
        }
    }

    /**
     * Fallback chain: on Windows, if "wmic baseboard get serialnumber" yields "Default string",
     * then "wmic csproduct get uuid" is tried; if that yields null or "", the host name is used.
     * Any exception along the way also falls back to the host name.
     */
    public static String obterIdPlacaMae() {
        try {
            // Hostname-only mode is on only when this system property parses as true
            // (case-insensitive "true"); it is off when the property is absent.
            String useHostnameOnly = System.getProperty("br.com.meldaria.webconnection.useHostnameOnly", "false");
            if (Boolean.parseBoolean(useHostnameOnly)) {
                return obterHostName();
            } else {
                String so = System.getProperty("os.name").toLowerCase();
                String command = so.contains("windows") ? "wmic baseboard get serialnumber" : "dmidecode -s baseboard-serial-number";
                String idMaquina = executarComando(command);
                idMaquina = idMaquina != null && !idMaquina.equalsIgnoreCase("default string") && !idMaquina.isEmpty() ? idMaquina : (so.contains("windows") ? executarComando("wmic csproduct get uuid") : executarComando("cat /sys/class/dmi/id/board_serial"));
                return idMaquina != null && !idMaquina.isEmpty() ? idMaquina : obterHostName();
            }
        } catch (Exception e) {
            return obterHostName();
        }
    }

    /**
     * Returns null when getLocalHost gives null, and returns a fixed message instead of throwing
     * on any exception, so callers always get a String or null.
     */
    private static String obterHostName() {
        try {
            InetAddress inet = InetAddress.getLocalHost();
            if (inet == null) {
                return null;
            }
            return inet.getHostName();
        } catch (Exception e) {
            e.printStackTrace();
            return "Erro ao identificar máquina.";
        }
    }

    /**
     * Runtime.exec splits the command on whitespace and runs it without a shell. Returns the first
     * non-blank line, trimmed, or null when the output has none. It does not wait for the process
     * to exit.
     */
    private static String executarComando(String comando) throws Exception {
        Process process = Runtime.getRuntime().exec(comando);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String output = null;
        try {
            // wmic prints a column header line before the value, so that line is read and
            // discarded first.
            if (comando.startsWith("wmic")) {
                reader.readLine(); // pula o cabeçalho
            }
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    output = line.trim();
                    break;
                }
            }
        } finally {
            reader.close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        }
        return output;
    }
}
