/*
 * Returns a grid cell value from a DynamicVO row by following a dotted column name through nested
 * DynamicVO properties, with "size" as the only operation allowed on a collection.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.ColumnDataSource;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Busca o valor de um campo dinâmico.
 */
@SuppressWarnings({ "rawtypes" })
public class ColumnDataSourceDynamicVO implements ColumnDataSource {

    /**
     * Metodo retorna o valor da coluna.
     */
    public Object getColumnValue(final Object rowObject, final String columnName) throws Exception {
        if ( !(rowObject instanceof DynamicVO) ) {
            throw new IllegalArgumentException("Objeto não e do tipo esperado, para a coluna: " + columnName);
        }

        DynamicVO vo = (DynamicVO) rowObject;
        Object result = null;
        final StringTokenizer tokenizer = new StringTokenizer(columnName, ".");
        // Example: "a.b" reads a, then reads b from it. "a.size" returns the collection's size as
        // a BigDecimal, while a collection followed by any other token, or by none, throws. A null
        // or non-DynamicVO value stops the walk and is returned even if tokens remain.
        while (tokenizer.hasMoreTokens()) {
            result = vo.getProperty(tokenizer.nextToken());
            if ( result instanceof Collection ) {
                if ( tokenizer.hasMoreTokens() && tokenizer.nextToken().equals("size") ) return new BigDecimal(
                        ((Collection) result).size());
                throw new IllegalArgumentException("Operação inválida com Collection no grid.");
            } else if ( (result == null) || !(result instanceof DynamicVO) ) {
                break;
            }
            vo = (DynamicVO) result;
        }
        return result;
    }

}
