/*
 * Opens a report cube with the report and multi-perspective flags on and the UF/city/neighbourhood
 * flag off, after the shared report setup has filled the params and payload.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

/**
 * Extende {@link AbstractCubeReportListener} e sobreescreve os métodos para
 * abrir cubo
 */
public class CubeFluxoCaixaMatricialSinteticoListener extends
		AbstractCubeReportListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest,
			ResponseWrapper response, Map<String, String> paramsMap)
			throws Exception {
		super.processMethodRequest(httpRequest, response, paramsMap);
		// With relatorio set to "true", showCube wires no remote service invoker; these JVM-wide
		// properties also stay set for later cubes.
		System.setProperty("standalone.cube.relatorio", "true");
		System.setProperty("standalone.cube.ufCidadeBairro", "false");
		System.setProperty("standalone.cube.multperspective", "true");
		appletParams.put("permiteExportar", paramsMap.get("permiteExportar"));
		cubeInstanceFactory(appletParams);

	}

}
