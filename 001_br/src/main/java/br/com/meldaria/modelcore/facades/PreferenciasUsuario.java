package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Leitura e gravação das configurações de tela guardadas por usuário (tabelas TRDEST, TRDCFU, TRDFUS, TRDPRF e
 * TRDGRU de sql/mge-schema.sql).
 */
class PreferenciasUsuario {

	/**
	 * Usuário da requisição corrente (0 sem usuário autenticado).
	 */
	static BigDecimal usuarioCorrente() {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		return auth == null || auth.getUserID() == null ? BigDecimal.ZERO : auth.getUserID();
	}

	/**
	 * Linhas da consulta, com textos longos lidos como String.
	 */
	static List<Object[]> consulta(String sql, Object... args) throws SQLException {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			PreparedStatement ps = jdbc.prepareStatement(sql, null);
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			int colunas = rs.getMetaData().getColumnCount();
			List<Object[]> linhas = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] linha = new Object[colunas];
				for (int i = 0; i < colunas; i++) {
					linha[i] = rs.getObject(i + 1);
					if (linha[i] instanceof java.sql.Clob) {
						linha[i] = LeitorDicionario.texto(linha[i]);
					}
				}
				linhas.add(linha);
			}
			return linhas;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
