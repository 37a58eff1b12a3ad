/*
 * Sends a fixed 17-byte frame repeatedly over a named serial port from a background thread. main
 * takes the settings from the arguments or from defaults and builds one instance. The constructor
 * stores the settings and starts a thread. That thread's run method finds the port, opens it at
 * 9600 baud 8N1, writes the frame quantity times with pauses between writes, then closes the
 * stream and the port. The fields hold the port, the stream and the settings that the constructor
 * and the thread share.
 */
package br.com.meldaria.balancas.helper.teste;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class TesteNovaBalanca implements Runnable {

    Enumeration portList;
    CommPortIdentifier portId;
    SerialPort serialPort;
    OutputStream outputStream;
    String messageString;
    String numeroPorta = null;
    String portName = null;
    Thread thread = null;
    int quantity, delay, pattern;

    public TesteNovaBalanca(int quantity, int delay, int pattern, String portName) {
        super();
        //Set the quantity, delay, pattern and port name
        this.quantity = quantity;
        this.delay = delay;
        this.pattern = pattern;
        this.portName = portName;

        // The thread starts before the constructor returns, so every field that run reads must be
        // set above this line.
        this.thread = new Thread(this);
        this.thread.start();
    }


    /**
     * Returns the whole classpath resource as bytes, with the buffer sized from available() and
     * filled by one read; a missing resource makes getResourceAsStream return null, which surfaces
     * here as a NullPointerException.
     */
    public byte[] readTextFile(String fileName) throws FileNotFoundException,
            IOException {

        InputStream inputStream = this.getClass().getResourceAsStream(
                fileName);
        try {
            byte[] buffer = new byte[inputStream.available()];

            inputStream.read(buffer);
            return buffer;
        } finally {
            inputStream.close();
        }
    }

    /**
     * Any failure, a missing resource included, is printed and replaced by a fixed error text, so
     * callers always get a String back.
     */
    private String getBytes(String filename) {
        try {
            byte[] bytes = readTextFile(filename);
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String("Erro ao obter dados!");

    }

    public void run() {
        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                // Only a serial port whose name equals portName exactly is used; if none matches,
                // run ends without writing anything.
                if (portId.getName().equals(portName)) {
                    try {
                        // Waits up to 2000 ms to take ownership of the port, which is registered
                        // under this owner name.
                        this.serialPort = (SerialPort) portId.open("TesteNovaBalanca", 2000);
                        serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        for (int i = 0; i < quantity; i++) {
                            try {
                                this.outputStream = serialPort.getOutputStream();
                                byte[] numeros = new byte[]{-126, 51, 113, -24, 48, 48, 48, -79, 53, -78, 48, 48, 48, 48, -78, 48, -115};

                                this.outputStream.write(numeros);

                            } catch (Exception e) {
                                // A failed write is printed and the loop moves on to the next
                                // frame instead of stopping.
                                e.printStackTrace();
                            }
                            // There is no pause after the last frame, so quantity 200 gives 199
                            // pauses.
                            if (i < (quantity - 1)) {
                                try {
                                    // Each pause lasts 800 ms per delay unit, so the default delay
                                    // of 10 waits 8000 ms between frames.
                                    Thread.sleep(800 * delay);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This finally block runs whether sending finished or failed, and it
                        // closes the stream and then the port.
                        try {
                            if (this.outputStream != null) {
                                this.outputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (this.serialPort != null) {
                            this.serialPort.close();
                        }
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {

        // validador lets only the first pass of the endless loop build a sender, so exactly one
        // thread is started.
        boolean validador = true;
        while (true) {
            if (validador) {
                validador = false;
                System.out.println("Arguments: quantity | delay | pattern | portName");

                //Default values
                int quantity = 200;
                int delay = 10;
                int pattern = 2;
                String portName = "COM3";

                // Arguments are parsed in order, and the empty catch keeps whatever was parsed
                // before a failure. With the single argument 50, quantity becomes 50, reading
                // args[1] throws, and delay, pattern and portName keep their defaults.
                if (args.length > 0) {
                    try {
                        quantity = Integer.parseInt(args[0]);
                        delay = Integer.parseInt(args[1]);
                        pattern = Integer.parseInt(args[2]);
                        portName = args[3];
                    } catch (Exception e) {

                    }
                }

                //create and start a new test sender
                new TesteNovaBalanca(quantity, delay, pattern, portName);

            }
        }
    }
}
