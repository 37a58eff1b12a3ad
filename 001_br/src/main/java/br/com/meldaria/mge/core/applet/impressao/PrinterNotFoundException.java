/*
 * Checked exception raised when no print service matches a requested printer name; throwMe turns
 * any throwable into one.
 */
package br.com.meldaria.mge.core.applet.impressao;

public class PrinterNotFoundException extends Exception {

    private static final long serialVersionUID = -5328767832178075816L;

    public PrinterNotFoundException() {
    }

    public PrinterNotFoundException( String message ) {
        super( message );
    }

    public PrinterNotFoundException( Throwable cause ) {
        super( cause );
    }

    public PrinterNotFoundException( String message, Throwable cause ) {
        super( message, cause );
    }
    
    /**
     * Always throws: an existing PrinterNotFoundException is rethrown unchanged, and anything else
     * becomes the cause of a new one.
     */
    public static void throwMe( Throwable e ) throws PrinterNotFoundException {
    	if(e instanceof PrinterNotFoundException){
    		throw (PrinterNotFoundException) e;
    	}
    	throw new PrinterNotFoundException( e );
    }

}
