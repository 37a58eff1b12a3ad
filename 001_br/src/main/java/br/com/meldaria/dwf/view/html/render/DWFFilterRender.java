/*
 * Renders a filter bar for a screen: a div of class dwfFilter holding an edit button, a combo of
 * available filters and an apply button, each with an id suffixed by idTela. It also stores the
 * filter object from the classFilter property in the HTTP session, once per screen. Last, it
 * queues a Widget.DWFFilter onload script that receives the three ids, plus the instance name when
 * the filter is static.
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

public class DWFFilterRender implements WidgetRender
{

    private static Map dwfFilters = new HashMap();

    static {
	DWFFilterRender.dwfFilters.put("", "");
    }

    @Override
    public Element render(final Renderable renderable)
    {
	// idTela is required. With idTela 15 the ids become btnEditaFiltros_15, btnAplicaFiltros_15
	// and comboFiltrosDisponiveis_15.
	final String idTela = (String) renderable.getProperty("idTela");
	if (idTela == null) {
	    throw new IllegalStateException("id de tela não informado");
	}

	final UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
	final String idBtnEditaFiltro = new StringBuilder("btnEditaFiltros_").append(idTela).toString();
	final String idBtnAplicaFiltro = new StringBuilder("btnAplicaFiltros_").append(idTela).toString();
	final String idComboFiltro = new StringBuilder("comboFiltrosDisponiveis_").append(idTela).toString();

	AbstractWidget btn = getComposite(renderable, "btnEditaFiltros", "", idBtnEditaFiltro);
	btn.setProperty("cssClass", "filterMenu");
	btn.setProperty("title", "Editar filtros");
	// The edit button is rendered right away. The staticFilter changes below therefore touch only
	// the apply button, which is rendered after them.
	final Element btnEditaElement = btn.doRender();
	btnEditaElement.setAttribute("onmouseover", "javascript: this.className = 'toolbarIE6';");
	btnEditaElement.setAttribute("onmouseout", "javascript: this.className = '';");

	btn = getComposite(renderable, "btnAplicaFiltros", "", idBtnAplicaFiltro);
	btn.setProperty("cssClass", "aplicar");
	btn.setProperty("title", "Aplicar o filtro selecionado");

	// Boolean.valueOf treats a missing staticFilter as false.
	final boolean staticFilter = Boolean.valueOf((String) renderable.getProperty("staticFilter"));
	final Element divRoot = new Element("div");
	divRoot.setAttribute("class", "dwfFilter");
	divRoot.addContent(btnEditaElement);

	final Element elementCombo = buildComboAvaliableFilter(renderable, idTela, idComboFiltro);
	divRoot.addContent(elementCombo);

	if (staticFilter) {
	    btn.setProperty("cssClass", "aplicar");
	    btn.setProperty("label", "Aplicar");
	    btn.setProperty("cssClass", "button");
	}

	final Element btnAplicaElement = btn.doRender();
	btnAplicaElement.setAttribute("onmouseover", "javascript: this.className = 'toolbarIE6';");
	btnAplicaElement.setAttribute("onmouseout", "javascript: this.className = '';");
	divRoot.addContent(btnAplicaElement);

	// Any failure storing the filter, including a null classFilter, becomes
	// IllegalArgumentException naming this screen.
	try {
	    createDWFFilter(idTela, renderable.getProperty("classFilter"));
	}
	catch (final Exception e) {
	    throw new IllegalArgumentException(new StringBuilder("Não foi definido nenhum id para o filtro da tela ").append(idTela).toString());
	}
	final String nomeInstanica = (String) renderable.getProperty("nomeInstancia");

	// Each later append begins with ', to close the previous quoted value. For idTela 15 without
	// static mode the result is new
	// Widget.DWFFilter('15',{idBtnEditaFiltro:'btnEditaFiltros_15',idBtnAplicaFiltro:'btnAplicaFiltros_15',idComboFiltro:'comboFiltrosDisponiveis_15'});
	final StringBuffer buf = new StringBuffer("new Widget.DWFFilter('").append(idTela).append("'");
	buf.append(",{").append("idBtnEditaFiltro:'").append(idBtnEditaFiltro);
	buf.append("',").append("idBtnAplicaFiltro:'").append(idBtnAplicaFiltro);

	// staticTela and nomeInstancia are added only when the static flag is set and an instance name
	// is given.
	if (staticFilter && nomeInstanica != null) {
	    buf.append("',").append("staticTela:'").append("true");
	    buf.append("',").append("nomeInstancia:'").append(nomeInstanica);
	}
	buf.append("',").append("idComboFiltro:'").append(idComboFiltro).append("'});");

	utilRender.addOnLoadAttribute(buf.toString());
	return divRoot;
    }

    private AbstractWidget getComposite(final Renderable renderable, final String componente, final String label, final String id)
    {
	final AbstractWidget widget = renderable.getComposite(componente);
	widget.setProperty("label", label);
	widget.setProperty("id", id);
	return widget;
    }

    private Element buildComboAvaliableFilter(final Renderable renderable, final String idTela, final String id)
    {
	final AbstractWidget comboEditWidget = getComposite(renderable, "comboFiltrosDisponiveis", null, id);
	return comboEditWidget.doRender();
    }

    /**
     * Guarda o filtro na sessão com o nome derivado do id da tela.
     */
    private void createDWFFilter(final String idTela, final Object filter) throws Exception
    {
	final HttpSession session = ThreadLocalWrapper.getSession();
	final String nomeSession = DWFFilterUtil.createNomeSessionDWFFilter(idTela);
	if (filter == null) {
	    throw new IllegalArgumentException();
	}
	// An existing attribute under the derived key is kept, so the first filter stored for a screen
	// stays for the rest of the session.
	if (session.getAttribute(nomeSession) == null) {
	    session.setAttribute(nomeSession, filter);
	}
    }

}
