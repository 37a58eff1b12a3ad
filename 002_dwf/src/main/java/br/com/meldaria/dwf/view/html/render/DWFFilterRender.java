/*
 * Renders a screen's filter toolbar: an edit-filters button, a combo of available filters and an
 * apply button, inside a div with class dwfFilter. Their ids are suffixed with idTela so several
 * filters can sit on one page. render also stores the filter object in the HTTP session for the
 * screen, then adds an onload script that creates the client-side DWFFilter with those ids.
 * idTela, utilRender and classFilter must be supplied; without them render fails.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.filter.DWFFilterUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class DWFFilterRender implements WidgetRender {

	private static Map dwfFilters;

	static {
		dwfFilters = new HashMap();
		dwfFilters.put("", "");
	}

	/*
	 * Filtro DWF<br> opcoes<ul> <li> idTela (MANDATORIO)</li>
	 * <li>classFilter - instancia do filtro guardada na sessao</li>
	 * <li>nomeInstancia - nome para para localizar e setar a instancia do filtro
	 * de tela quando este for estatico(OPCIONAL)</li>
	 * <li>staticFilter - se o filtro é estatico (OPCIONAL)</li> <ul>
	 */
	@Override
	public Element render(Renderable renderable) {
		// idTela is required, because every id and the session key are built from it.
		String idTela = (String) renderable.getProperty("idTela");
		if (idTela == null)
			throw new IllegalStateException("id de tela não informado");
		// There is no fallback here: a null utilRender fails when the script is added at the end.
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");

		String idBtnEditaFiltro = "btnEditaFiltros_" + idTela;
		String idBtnAplicaFiltro = "btnAplicaFiltros_" + idTela;
		String idComboFiltro = "comboFiltrosDisponiveis_" + idTela;

		AbstractWidget btnEdita = getComposite(renderable, "btnEditaFiltros", "", idBtnEditaFiltro);
		btnEdita.setProperty("cssClass", "filterMenu");
		btnEdita.setProperty("title", "Editar filtros");

		Element btnEditaElement = btnEdita.doRender();
		// Hover handlers are set on the rendered element, after doRender, rather than as widget
		// properties.
		btnEditaElement.setAttribute("onmouseover", "javascript: this.className = 'toolbarIE6';");
		btnEditaElement.setAttribute("onmouseout", "javascript: this.className = '';");

		AbstractWidget btnAplica = getComposite(renderable, "btnAplicaFiltros", "", idBtnAplicaFiltro);
		btnAplica.setProperty("cssClass", "aplicar");
		btnAplica.setProperty("title", "Aplicar o filtro selecionado");

		// Boolean.valueOf is true only for "true" in any letter case, so a missing property gives
		// a non-static filter.
		boolean staticFilter = Boolean.valueOf((String) renderable.getProperty("staticFilter")).booleanValue();

		Element divRoot = new Element("div");
		divRoot.setAttribute("class", "dwfFilter");

		divRoot.addContent(btnEditaElement);

		divRoot.addContent(buildComboAvaliableFilter(renderable, idTela, idComboFiltro));

		if (staticFilter) {
			// For a static filter the button gets a text label and cssClass is set to "button"
			// last.
			btnAplica.setProperty("cssClass", "aplicar");
			btnAplica.setProperty("label", "Aplicar");
			btnAplica.setProperty("cssClass", "button");
		}
		Element btnAplicaElement = btnAplica.doRender();
		btnAplicaElement.setAttribute("onmouseover", "javascript: this.className = 'toolbarIE6';");
		btnAplicaElement.setAttribute("onmouseout", "javascript: this.className = '';");
		divRoot.addContent(btnAplicaElement);

		try {
			// A missing classFilter, or any session failure, is reported as an
			// IllegalArgumentException naming the screen.
			createDWFFilter(idTela, renderable.getProperty("classFilter"));
		} catch (Exception e) {
			throw new IllegalArgumentException("Não foi definido nenhum id para o filtro da tela " + idTela);
		}

		String nomeInstanica = (String) renderable.getProperty("nomeInstancia");
		// For idTela "10" and a non-static filter this builds new
		// Widget.DWFFilter('10',{idBtnEditaFiltro:'btnEditaFiltros_10',idBtnAplicaFiltro:'btnAplicaFiltros_10',idComboFiltro:'comboFiltrosDisponiveis_10'});
		StringBuffer buf = new StringBuffer("new Widget.DWFFilter('").append(idTela).append("'");
		buf.append(",{").append("idBtnEditaFiltro:'").append(idBtnEditaFiltro);
		buf.append("',").append("idBtnAplicaFiltro:'").append(idBtnAplicaFiltro);
		// staticTela and nomeInstancia are added only when the filter is static and an instance
		// name was given.
		if (staticFilter && nomeInstanica != null) {
			buf.append("',").append("staticTela:'").append("true");
			buf.append("',").append("nomeInstancia:'").append(nomeInstanica);
		}
		buf.append("',").append("idComboFiltro:'").append(idComboFiltro).append("'});");

		utilRender.addOnLoadAttribute(buf.toString());
		return divRoot;
	}

	private AbstractWidget getComposite(Renderable renderable, String componente, String label, String id) {
		AbstractWidget widget = renderable.getComposite(componente);
		widget.setProperty("label", label);
		widget.setProperty("id", id);

		return widget;
	}

	private Element buildComboAvaliableFilter(Renderable renderable, String idTela, String id) {
		// The label is set to null, so the combo is rendered without one.
		final AbstractWidget comboEditWidget = getComposite(renderable, "comboFiltrosDisponiveis", null, id);
		return comboEditWidget.doRender();
	}

	/**
	 * Stores the filter in the session under the name from createNomeSessionDWFFilter.
	 */
	private void createDWFFilter(String idTela, Object filter) throws Exception {
		HttpSession session = ThreadLocalWrapper.getSession();
		String nomeSession = DWFFilterUtil.createNomeSessionDWFFilter(idTela);
		if (filter == null)
			throw new IllegalArgumentException();
		// The first filter stored for a screen in a session is kept: later renders do not replace
		// an existing attribute.
		if (session.getAttribute(nomeSession) == null)
			session.setAttribute(nomeSession, filter);
	}

}
