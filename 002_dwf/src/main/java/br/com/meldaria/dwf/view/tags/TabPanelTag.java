package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.TabPanelWidget;

/**
 * Aba (controle AB) de um conjunto de abas (TabsTag): um painel que o TabsRender desenha como aba.
 */
public class TabPanelTag extends PainelTag {

	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new TabPanelWidget();
	}
}
