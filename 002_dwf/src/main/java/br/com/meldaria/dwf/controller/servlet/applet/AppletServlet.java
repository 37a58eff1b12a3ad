/*
 * Shared helpers for the servlets that applets call. Requests arrive as a Java-serialized map read
 * by leMapa, and answers go back through responde as a single serialized object, with erro
 * building the error map. config and salvaConfig read and replace text settings in TSICFG rows
 * with TIPO 'A', either per user or general under CODUSU 0.
 */
package br.com.meldaria.dwf.controller.servlet.applet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base das servlets que as applets chamam: mapas Java serializados na ida e na volta, o usuário da sessão MGE
 * e as configurações salvas em TSICFG (TIPO 'A').
 */
abstract class AppletServlet extends HttpServlet {

	static BigDecimal usuario(HttpServletRequest req) throws Exception {
		return Facade.getMgeFrontFacade(req.getSession()).getAuthenticationInfo().getUserID();
	}

	/** O mapa que a applet escreveu no corpo. */
	static Map<String, Object> leMapa(HttpServletRequest req) throws Exception {
		// resolveClass runs for every class in the stream before it is loaded, so a type outside
		// the allowed prefixes stops the read with InvalidClassException.
		try (ObjectInputStream in = new ObjectInputStream(req.getInputStream()) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!permitida(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "classe não permitida");
				}
				return super.resolveClass(desc);
			}
		}) {
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) in.readObject();
			return m;
		}
	}

	/** Só tipos da plataforma e do sistema (e vetores deles) podem vir no corpo. */
	private static boolean permitida(String nome) {
		// Array names lose their leading brackets and the L...; wrapper, so "[Ljava.lang.String;"
		// becomes "java.lang.String". A primitive array such as "[I" leaves a single letter, which
		// the first test accepts.
		String n = nome.replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
		return (nome.startsWith("[") && n.length() == 1)
				|| n.startsWith("java.lang.") || n.startsWith("java.util.")
				|| n.startsWith("java.math.") || n.startsWith("java.sql.")
				|| n.startsWith("com.meldaria.") || n.startsWith("br.com.meldaria.");
	}

	static void responde(HttpServletResponse resp, Object resposta) throws IOException {
		resp.setContentType("application/octet-stream");
		responde(resp.getOutputStream(), resposta);
	}

	static void responde(OutputStream out, Object resposta) throws IOException {
		// Flushes without closing, leaving the stream to the caller; CuboServlet relies on this to
		// close its gzip stream itself.
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(resposta);
		oos.flush();
	}

	static Map<String, Object> erro(Exception e) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("msgErro", e.getMessage() == null ? e.toString() : e.getMessage());
		return m;
	}

	/** Configuração da chave: a do usuário ou, sem ela, a geral (CODUSU 0). */
	static String config(String chave, BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			PreparedStatement ps = jdbc.prepareStatement(
					"SELECT CONFIG FROM TSICFG WHERE CHAVE = ? AND TIPO = 'A' AND CODUSU IN (?, 0) ORDER BY CODUSU DESC", null);
			ps.setString(1, chave);
			ps.setBigDecimal(2, codUsu);
			ResultSet rs = ps.executeQuery();
			// Rows are ordered by CODUSU descending, so for a user code above 0 the user's own row
			// comes first and the general row is used only when the user has none; when no row
			// exists the result is null.
			Object v = rs.next() ? rs.getObject(1) : null;
			// A CLOB value is read whole; any other value is taken as a String.
			return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : (String) v;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	static void salvaConfig(String chave, BigDecimal codUsu, String config) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			// Deleting before inserting keeps one row per key, type and user, so saving twice does
			// not duplicate it.
			PreparedStatement ps = jdbc.prepareStatement("DELETE FROM TSICFG WHERE CHAVE = ? AND TIPO = 'A' AND CODUSU = ?", null);
			ps.setString(1, chave);
			ps.setBigDecimal(2, codUsu);
			ps.executeUpdate();
			ps = jdbc.prepareStatement("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES (?, 'A', ?, ?)", null);
			ps.setString(1, chave);
			ps.setBigDecimal(2, codUsu);
			ps.setString(3, config);
			ps.executeUpdate();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	static HashMap<String, Serializable> mapa(Object... kv) {
		HashMap<String, Serializable> m = new HashMap<String, Serializable>();
		// Arguments alternate key and value, so mapa("a", 1, "b", "x") gives {a=1, b=x}. Each key
		// must be a String and each value Serializable, and an odd argument count fails on the
		// missing last value.
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], (Serializable) kv[i + 1]);
		}
		return m;
	}
}
