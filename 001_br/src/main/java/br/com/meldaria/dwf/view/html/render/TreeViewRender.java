/*
 * Renders a screen's hierarchical tree widget as a div and queues three onload scripts on the
 * screen's UtilRender: create the tree, apply the filter named by the FILTROGRID property, then
 * select the root node. Every id and script argument is built from the parent control number read
 * from the renderable.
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

	final BigDecimal idTela = UtilRender.getNumControlePai(renderable);

	final UtilRender utilRender = UtilRender.getUtilRender(idTela);

	// The onload scripts are queued in the order tree creation, filter, root selection; for idTela
	// 7 this one reads Widget.Trees.addTree('treeView_7',{noRoot: true});
	utilRender.addOnLoadAttribute(new StringBuilder("Widget.Trees.addTree('treeView_").append(idTela).append("',{noRoot: true});").toString());

	final Element treeView = new Element("div");
	treeView.setAttribute("class", "treeContainer");
	treeView.setAttribute("id", new StringBuilder("treeContainer_").append(idTela).toString());

	ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");

	if (controleTelaVO == null)
	    throw new IllegalStateException("Controle de tela não definido para o treeView");

	// A missing FILTROGRID property stops rendering, and its value is passed quoted as the second
	// argument of aplicarFiltro.
	final PropriedadeControleVO prop = controleTelaVO.getPropriedades("FILTROGRID");

	if (prop == null)
	    throw new IllegalStateException("É necessário definir o indice do filtro para a exibição do grid. propriedade FILTROGRID");

	utilRender.addOnLoadAttribute(new StringBuilder("aplicarFiltro(").append(idTela).append(", '").append(prop.getValor()).append("');").toString());

	// The tree's content comes from TreeViewBuilder, given the control and the id as text.
	treeView.addContent(TreeViewBuilder.buildCadastroHierarquico(controleTelaVO, idTela.toString()));

	utilRender.addOnLoadAttribute(new StringBuilder("Widget.Trees.selectRootNode('firstChild_").append(idTela).append("');").toString());

	return treeView;
    }

}
