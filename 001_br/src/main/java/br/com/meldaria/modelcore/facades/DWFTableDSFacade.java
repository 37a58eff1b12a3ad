package br.com.meldaria.modelcore.facades;

import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.util.SQLHelper;

import java.math.BigDecimal;
import java.util.List;

/**
 * Fonte das definições das grades dinâmicas: guarda por usuário a configuração de colunas (XML da tabela) em TRDGRU.
 */
public class DWFTableDSFacade implements TableDataSource {

	/**
	 * Definição gravada pelo usuário, ou null.
	 */
	public String getTableDefinition(String name, int userId) throws Exception {
		List<Object[]> linhas = PreferenciasUsuario.consulta("SELECT DEFINICAO FROM TRDGRU WHERE CODUSU = ? AND NOME = ?", BigDecimal.valueOf(userId), name);
		return linhas.isEmpty() ? null : (String) linhas.get(0)[0];
	}

	public void saveTableDefinition(String name, int userId, String definition) throws Exception {
		SQLHelper.executa("DELETE FROM TRDGRU WHERE CODUSU = ? AND NOME = ?", BigDecimal.valueOf(userId), name);
		SQLHelper.executa("INSERT INTO TRDGRU (CODUSU, NOME, DEFINICAO) VALUES (?, ?, ?)", BigDecimal.valueOf(userId), name, definition);
	}
}
