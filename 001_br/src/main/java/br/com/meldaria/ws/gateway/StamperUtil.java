package br.com.meldaria.ws.gateway;

import br.com.meldaria.ws.ServiceContext;

public class StamperUtil {
	/** Carimbo da thread corrente (herdado da thread que a criou), ou null. */
	public static Stamper getCurrentStamper() {
		return ServiceContext.getInheritableThreadLocalStamper().get();
	}
}
