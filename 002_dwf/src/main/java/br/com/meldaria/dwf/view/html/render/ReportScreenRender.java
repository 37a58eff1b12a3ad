/*
 * Builds the report selection screen for the program named by the request parameter "programa".
 * The reports returned by the report facade are rendered as a grid, whose markup is stored as the
 * tab content of the "gridMGEReport" composite. A bottom panel holding a view button and a cache
 * checkbox follows it. Both panels are appended to "mainPanel_ReportScreen" in that order. Onload
 * scripts for the screen and then the grid are queued on the UtilRender found through the
 * renderable's parent control number.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.ButtonWidget;
import br.com.meldaria.dwf.view.widget.CheckEditWidget;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.modelcore.facades.MGEReportFacade;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ReportScreenRender implements WidgetRender{
	/**
	 * One name serves as the table's grid name and instance id, the "grid-" and "nav-" result map
	 * keys, the element ids and the client grid registration.
	 */
	private final static String GRID_NAME_REPORT = "MGEReport";

	public Element render(Renderable renderable) {
		HttpServletRequest request = ThreadLocalWrapper.getRequest();
		UtilRender utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));

		// Passed unchanged to the facade's report lookup.
		String programa = request.getParameter("programa");

		AbstractWidget panelMain = renderable.getComposite("mainPanel_ReportScreen");

		// The screen id "-300" is the same id that the view button's onclick looks up with
		// screens.getScreen(-300).
		utilRender.addOnLoadAttribute(UtilRender.buildScriptScreen(renderable, utilRender, "-300"));

		panelMain.addChild(buildGrid(renderable, programa, utilRender));
		panelMain.addChild(buildPanelView(renderable));
		
		return panelMain.doRender();
	}
	
	/**
	 * Any exception while loading or building the grid is printed and rethrown to the caller
	 * instead of returning a panel.
	 */
	private AbstractWidget buildGrid(Renderable renderable, String programa, UtilRender utilRender){
		try {
			MGEReportFacade facade = Facade.getMGEReportFacade();
			Collection dados = facade.getReports(programa);
			Map gridResumoResult = buildGrid(dados);
			
			Element grid = new Element("div");
			grid.setAttribute("class","grid");
			grid.setAttribute("componenttype","grid");
			
			Element divResult = new Element("div");
			divResult.setAttribute("class","result");
			divResult.setAttribute("id","result-"+GRID_NAME_REPORT);
			// The map from buildGridCommandRet is read with the keys "grid-MGEReport" and
			// "nav-MGEReport", and each value is cast to String markup.
			divResult.addContent((String) gridResumoResult.get("grid-"+GRID_NAME_REPORT));
			grid.addContent(divResult);
			Element nav = new Element("div");
			nav.setAttribute("class","navigator");
			nav.setAttribute("id","navigator-"+GRID_NAME_REPORT);
			nav.addContent((String) gridResumoResult.get("nav-"+GRID_NAME_REPORT));
			grid.addContent(nav);
			
			AbstractWidget panelGrid = renderable.getComposite("gridMGEReport");
			// The grid is serialized to a string and stored as a property, not added as a child
			// widget.
			panelGrid.setProperty("tabContent",DynamicUtil.elementWriter(grid));
			// Runs after the screen script queued in render, because buildGrid is called after
			// that script is added.
			utilRender.addOnLoadAttribute("grids.addGrid('"+GRID_NAME_REPORT+"', new Widget.Grid('"+GRID_NAME_REPORT+"'));");

			return panelGrid;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The instance id is set on the table built for the report rows before the command result is
	 * built for the same grid name.
	 */
	private Map buildGrid(Collection dados) throws Exception {
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		TableRenderer table = grid.buildGrid(dados, GRID_NAME_REPORT, "mge-core", true);
		table.setInstanceId(GRID_NAME_REPORT);
		return grid.buildGridCommandRet(GRID_NAME_REPORT);
	}
	
	private AbstractWidget buildPanelView(Renderable renderable){
		AbstractWidget boxView = renderable.getComposite("panelBottom");
		
		ButtonWidget buttonWidget = (ButtonWidget) renderable.getComposite("btnVisualizar");
		buttonWidget.setProperty("label","Visualizar");
		buttonWidget.setProperty("id","report_btnVisualizar");
		// Passing null and false to viewMGEReport is the button's only call to the screen script.
		buttonWidget.setProperty("onclick","javaScript:screens.getScreen(-300).viewMGEReport(null,false)");
		
		CheckEditWidget checkEditWidget = (CheckEditWidget) renderable.getComposite("chkCache");
		checkEditWidget.setProperty("label","Invalidar cache");
		checkEditWidget.setProperty("type","checkbox");
		checkEditWidget.setProperty("id","report_chkCache");
		// The checkbox label sits on the west side, aligned right, unlike the east/left defaults
		// used for radio buttons.
		checkEditWidget.setProperty("labelPosition","west");
		checkEditWidget.setProperty("labelAlign","right");
		
		boxView.addChild(buttonWidget);
		boxView.addChild(checkEditWidget);
		
		return boxView;
	}
	
}
