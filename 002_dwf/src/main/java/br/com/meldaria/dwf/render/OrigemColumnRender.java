/*
 * Turns a column value into display text: null gives an empty string, and a value that is not a
 * String raises IllegalArgumentException. A String is compared against fixed codes to pick an
 * origin label, and an empty string is returned when nothing matches.
 */
package br.com.meldaria.dwf.render;

import br.com.meldaria.mge.table.client.ColumnRenderer;

public class OrigemColumnRender implements ColumnRenderer {

    @Override
    public String render( Object dataObject ) {
        if (dataObject == null) {
            return "";
        }

        if (!(dataObject instanceof String)) {
            throw new IllegalArgumentException("TipoOrigemColumnRender espera um tipo String mas recebeu "
                    + dataObject.getClass().getName());
        }

        if ("".equals(dataObject)){
            return "Pessoal";
        }
        if ("".equals(dataObject)){
            return "Estoque";
        }
        if ("".equals(dataObject)){
            return "Financeiro";
        }

        return "";
    }

}
