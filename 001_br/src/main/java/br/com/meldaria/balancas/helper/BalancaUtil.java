/*
 * Builds the scale reader for either a named extra scale or the one scale set in the app
 * configuration, and lists candidate serial device paths on Unix-like systems. The reader is
 * chosen by plain string match on the model name, and a model that matches nothing yields null
 * rather than an error.
 */
package br.com.meldaria.balancas.helper;

import br.com.meldaria.balancas.BalancaReader;
import br.com.meldaria.balancas.DigitronReader;
import br.com.meldaria.balancas.GenericSerialReader;
import br.com.meldaria.balancas.TcpIpReader;
import br.com.meldaria.balancas.ToledoFilizolaReader;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BalancaUtil {

    /**
     * Both patterns must match the whole path: TTY drops tty11 and above while tty and tty0 to
     * tty10 pass, and S drops ttyS6 and above, so ttyS0 to ttyS5 and names such as /dev/ttyUSB0
     * pass.
     */
    private final static String FILTER_PATTERN_TTY = "/dev/tty([1-9][1-9]|[2-9][0-9]|\\d{3,})";
    private final static String FILTER_PATTERN_S = "/dev/ttyS([6-9]|[1-9][0-9]+)";

    public static BalancaReader buildBalancaReader() {
        return buildBalancaReader(false, null);
    }

    public static BalancaReader buildBalancaReader(boolean isWebsocket, SnkLocalAppWindowManager.MultBalanca nmBalanca) {

        BalancaReader balanca = null;
        // A null entry or an empty name falls back to the global setting; a named entry supports
        // only the TCP/IP and generic serial models and hands its name to the reader.
        if(nmBalanca!=null && !"".equals(nmBalanca.getNome())) {

            String modelo = nmBalanca.getCbxIntegrBalancaMult();

            if ("TCP/IP".equals(modelo)) {
                balanca = new TcpIpReader(modelo, nmBalanca.getNome());
            } else if ("Outra - serial".equals(modelo)) {
                balanca = new GenericSerialReader(isWebsocket, nmBalanca.getNome());
            }


        } else {

            // Unknown or unset models leave balanca null, so callers must check the result.
            String modelo = SnkLocalAppConfig.getInstance().getIntegrBalanca();

            if ("Digitron".equals(modelo)) {
                balanca = new DigitronReader();
            } else if ("Toledo (P3)".equals(modelo)) {
                balanca = new ToledoFilizolaReader(modelo, isWebsocket);
            } else if ("Filizola (IDM)".equals(modelo)) {
                balanca = new ToledoFilizolaReader(modelo, isWebsocket);
            } else if ("TCP/IP".equals(modelo)) {
                balanca = new TcpIpReader(modelo, null);
            } else if ("Outra - serial".equals(modelo)) {
                balanca = new GenericSerialReader(isWebsocket, null);
            }

        }
        return balanca;
    }

    public static String[] getAvaiblePortsUnix() {


        List<String> devices = new ArrayList<>();

        try {
            // Runs through bash so the shell expands the glob; each output line is one path.
            ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", "ls /dev/tty*");
            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {

                if (!line.matches(FILTER_PATTERN_S) && !line.matches(FILTER_PATTERN_TTY)) {
                    devices.add(line);
                }

            }
            }
            // Failures are only printed, and whatever paths were gathered, possibly none, are
            // still returned.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return devices.toArray(new String[0]);

    }

}
