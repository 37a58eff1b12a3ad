/*
 * Turns a list of parameter keys into one Base64 string of key/value pairs. For each key, process
 * picks a lookup path from the key's shape: a key with "_" is split into a key and a field type
 * for getValorTSIPAR, a dotted key goes through MGECoreParameter and then MGEFinParameter, and any
 * other key reads the raw row using the type stored on it. Values become text (S/N for booleans,
 * dd/MM/yyyy for timestamps) and are joined with "__;__" and "__=__" before encoding.
 * getDefaultParams supplies a fixed key list that callers can pass to process.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ParameterEngineException;

import com.meldaria.util.Base64Impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class MGEParamToFlexVarsProcessor {

	/**
	 * Filled once by the static block; getDefaultParams hands out this same mutable list, so a
	 * change made by one caller is seen by every later caller.
	 */
	private static Collection<String> DEFAULT_PARAMS;

	/**
	 * Keys that start with this prefix are the only ones allowed to contain both "." and "_" (see
	 * process).
	 */
	private static String PRESENTATION_FIELD_PREFIX = "APRES.";
	static {
		DEFAULT_PARAMS = new ArrayList<>();
		DEFAULT_PARAMS.add("mge.core.habilita.tela.html5");
		DEFAULT_PARAMS.add("global.notifica.alteracao.dataset");
		DEFAULT_PARAMS.add("global.carregar.registros.iniciar.tela");
		DEFAULT_PARAMS.add("com.configuracao.grade.respeita.config.tela");
		DEFAULT_PARAMS.add("global.usa.app.cubo");
		DEFAULT_PARAMS.add("global.usa.app.impressao");
		DEFAULT_PARAMS.add("global.porta.app.impressao");
		DEFAULT_PARAMS.add("global.ordenar.abas.todasabas");
		DEFAULT_PARAMS.add("global.ordenar.acoes.personalizadas");
		DEFAULT_PARAMS.add("global.ordenar.filtros.personalizados");
		DEFAULT_PARAMS.add("mge.core.modo.grade.configuravel.pesquisa");
		DEFAULT_PARAMS.add("mge.core.qtde.maxima.registros.para.exportacao");
		DEFAULT_PARAMS.add("br.com.meldaria.mge.mostra.aviso.pagina.inicial");
		DEFAULT_PARAMS.add("mge.html5.nova.pesquisa.tela.inicial");
		DEFAULT_PARAMS.add("mge.core.config.form.html5");
		DEFAULT_PARAMS.add("mge.qtd.registros.mais.utilizados.pesquisa");
		DEFAULT_PARAMS.add("mge.qtd.registros.mais.utilizados.apresentacao");
		DEFAULT_PARAMS.add("mge.qtd.registros.mais.utilizados.reset");
		DEFAULT_PARAMS.add("mge.core.tipo.consulta.automatica.cep");
		DEFAULT_PARAMS.add("mge.ativa.multi.abas");
		DEFAULT_PARAMS.add("com.access.config.in.grid");

	}

	public static Collection<String> getDefaultParams() {
		return DEFAULT_PARAMS;
	}

	/**
	 * Reads the raw row for chave and codUsu and returns one column chosen by nomeCampo; a null
	 * nomeCampo means the row's own TIPO is used. For example "I" and "C" both read INTEIRO.
	 * Returns null when there is no row or the type matches none of the listed codes.
	 */
	private Object getValorTSIPAR(String chave, String nomeCampo, BigDecimal codUsu) throws Exception {

		MGECoreParameter paramDataSource = new MGECoreParameter();
		ParametroSistemaVO paramVo = paramDataSource.getRawParam(chave, codUsu);
		Object value = null;
		if (paramVo != null) {
			/* Retorna conforme tipo */
			if (nomeCampo == null) {
				nomeCampo = paramVo.getTIPO();
			}
			if ("LOGICO".equals(nomeCampo) || "L".equals(nomeCampo)) {
				value = paramVo.getLOGICO();
			} else if ("INTEIRO".equals(nomeCampo) || "I".equals(nomeCampo) || "C".equals(nomeCampo)) {
				value = paramVo.getINTEIRO();
			} else if ("NUMDEC".equals(nomeCampo) || "F".equals(nomeCampo)) {
				value = paramVo.getNUMDEC();
			} else if ("DATA".equals(nomeCampo) || "D".equals(nomeCampo)) {
				value = paramVo.getDATA();
			} else if ("TEXTO".equals(nomeCampo) || "T".equals(nomeCampo)) {
				value = paramVo.getTEXTO();
			}
		}
		return value;
	}

	/**
	 * Each key is handled on its own. A failure while reading a key is printed and happens before
	 * anything is appended, so that key is left out of the output. Returns null when nothing was
	 * appended, either because the input was empty or because every key failed.
	 */
	public String process(Collection<String> params) {

		StringBuffer buf = new StringBuffer();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		for (String chaveParam : params) {
			try {
				Object rawValue = null;

				// The lookup uses user ID zero unless the key carries "@".
				BigDecimal codUsu = BigDecimal.ZERO;
				// An "@" anywhere in the key makes the lookup use the authenticated user's ID.
				// Every "@" is then removed, so the stripped key is what appears in the output.
				if (chaveParam.contains("@")) {

					MGEFrontFacade frontFacade = Facade.getMgeFrontFacade();
					AuthenticationInfo authInfo = frontFacade.getAuthenticationInfo();
					codUsu = authInfo.getUserID();
					chaveParam = chaveParam.replaceAll("@", "");

				}

				// Example: "PARAM_L" gives getValorTSIPAR("PARAM", "L"), which reads LOGICO. Only
				// the first two parts are used. "PARAM_" splits into one part, so partes[1] throws
				// and the key is skipped by the catch below.
				if (chaveParam.indexOf("_") > -1) {

					// A dotted key that contains "_" is rejected unless it starts with APRES.; the
					// exception is caught below and the key is dropped.
					if (chaveParam.indexOf(".") > -1 && !chaveParam.startsWith(PRESENTATION_FIELD_PREFIX)) {
						throw new IllegalStateException("Erro interno: Para buscar o valor de um parâmetro não mapeado, é necessário informar a chave da TSIPAR.");
					}

					String[] partes = chaveParam.split("_");
					rawValue = getValorTSIPAR(partes[0].toUpperCase().trim(), partes[1].toUpperCase().trim(), codUsu);
				} else if (chaveParam.indexOf(".") > -1) {
					// A ParameterEngineException from the core lookup falls through to the
					// financial lookup. Any exception from that second lookup reaches the outer
					// catch.
					try {
						// Tenta primeiro nos parâmetros padrões se não achar a
						// exceção é jogado e o próximo cara vai tentar
						rawValue = MGECoreParameter.getParameter(chaveParam, codUsu.intValue());
					} catch (ParameterEngineException ignored) {
						rawValue = MGEFinParameter.getParameter(chaveParam, codUsu.intValue());
					}
				} else {
					// A key with neither "_" nor "." takes its type from the stored row.
					rawValue = getValorTSIPAR(chaveParam, null, codUsu);
				}

				// The separator goes only between entries. Example: keys a (1) and b (true) give
				// "a__=__1__;__b__=__S".
				if (buf.length() > 0) {
					buf.append("__;__");
				}
				buf.append(chaveParam).append("__=__");

				// A null value still writes the key, followed by an empty value.
				if (rawValue != null) {
					String strValue;
					if (rawValue instanceof Boolean) {
						strValue = ((Boolean) rawValue).booleanValue() ? "S" : "N";
					} else if (rawValue instanceof Timestamp) {
						strValue = df.format((Timestamp) rawValue);
					} else {
						/* Object qualquer */
						strValue = rawValue.toString();
					}

					buf.append(strValue);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// getBytes uses the platform default charset.
		String strValue = buf.length() == 0 ? null : Base64Impl.encode(buf.toString().getBytes());
		if (strValue != null) {
			// Removes any line breaks the encoder may insert, so the result is a single line.
			strValue = strValue.replaceAll("[\r\n]{1,2}", "");
			// o sinal de (+) é trocado por um marcador especial
			strValue = strValue.replaceAll("\\+", "__mais__");
		}
		return strValue;
	}
}
