package com.meldaria.util;

import br.com.meldaria.jasperfuncs.Funcoes;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * classe utilitaria para facilitar operacoes jdbc a nível de camada de dados.
 *
 */
public class JdbcUtils {

  /**
   * The constructor is private, so callers use only the static helpers.
   */
  private JdbcUtils() {
  }

  /**
   * <p>
   * Constrói um objeto Connection com JDBC a partir de um objeto properties.
   * </p>
   *
   * @param dbProperties
   *          uma propriedades contendo informações de acesso ao banco.
   * @return um objeto Connection criado a partir das propriedades contidas no objeto dbProperties.
   * @throws Exception
   *           em caso de erro.
   */
  public static Connection buildConnectionFromProperties(Properties dbProperties) throws Exception {
    Connection conn = null;

    // The vendor must be exactly oracle or sqlserver; anything else, including null, throws.
    String vendor = dbProperties.getProperty("br.com.meldaria.database.vendor");
    String host = dbProperties.getProperty("br.com.meldaria.database.host");
    String port = dbProperties.getProperty("br.com.meldaria.database.port");
    String servico = dbProperties.getProperty("br.com.meldaria.database.servico");
    String user = dbProperties.getProperty("br.com.meldaria.database.user");
    String password = dbProperties.getProperty("br.com.meldaria.database.password");

    if ("oracle".equals(vendor)) {
      conn = Funcoes.conectarOracle(host, port, servico, user, password);
    } else if ("sqlserver".equals(vendor)) {
      // The SQL Server database name comes from the br.com.meldaria.test.database.name key; an
      // empty servico selects the overload without it.
      String databasename = dbProperties.getProperty("br.com.meldaria.test.database.name");
      if (StringUtils.isEmpty(servico)) {
        conn = Funcoes.conectarSqlServer(host, port, databasename, user, password);
      } else {
        conn = Funcoes.conectarSqlServer(host, port, servico, databasename, user, password);
      }
    } else {
      throw new Exception("Não foi possível identificar o tipo do banco de dados, verifique a propriedade 'br.com.meldaria.test.database.vendor'");
    }

    return conn;
  }

  /**
   * Fecha objeto ResultSet, ignorando erros.
   *
   * @param rset
   */
  public static void closeResultSet(ResultSet rset) {
    // Null is allowed, and any close error is swallowed so cleanup in finally blocks cannot
    // replace an earlier exception.
    if (rset != null) {
      try {
        rset.close();
      } catch (Exception e) {
        // ignorado
      }
    }
  }

  /**
   * Fecha objeto Statement, ignorando erros.
   *
   * @param st
   */
  public static void closeStatement(Statement st) {
    if (st != null) {
      try {
        st.close();
      } catch (Exception e) {
        // ignorado
      }
    }
  }

  /**
   * Fecha objeto Connection, ignorando erros.
   *
   * @param conn
   */
  public static void closeConnection(Connection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (Exception e) {
        // ignorado
      }
    }
  }

  /**
   * Preenche o mapa com todos os valores do result set, respeitando os tipos de dado conforme o banco de dados e mantendo tipos legiveis pelo
   * framework
   *
   * @param map
   *          mapa que sera preenchido
   * @param rset
   *          resultSet que sera retirado os dados
   * @throws SQLException
   */
  public static void fillMapFromResultSet(Map<String, Object> map, ResultSet rset) throws SQLException {
    ResultSetMetaData metadata = rset.getMetaData();
    for (int i = 1; i <= metadata.getColumnCount(); i++) {
      // Columns with the same name overwrite earlier ones in the map.
      String columnName = metadata.getColumnName(i);
      Object value = JdbcUtils.getTypedFieldFromResultSet(columnName, rset);
      map.put(columnName, value);
    }
  }

  /**
   * Retorna o valor de uma coloca a partir do resultSet, respeitando os tipos de dado conforme o banco de dados e mantendo tipos legiveis pelo
   * framework.
   *
   * @param fieldName
   *          campo que sera lido do result set
   * @param rset
   *          resultSet que sera retirado os dados
   * @return valor na coluna
   * @throws SQLException
   */
  public static Object getTypedFieldFromResultSet(String fieldName, ResultSet rset) throws SQLException {
    Object value = rset.getObject(fieldName);
    // SQL NULL returns null without the typed read; otherwise the class of this first read picks
    // the getter.
    if (value == null) {
      return null;
    }
    return getTypedFieldFromResultSet(fieldName, value.getClass(), rset);
  }

  /**
   * Mesmo que {@link #getTypedFieldFromResultSet(String, ResultSet)}, porém não chama o getObject novamente, util quando ja se leu o dado antes para
   * verificação.
   *
   * @param fieldName
   *          campo que sera lido do result set
   * @param valueClass
   *          classe do dado ja lido do result set
   * @param rset
   *          resultSet que sera retirado os dados
   * @return valor na coluna
   * @throws SQLException
   */
  public static Object getTypedFieldFromResultSet(String fieldName, Class<?> valueClass, ResultSet rset) throws SQLException {
    if (Number.class.isAssignableFrom(valueClass)) {
      // Every numeric type comes back as BigDecimal, so an integer column is not returned as
      // Integer.
      return rset.getBigDecimal(fieldName);
    } else if (Date.class.isAssignableFrom(valueClass) || java.sql.Date.class.isAssignableFrom(valueClass)) {
      // Any java.util.Date subtype, including java.sql.Date, comes back as a Timestamp.
      return rset.getTimestamp(fieldName);
    } else if (valueClass == String.class) {
      return rset.getString(fieldName);
    } else if (Clob.class.isAssignableFrom(valueClass)) {
      // CLOBs are returned as a char[] sized to the CLOB length, not as a String.
      char[] result = null;

      Clob clob = rset.getClob(fieldName);
      if (clob != null) {
        Reader reader = clob.getCharacterStream();

        char[] buf = new char[(int) clob.length()];
        int charsRead = 0;
        try {
          int n;
          while (charsRead < buf.length && (n = reader.read(buf, charsRead, buf.length - charsRead)) > -1) {
            charsRead += n;
          }
        } catch (IOException e) {
          // Carries the IOException's message and its own cause over in an unchecked exception.
          IllegalStateException err = new IllegalStateException(e.getMessage());
          err.initCause(e.getCause());
          throw err;
        } finally {
          try {
            reader.close();
          } catch (Exception ignored) {
          }
        }

        if (charsRead > 0 && charsRead != (int) clob.length()) {
          throw new IllegalStateException("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsRead + ").");
        }

        result = buf;
      }

      return result;
    } else {
      return rset.getObject(fieldName);
    }
  }

  public static String getClobFieldAsString(ResultSet rset, String fieldName) throws Exception {
    StringBuilder stb = new StringBuilder();

    Reader reader = null;
    try {
      reader = rset.getCharacterStream(fieldName);
      int bufferSize = 512;
      char[] cbuf = new char[bufferSize];
      int charsRead = 0;
      // A null reader, as for SQL NULL, gives an empty string rather than null; otherwise
      // 512-character chunks are appended until read returns -1.
      while ((reader != null) && ((charsRead = reader.read(cbuf, 0, bufferSize)) > -1)) {
        stb.append(cbuf, 0, charsRead);
      }
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception ignored) {
        }
      }
    }

    return stb.toString();
  }
}
