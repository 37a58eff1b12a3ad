/*
 * Reads a weight from a serial-port scale whose settings come from the per-scale map returned by
 * SnkLocalAppWindowManager.lerBalancaJsonMap(). A constructor looks up the named scale and stores
 * its timeouts, log flag and regex parser in static fields, then creates or replaces the shared
 * SerialPort. getWeightBalance opens the port, applies the line settings, waits and calls
 * readData. readData does either one read (readDataWebSocket, the default) or polls until a
 * deadline (readDataListener); both turn the bytes into text with normalizeMessageBuffer and pass
 * it to the Weighing parser. Because the port, parser and timings are static, the latest
 * constructor call that finds its scale sets them for every instance.
 */
package br.com.meldaria.balancas.integracao;

import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortException;

public class ConnectionSerialPortMult {

    /**
     * Shared by every instance, so opening or closing it through one object affects all of them.
     */
    private static SerialPort serialPort;
    /**
     * Replaced by each constructor call that finds its scale, for all instances at once.
     */
    private static Weighing weighing;
    private static boolean saveLog;

    private static int timeOut;

    private static int timeEspEst;

    private static String balanca;

    /**
     * Per-instance count of rejected or failed parses in readDataWebSocket; it is reset only when
     * it reaches 10, never on a good reading.
     */
    private int qtdError;

    /**
     * Defaults to true, so readData uses the single-read path unless setWebSocket(false) is
     * called.
     */
    private boolean isWebSocket = true;

    /**
     * If the name is not in the map, nothing changes and the previous static settings and port
     * stay in effect.
     */
    public ConnectionSerialPortMult(String balanca) {
        Map<String, SnkLocalAppWindowManager.MultBalanca> balancas = SnkLocalAppWindowManager.lerBalancaJsonMap();
        SnkLocalAppWindowManager.MultBalanca multBalanca = balancas.get(balanca);
        if (multBalanca != null) {
            saveLog = "1".equalsIgnoreCase(multBalanca.getChkLogMult());
            // A non-numeric value here or in the parses below throws out of the constructor, after
            // saveLog (and any earlier setting on this path) has already changed.
            setTimeOut(Integer.parseInt(multBalanca.getTimeOutMult()));
            setTimeEspEst(Integer.parseInt(multBalanca.getTimeEspEstab()));
            // Only the text "1" selects WeighingRegexWithDecimal, so that parser always receives 1
            // as its decimal argument; "0" gives WeighingRegex(regex, inicio, fim, 0). Both
            // branches parse the decimal value, so non-numeric text throws either way.
            weighing =
                    ("1".equalsIgnoreCase(multBalanca.getDecimalMult())) ? new WeighingRegexWithDecimal(multBalanca.getRegexMult(), Integer.parseInt(multBalanca.getInicioMult()), Integer.parseInt(multBalanca.getFimMult()), Integer.parseInt(multBalanca.getDecimalMult())) : new WeighingRegex(multBalanca.getRegexMult(), Integer.parseInt(multBalanca.getInicioMult()), Integer.parseInt(multBalanca.getFimMult()), Integer.parseInt(multBalanca.getDecimalMult()));
            // An existing port is kept when its name matches the configured one, ignoring case;
            // otherwise it is closed before a new one is built.
            if (serialPort == null) {
                serialPort = new SerialPort(multBalanca.getCbxPortaBalancaMult());
            } else if (serialPort.getPortName() == null || !serialPort.getPortName().equalsIgnoreCase(multBalanca.getCbxPortaBalancaMult())) {
                encerraPortaSerial();
                serialPort = new SerialPort(multBalanca.getCbxPortaBalancaMult());
            }
        }
    }

    /**
     * Replaces the parser chosen by this(balanca). weighingStrategy must be non-null. Of the shown code, only
     * this constructor passes the log flag to the parser.
     */
    public ConnectionSerialPortMult(String balanca, Weighing weighingStrategy) {
        this(balanca);
        weighing = weighingStrategy;
        weighing.hasLog(saveLog);
    }

