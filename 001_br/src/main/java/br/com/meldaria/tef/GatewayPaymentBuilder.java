/*
 * Maps a gateway enum constant or name to a new instance of the matching GatewayPayment
 * implementation. Every call creates a fresh object.
 */
package br.com.meldaria.tef;

import br.com.meldaria.tef.gateway.auttar.Auttar;
import br.com.meldaria.tef.gateway.cappta.Cappta;
import br.com.meldaria.tef.gateway.paygo.PayGo;
import br.com.meldaria.tef.gateway.sitef.SiTef;

public class GatewayPaymentBuilder {
	
	public enum Gateway { AUTTAR, PAYGO, SITEF, CAPPTA }
	
	public static GatewayPayment build(Gateway gateway) {
		GatewayPayment implementation = null;
		// Every enum constant has a case, so the result is non-null. A null gateway throws
		// NullPointerException at the switch.
		switch (gateway) {
			case AUTTAR: {
				implementation = new Auttar();
				break;
			}
			case PAYGO: {
				implementation = new PayGo();
				break;
			} case SITEF: {
				implementation = new SiTef();
				break;
			} case CAPPTA: {
				implementation = new Cappta();
				break;
			}
		}
		return implementation;
	}
	
	public static GatewayPayment buildByName(String sGateway) {
		// Matching ignores case, so "paygo" gives a PayGo. An unknown name makes valueOf throw
		// IllegalArgumentException, and a null name throws NullPointerException.
		return GatewayPaymentBuilder.build(GatewayPaymentBuilder.Gateway.valueOf(sGateway.toUpperCase()));
	}

}
