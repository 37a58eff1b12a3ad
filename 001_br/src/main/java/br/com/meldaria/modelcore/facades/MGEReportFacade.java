package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.modelcore.report.MGECriteriaParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Relatórios do MGE cadastrados em TSIREL (sql/mge-schema.sql): a lista de um programa, os parâmetros a pedir e o
 * PDF gerado pelo JasperReports sobre a base principal.
 */
public class MGEReportFacade {
	/** Relatórios compilados por código, até serem invalidados. */
	private static final Map<Integer, JasperReport> compilados = new ConcurrentHashMap<Integer, JasperReport>();

	/**
	 * Relatórios do programa (todos, sem programa), como DynamicVO com CODREL e DESCRICAO.
	 */
	public Collection getReports(String programa) throws Exception {
		programa = StringUtils.getEmptyAsNull(programa);
		List<Object[]> linhas = programa == null ? PreferenciasUsuario.consulta("SELECT CODREL, DESCRICAO FROM TSIREL ORDER BY CODREL")
				: PreferenciasUsuario.consulta("SELECT CODREL, DESCRICAO FROM TSIREL WHERE RESOURCEID = ? ORDER BY CODREL", programa);
		Collection<DynamicVO> relatorios = new ArrayList<DynamicVO>();
		for (Object[] linha : linhas) {
			DynamicVO vo = new DynamicVOImpl(null);
			vo.setProperty("CODREL", linha[0]);
			vo.setProperty("DESCRICAO", linha[1]);
			relatorios.add(vo);
		}
		return relatorios;
	}

	/**
	 * Parâmetros do relatório (MGECriteriaParameter), na ordem em que getReport recebe os valores.
	 * @param invalidaCache compila de novo o relatório a partir da sua definição.
	 * @param incluiOcultos inclui também os parâmetros que o relatório não manda pedir.
	 */
	public Collection getParamReport(BigDecimal codRel, boolean invalidaCache, boolean incluiOcultos) throws Exception {
		if (invalidaCache) {
			compilados.remove(codRel.intValue());
		}
		Collection<MGECriteriaParameter> params = new ArrayList<MGECriteriaParameter>();
		for (JRParameter p : parametros(compilado(codRel), incluiOcultos)) {
			params.add(new MGECriteriaParameter(p.getDescription() != null ? p.getDescription() : p.getName(), tipo(p.getValueClass())));
		}
		return params;
	}

	/**
	 * Gera o relatório em PDF. Os valores (textos ou já do tipo do parâmetro) vão, pela ordem, para os parâmetros
	 * a pedir; os que faltam ficam com o valor padrão do relatório.
	 */
	public byte[] getReport(BigDecimal codRel, Object[] valores) throws Exception {
		JasperReport relatorio = compilado(codRel);
		List<JRParameter> pedidos = parametros(relatorio, false);
		if (valores.length > pedidos.size()) {
			throw new Exception("O relatório " + codRel + " tem " + pedidos.size() + " parâmetro(s) e recebeu " + valores.length + " valor(es).");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < valores.length; i++) {
			if (valores[i] != null) {
				params.put(pedidos.get(i).getName(), converte(pedidos.get(i), valores[i]));
			}
		}
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			return JasperExportManager.exportReportToPdf(JasperFillManager.fillReport(relatorio, params, jdbc.getConnection()));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Relatório compilado da definição cadastrada: o texto JRXML ou, sem ele, o arquivo ARQUIVO do classpath.
	 */
	private static JasperReport compilado(BigDecimal codRel) throws Exception {
		JasperReport relatorio = compilados.get(codRel.intValue());
		if (relatorio == null) {
			List<Object[]> linhas = PreferenciasUsuario.consulta("SELECT JRXML, ARQUIVO FROM TSIREL WHERE CODREL = ?", codRel);
			if (linhas.isEmpty()) {
				throw new Exception("Relatório " + codRel + " não cadastrado.");
			}
			String jrxml = (String) linhas.get(0)[0];
			String arquivo = (String) linhas.get(0)[1];
			try (InputStream in = jrxml != null ? new ByteArrayInputStream(jrxml.getBytes(StandardCharsets.UTF_8))
					: arquivo == null ? null : MGEReportFacade.class.getClassLoader().getResourceAsStream(arquivo)) {
				if (in == null) {
					throw new Exception("Definição do relatório " + codRel + " não encontrada: " + arquivo);
				}
				relatorio = JasperCompileManager.compileReport(in);
			}
			compilados.put(codRel.intValue(), relatorio);
		}
		return relatorio;
	}

	private static List<JRParameter> parametros(JasperReport relatorio, boolean incluiOcultos) {
		List<JRParameter> lista = new ArrayList<JRParameter>();
		for (JRParameter p : relatorio.getParameters()) {
			if (!p.isSystemDefined() && (incluiOcultos || p.isForPrompting())) {
				lista.add(p);
			}
		}
		return lista;
	}

	/**
	 * Tipo do MGECriteriaParameter para a classe do parâmetro.
	 */
	private static int tipo(Class classe) {
		if (Timestamp.class.isAssignableFrom(classe)) {
			return 3;
		}
		if (Date.class.isAssignableFrom(classe)) {
			return 1;
		}
		if (classe == Integer.class || classe == Long.class || classe == Short.class || classe == BigInteger.class) {
			return 2;
		}
		return Number.class.isAssignableFrom(classe) ? 4 : 0;
	}

	private static Object converte(JRParameter param, Object valor) throws Exception {
		Class classe = param.getValueClass();
		if (classe.isInstance(valor)) {
			return valor;
		}
		String texto = valor.toString().trim();
		switch (tipo(classe)) {
		case 1:
		case 3:
			Timestamp data = TimeUtils.buildTimestamp(texto);
			return classe == java.sql.Date.class ? new java.sql.Date(data.getTime()) : data;
		case 2:
		case 4:
			BigDecimal numero = new BigDecimal(texto);
			if (classe == Integer.class) {
				return Integer.valueOf(numero.intValueExact());
			} else if (classe == Long.class) {
				return Long.valueOf(numero.longValueExact());
			} else if (classe == Short.class) {
				return Short.valueOf(numero.shortValueExact());
			} else if (classe == BigInteger.class) {
				return numero.toBigIntegerExact();
			} else if (classe == Double.class) {
				return Double.valueOf(numero.doubleValue());
			} else if (classe == Float.class) {
				return Float.valueOf(numero.floatValue());
			}
			return numero;
		default:
			throw new Exception("Parâmetro " + param.getName() + " de tipo não suportado: " + classe.getName());
		}
	}
}
