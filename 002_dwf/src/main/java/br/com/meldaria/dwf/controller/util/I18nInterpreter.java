/*
 * Turns a text template of directive lines into "key=description" lines looked up in the data
 * dictionary for a locale. readStream must run first to load the non-blank lines into memory.
 * getInterpretado then opens one JDBC session and passes each line to interpretaLinha, which sends
 * it to the field, entity or plain-key lookup. The lines produced are joined with newlines, and
 * lines that match no directive are dropped.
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

	/**
	 * Holds the non-blank lines from the last readStream call; it is null until then, so isEmpty
	 * treats null and an empty list alike as nothing to interpret.
	 */
	private Collection<String> conteudo = null;
	
	public void readStream(InputStream input) throws Exception {
		// A new list replaces any earlier content, so each call starts fresh; if the stream raises
		// FileNotFoundException the list stays empty.
		conteudo = new ArrayList<String>();		
		Closeable closeReader = null;
		try {
			InputStreamReader frReader = new InputStreamReader(input);
			closeReader = frReader;
			BufferedReader brReader = new BufferedReader(frReader);
			// Only the outermost reader is closed in finally; closing the BufferedReader also
			// closes the wrapped InputStreamReader and the stream under it.
			closeReader = brReader;
			String line;
			while ((line = brReader.readLine()) != null) {
				line = StringUtils.getEmptyAsNull(line);
				if (line != null) {
					conteudo.add(line);
				}
			}
		} catch (FileNotFoundException e) {
			// Ignora...
		} finally {
			if (closeReader != null) {
				closeReader.close();
			}
		}
	}

	public boolean isEmpty() {
		return (conteudo == null) || (conteudo.isEmpty());
	}
	
	/**
	 * Finds the field's number and stored description by table and column name and hands both to
	 * I18nManager; when no row matches it returns null, and the caller's concatenation turns that
	 * into the text null.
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
						// Only the key is lowercased; the table and column names reach the query
						// with their original case.
						return ("field_" + nomeTab + "_" + nomeCampo).toLowerCase() + "=" + getCampo(jdbc, nomeTab, nomeCampo, locale);
					}
				} else if ("entity".equals(command)) {
					return ("entity_" + parameter.toLowerCase()) + "=" + getEntidade(jdbc, parameter, locale);
				}
			}
		} else if (line.startsWith("#")) {
			String chave = line.substring(1);
			// The key itself goes to I18nManager in the same argument position where getCampo
			// passes the stored description.
			return chave + "=" + getValor(jdbc, line.substring(1), locale);
		}
		return null;
	}
	
	public String getInterpretado(String locale) throws Exception {
		JdbcWrapper jdbc = null;
		// Returns before any session is opened when nothing was read.
		if (isEmpty()) return null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			StringBuilder resultado = new StringBuilder();
			Iterator<String> itLinha = conteudo.iterator();
			while (itLinha.hasNext()) {
				String linha = interpretaLinha(jdbc, itLinha.next(), locale);
				if (linha != null) {
					// A newline goes only between produced lines, so there is no trailing
					// separator; if every line was dropped the method returns null rather than an
					// empty string.
					if (resultado.length() > 0) {
						resultado.append('\n');
					}
					resultado.append(linha);
				}
			}
			if (resultado.length() > 0) {
				return resultado.toString();
			}
			return null;
		} finally {
			// The session is closed even when a lookup throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
