/*
 * Serves the product image import applet, reading the action from the "acao" parameter.
 * "salvarImagem" writes the raw request body into TGFPRO.IMAGEM for the product in "codProd".
 * "carregarTodos" and "carregarPorProduto" list products that have an ENDIMAGEM path, either all
 * of them or just one. Each request opens its own JDBC session and closes it in finally. The reply
 * map is sent the same way on success and on error; on error it is the map built by erro.
 */
package br.com.meldaria.dwf.controller.servlet.applet;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /imagemImportApplet.mge da importação de imagens de produtos (ImportacaoImagemApplet): carregarTodos e
 * carregarPorProduto respondem {qtdImagens, imagens:[{codProd, arquivo}]}, os produtos com o caminho local da
 * imagem (TGFPRO.ENDIMAGEM); salvarImagem grava o corpo em TGFPRO.IMAGEM do produto. Erros em {msgErro}.
 */
public class ImagemImportAppletServlet extends AppletServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// GET is handled exactly like POST, so any action works with either method.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> resposta = new HashMap<String, Object>();
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			// This runs first, so whatever it throws lands in the catch and becomes the error
			// reply.
			usuario(req);
			String acao = req.getParameter("acao");
			jdbc.openSession();
			if ("salvarImagem".equals(acao)) {
				PreparedStatement ps = jdbc.prepareStatement("UPDATE TGFPRO SET IMAGEM = ? WHERE CODPROD = ?", null);
				try (InputStream in = req.getInputStream()) {
					// The whole request body is read into memory and bound as the image bytes.
					ps.setBytes(1, in.readAllBytes());
				}
				// A missing codProd makes new BigDecimal(null) throw NullPointerException, which
				// becomes the error reply.
				ps.setBigDecimal(2, new BigDecimal(req.getParameter("codProd")));
				// Zero updated rows means no product has that code, so the image went nowhere and
				// an error is reported.
				if (ps.executeUpdate() == 0) {
					throw new IllegalArgumentException("Produto " + req.getParameter("codProd") + " não encontrado.");
				}
			} else if ("carregarTodos".equals(acao) || "carregarPorProduto".equals(acao)) {
				boolean todos = "carregarTodos".equals(acao);
				PreparedStatement ps = jdbc.prepareStatement("SELECT CODPROD, ENDIMAGEM FROM TGFPRO WHERE ENDIMAGEM IS NOT NULL"
						+ (todos ? "" : " AND CODPROD = ?") + " ORDER BY CODPROD", null);
				if (!todos) {
					ps.setBigDecimal(1, new BigDecimal(req.getParameter("codProd")));
				}
				ResultSet rs = ps.executeQuery();
				ArrayList<HashMap<String, String>> imagens = new ArrayList<HashMap<String, String>>();
				while (rs.next()) {
					HashMap<String, String> m = new HashMap<String, String>();
					// toPlainString keeps codes out of exponent notation, so 1E+3 is sent as
					// "1000".
					m.put("codProd", rs.getBigDecimal(1).toPlainString());
					m.put("arquivo", rs.getString(2));
					imagens.add(m);
				}
				resposta.put("qtdImagens", imagens.size());
				resposta.put("imagens", imagens);
			} else {
				throw new IllegalArgumentException("Ação desconhecida: " + acao);
			}
		} catch (Exception e) {
			// erro replaces the whole map, so no partial list survives a failure.
			resposta = erro(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		responde(resp, resposta);
	}
}
