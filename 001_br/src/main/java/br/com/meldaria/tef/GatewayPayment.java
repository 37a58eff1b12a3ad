/*
 * Contract each payment gateway implements. Every operation takes a TEF holding named request
 * values and returns a TEF result. INTERNAL_ERROR is a shared error code constant.
 */
package br.com.meldaria.tef;

public interface GatewayPayment {
	
	public static final int INTERNAL_ERROR = -999999999;
	
    public TEF requestPayment(TEF request);
    public TEF cancelPayment(TEF request);
    public TEF confirmTransaction(TEF request);
    public TEF undoTransaction(TEF request);
    public TEF doTransaction(TEF request);
    
    public TEF requestPaymentCel(TEF request);
    
    public TEF requestPaymentDigital(TEF request);
    
    public TEF cancelPixPayment(TEF request);
}
