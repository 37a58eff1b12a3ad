package br.com.meldaria.ws.gateway;

/**
 * Carimbo da aplicação que origina as operações da thread corrente (ver ServiceContext.getInheritableThreadLocalStamper).
 */
public class Stamper {
}
