/*
 * Opens a cube in UF/city/neighbourhood mode with the report flag off, so showCube wires the
 * remote service invoker.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class CubeUFCidadeBairroListener extends AbstractCubeReportListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest,
	        ResponseWrapper response, Map<String, String> paramsMap)
	        throws Exception {
		super.processMethodRequest(httpRequest, response, paramsMap);
		// multperspective is not touched here, so it keeps any value an earlier request set.
		System.setProperty("standalone.cube.relatorio", "false");
		System.setProperty("standalone.cube.ufCidadeBairro", "true");
		appletParams.put("permiteExportar", paramsMap.get("permiteExportar"));
		cubeInstanceFactory(appletParams);
	}

}
