/*
 * Runs the cube query and answers its columns and rows as a serialized map. A request carrying
 * resultKey fetches one page of an earlier result; otherwise any paramsConfig is saved first and
 * then the query runs. A result longer than one page is split, and all pages are kept in the
 * session under the key. The first page goes back at once and each later page is gzipped on
 * request, with the session entry removed once the last page is sent.
 */
package br.com.meldaria.dwf.controller.servlet.applet;

import br.com.meldaria.jape.dao.JdbcWrapper;

import com.meldaria.util.UIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.meldaria.util.SecureXmlParserFactory;

import org.xml.sax.InputSource;

/**
 * /cubo.mge do cubo (TableDataProvider): executa a consulta (query, queryParam) e responde colunas, tipos, tamanhos e
 * linhas; guarda os parâmetros informados (paramsConfig) do usuário. Acima de mge.cubo.linhasPorPagina linhas
 * responde a primeira página com resultKey/totalPageCount/pageIndex e cada pedido {resultKey, pageIndex} devolve a
 * página seguinte em compressedColValues (gzip da coleção serializada).
 */
public class CuboServlet extends AppletServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> resposta = new HashMap<String, Object>();
		try {
			Map<String, Object> pedido = leMapa(req);
			BigDecimal codUsu = usuario(req);
			String chave = (String) pedido.get("resultKey");
			if (chave != null) {
				pagina(req, chave, (Integer) pedido.get("pageIndex"), resposta);
			} else {
				String paramsConfig = (String) pedido.get("paramsConfig");
				if (paramsConfig != null) {
					// The root element's resourceID attribute is the TSICFG key, so the whole XML
					// is stored per user under that key, where CubeViewerServlet reads it back.
					String recurso = SecureXmlParserFactory.newDocumentBuilderFactory().newDocumentBuilder()
							.parse(new InputSource(new StringReader(paramsConfig))).getDocumentElement().getAttribute("resourceID");
					salvaConfig(recurso, codUsu, paramsConfig);
				}
				executa(req, (String) pedido.get("query"), (Collection<?>) pedido.get("queryParam"), resposta);
			}
		} catch (Exception e) {
			resposta.clear();
			// Only the message is passed on, wrapped in a new Exception, not the original
			// exception object.
			resposta.put("error", new Exception(e.getMessage() == null ? e.toString() : e.getMessage()));
		}
		responde(resp, resposta);
	}

	private static void executa(HttpServletRequest req, String query, Collection<?> params, Map<String, Object> resposta) throws Exception {
		if (query == null || query.trim().length() == 0) {
			throw new IllegalArgumentException("Consulta do cubo não informada.");
		}
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			PreparedStatement ps = jdbc.prepareStatement(query, null);
			int i = 1;
			if (params != null) {
				// Values bind to placeholders by position, in the collection's iteration order,
				// starting at 1.
				for (Object v : params) {
					ps.setObject(i++, v);
				}
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			String[] labels = new String[n];
			String[] tipos = new String[n];
			int[] tamanhos = new int[n];
			boolean[] fracionario = new boolean[n];
			for (int c = 0; c < n; c++) {
				labels[c] = md.getColumnLabel(c + 1);
				int t = md.getColumnType(c + 1);
				// Date and time columns travel as Timestamp and every listed numeric type as
				// Double; all other columns are read as text.
				tipos[c] = t == Types.DATE || t == Types.TIMESTAMP || t == Types.TIME ? Timestamp.class.getName()
						: t == Types.NUMERIC || t == Types.DECIMAL || t == Types.INTEGER || t == Types.BIGINT || t == Types.SMALLINT
								|| t == Types.TINYINT || t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL ? Double.class.getName()
								: String.class.getName();
				tamanhos[c] = md.getColumnDisplaySize(c + 1);
			}
			// With the default of 10000 per page, 25000 rows give pages of 10000, 10000 and 5000.
			// A new page starts only when a further row arrives, so exactly 20000 rows give two
			// pages and no rows give one empty page.
			int porPagina = Integer.getInteger("mge.cubo.linhasPorPagina", 10000);
			List<ArrayList<Object[]>> paginas = new ArrayList<ArrayList<Object[]>>();
			ArrayList<Object[]> pagina = new ArrayList<Object[]>();
			paginas.add(pagina);
			while (rs.next()) {
				if (pagina.size() == porPagina) {
					paginas.add(pagina = new ArrayList<Object[]>());
				}
				Object[] linha = new Object[n];
				for (int c = 0; c < n; c++) {
					if (tipos[c].equals(Double.class.getName())) {
						BigDecimal v = rs.getBigDecimal(c + 1);
						linha[c] = v == null ? null : v.doubleValue();
						// Marks the column fractional once any value has digits after the point:
						// 2.50 strips to 2.5 with scale 1, while 3.00 strips to 3 with scale 0.
						fracionario[c] |= v != null && v.stripTrailingZeros().scale() > 0;
					} else {
						linha[c] = tipos[c].equals(String.class.getName()) ? rs.getString(c + 1) : rs.getTimestamp(c + 1);
					}
				}
				pagina.add(linha);
			}
			resposta.put("colLabels", labels);
			resposta.put("colTypes", tipos);
			resposta.put("colSize", tamanhos);
			resposta.put("columnIsDouble", fracionario);
			resposta.put("colValues", paginas.get(0));
			resposta.put("cache", new HashMap<Integer, String>());
			resposta.put("refIndexCache", new HashMap<Integer, Object>());
			// A single page needs no session entry, so resultKey and the page counts are answered
			// only when there are more pages.
			if (paginas.size() > 1) {
				String chave = "cubo_" + UIDGenerator.getNextID();
				req.getSession().setAttribute(chave, paginas);
				resposta.put("resultKey", chave);
				resposta.put("totalPageCount", paginas.size());
				resposta.put("pageIndex", 0);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static void pagina(HttpServletRequest req, String chave, int indice, Map<String, Object> resposta) throws IOException {
		@SuppressWarnings("unchecked")
		List<ArrayList<Object[]>> paginas = (List<ArrayList<Object[]>>) req.getSession().getAttribute(chave);
		if (paginas == null) {
			throw new IllegalStateException("Resultado do cubo não encontrado: " + chave);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, which responde leaves undone because it only
		// flushes, so buf is read only after the try.
		try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
			responde(gz, paginas.get(indice));
		}
		// The result stays in the session until the last index is requested, and earlier pages can
		// be fetched again until then.
		if (indice == paginas.size() - 1) {
			req.getSession().removeAttribute(chave);
		}
		resposta.put("pageIndex", indice);
		resposta.put("compressedColValues", buf.toByteArray());
	}
}
