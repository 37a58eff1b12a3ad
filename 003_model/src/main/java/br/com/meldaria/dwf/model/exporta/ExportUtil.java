/*
 * Lazily created singleton holding the controle numbers accepted in the current export. Only the
 * keys are used, values are stored as null, and run clears it at every start.
 */
package br.com.meldaria.dwf.model.exporta;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ExportUtil {
    private static ExportUtil exportUtil;
    private Map<BigDecimal, BigDecimal> controlesValidos = new HashMap<BigDecimal, BigDecimal>();

    private ExportUtil() {
    }

    public static ExportUtil getInstance() {
	if (exportUtil == null)
	    exportUtil = new ExportUtil();
	return exportUtil;
    }

    public Map<BigDecimal, BigDecimal> getControlesValidos() {
	return this.controlesValidos;
    }
}
