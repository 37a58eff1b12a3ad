/*
 * Base for cube report listeners: it copies the decoded request parameters into the inherited
 * applet parameters, reads any request body as a predefined pivot layout, and applies that layout
 * once the parent factory has built the cube. Subclasses call processMethodRequest through super
 * first and then call cubeInstanceFactory, so the payload is filled before the factory runs.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.visualizadorcubo.CubeViewerApplet;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.io.InputStream;
import java.util.Map;

public abstract class AbstractCubeReportListener extends AbstractCubeViewerListener {


	public AbstractCubeReportListener() {
		super();
	}



	@Override
	public void processMethodRequest(RequestWrapper httpRequest,
			ResponseWrapper response, Map<String, String> paramsMap) throws Exception {
		// mgeSessionId takes precedence over jsessionid for the cookie; if both are absent the
		// cookie reads JSESSIONID=null through string concatenation.
		String mgeSessionId = paramsMap.get("mgeSessionId");
		if(mgeSessionId != null)
			appletParams.put("cookie", "JSESSIONID="+mgeSessionId);
		else
			appletParams.put("cookie", "JSESSIONID="+paramsMap.get("jsessionid"));
		appletParams.put("descricao", paramsMap.get("label"));
		appletParams.put("label", paramsMap.get("label"));
		appletParams.put("resourceID", paramsMap.get("resourceID"));

		System.setProperty("standalone.cube", "true");
		InputStream stream = httpRequest.getInputStream();
		//verifica se o cubo tem uma estrutura predefinida de pivot
		if(stream != null){
			// The body is read raw, with no Base64 decoding, so an empty body yields an empty,
			// non-null payload that cubeInstanceFactory still applies.
			payload = getPayload(stream ,false);
		}
	}

	
	@Override
	public CubeViewerApplet cubeInstanceFactory(Map<String, String> appletParams) {
		CubeViewerApplet cubeApplet = super.cubeInstanceFactory(appletParams);
		// The factory returns null when the user declines to open another cube, so the layout is
		// only applied to a cube that was shown.
		if(cubeApplet != null && payload != null){
			cubeApplet.aplicar(payload);
		}
		return cubeApplet;
	}


}
