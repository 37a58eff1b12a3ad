package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.util.XMLDocumentBuilderUtil;
import br.com.dorriro.server.HttpSession;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;

public class CubeViewerGridListener extends AbstractCubeViewerListener {


	@Override
	public void processMethodRequest(RequestWrapper httpRequest,
			ResponseWrapper response, Map<String, String> paramsMap)
					throws Exception {

		if(httpRequest != null){
			String requestType = paramsMap.get("dataType");
			// A missing asUtf8 reads as false, so the body is decoded as ISO-8859-1.
			boolean utf8 = new Boolean(paramsMap.get("asUtf8")).booleanValue();
			String resourceID = paramsMap.get("resourceID");

			HttpSession session = httpRequest.getSession();
			CubeData cubeData = (CubeData) session.getAtribute(resourceID);

			InputStream stream = httpRequest.getInputStream();

			if(stream != null){
				payload = getPayload(stream, true, utf8);
				if(payload != null){

					//pega somente o cabecalho
					if(!payload.isEmpty() && requestType.equals("I")){
						if(cubeData == null){
							cubeData = new CubeData(payload);
							session.setAttribute(resourceID, cubeData);
						}

					}
					//pega todo o restante sem cabecalho
					else if(!payload.isEmpty() && requestType.equals("D")){
						if(cubeData != null){
							// The first D chunk starts the document and later chunks are appended
							// to it.
							if(cubeData.document == null){
								cubeData.document = XMLDocumentBuilderUtil.documentFromString(payload);
							}
							else{
								XMLDocumentBuilderUtil.appendToDocument(payload, cubeData.document);
							}

						}
					}
					//finaliza processo
					else if(cubeData != null && requestType.equals("F")){

						// A fresh map rather than the inherited one, so nothing from earlier
						// requests is passed on.
						Map<String, String> appletParams = new HashMap<String, String>();

						// With no D chunks received, rowsData is null.
						String documentString = cubeData.document != null ? XMLDocumentBuilderUtil.stringFromDocument(cubeData.document.getRootElement()) : null;

						String mgeSessionId = paramsMap.get("mgeSessionId");
						if(mgeSessionId != null)
							appletParams.put("cookie", "JSESSIONID="+mgeSessionId);
						else
							appletParams.put("cookie", "JSESSIONID="+paramsMap.get("jsessionid"));

						appletParams.put("descricao", paramsMap.get("label"));
						appletParams.put("resourceID", paramsMap.get("resourceID"));
						appletParams.put("UID", paramsMap.get("uid"));
						appletParams.put("locale", paramsMap.get("locale"));
						appletParams.put("HTML5", paramsMap.get("HTML5"));
						appletParams.put("encoded", paramsMap.get("encoded"));
						appletParams.put("origin", origin);
						appletParams.put("permiteExportar", paramsMap.get("permiteExportar"));
						appletParams.put("metadata", cubeData.metadata);
						appletParams.put("rowsData", documentString);
						

						System.setProperty("standalone.cube", "true");
						System.setProperty("standalone.cube.relatorio", "false");
						System.setProperty("standalone.cube.ufCidadeBairro", "false");
						System.setProperty("cube.dataType",SnkLocalAppConfig.getInstance().getDataType());

						cubeInstanceFactory(appletParams);
						session.removeAttribute(resourceID);

					}
				}
			}
		}

	}


	private static class CubeData {
		String metadata;
		Document document = null;


		CubeData(String metadata){
			this.metadata = metadata;
		}
	}
}
