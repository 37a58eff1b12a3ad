/*
 * Tests the report expression functions in Funcoes and the helpers in JdbcUtils and ClobUtil on an
 * H2 database in Oracle mode. The connection opened in conectar is shared by both tests and closed
 * in fechar; it holds the TSTFUN table and the STP_TSTFUN alias. Both the Oracle and SQL Server
 * connect calls, as well as buildConnectionFromProperties, are expected to land on that same named
 * in-memory database, so rows written through one connection are read through another.
 */
package br.com.meldaria.jasperfuncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldaria.util.ClobUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Funções das expressões dos relatórios e JdbcUtils sobre a base configurada (mge.db.jasperfuncs.*),
 * que substitui o Oracle e o SQL Server que o relatório informa.
 */
public class FuncoesTest {
	private static Connection conexao;

	@BeforeClass
	public static void conectar() throws Exception {
		System.setProperty("mge.db.jasperfuncs.url", "jdbc:h2:mem:funcoestest;MODE=Oracle;DB_CLOSE_DELAY=-1");
		// Host, port and credentials are the ones a report would pass; the test expects the
		// configured URL to be used instead.
		conexao = Funcoes.conectarOracle("192.0.2.1", "1521", "ORCL", "mge", "x");
		conexao.createStatement().execute("CREATE TABLE TSTFUN (TEXTO VARCHAR(20), DATA TIMESTAMP, VALOR NUMBER(10,2), NOTA CLOB)");
		// An H2 alias compiled from Java source; H2 passes the current connection as the first
		// argument, and the function inserts a row whose NOTA is the text plus " longo".
		conexao.createStatement().execute("CREATE ALIAS STP_TSTFUN AS 'void gravar(java.sql.Connection c, String t, java.sql.Timestamp d, java.math.BigDecimal v)"
				+ " throws java.sql.SQLException { java.sql.PreparedStatement p = c.prepareStatement(\"INSERT INTO TSTFUN VALUES (?, ?, ?, ?)\");"
				+ " p.setString(1, t); p.setTimestamp(2, d); p.setBigDecimal(3, v); p.setString(4, t + \" longo\"); p.execute(); }'");
	}

	@AfterClass
	public static void fechar() {
		JdbcUtils.closeConnection(conexao);
		System.clearProperty("mge.db.jasperfuncs.url");
	}

	@Test
	public void pdesEStp() throws Exception {
		// TSIUSU is not created in this class; the test expects a row with CODUSU 0, and an empty
		// string, not null, when no row matches.
		assertEquals("SUP", Funcoes.pdes(conexao, "NOMEUSU", "TSIUSU", "CODUSU = 0"));
		assertEquals("", Funcoes.pdes(conexao, "NOMEUSU", "TSIUSU", "CODUSU = -1"));
		try {
			// An unknown column must surface as IllegalArgumentException carrying the SQL error as
			// its cause.
			Funcoes.pdes(conexao, "NADA", "TSIUSU", "1 = 1");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getCause() != null);
		}

		// Inputs come as type/value pairs that line up with the alias's String, Timestamp and
		// BigDecimal parameters; the date is given as dd/MM/yyyy HH:mm:ss, and a call with no
		// output returns null.
		assertNull(Funcoes.stp(conexao, "STP_TSTFUN", new Object[] { "S", "nota", "T", "25/12/2020 10:30:00", "N", "12.5" }));
		// Reads back the row the procedure wrote, checking that the date part and the decimal
		// value both arrived.
		assertEquals("25/12/2020", Funcoes.pdes(conexao, "TO_CHAR(DATA, 'DD/MM/YYYY')", "TSTFUN", "TEXTO = 'nota' AND VALOR = 12.5"));
		try {
			// A single element is an unpaired type, which is rejected before any call is made.
			Funcoes.stp(conexao, "STP_TSTFUN", new Object[] { "S" });
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Parametros de entrada devem ser informados em pares de tipo e valor", e.getMessage());
		}
		// Finding the same TSIUSU row shows the SQL Server connection also reaches the configured
		// database.
		Connection sqlServer = Funcoes.conectarSqlServer("192.0.2.1", "1433", "MGE", "sa", "x");
		assertEquals("SUP", Funcoes.pdes(sqlServer, "NOMEUSU", "TSIUSU", "CODUSU = 0"));
		sqlServer.close();
	}

	@Test
	public void jdbcUtils() throws Exception {
		Properties props = new Properties();
		props.setProperty("br.com.meldaria.database.vendor", "oracle");
		Connection c = JdbcUtils.buildConnectionFromProperties(props);
		// Inserted through the shared connection and read through c, so both must reach the same
		// database.
		conexao.createStatement().execute("INSERT INTO TSTFUN VALUES ('linha', TIMESTAMP '2021-01-02 03:04:05', 7, 'texto longo')");
		ResultSet rs = c.createStatement().executeQuery("SELECT TEXTO, DATA, VALOR, NOTA FROM TSTFUN WHERE TEXTO = 'linha'");
		rs.next();
		Map<String, Object> linha = new HashMap<String, Object>();
		// Keys are column names; the CLOB comes back as char[] and NUMBER(10,2) as BigDecimal
		// 7.00, hence the stripTrailingZeros before comparing with 7.
		JdbcUtils.fillMapFromResultSet(linha, rs);
		assertEquals("linha", linha.get("TEXTO"));
		assertEquals(Timestamp.valueOf("2021-01-02 03:04:05"), linha.get("DATA"));
		assertEquals(new BigDecimal("7"), ((BigDecimal) linha.get("VALOR")).stripTrailingZeros());
		assertArrayEquals("texto longo".toCharArray(), (char[]) linha.get("NOTA"));
		assertEquals("texto longo", JdbcUtils.getClobFieldAsString(rs, "NOTA"));
		assertArrayEquals("texto longo".toCharArray(), ClobUtil.getClobToChar(rs.getClob("NOTA")));
		// A null Clob yields null rather than an exception.
		assertNull(ClobUtil.getClobToChar(null));
		JdbcUtils.closeResultSet(rs);
		JdbcUtils.closeConnection(c);

		// A vendor outside the recognised ones makes the build fail with this message prefix.
		props.setProperty("br.com.meldaria.database.vendor", "db2");
		try {
			JdbcUtils.buildConnectionFromProperties(props);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Não foi possível identificar o tipo do banco de dados"));
		}
	}
}
