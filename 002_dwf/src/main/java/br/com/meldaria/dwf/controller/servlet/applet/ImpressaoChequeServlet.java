package br.com.meldaria.dwf.controller.servlet.applet;

import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /impressaoCheque.mgefin da impressão de cheques (ImpressaoChequeApplet): responde um ZIP cuja entrada é o mapa
 * serializado {chaveCheque: JasperPrint ou texto, chaveCopia: ...} com o que a impressão do cheque deixou na
 * sessão sob essas chaves; sem o cheque, {erro}.
 */
public class ImpressaoChequeServlet extends AppletServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		HashMap<String, Object> resposta = new HashMap<String, Object>();
		try {
			usuario(req);
			for (String param : new String[] { "chaveCheque", "chaveCopia" }) {
				String chave = req.getParameter(param);
				Object impressao = chave == null ? null : req.getSession().getAttribute(chave);
				if (impressao != null) {
					resposta.put(chave, impressao);
				} else if ("chaveCheque".equals(param)) {
					throw new IllegalStateException("Cheque para impressão não encontrado na sessão: " + chave);
				}
			}
		} catch (Exception e) {
			resposta.clear();
			resposta.put("erro", e.getMessage());
		}
		resp.setContentType("application/zip");
		ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream());
		zip.putNextEntry(new ZipEntry("impressaoCheque"));
		responde(zip, resposta);
		zip.closeEntry();
		zip.finish();
	}
}
