/*
 * Builds the screen-configuration dialog as a horizontal set of tabs inside a box, for the screen
 * named by the request's idTela or for a static grid named by nameStaticGrid. render reads the
 * request, decides which tabs to show, and fills them through the build* helpers. The "Geral" tab
 * shows the default-filter choices and buttons, the grid tab is always added, and the
 * field-configuration tab is added when "Geral" is. All helpers share one UtilRender, which
 * collects the client-side onload scripts; the last script binds the "Geral" tab's widgets by the
 * same ids the helpers assign.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.filter.DWFFilterUtil;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.OptionBuilder;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TabPanelWidget;
import br.com.meldaria.dwf.view.widget.TabsWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFFacade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class ConfigScreenRender implements WidgetRender {

	private static final String ID_TAB_PROPTELA = "tabPropriedadeTela";

	@Override
	public Element render(Renderable renderable) {
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
		HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
		// idTela may be null here; it is parsed later only when no static grid is named.
		String idTela = request.getParameter("idTela") != null ? request.getParameter("idTela") : null;
		String nameStaticGrid = request.getParameter("nameStaticGrid");
		// child is true only for the exact value "1". Any nameStaticGrid parameter, even an empty
		// one, puts the dialog in static-grid mode, which skips the screen lookup and the "Geral"
		// and field tabs.
		boolean child = "1".equals(request.getParameter("child")) ? true : false;
		boolean isStaticGrid = nameStaticGrid != null ? true : false;

		// One UtilRender is shared by every tab built below, so all onload scripts end up in the
		// same place.
		UtilRender utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		String id = "configScreen";
		TabsWidget tabs = (TabsWidget) renderable.getComposite("tabs");
		tabs.setProperty("id", id);
		tabs.setProperty("orientation", "H");
		tabs.setProperty("utilRender", utilRender);
		// The same id names the tabs widget and the BoxView root, and gives the grid tab its id
		// "grid-configScreen".
		utilRender.addOnLoadAttribute("Util.calcComponentTabs('" + id + "', 'configScreenModal', 24);");

		boolean renderTabGeral = true;
		if (!isStaticGrid) {
			try {
				DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
				// A null or non-numeric idTela makes the BigDecimal constructor throw, and that
				// failure is reported as the IllegalStateException below, like a missing facade or
				// screen.
				ControleTelaVO telaVO = facade.getTela(new BigDecimal(idTela));

				// A missing RENDERFILTER property counts as true. Otherwise Boolean.valueOf is
				// true only for "true" in any letter case, so values such as "S" or "1" hide the
				// tab.
				renderTabGeral = telaVO.getPropriedades("RENDERFILTER") == null ? true
						: Boolean.valueOf(telaVO.getPropriedades("RENDERFILTER").getValor()).booleanValue();

				// A child dialog never shows the "Geral" tab; for example RENDERFILTER "true" with
				// child=1 gives false, while RENDERFILTER "false" stays false whatever child is.
				renderTabGeral = renderTabGeral ? !child : renderTabGeral;
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException("Facade de tela não encontrado ou idTela não é válido");
			}
		}

		// Tab order is fixed: "Geral" first when shown, then the grid tab, then field
		// configuration.
		if (renderTabGeral && !isStaticGrid)
			tabs.addChild(buildTabGeral(renderable, utilRender, "tabPropriedadeTela" + idTela, idTela));
		tabs.addChild(buildTabGrid(renderable, utilRender, id, idTela, nameStaticGrid));
		if (renderTabGeral && !isStaticGrid) {
			AbstractWidget tabConfCampos = buildTabConfigFields(renderable, utilRender, idTela, "configFields");
			if (tabConfCampos != null) {
				tabs.addChild(tabConfCampos);
			}
		}

		Element configScreen = new BoxView(id).getRootElement();
		configScreen.addContent(tabs.doRender());

		// The ids in this script must match the composite ids given in buildTabGeral, because the
		// client widget finds its buttons and fields by them. The script is added even when the
		// "Geral" tab was not rendered.
		utilRender.addOnLoadAttribute(
				new StringBuilder().append("new Widget.ConfigGeral(").append(toNumericLiteral(idTela)).append(",{idBtnCancelar:'")
						.append("btnTabGeralCancelar").append("',idBtnAplicar:'").append("btnTabGeralAplicar")
						.append("',idAplicaFiltro:'").append("aplicaFiltro").append("',idFiltroPadrao:'")
						.append("filtroPadrao").append("',idBtnSavaAplica:'").append("btnTabGeralSalvarAplicar")
						.append("'});").toString());
		return configScreen;
	}

	private String toNumericLiteral(String idTela) {
		// Returns a bare number for the script, or the literal null when there is no screen id.
		if (idTela == null) {
			return "null";
		}
		// Parsed only as a check: non-numeric text throws NumberFormatException instead of
		// reaching the generated script.
		new BigDecimal(idTela);
		return idTela;
	}

	/**
	 * Uses the composite name as the widget id, which is how the ids in the ConfigGeral script
	 * line up with these widgets.
	 */
	private AbstractWidget getComposite(String nomeComposite, Renderable renderable, UtilRender utilRender) {
		AbstractWidget widget = renderable.getComposite(nomeComposite);
		widget.setProperty("utilRender", utilRender);
		widget.setProperty("id", nomeComposite);
		return widget;
	}

	private AbstractWidget buildConfGrid(Renderable renderable, UtilRender utilRender, String idTela,
			String nameStaticGrid) {
		AbstractWidget grid = renderable.getComposite("configGrid");
		grid.setProperty("labelBtnCancel", "Fechar");
		grid.setProperty("labelBtnSave", "Salvar");
		grid.setProperty("labelBtnSaveAndApply", "Salvar e Aplicar");
		grid.setProperty("utilRender", utilRender);

		// nameStaticGrid is set only when present. idTela is always set, even when it is null.
		if (nameStaticGrid != null) {
			grid.setProperty("nameStaticGrid", nameStaticGrid);
		}

		grid.setProperty("idTela", idTela);

		return grid;
	}

	private AbstractWidget buildTabConfigFields(Renderable renderable, UtilRender utilRender, String idTela,
			String id) {
		AbstractWidget tabConfigFields = renderable.getComposite("tabConfigFields");
		tabConfigFields.setProperty("label", "Configuração de campos");
		tabConfigFields.setProperty("orientation", "V");
		// The caller passes "configFields", so the tab id becomes "configFields_configFields".
		tabConfigFields.setProperty("id", "configFields_" + id);
		AbstractWidget selectCampos = renderable.getComposite("configCampos");
		selectCampos.setProperty("idTela", idTela);
		selectCampos.setProperty("utilRender", utilRender);
		tabConfigFields.addChild(selectCampos);

		return tabConfigFields;
	}

	private AbstractWidget buildTabGeral(Renderable renderable, UtilRender utilRender, String id, String idTela) {
		AbstractWidget tab = renderable.getComposite("tabGeral");
		tab.setProperty("label", "Geral");
		tab.setProperty("orientation", "V");
		tab.setProperty("id", id);

		AbstractWidget filPadrao = getComposite("filtroPadrao", renderable, utilRender);
		filPadrao.setProperty("label", "Filtro Padrão");

		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		AbstractCommandResponse response = new CommandResponseImpl();
		try {
			// Any failure in this block, such as a bad idTela or a missing screen bean, is printed
			// and ignored. The filter combo is then still added, just without options.
			DWFFilterUtil.buildRetFiltros(response, screenSessionCache.getTelaBean(new BigDecimal(idTela)));
			Map filtros = (Map) response.getData().get("filtros");
			if (filtros != null) {
				Collection opcoes = new ArrayList();
				// The first option uses the current filter value from the map and shows the fixed
				// label "Ultimo filtro aplicado".
				opcoes.add(new OptionBuilder((String) filtros.get("filtroCorrente"), "Ultimo filtro aplicado", false));

				Iterator ite = filtros.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					// These two keys are bookkeeping entries, not saved filters, so they are left
					// out. Every other entry becomes an option, with the key as value and the
					// URL-decoded map value as label, in the map's iteration order.
					if (("filtroCorrente".equals(entry.getKey())) || ("numControle".equals(entry.getKey()))) {
						continue;
					}
					OptionBuilder opt = new OptionBuilder((String) entry.getKey(),
							DWRController.urlDecoder((String) entry.getValue()), false);
					opcoes.add(opt);
				}

				filPadrao.setProperty("collection", opcoes);
				filPadrao.setProperty("value", "value");
				filPadrao.setProperty("display", "display");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		tab.addChild(filPadrao);

		AbstractWidget aplicarFiltro = getComposite("aplicaFiltro", renderable, utilRender);
		aplicarFiltro.setProperty("label", "Aplicar filtro padrão ao abrir a tela?");
		tab.addChild(aplicarFiltro);
		try {
			DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
			// Restores saved dialog state. If aplicaFiltro was never stored, it defaults to "S",
			// so the checkbox starts checked; any other stored value, such as "N", leaves it
			// unchecked.
			Map restore = facade.getFormState(idTela);
			if (restore != null) {
				String appFiltro = (String) restore.get("aplicaFiltro");
				appFiltro = appFiltro == null ? "S" : appFiltro;
				aplicarFiltro.setProperty("checked", new Boolean("S".equals(appFiltro)));
				// The saved default filter is selected only when the key exists, so an unsaved
				// state keeps the combo's own default.
				if (restore.containsKey("filtroPadrao")) {
					filPadrao.setProperty("valueOption", restore.get("filtroPadrao"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The button ids match idBtnCancelar, idBtnAplicar and idBtnSavaAplica in the script built
		// in render.
		AbstractWidget panelCommand = getComposite("panelGeralCommand", renderable, utilRender);
		panelCommand.setProperty("orientation", "H");
		AbstractWidget btnCancelar = getComposite("btnTabGeralCancelar", renderable, utilRender);
		(btnCancelar).setProperty("label", "Fechar");

		AbstractWidget btnAplicar = getComposite("btnTabGeralAplicar", renderable, utilRender);
		btnAplicar.setProperty("label", "Salvar");
		AbstractWidget btnSalvarAplicar = getComposite("btnTabGeralSalvarAplicar", renderable, utilRender);
		btnSalvarAplicar.setProperty("label", "Salvar e Aplicar");

		panelCommand.addChild(btnCancelar);
		panelCommand.addChild(btnAplicar);
		panelCommand.addChild(btnSalvarAplicar);
		tab.addChild(panelCommand);

		return tab;
	}

	private AbstractWidget buildTabGrid(Renderable renderable, UtilRender utilRender, String id, String idTela,
			String nameStaticGrid) {
		// The "tabDefaultValue" composite must be a TabPanelWidget or this cast throws.
		TabPanelWidget tabGrid = (TabPanelWidget) renderable.getComposite("tabDefaultValue");
		tabGrid.setProperty("label", "Configuração de Grid");
		tabGrid.setProperty("orientation", "H");
		tabGrid.setProperty("id", "grid-" + id);
		tabGrid.addChild(buildConfGrid(renderable, utilRender, idTela, nameStaticGrid));
		return tabGrid;
	}

}
