/*
 * Callback that builds a report sum expression from a field name, a calculation expression and
 * parameters.
 */
package br.com.meldaria.dwf.services;

import java.util.Map;

public interface GridPrinterCallBack {
	
	public String buildSumExpression(String jrFieldName, String calculationExpression, Map<String, String> parameterMap);
	
}
