/*
 * Report screen widget whose constructor registers a ButtonWidget, a CheckEditWidget and three
 * PanelWidget composites, and whose getComponentType returns reportScreen.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ReportScreenWidget extends AbstractWidget{
	
	/**
	 * Public keys for the three panel composites, matching the strings the constructor registers
	 * them under.
	 */
	public static final String MAIN = "mainPanel_ReportScreen";
	public static final String PANEL_MGE_REPORT = "gridMGEReport";
	public static final String PANEL_BOTTOM = "panelBottom";
	
	public ReportScreenWidget() {
		super();
		this.addComposite("btnVisualizar", new ButtonWidget(), true);
		this.addComposite("chkCache", new CheckEditWidget(), true);
		this.addComposite(MAIN, new PanelWidget(), true);
		this.addComposite(PANEL_MGE_REPORT, new PanelWidget(), true);
		this.addComposite(PANEL_BOTTOM, new PanelWidget(), true);
	}
	
	@Override
	public String getComponentType() {
		return "reportScreen";
	}

}
