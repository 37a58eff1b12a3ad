/*
 * Opens the image import window for one product in answer to a local HTTP request. The request
 * parameters and the inherited origin are copied into the applet's parameter map, the applet is
 * started, and the importer is shown for the product code. Clearing the inherited
 * superSendResponse flag means this listener sends no response body of its own.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.imagem.ImportacaoImagemApplet;
import br.com.meldaria.snktrayprinter.install.InstallUtils;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class ImportImagemListener extends AbstractHttpListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, ResponseWrapper response, Map<String, String> paramsMap) throws Exception {
		if(httpRequest != null) {
			Map<String, String> appletParams = new HashMap<String, String>();
			appletParams.put("origin", origin);
			String mgeSessionId = paramsMap.get("mgeSessionId");
			if(mgeSessionId != null) {
				// mgeSessionId wins when present; otherwise jsessionid is used, and if that is
				// absent too the cookie becomes the text "JSESSIONID=null".
				appletParams.put("cookie", "JSESSIONID=" + mgeSessionId);
			} else {
				appletParams.put("cookie", "JSESSIONID=" + paramsMap.get("jsessionid"));
			}
			appletParams.put("resourceID", paramsMap.get("resourceID"));
			// An absent codProd hands null to getValueOrZero; a fractional code is later cut by
			// intValue(), e.g. 12.7 becomes 12.
			BigDecimal codProd = BigDecimalUtil.getValueOrZero(paramsMap.get("codProd") != null ? BigDecimalUtil.valueOf(paramsMap.get("codProd")) : null);
			ImportacaoImagemApplet applet = new ImportacaoImagemApplet(appletParams);
		    applet.setIconImage((new ImageIcon(SnkLocalAppConfig.getInstance().getIconPath())).getImage());
			// The applet is initialised and started before showImportador is called below.
			applet.init();
			applet.start();
			//WORKAROUND FOR MAC 
			if (InstallUtils.isMac()) {
				// On macOS, focus is forced before the importer window appears.
				InstallUtils.forceFocusOnMacOS();
			}
			
			applet.showImportador(codProd.intValue(), null);
			superSendResponse = false;
		}
	}
}
