/*
 * Holds one shared, in-memory set of settings for the payment gateway integrations: the host and
 * port of the CTF client WebSocket, request/response directory pairs for several file-exchange
 * integrations, a library directory chosen by operating system, and a log path under the user's
 * home. The only instance is created lazily by getIsntance, and setters change it in place.
 * Readers such as Auttar.builfCTFClient fetch values on each use, so a change made through a
 * setter applies to the next connection.
 */
package br.com.meldaria.tef.gateway;

import com.sun.jna.Platform;

public class GatewayConfig {
	/**
	 * Null until the first getIsntance call; every later call returns this same object.
	 */
	private static GatewayConfig instance;
	
	private String auttarCtfClientHost = "localhost";
	private int auttarCtfClientPort = 2500;
	
	private String payGoReqDir = "C:/PAYGO/Req";
	private String payGoRespDir = "C:/PAYGO/Resp";
	/**
	 * Has no literal default because the constructor picks it from the operating system.
	 */
	private String payGoLibDir;
	private String payGoCertificado = "5710";
	
	private String siTefReqDir = "C:/Client/Req";
	private String siTefRespDir = "C:/Client/Resp";
	
	private String capptaReqDir = "C:/TEF_Dial/Req";
	private String capptaRespDir = "C:/TEF_Dial/Resp";
	
	/**
	 * Filled in by the constructor; for example, a user.home of "/home/op" gives
	 * "/home/op/web_connection_snktef".
	 */
	private String tefLogPath;
	
	private GatewayConfig() {
		// Uses JNA's platform check, so the Windows path is used only when the JVM runs on
		// Windows.
		if (Platform.isWindows()) {
			this.payGoLibDir = "C:/ProgramData/PGWeb";	
		} else {
			this.payGoLibDir = "/PGWeb";
		}
		
		this.tefLogPath = System.getProperty("user.home") + "/web_connection_snktef";
	}
	
	/**
	 * The constructor is private, so this is the only way to get a GatewayConfig.
	 */
	public static GatewayConfig getIsntance() {
		if (instance == null) {
			instance = new GatewayConfig();
		}
		
		return instance;
	}
	
	public String getAuttarCtfClientHost() {
		return auttarCtfClientHost;
	}
	public void setAuttarCtfClientHost(String auttarCtfClientHost) {
		this.auttarCtfClientHost = auttarCtfClientHost;
	}
	public int getAuttarCtfClientPort() {
		return auttarCtfClientPort;
	}
	public void setAuttarCtfClientPort(int auttarCtfClientPort) {
		this.auttarCtfClientPort = auttarCtfClientPort;
	}
	public String getPayGoReqDir() {
		return payGoReqDir;
	}
	public void setPayGoReqDir(String payGoReqDir) {
		this.payGoReqDir = payGoReqDir;
	}
	public String getPayGoRespDir() {
		return payGoRespDir;
	}
	public void setPayGoRespDir(String payGoRespDir) {
		this.payGoRespDir = payGoRespDir;
	}
	public String getPayGoLibDir() {
		return payGoLibDir;
	}
	public void setPayGoLibDir(String payGoLibDir) {
		this.payGoLibDir = payGoLibDir;
	}
	public String getPayGoCertificado() {
		return payGoCertificado;
	}
	public void setPayGoCertificado(String payGoCertificado) {
		this.payGoCertificado = payGoCertificado;
	}
	public String getSiTefReqDir() {
		return siTefReqDir;
	}
	public void setSiTefReqDir(String siTefReqDir) {
		this.siTefReqDir = siTefReqDir;
	}
	public String getSiTefRespDir() {
		return siTefRespDir;
	}
	public void setSiTefRespDir(String siTefRespDir) {
		this.siTefRespDir = siTefRespDir;
	}
	public String getTefLogPath() {
		return tefLogPath;
	}
	public void setTefLogPath(String tefLogPath) {
		this.tefLogPath = tefLogPath;
	}

	public String getCapptaReqDir() {
		return capptaReqDir;
	}

	public void setCapptaReqDir(String capptaReqDir) {
		this.capptaReqDir = capptaReqDir;
	}

	public String getCapptaRespDir() {
		return capptaRespDir;
	}

	public void setCapptaRespDir(String capptaRespDir) {
		this.capptaRespDir = capptaRespDir;
	}
}
