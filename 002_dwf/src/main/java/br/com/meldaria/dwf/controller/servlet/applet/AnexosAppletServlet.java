/*
 * Saves one uploaded attachment. It checks the session user and the action, takes the file name
 * from the decoded client path, and copies the request body to a new file in the attachments
 * folder. Any exception becomes a {msgErro} map, so the client always gets one serialized answer.
 */
package br.com.meldaria.dwf.controller.servlet.applet;

import br.com.meldaria.modelcore.util.AnexoUtil;

import com.meldaria.util.UIDGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /anexosApplet.mge do envio de anexo (AnexoApplet): acao=salvarAnexo grava o corpo na pasta de anexos
 * (AnexoUtil) e responde {chave}, o nome do arquivo gravado; com colocarNaSessao a chave é "file:/" + caminho,
 * registrada na sessão para o visualizadorArquivos.mge abrir o arquivo. Erros em {msgErro}.
 */
public class AnexosAppletServlet extends AppletServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> resposta = new HashMap<String, Object>();
		try {
			// The result is unused; the call is there so that a failure to get the session user
			// aborts the upload.
			usuario(req);
			if (!"salvarAnexo".equals(req.getParameter("acao"))) {
				throw new IllegalArgumentException("Ação desconhecida: " + req.getParameter("acao"));
			}
			String caminho = decodifica(req.getParameter("arquivo"));
			// Keeps what follows the last '/' or '\', so "C:\docs\ata.pdf" gives "ata.pdf"; a path
			// with neither keeps the whole string.
			String nome = caminho.substring(Math.max(caminho.lastIndexOf('/'), caminho.lastIndexOf('\\')) + 1);
			File pasta = AnexoUtil.getAnexosDir(null);
			pasta.mkdirs();
			// The UID keeps names distinct, which Files.copy needs because it fails when the
			// target already exists.
			File destino = new File(pasta, req.getParameter("codAta") + "_" + req.getParameter("tipo") + "_" + UIDGenerator.getNextID() + "_" + nome);
			// codAta and tipo come straight from the request. If the composed name resolves
			// outside the folder, its canonical parent differs and the upload is refused before
			// anything is written.
			if (!pasta.getCanonicalFile().equals(destino.getCanonicalFile().getParentFile())) {
				throw new IllegalArgumentException("Nome de anexo inválido: " + destino.getName());
			}
			try (InputStream in = req.getInputStream()) {
				long gravados = Files.copy(in, destino.toPath());
				// When the client sends length, a differing byte count means the body was cut off,
				// so the partial file is deleted and the error is answered.
				if (req.getParameter("length") != null && gravados != Long.parseLong(req.getParameter("length"))) {
					Files.delete(destino.toPath());
					throw new IOException("Envio incompleto do arquivo " + nome + ": " + gravados + " de " + req.getParameter("length") + " bytes.");
				}
			}
			String chave = destino.getName();
			if ("true".equals(req.getParameter("colocarNaSessao"))) {
				chave = "file:/" + destino.getAbsolutePath();
				String tipo = URLConnection.guessContentTypeFromName(nome);
				req.getSession().setAttribute(chave, nome + ":" + (tipo == null ? "application/octet-stream" : tipo));
			}
			resposta.put("chave", chave);
		} catch (Exception e) {
			resposta = erro(e);
		}
		responde(resp, resposta);
	}

	/** Base64 com '=' trocado por '@', como as applets enviam. */
	static String decodifica(String valor) {
		return new String(Base64.getMimeDecoder().decode(valor.replace('@', '=')), StandardCharsets.UTF_8);
	}
}
