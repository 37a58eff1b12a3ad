/*
 * Panel subtype that keeps PanelWidget's behaviour unchanged, so it also reports "panel".
 */
package br.com.meldaria.dwf.view.widget;

public class TabPanelWidget extends PanelWidget {
	@Override
	public String getComponentType() {
		return super.getComponentType();
	}
}