    /**
     * Efetua a leitura através do parâmetro informado;
     *
     * @return A leitura recuperada.
     */
    public String getWeightBalance(String balanca) {
        try {
            if (serialPort == null) {
                throw new ConnSerialPortException("Não foi possível conectar à balança.");
            }

            // The port is opened only when it is not already open; an opening error is printed and
            // turned into ConnSerialPortException.
            if (!serialPort.isOpened()) {
                try {
                    boolean isOpened = serialPort.openPort();
                    System.out.println("Port opened: " + isOpened);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ConnSerialPortException("Não foi possível conectar à balança.");
                }
            }

            if (serialPort.isOpened()) {
                // The map is read again on every call, so line settings changed in the JSON apply
                // without a new constructor. If this name is missing, the port keeps its current
                // parameters.
                Map<String, SnkLocalAppWindowManager.MultBalanca> balancas = SnkLocalAppWindowManager.lerBalancaJsonMap();
                SnkLocalAppWindowManager.MultBalanca multBalanca = balancas.get(balanca);
                if (multBalanca != null) {
                    serialPort.setParams(Integer.parseInt(multBalanca.getFrequenciaMult()),
                            Integer.parseInt(multBalanca.getDatabitsMult()),
                            Integer.parseInt(multBalanca.getStopbitsMult()),
                            Integer.parseInt(multBalanca.getParidadeMult()));
                }

            }

            // Waits timeEspEst seconds before reading; for example 3 gives a 3000 ms sleep.
            Thread.sleep(getTimeEspEst() * 1000);

            return readData();
        } catch (SerialPortException ex) {
            System.out.println(ex);
            return null;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fecha a porta serial, caso esteja aberta.
     */
    public void encerraPortaSerial() {
        // With a null port, isOpened throws NullPointerException, which the catch below prints.
        try {
            if (serialPort.isOpened()) {
                boolean isClosed = serialPort.closePort();
                System.out.println("Port closed: " + isClosed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String readData() throws SerialPortException {
        if (isWebSocket) {
            return readDataWebSocket();
        }
        return readDataListener();

    }

    public String readDataListener() throws SerialPortException {
        byte[] buffer = null;
        String toProcess = null;
        Double weightForRecord = null;

        StringBuilder message = new StringBuilder();

        // Deadline in milliseconds: a timeOut of 5 means polling for about 5000 ms.
        long finalTime = System.currentTimeMillis() + (getTimeOut() * 1000);
        /* Começa o Loop na serial */
        do {
            // Verifica se tem algo no buffer para ler
            buffer = serialPort.readBytes();
            // Entra no IF somente se houver algo para ler na porta
            if (buffer != null) {
                // message is never cleared inside this call, so each parse sees every byte
                // gathered so far; a frame split across two reads is parsed whole on the second
                // pass.
                normalizeMessageBuffer(weighing.recuperarProtocolo(), message, buffer);

                if (message.length() > 0) {
                    toProcess = message.toString();
                    if (saveLog) {
                        saveLog(toProcess);
                    }
                }

                try {
                    // A parse exception is printed, and weightForRecord keeps the value from the
                    // previous pass, which can only be null or at most -1.
                    weightForRecord = weighing.processarPeso(toProcess);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Se o peso retornado for maior que -1, sai do loop para enviar mensagem para o client
                if (weightForRecord != null && weightForRecord > -1)
                    break;

                // Resetting buffer keeps the loop condition true, so the loop ends only through
                // the break above or at the deadline.
                buffer = null;
            } // Ao aguardar o recebimento de dados liberamos a CPU por um instante
            else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    RuntimeException re = new RuntimeException(e);
                    e.printStackTrace();
                    throw re;
                }
            }
        } while (buffer == null && System.currentTimeMillis() <= finalTime);

        // Enquanto não batermos o tempo de TIMEOT continuaremos no Loop

        if (weightForRecord != null) {
            // A rejected reading is still returned as text, for example -1.0 gives "-1.0"; only a
            // loop that never parsed returns "0".
            return Double.toString(weightForRecord);
        } else {
            return "0";
        }
    }


    /**
     * Takes whatever bytes are waiting at that moment without waiting; no bytes, or bytes that
     * give no text, return "0".
     */
    public String readDataWebSocket() throws SerialPortException {
        StringBuilder message = new StringBuilder();
        byte[] buffer = serialPort.readBytes();
        if (buffer != null) {
            normalizeMessageBuffer(weighing.recuperarProtocolo(), message, buffer);

            if (message.length() > 0) {
                String toProcess = message.toString();

                if (saveLog) {
                    saveLog(toProcess);
                }

                Double weightForRecord = null;
                try {
                    weightForRecord = weighing.processarPeso(toProcess);

                    // For a rejected value, the tenth failure since the last reset writes only to
                    // the -log.txt file and returns "-1"; failures 1 to 9 fall through, write a
                    // -logConfig.txt line and return "0".
                    if (weightForRecord > -1) {
                        return Double.toString(weightForRecord);
                    } else {
                        qtdError++;
                        if (qtdError >= 10) {
                            qtdError = 0;
                            SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
                            String fileName = (formato.format(new Date()) + "-log.txt");

                            formato = new SimpleDateFormat("HH:mm:ss");
                            String txtSave = formato.format(new Date()) + ": " + "Erro de leitura do log: " + toProcess
                                    + " ";

                            new WriterFile().recordLog(fileName, txtSave);
                            return "-1";
                        }
                    }

                } catch (Exception e) {
                    // An exception leaves weightForRecord null, so the code below logs to
                    // -logConfig.txt. If this makes the count reach 10, it also writes to -log.txt
                    // and resets the count, still returning "0".
                    qtdError++;
                }

                if (weightForRecord != null && weightForRecord > -1) {
                    return Double.toString(weightForRecord);
                } else {
                    SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
                    String fileName = (formato.format(new Date()) + "-logConfig.txt");

                    formato = new SimpleDateFormat("HH:mm:ss");
                    String txtSave = formato.format(new Date()) + ": " + "Erro de leitura do log: " + toProcess + " ";

                    new WriterFile().recordLog(fileName, txtSave);

                    if (qtdError >= 10) {
                        qtdError = 0;
                        formato = new SimpleDateFormat("yyyyMMdd");
                        fileName = (formato.format(new Date()) + "-log.txt");

                        formato = new SimpleDateFormat("HH:mm:ss");
                        txtSave = formato.format(new Date()) + ": " + "Erro de leitura do log: " + toProcess + " ";

                        new WriterFile().recordLog(fileName, txtSave);
                        return "0";
                    } else {
                        return "0";
                    }

                }
            } else {
                return "0";
            }
        } else {
            return "0";
        }
    }

    /**
     * Log file name uses the yyyyMMdd pattern, unlike the dd-MM-yyyy name used in
     * normalizeMessageBuffer.
     */
    public void saveLog(String toProcess) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
        String fileName = (formato.format(new Date()) + "-log.txt");

        formato = new SimpleDateFormat("HH:mm:ss");
        String txtSave = formato.format(new Date()) + ": " + "Saída Balança: " + toProcess + " ";

        new WriterFile().recordLog(fileName, txtSave);
    }

    public int getTimeOut() {
        return timeOut;
    }

    /**
     * Although it is an instance method, it writes the static field, so the new value applies to
     * every instance.
     */
    public void setTimeOut(int timeOut) {
        ConnectionSerialPortMult.timeOut = timeOut;
    }

    public int getTimeEspEst() {
        return timeEspEst;
    }

    public void setTimeEspEst(int timeEspEst) {
        ConnectionSerialPortMult.timeEspEst = timeEspEst;
    }

    public boolean isWebSocket() {
        return isWebSocket;
    }

    public void setWebSocket(boolean isWebSocket) {
        this.isWebSocket = isWebSocket;
    }

    /**
     * The constructor's balanca argument never sets this static field; only setBalanca does.
     */
    public static String getBalanca() {
        return balanca;
    }

    public static void setBalanca(String balanca) {
        ConnectionSerialPortMult.balanca = balanca;
    }

    /**
     * The protocol text comes from weighing.recuperarProtocolo() and is compared exactly, so a
     * change in case or spacing turns off both the byte remapping and the extra logging.
     */
    private void normalizeMessageBuffer(String protocol, StringBuilder message, byte[] buffer) {
        StringBuilder originalMessage = new StringBuilder();
        for (byte b : buffer) {
            char c = (char) b;
            if (saveLog) {
                if ("Toledo (P3)".equals(protocol) || "Filizola (IDM)".equals(protocol)) {
                    originalMessage.append(c);
                }
            }
            if ("Toledo (P3)".equals(protocol) || "Filizola (IDM)".equals(protocol)) {
                if (b < 0) {
                    c = (char) (b + 128);
                }
            }
            message.append(c);
        }
        if (saveLog && ("Toledo (P3)".equals(protocol) || "Filizola (IDM)".equals(protocol))) {
            // Written under a log folder in the current working directory: the raw byte array, the
            // text before remapping and the text after it.
            String mainPath = Paths.get(".").toAbsolutePath().normalize().toString();
            String fileName = (new SimpleDateFormat("dd-MM-yyyy")).format(new Date()) + "-log.txt";
            String hhmmss = new SimpleDateFormat("HH:mm:ss").format(new Date());
            new WriterFile().recordFile(
                    mainPath + File.separatorChar + "log" + File.separatorChar + fileName,
                    hhmmss + ":  [Metodo: normalizeMessageBuffer | Buffer]", true);
            new WriterFile().recordFile(
                    mainPath + File.separatorChar + "log" + File.separatorChar + fileName,
                    hhmmss + ":  Buffer: [" + Arrays.toString(buffer) + "]", true);
            new WriterFile().recordFile(
                    mainPath + File.separatorChar + "log" + File.separatorChar + fileName,
                    hhmmss + ":  [Metodo: normalizeMessageBuffer | Antes]", true);
            new WriterFile().recordFile(
                    mainPath + File.separatorChar + "log" + File.separatorChar + fileName,
                    hhmmss + ":  String: [" + originalMessage.toString() + "]", true);
            new WriterFile().recordFile(
                    mainPath + File.separatorChar + "log" + File.separatorChar + fileName,
                    hhmmss + ":  [Metodo: normalizeMessageBuffer | Depois]", true);
            new WriterFile().recordFile(
                    mainPath + File.separatorChar + "log" + File.separatorChar + fileName,
                    hhmmss + ":  String: [" + message.toString() + "]", true);
        }
    }

}
