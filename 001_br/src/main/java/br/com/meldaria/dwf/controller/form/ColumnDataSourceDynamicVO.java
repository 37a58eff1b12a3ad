/*
 * Reads a grid column value from a DynamicVO row, following a dotted column name through nested
 * DynamicVO properties.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.ColumnDataSource;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.StringTokenizer;

public class ColumnDataSourceDynamicVO implements ColumnDataSource {
  /**
   * @see br.com.meldaria.mge.table.client.ColumnDataSource#getColumnValue(java.lang.Object, java.lang.String)
   */
  public Object getColumnValue(Object rowObject, String columnName) throws Exception {
    if (!(rowObject instanceof DynamicVO)) {
      throw new IllegalArgumentException("Objeto não e do tipo esperado, para a coluna: " + columnName);
    }

    DynamicVO vo = (DynamicVO) rowObject;
    Object result = null;

    // Each token is read from the current VO. The walk stops at the first null or non-DynamicVO
    // value and returns it; for example, in "a.b.c", if a.b is a String, that String is returned.
    StringTokenizer tokenizer = new StringTokenizer(columnName, ".");

    while (tokenizer.hasMoreTokens()) {
      result = vo.getProperty(tokenizer.nextToken());

      if (result instanceof Collection) {
        // A Collection may only be followed by "size", which gives its element count as a
        // BigDecimal; any other next token, or none, is rejected.
        if (tokenizer.hasMoreTokens() && tokenizer.nextToken().equals("size")) {
          return new BigDecimal(((Collection) result).size());
        }

        throw new IllegalArgumentException("Operação inválida com Collection no grid.");
      }

      if ((result == null) || !(result instanceof DynamicVO)) {
        break;
      }

      vo = (DynamicVO) result;
    }

    return result;
  }
}
