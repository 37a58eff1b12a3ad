/*
 * Gathers client machine details through SystemInfo for the host and port of the request origin,
 * and writes them back as a JSON object built from SysInfoJSON.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.sysinfo.SystemInfo;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import com.google.gson.Gson;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class SystemInfoListener extends AbstractHttpListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, ResponseWrapper response, Map<String, String> paramsMap) throws Exception {
		superSendResponse = false;
		String host = new URI(origin).getHost();
		// URI.getPort gives -1 when the origin names no port, so the scheme's default (443 or 80)
		// is used instead; other schemes keep "-1".
		String port = new Integer(new URI(origin).getPort()).toString();
		if("-1".equalsIgnoreCase(port)) {
			String scheme = new URI(origin).getScheme();
			
			if("https".equalsIgnoreCase(scheme)) {
				port = "443";
			} else if("http".equalsIgnoreCase(scheme)) {
				port = "80";
			}
		}
		Gson gson = new Gson();
		Map<String, String> params = new HashMap<String, String>();
		params.put("porta", port);
		params.put("host", host);
		SystemInfo systemInfoApplet = new SystemInfo(params);
		systemInfoApplet.start();
		
		SysInfoJSON info = new SysInfoJSON();
		info.infoPC = systemInfoApplet.getInfoPC();
		info.clientIp = systemInfoApplet.getHostIp();
		info.clientName =  systemInfoApplet.getHostName();
		info.clientMAC = systemInfoApplet.getLocalMAC();
		info.userName = systemInfoApplet.getUserName();
		info.domainName = systemInfoApplet.getDomainName();
		String responseText = gson.toJson(info);
		// The applet is stopped only after every value has been read and serialized.
		systemInfoApplet.stop();

        response.getOutputStream().write(responseText.getBytes());
        response.flushBytes();
	}
	
	/**
	 * Serialized by Gson field by field; infoAd is never assigned, so Gson's default null handling
	 * leaves it out of the output.
	 */
	private class SysInfoJSON {
		String infoAd;
		String infoPC;
		String clientName;
		String clientMAC;
		String clientIp;
		String domainName;
		String userName;
	}

}
