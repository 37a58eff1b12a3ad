/*
 * Renders a tree view as a div container and queues the browser onload scripts that drive it, all
 * keyed by the parent control number. The scripts register the tree without a root, apply the grid
 * filter named by the FILTROGRID property, then select the first child as root node. The tree
 * markup itself comes from TreeViewBuilder.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.TreeViewBuilder;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.math.BigDecimal;

public class TreeViewRender implements WidgetRender {

	public Element render(Renderable renderable) {
		BigDecimal idTela = UtilRender.getNumControlePai(renderable);
		UtilRender utilRender = UtilRender.getUtilRender(idTela);

		// Queued before the checks below, so it stays on the UtilRender even when they throw.
		utilRender.addOnLoadAttribute("Widget.Trees.addTree('treeView_" + idTela + "'," + "{noRoot: true}" + ");");

		Element treeView = new Element("div");
		treeView.setAttribute("class", "treeContainer");
		treeView.setAttribute("id", "treeContainer_" + idTela);
		ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");

		if (controleTelaVO == null) {
			throw new IllegalStateException("Controle de tela não definido para o treeView");
		}

		PropriedadeControleVO prop = controleTelaVO.getPropriedades("FILTROGRID");

		if (prop == null) {
			throw new IllegalStateException(
					"É necessário definir o indice do filtro para a exibição do grid. propriedade FILTROGRID");
		}

		utilRender.addOnLoadAttribute("aplicarFiltro(" + idTela + ", '" + prop.getValor() + "');");
		treeView.addContent(TreeViewBuilder.buildCadastroHierarquico(controleTelaVO, idTela.toString()));

		utilRender.addOnLoadAttribute("Widget.Trees.selectRootNode('firstChild_" + idTela + "');");

		return treeView;
	}

}
