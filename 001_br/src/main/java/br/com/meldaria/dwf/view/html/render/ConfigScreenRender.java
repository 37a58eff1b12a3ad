/*
 * Builds the screen configuration dialog: a horizontal tab set with id configScreen inside a
 * BoxView root. The request decides which tabs appear. The grid configuration tab is always added.
 * The general tab, with default filter options, and the field configuration tab are added only for
 * a regular screen whose RENDERFILTER property allows them and that is not a child. Tab builders
 * pull composites from the renderable and share one UtilRender. They give controls ids equal to
 * their composite names, which the Widget.ConfigGeral onload script queued at the end uses to find
 * the buttons, checkbox and combo.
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

public class ConfigScreenRender implements WidgetRender
{

    /**
     * Prefix for the general tab id. The screen id is appended, so idTela 10 gives
     * tabPropriedadeTela10.
     */
    private static final String ID_TAB_PROPTELA = "tabPropriedadeTela";

    @Override
    public Element render(final Renderable renderable)
    {
	final PageContext contexto = (PageContext) renderable.getProperty("pageContext");
	final HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
	final String idTela = request.getParameter("idTela") != null ? request.getParameter("idTela") : null;
	final String nameStaticGrid = request.getParameter("nameStaticGrid");
	// Only the exact parameter value 1 marks the screen as a child. A present nameStaticGrid
	// switches to static grid mode, where no screen record is loaded.
	final boolean child = "1".equals(request.getParameter("child"));
	final boolean isStaticGrid = nameStaticGrid != null;
	final UtilRender utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
	final String id = "configScreen";
	final TabsWidget tabs = (TabsWidget) renderable.getComposite("tabs");
	tabs.setProperty("id", id);
	tabs.setProperty("orientation", "H");
	tabs.setProperty("utilRender", utilRender);
	// Queued before any tab is built, with the tab set id, the modal container name and the number
	// 24 as arguments.
	utilRender.addOnLoadAttribute(new StringBuilder("Util.calcComponentTabs('").append(id).append("', 'configScreenModal', 24);").toString());
	boolean renderTabGeral = true;
	// For a regular screen, RENDERFILTER decides the general tab. If the property is absent the
	// tab is shown; otherwise it is shown only when Boolean.valueOf reads the value as true. A
	// child screen never gets it, so RENDERFILTER true with child=1 yields false. A missing or
	// non-numeric idTela, or a failed facade lookup, ends in IllegalStateException.
	if (!isStaticGrid) {
	    try {
		final DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		final ControleTelaVO telaVO = facade.getTela(new BigDecimal(idTela));
		renderTabGeral = telaVO.getPropriedades("RENDERFILTER") == null ? true : Boolean.valueOf(telaVO.getPropriedades("RENDERFILTER").getValor());
		renderTabGeral = renderTabGeral ? !child : renderTabGeral;
	    }
	    catch (final Exception e) {
		e.printStackTrace();
		throw new IllegalStateException("Facade de tela não encontrado ou idTela não é válido");
	    }
	} else if (idTela != null) {
	    try {
		new BigDecimal(idTela);
	    }
	    catch (final NumberFormatException e) {
		throw new IllegalStateException("Id da Tela inválido");
	    }
	}
	// Tabs are added in the order general, grid, field configuration. The first and last share the
	// same condition.
	if (renderTabGeral && !isStaticGrid) {
	    tabs.addChild(buildTabGeral(renderable, utilRender, new StringBuilder(ConfigScreenRender.ID_TAB_PROPTELA).append(idTela).toString(), idTela));
	}
	tabs.addChild(buildTabGrid(renderable, utilRender, id, idTela, nameStaticGrid));
	if (renderTabGeral && !isStaticGrid) {
	    final AbstractWidget tabConfCampos = buildTabConfigFields(renderable, utilRender, idTela, "configFields");

	    if (tabConfCampos != null) {
		tabs.addChild(tabConfCampos);
	    }
	}

	final Element configScreen = new BoxView(id).getRootElement();
	configScreen.addContent(tabs.doRender());
	// Emitted whether or not the general tab was built. These ids must match the composite names
	// used in buildTabGeral, because getComposite uses those names as ids.
	utilRender.addOnLoadAttribute(new StringBuilder("new Widget.ConfigGeral(").append(idTela).append(",{idBtnCancelar:'").append("btnTabGeralCancelar")
		.append("',idBtnAplicar:'").append("btnTabGeralAplicar").append("',idAplicaFiltro:'").append("aplicaFiltro").append("',idFiltroPadrao:'")
		.append("filtroPadrao").append("',idBtnSavaAplica:'").append("btnTabGeralSalvarAplicar").append("'});").toString());
	return configScreen;
    }

    /**
     * Fetches a composite, gives it the shared UtilRender and sets its id to the composite name.
     * Renaming a composite therefore also changes the id the client script looks up.
     */
    private AbstractWidget getComposite(final String nomeComposite, final Renderable renderable, final UtilRender utilRender)
    {
	final AbstractWidget widget = renderable.getComposite(nomeComposite);
	widget.setProperty("utilRender", utilRender);
	widget.setProperty("id", nomeComposite);

	return widget;
    }

    private AbstractWidget buildConfGrid(final Renderable renderable, final UtilRender utilRender, final String idTela, final String nameStaticGrid)
    {
	final AbstractWidget grid = renderable.getComposite("configGrid");
	grid.setProperty("labelBtnCancel", "Fechar");
	grid.setProperty("labelBtnSave", "Salvar");
	grid.setProperty("labelBtnSaveAndApply", "Salvar e Aplicar");
	grid.setProperty("utilRender", utilRender);

	// nameStaticGrid is set only when present. idTela is always set and may be null in static grid
	// mode.
	if (nameStaticGrid != null) {
	    grid.setProperty("nameStaticGrid", nameStaticGrid);
	}
	grid.setProperty("idTela", idTela);

	return grid;
    }

    /**
     * Monta a aba de configuração de campos.
     */
    private AbstractWidget buildTabConfigFields(final Renderable renderable, final UtilRender utilRender, final String idTela, final String id)
    {
	final AbstractWidget tabConfigFields = renderable.getComposite("tabConfigFields");

	tabConfigFields.setProperty("label", "Configuração de campos");
	tabConfigFields.setProperty("orientation", "V");
	// With the id configFields passed by render, the tab id becomes configFields_configFields.
	tabConfigFields.setProperty("id", new StringBuilder("configFields_").append(id).toString());
	final AbstractWidget selectCampos = renderable.getComposite("configCampos");
	selectCampos.setProperty("idTela", idTela);
	selectCampos.setProperty("utilRender", utilRender);
	tabConfigFields.addChild(selectCampos);

	return tabConfigFields;
    }

    private AbstractWidget buildTabGeral(final Renderable renderable, final UtilRender utilRender, final String id, final String idTela)
    {
	final AbstractWidget tab = renderable.getComposite("tabGeral");
	tab.setProperty("label", "Geral");
	tab.setProperty("orientation", "V");
	tab.setProperty("id", id);

	final AbstractWidget filPadrao = getComposite("filtroPadrao", renderable, utilRender);
	filPadrao.setProperty("label", "Filtro Padrão");

	final ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
	final AbstractCommandResponse response = new CommandResponseImpl();

	try {
	    // Filter options come from the screen bean cached for idTela. DWFFilterUtil fills the
	    // response data, whose filtros map holds the current filter under filtroCorrente and the
	    // other entries as key to encoded label.
	    DWFFilterUtil.buildRetFiltros(response, screenSessionCache.getTelaBean(new BigDecimal(idTela)));

	    final Map filtros = (Map) response.getData().get("filtros");

	    if (filtros != null) {

		final Collection opcoes = new ArrayList();

		// The first option is the last applied filter, keyed by the filtroCorrente value. Every
		// other entry except filtroCorrente and numControle becomes an option keyed by its map
		// key, with the URL-decoded value as text, in map iteration order.
		OptionBuilder opt = new OptionBuilder((String) filtros.get("filtroCorrente"), "Ultimo filtro aplicado", false);
		opcoes.add(opt);

		final Iterator ite = filtros.entrySet().iterator();

		while (ite.hasNext()) {
		    final Map.Entry entry = (Map.Entry) ite.next();

		    if (!"filtroCorrente".equals(entry.getKey()) && !"numControle".equals(entry.getKey())) {

			opt = new OptionBuilder((String) entry.getKey(), DWRController.urlDecoder((String) entry.getValue()), false);
			opcoes.add(opt);
		    }
		}

		filPadrao.setProperty("collection", opcoes);

		filPadrao.setProperty("value", "value");
		filPadrao.setProperty("display", "display");
	    }
	}
	catch (final Exception e) {
	    // A failure here is only printed. The tab still renders, and the combo gets no collection.
	    e.printStackTrace();
	}

	tab.addChild(filPadrao);

	final AbstractWidget aplicaFiltro = getComposite("aplicaFiltro", renderable, utilRender);
	aplicaFiltro.setProperty("label", "Aplicar filtro padrão ao abrir a tela?");
	tab.addChild(aplicaFiltro);
	try {
	    final DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
	    // Saved form state restores the checkbox and the chosen filter. A missing aplicaFiltro
	    // counts as S, so the box is checked; a stored N leaves it unchecked.
	    final Map restore = facade.getFormState(idTela);

	    if (restore != null) {
		String s = (String) restore.get("aplicaFiltro");
		s = s == null ? "S" : s;
		aplicaFiltro.setProperty("checked", new Boolean("S".equals(s)));

		if (restore.containsKey("filtroPadrao")) {
		    filPadrao.setProperty("valueOption", restore.get("filtroPadrao"));
		}
	    }
	}
	catch (final Exception e) {
	    // Failing to read saved state is only printed, and the widgets keep their defaults.
	    e.printStackTrace();
	}

	final AbstractWidget panelCommand = getComposite("panelGeralCommand", renderable, utilRender);
	panelCommand.setProperty("orientation", "H");

	// The ids btnTabGeralCancelar, btnTabGeralAplicar and btnTabGeralSalvarAplicar are the ones
	// named in the ConfigGeral script in render.
	AbstractWidget btn = getComposite("btnTabGeralCancelar", renderable, utilRender);
	btn.setProperty("label", "Fechar");
	panelCommand.addChild(btn);

	btn = getComposite("btnTabGeralAplicar", renderable, utilRender);
	btn.setProperty("label", "Salvar");
	panelCommand.addChild(btn);

	btn = getComposite("btnTabGeralSalvarAplicar", renderable, utilRender);
	btn.setProperty("label", "Salvar e Aplicar");
	panelCommand.addChild(btn);
	tab.addChild(panelCommand);

	return tab;
    }

    private AbstractWidget buildTabGrid(final Renderable renderable, final UtilRender utilRender, final String id, final String idTela, final String nameStaticGrid)
    {
	// With render's id configScreen, the tab id is grid-configScreen. The cast requires the
	// tabDefaultValue composite to be a TabPanelWidget.
	final TabPanelWidget tabGrid = (TabPanelWidget) renderable.getComposite("tabDefaultValue");
	tabGrid.setProperty("label", "Configuração de Grid");
	tabGrid.setProperty("orientation", "H");
	tabGrid.setProperty("id", new StringBuilder("grid-").append(id).toString());
	tabGrid.addChild(buildConfGrid(renderable, utilRender, idTela, nameStaticGrid));
	return tabGrid;
    }

}
