package br.com.meldaria.dwf.services;

import java.util.Map;

public interface GridPrinterCallBack {
	
	public String buildSumExpression(String nuFinParam, String calculationExpression, Map<String, String> parameterMap);
	
}
