/*
 * Applies the same signed-sum rewrite to two grid columns, VLRDESDOB and VLRBAIXA. For either one,
 * the report expression becomes the row's t_ value multiplied by the sign that
 * receDespToBigDecimal derives from RECDESP at report time. Every other column keeps the
 * expression it came with.
 */
package br.com.meldaria.dwf.financeiro.utils;

import br.com.meldaria.dwf.services.GridPrinterCallBack;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Map;

public class MovimentacaoFinanceiraGridPrinter implements GridPrinterCallBack {

    private static final String FIELD_VLRDESDOB = "VLRDESDOB";
    private static final String FIELD_VLRBAIXA = "VLRBAIXA";

    private static final BigDecimal RECEITA = new BigDecimal("1");
    private static final BigDecimal DESPESA = new BigDecimal("-1");

    @Override
    public String buildSumExpression(String jrFieldName, String jrExpression, Map<String, String> extraParams) {
        String expression = jrExpression;
        if (FIELD_VLRDESDOB.equals(jrFieldName)) {
            expression = "$F{t_" + FIELD_VLRDESDOB + "}.multiply(" +
                    MovimentacaoFinanceiraGridPrinter.class.getName() + ".receDespToBigDecimal($F{RECDESP}))";
        }
        // The two checks are separate ifs, but a field name can equal only one of the constants,
        // so at most one rewrite applies.
        if (FIELD_VLRBAIXA.equals(jrFieldName)) {
            expression = "$F{t_" + FIELD_VLRBAIXA + "}.multiply(" +
            MovimentacaoFinanceiraGridPrinter.class.getName() + ".receDespToBigDecimal($F{RECDESP}))";
        }
        return expression;
    }

    public static BigDecimal receDespToBigDecimal(String recDesp) {
        BigDecimal ret = BigDecimalUtil.ZERO_VALUE;
        // Matching ignores case, so RECEITA or despesa also count; null and other text return
        // zero. For example, t_VLRBAIXA 120 with RECDESP receita sums as 120.
        if ("Receita".equalsIgnoreCase(recDesp))
            ret = RECEITA;
        else if ("Despesa".equalsIgnoreCase(recDesp))
            ret = DESPESA;
        return ret;
    }

}
