/*
 * Uploads an attachment through AnexoApplet and replies with the key that the upload returns. It
 * builds its own applet parameters from the session id and origin. It reads the attachment fields
 * from the decoded params and writes the key itself instead of the default reply.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.anexo.AnexoApplet;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AnexosListener extends AbstractHttpListener {


	@Override
	public void processMethodRequest(RequestWrapper httpRequest,
			ResponseWrapper response, Map<String, String> paramsMap)
					throws Exception {

		if(httpRequest != null){
			superSendResponse = false;
			// This local map shadows the inherited appletParams, so entries left by earlier calls
			// are not passed to the applet.
			Map<String, String> appletParams = new HashMap<String, String>();
			appletParams.put("cookie", "JSESSIONID="+paramsMap.get("jsessionid"));
			appletParams.put("origin", origin);
			
			BigDecimal codAta  = BigDecimalUtil.valueOf(paramsMap.get("codAta"));
			String tipo = paramsMap.get("tipo");
			String descricao = paramsMap.get("descricao");
			String pathArquivo = paramsMap.get("arquivo");
			// Only the text "true", ignoring case, gives true; a missing value gives false.
			boolean abrirArquivo = Boolean.valueOf(paramsMap.get("abrirArquivo"));

			// Each $ becomes /, e.g. C:$tmp$a.pdf becomes C:/tmp/a.pdf.
			if(pathArquivo != null)
				pathArquivo = pathArquivo.replaceAll("\\$", "/");
			
			AnexoApplet applet = new AnexoApplet(appletParams);
			applet.init();
			applet.start();
			

			String chave = StringUtils.getNullAsEmpty(applet.uploadAnexo(codAta,
					tipo,
					descricao,
					pathArquivo,
					abrirArquivo));

			response.getOutputStream().write(chave.getBytes());
			response.flushBytes();
		}
	}

}
