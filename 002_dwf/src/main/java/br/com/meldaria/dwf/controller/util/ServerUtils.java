/*
 * Records the moment the single shared instance was first created, lazily, on the first
 * synchronized getInstance call.
 */
package br.com.meldaria.dwf.controller.util;

public class ServerUtils {
	private long time;
	private static ServerUtils serverUtils = null;

	private ServerUtils() {
		time = System.currentTimeMillis();
	}
	
	public static synchronized ServerUtils getInstance(){
		if(serverUtils==null){
			serverUtils = new ServerUtils();
		}
		return serverUtils;
	}

	public long getTime() {
		return time;
	}
}
