/*
 * Renders one tab panel by delegating to the composed painel widget. It passes along the
 * tabContent property and, when the control's screen properties define onClick, that value as
 * tabClick. Whatever the painel widget renders is returned unchanged.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.widget.PainelWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

public class TabPanelRender implements WidgetRender {

    public Element render(Renderable renderable) {

        PainelWidget painelWidget = (PainelWidget) renderable.getComposite("painel");
        String tabContent = (String) renderable.getProperty("tabContent");
        // tabContent is copied only when non-null, so otherwise the panel widget keeps whatever
        // tabContent it already holds.
        if (tabContent != null) {
            painelWidget.setProperty("tabContent", tabContent);
        }

        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");

        if (telaVO != null) {
            PropriedadeControleVO onClickProperty = telaVO.getPropriedades("onClick");
            if (onClickProperty != null) {
                painelWidget.setProperty("tabClick", onClickProperty.getValor());
            }
        }

        return painelWidget.doRender();
    }

}
