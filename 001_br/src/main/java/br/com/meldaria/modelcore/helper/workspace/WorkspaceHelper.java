package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.modelcore.util.SystemProperties;

import com.meldaria.util.StringUtils;

import java.util.Collection;

/**
 * Área de trabalho: telas HTML5 novas que substituem as antigas.
 */
public class WorkspaceHelper {

	/**
	 * Caminhos das telas novas (ex.: html5/Tela), da propriedade de sistema mge.workspace.newhtml5screens separados
	 * por vírgula.
	 */
	public static Collection<String> getNewhtml5screenspath() {
		return StringUtils.commaSeparetedToCollection(SystemProperties.asString("mge.workspace.newhtml5screens"));
	}
}
