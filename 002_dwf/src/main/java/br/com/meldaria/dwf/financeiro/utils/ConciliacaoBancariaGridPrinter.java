/*
 * Rewrites the sum expression a grid report uses for the VLRLANC column so its total is signed:
 * each row's t_VLRLANC value is multiplied by +1, -1 or zero, chosen when the report runs by
 * calling receDespToBigDecimal on the row's RECDESP field.
 */
package br.com.meldaria.dwf.financeiro.utils;

import br.com.meldaria.dwf.services.GridPrinterCallBack;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Map;

public class ConciliacaoBancariaGridPrinter implements GridPrinterCallBack {

    private static final String FIELD_NAME = "VLRLANC";

    private static final BigDecimal RECEITA = new BigDecimal("1");
    private static final BigDecimal DESPESA = new BigDecimal("-1");

    @Override
    public String buildSumExpression(String jrFieldName, String jrExpression, Map<String, String> extraParams) {
        String expression = jrExpression;
        if (FIELD_NAME.equals(jrFieldName)) {
            // The expression names this class by its fully qualified name, so moving or renaming
            // it, or the static method, changes the generated text; a Despesa row with t_VLRLANC
            // 50 sums as -50.
            expression = "$F{t_" + FIELD_NAME + "}.multiply(" +
                    ConciliacaoBancariaGridPrinter.class.getName() + ".receDespToBigDecimal($F{RECDESP}))";
        }
        return expression;
    }

    public static BigDecimal receDespToBigDecimal(String recDesp) {
        // Matching is exact and case-sensitive; null or any other text yields zero, so such rows
        // add nothing to the total.
        BigDecimal ret = BigDecimalUtil.ZERO_VALUE;
        if ("Receita".equals(recDesp))
            ret = RECEITA;
        else if ("Despesa".equals(recDesp))
            ret = DESPESA;
        return ret;
    }

}
