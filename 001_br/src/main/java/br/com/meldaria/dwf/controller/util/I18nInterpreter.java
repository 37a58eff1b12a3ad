/*
 * Turns directive lines into key=value text, with descriptions translated for a locale. readStream
 * must run first to load the non-empty lines. getInterpretado then opens a JDBC session and maps
 * each line: "@field:TAB.FIELD" and "@entity:NAME" look up data-dictionary rows and pass them to
 * I18nManager, and "#key" asks I18nManager for a plain key. Lines that match none of these forms
 * are dropped.
 */
package br.com.meldaria.dwf.controller.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class I18nInterpreter {
	
	private Collection<String> conteudo = null;

	public void readStream(InputStream input) throws Exception {
		// Each call replaces the lines read before.
		conteudo = new ArrayList<String>();
		Closeable closeReader = null;
		// A FileNotFoundException is ignored and leaves the list empty.
		try {
			InputStreamReader frReader = new InputStreamReader(input);
			// closeReader always holds the outermost reader built so far, so closing it in finally
			// also closes the readers it wraps.
			closeReader = frReader;
			BufferedReader brReader = new BufferedReader(frReader);
			closeReader = brReader;
			String line;
			while ((line = brReader.readLine()) != null) {
				line = StringUtils.getEmptyAsNull(line);
				if (line != null) {
					conteudo.add(line);
				}
			}
		} catch (FileNotFoundException e) {
			
		} finally {
			if (closeReader != null) {
				closeReader.close();
			}
		}
	}
	
	public boolean isEmpty() {
		if (conteudo == null || conteudo.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when TDDCAM has no row for the table and field. Otherwise the row's number and
	 * stored description go to I18nManager together with the locale.
	 */
	private String getCampo(JdbcWrapper jdbc, String nomeTab, String nomeCampo, String locale) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUCAMPO, DESCRCAMPO FROM TDDCAM WHERE NOMETAB=:TAB AND NOMECAMPO=:CAMPO");
		sql.setNamedParameter("TAB", nomeTab);
		sql.setNamedParameter("CAMPO", nomeCampo);
		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			return I18nManager.getInstance().getDescricaoCampo(jdbc, rset.getBigDecimal("NUCAMPO"), nomeTab, nomeCampo, locale, rset.getString("DESCRCAMPO"));
		}
		return null;
	}

	/**
	 * Works like getCampo, but reads the TDDINS row for the instance name.
	 */
	private String getEntidade(JdbcWrapper jdbc, String nomeEntidade, String locale) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUINSTANCIA, DESCRINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA=:INS");
		sql.setNamedParameter("INS", nomeEntidade);
		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			return I18nManager.getInstance().getDescricaoInstancia(jdbc, rset.getBigDecimal("NUINSTANCIA"), nomeEntidade, locale, rset.getString("DESCRINSTANCIA"));
		}
		return null;
	}

	private String getValor(JdbcWrapper jdbc, String chave, String locale) throws Exception {
		return I18nManager.getInstance().getDescricao(jdbc, chave, locale, chave);
	}

    private String interpretaLinha(JdbcWrapper jdbc, String line, String locale) throws Exception {
		if (line.startsWith("@")) {
			int split = line.indexOf(':');
			if (split > -1) {
				String command = line.substring(1, split);
				String parameter = line.substring(split+1);
				if ("field".equals(command)) {
					split = parameter.indexOf('.');
					if (split > -1) {
						String nomeTab = parameter.substring(0, split);
						String nomeCampo = parameter.substring(split+1);
						return new StringBuilder(new StringBuilder("field_").append(nomeTab).append("_").append(nomeCampo).toString().toLowerCase()).append("=").append(getCampo(jdbc, nomeTab, nomeCampo, locale)).toString();
					}
				} else if ("entity".equals(command)) {
					return new StringBuilder("entity_").append(parameter.toLowerCase()).append("=").append(getEntidade(jdbc, parameter, locale)).toString();
				}
			}
		} else if (line.startsWith("#")) {
			String chave = line.substring(1);
			return new StringBuilder(chave).append("=").append(getValor(jdbc, line.substring(1), locale)).toString();
		}
		return null;
	}

	public String getInterpretado(String locale) throws Exception {
		JdbcWrapper jdbc = null;
		if (isEmpty()) {
			return null;
		}
		try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
			StringBuilder resultado = new StringBuilder();
			String linha;
			Iterator<String> itLinha = conteudo.iterator();
			while (itLinha.hasNext()) {
				linha = interpretaLinha(jdbc, itLinha.next(), locale);
				if (linha != null) {
					resultado.append(linha);
					// A newline follows a result whenever more source lines remain, even if those
					// lines produce nothing.
					if (itLinha.hasNext()) {
						resultado.append('\n');
					}
				}
			}
			if (resultado.length() > 0) {
				return resultado.toString();
			}
			// Lines that yield no output at all give null rather than an empty string.
			return null;
		} finally {
			// The session is closed even when a lookup throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
}
