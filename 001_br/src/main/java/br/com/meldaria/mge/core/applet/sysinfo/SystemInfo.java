/*
 * Collects workstation data for the server page. start() connects a socket to the given host and
 * port, with a 5-second limit, only to learn which local address reaches the server. If that
 * fails, it uses the local host address instead. The IP and MAC getters read that address, so
 * start() must run before them, and stop() closes the socket.
 */
package br.com.meldaria.mge.core.applet.sysinfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Map;

/**
 * Dados da estação: start() abre uma conexão com o servidor (host e porta) para saber por qual endereço local
 * a estação o alcança; IP e MAC vêm desse endereço.
 */
public class SystemInfo {

	private final String host;
	private final int porta;
	private Socket socket;
	private InetAddress enderecoLocal;

	public SystemInfo(Map<String, String> params) {
		this.host = params.get("host");
		// A missing or non-numeric "porta" makes parseInt throw, so the object is never built.
		this.porta = Integer.parseInt(params.get("porta"));
	}

	public void start() throws Exception {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, porta), 5000);
			enderecoLocal = socket.getLocalAddress();
		} catch (Exception e) {
			// This fallback may report a different interface than the one that reaches the server.
			enderecoLocal = InetAddress.getLocalHost();
		}
	}

	public void stop() throws Exception {
		if (socket != null) {
			socket.close();
		}
	}

	public String getInfoPC() {
		Runtime rt = Runtime.getRuntime();
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch")
				+ "), " + rt.availableProcessors() + " processadores, Java " + System.getProperty("java.version") + ", memória máxima "
				+ (rt.maxMemory() / (1024 * 1024)) + " MB";
	}

	public String getHostIp() {
		// This is null until start() has run, so calling it before start() fails.
		return enderecoLocal.getHostAddress();
	}

	public String getHostName() throws Exception {
		return InetAddress.getLocalHost().getHostName();
	}

	public String getLocalMAC() throws Exception {
		NetworkInterface ni = NetworkInterface.getByInetAddress(enderecoLocal);
		byte[] mac = ni != null ? ni.getHardwareAddress() : null;
		if (mac == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			// Bytes are written in uppercase hex joined by "-", so 00 1A 2B gives "00-1A-2B".
			sb.append(String.format(i == 0 ? "%02X" : "-%02X", mac[i]));
		}
		return sb.toString();
	}

	public String getUserName() {
		return System.getProperty("user.name");
	}

	public String getDomainName() {
		String dominio = System.getenv("USERDOMAIN");
		// When the variable is unset, the result is an empty string rather than null.
		return dominio != null ? dominio : "";
	}
}
