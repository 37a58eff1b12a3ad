/*
 * Opens a non-report cube for a report code, with the session id and origin taken from the
 * request. It stores the session id on the listener so that the factory and the service invoker
 * read it. It also points the shared config host and the host URL property at the request origin.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class CubeViewerListener extends AbstractCubeViewerListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest,
			ResponseWrapper response, Map<String, String> paramsMap)
			throws Exception {

		// Set before cubeInstanceFactory, because that method and the invoker read getJsessionid.
		setJsessionid(paramsMap.get("jsessionid"));
		appletParams.put("cookie", "JSESSIONID="+getJsessionid());
		appletParams.put("codRel", paramsMap.get("codRel"));
		appletParams.put("descricao", paramsMap.get("label"));
		appletParams.put("label", paramsMap.get("label"));
		appletParams.put("resourceID", paramsMap.get("resourceID"));
		appletParams.put("locale", paramsMap.get("locale"));
		appletParams.put("origin", origin);
		appletParams.put("permiteExportar", paramsMap.get("permiteExportar"));
		appletParams.put("wc_JSESSIONID", getJsessionid());
		
		SnkLocalAppConfig.getInstance().setSkwHost(origin);
		System.setProperty("standalone.cube", "true");
		// relatorio "false" makes showCube wire the remote service invoker.
		System.setProperty("standalone.cube.relatorio", "false");
		System.setProperty("standalone.cube.ufCidadeBairro", "false");
		System.setProperty("sankhyaw.host.url", origin);
		System.setProperty("cube.dataType",SnkLocalAppConfig.getInstance().getDataType());
		
		cubeInstanceFactory(appletParams);

	}

	

}
