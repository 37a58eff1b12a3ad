/*
 * Answers the cube viewer with one serialized map per request, chosen by ACTION. getMetadata loads
 * the report's JRXML and returns its query, its prompted parameters with their last saved values
 * and its fields. It also returns the user's cube configuration, the general view and the date
 * grouping. The save actions write TSICFG settings through salvaConfig. Every error, including an
 * unknown action, replaces the partial map with ERROR_MESSAGE.
 */
package br.com.meldaria.dwf.controller.servlet.applet;

import br.com.meldaria.jape.dao.JdbcWrapper;

import com.meldaria.util.SecureXmlParserFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * /cubeviewer.mge do visualizador de cubo (CubeViewerApplet): ACTION getMetadata (consulta, parâmetros e campos do
 * relatório COD_REL de TSIREL, configuração do usuário, visão padrão e agrupamento de datas), saveUserConfig,
 * saveGenericPerspective (visão padrão do relatório para todos) e changeDateGrouper.
 */
public class CubeViewerServlet extends AppletServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
		Map<String, Object> resposta;
		try {
			Map<String, Object> pedido = leMapa(req);
			BigDecimal codUsu = usuario(req);
			String acao = (String) pedido.get("ACTION");
			String codRel = (String) pedido.get("COD_REL");
			resposta = new HashMap<String, Object>();
			if ("getMetadata".equals(acao)) {
				// Without a report code, only the user configuration and the date grouping are
				// answered: no query, parameters or general view.
				if (codRel != null && codRel.trim().length() > 0) {
					relatorio(new BigDecimal(codRel.trim()), config((String) pedido.get("PARAMETER_RESOURCEID"), codUsu), resposta);
					// The general view is stored under CODUSU 0, so all users read, and
					// saveGenericPerspective writes, the same row.
					resposta.put("strGenericView", config(chaveVisaoGenerica(codRel), BigDecimal.ZERO));
				}
				resposta.put("strConfig", config((String) pedido.get("CONFIG_RESOURCEID"), codUsu));
				String agrupamento = config((String) pedido.get("DATEGROUPER_RESOURCEID"), codUsu);
				// The saved value is the grouping letter followed by S or N (see
				// changeDateGrouper), so "MS" gives type 'M' with optimize true; when nothing is
				// saved the result is 'D' and false.
				resposta.put("dateGroupingType", agrupamento == null ? 'D' : agrupamento.charAt(0));
				resposta.put("dateGroupingOptimize", agrupamento != null && agrupamento.endsWith("S"));
			} else if ("saveUserConfig".equals(acao)) {
				salvaConfig((String) pedido.get("CONFIG_RESOURCEID"), codUsu, (String) pedido.get("CONFIG"));
			} else if ("saveGenericPerspective".equals(acao)) {
				// Needs COD_REL; when it is missing, the key cannot be built and the failure is
				// answered as ERROR_MESSAGE.
				salvaConfig(chaveVisaoGenerica(codRel), BigDecimal.ZERO, (String) pedido.get("CONFIG"));
			} else if ("changeDateGrouper".equals(acao)) {
				salvaConfig((String) pedido.get("DATEGROUPER_RESOURCEID"), codUsu,
						pedido.get("DATE_GROUPER") + (Boolean.TRUE.equals(pedido.get("DATE_GROUPER_OPTIMIZE")) ? "S" : "N"));
			} else {
				throw new IllegalArgumentException("Ação desconhecida: " + acao);
			}
		} catch (Exception e) {
			resposta = new HashMap<String, Object>();
			resposta.put("ERROR_MESSAGE", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		responde(resp, resposta);
	}

	private static String chaveVisaoGenerica(String codRel) {
		return "br.com.meldaria.mge.cubo." + codRel.trim() + ".visaoGenerica";
	}

	/**
	 * Consulta do relatório (com $P{nome} trocado por $P{Pn}, n a posição do parâmetro), os parâmetros a pedir
	 * com os últimos valores informados (paramsConfig salvo pelo cubo.mge) e os campos.
	 */
	private static void relatorio(BigDecimal codRel, String paramsSalvos, Map<String, Object> resposta) throws Exception {
		JasperDesign design;
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			PreparedStatement ps = jdbc.prepareStatement("SELECT JRXML, ARQUIVO FROM TSIREL WHERE CODREL = ?", null);
			ps.setBigDecimal(1, codRel);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new Exception("Relatório " + codRel + " não cadastrado.");
			}
			Object jrxml = rs.getObject(1);
			// A report with JRXML text is loaded from that text; otherwise the ARQUIVO column
			// names a classpath resource that is read in its place.
			String texto = jrxml instanceof Clob ? ((Clob) jrxml).getSubString(1, (int) ((Clob) jrxml).length()) : (String) jrxml;
			try (InputStream in = texto != null ? new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8))
					: CubeViewerServlet.class.getClassLoader().getResourceAsStream(rs.getString(2))) {
				design = JRXmlLoader.load(in);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		Map<String, String> valores = new HashMap<String, String>();
		if (paramsSalvos != null) {
			// Each saved param element maps its fieldName to its last value, and that value
			// becomes the parameter's starting value below.
			NodeList salvos = SecureXmlParserFactory.newDocumentBuilderFactory().newDocumentBuilder()
					.parse(new InputSource(new StringReader(paramsSalvos))).getElementsByTagName("param");
			for (int i = 0; i < salvos.getLength(); i++) {
				Element e = (Element) salvos.item(i);
				valores.put(e.getAttribute("fieldName"), e.getAttribute("value"));
			}
		}
		String query = design.getQuery() == null ? "" : design.getQuery().getText();
		ArrayList<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();
		for (JRParameter jp : design.getParametersList()) {
			// System-defined and non-prompting parameters are skipped, so they take no P index.
			if (jp.isSystemDefined() || !jp.isForPrompting()) {
				continue;
			}
			Class<?> c = jp.getValueClass();
			// Timestamp is tested before Date because it is a subclass: a Timestamp gives T, other
			// dates give D, numbers give N and anything else gives S.
			String tipo = java.sql.Timestamp.class.isAssignableFrom(c) ? "T" : Date.class.isAssignableFrom(c) ? "D"
					: Number.class.isAssignableFrom(c) ? "N" : "S";
			// params.size() is the index this parameter is about to take, so with prompted
			// parameters dataIni then codEmp, $P{dataIni} becomes $P{P0} and $P{codEmp} becomes
			// $P{P1}. Only that exact $P{...} form is replaced.
			query = query.replace("$P{" + jp.getName() + "}", "$P{P" + params.size() + "}");
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("type", tipo);
			m.put("fieldName", jp.getName());
			m.put("isRequired", "true");
			// A parameter with no saved value starts with an empty string rather than null.
			m.put("value", valores.containsKey(jp.getName()) ? valores.get(jp.getName()) : "");
			m.put("label", jp.getDescription() != null ? jp.getDescription() : jp.getName());
			params.add(m);
		}
		ArrayList<HashMap<String, String>> campos = new ArrayList<HashMap<String, String>>();
		for (JRField f : design.getFieldsList()) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("sqlName", f.getName());
			m.put("description", f.getDescription() != null ? f.getDescription() : f.getName());
			m.put("type", f.getValueClassName());
			campos.add(m);
		}
		resposta.put("query", query);
		resposta.put("params", params);
		resposta.put("fieldMetaData", campos);
	}
}
