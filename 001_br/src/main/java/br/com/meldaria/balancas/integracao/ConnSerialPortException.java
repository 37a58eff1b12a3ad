/*
 * Unchecked exception that ConnectionSerialPort throws when opening the serial port fails, with an
 * optional message and cause.
 */
package br.com.meldaria.balancas.integracao;

/**
 * Exception customizada
 */
@SuppressWarnings("serial")
public class ConnSerialPortException extends IllegalStateException {

    public ConnSerialPortException() {
    }

    public ConnSerialPortException(String s) {
        super(s);
    }

    public ConnSerialPortException(String message, Throwable cause) {
        super(message, cause);
    }

}
