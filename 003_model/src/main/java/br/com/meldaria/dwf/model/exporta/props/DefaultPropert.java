/*
 * Adds nothing to ExportPropert beyond a constructor passing the node and query names on.
 */
package br.com.meldaria.dwf.model.exporta.props;

import br.com.meldaria.dwf.model.exporta.ExportPropert;

public class DefaultPropert extends ExportPropert {

	public DefaultPropert(String nodeName, String queryName) {
		super(nodeName, queryName);
	}

}
