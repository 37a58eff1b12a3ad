/*
 * Checked exception carrying the message of a failed conversion.
 */
package br.com.meldaria.dwf.controller.converter;

public class ConverterException extends Exception {

    public ConverterException(String msg) {
        super(msg);
    }
}
