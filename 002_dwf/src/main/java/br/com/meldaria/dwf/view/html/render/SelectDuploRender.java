/*
 * Renders a dual-list selector. A div of class selectDuplo wraps a horizontal panel with two
 * fieldsets, each holding a multiple-selection combo: one for available items, one for chosen
 * items. An on-load script registered with UtilRender builds a client-side Widget.SelectDuplo on
 * that div. Each combo reads its collection, value and display from renderable properties keyed by
 * the constants below, and each combo id is nomeReferencia with a suffix.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.ComboEditWidget;
import br.com.meldaria.dwf.view.widget.FieldSetWidget;

/**
 * SelectDuplo Render.
 */
public class SelectDuploRender implements WidgetRender {

    /**
     * Property keys a caller sets on the renderable to give each list its collection and its value
     * and display settings.
     */
    public static final String NAME_COLLECTION_DISP = "collecDisp";
    public static final String NAME_COLLECTION_ESCOL = "collecEscol";
    public static final String NAME_VALUE_DISP = "valueDisponivel";
    public static final String NAME_DISPLAY_DISP = "displayDisponivel";
    public static final String NAME_VALUE_ESCOL = "valueEscolhido";
    public static final String NAME_DISPLAY_ESCOL = "displayEscolhido";

    /**
     * @see WidgetRender#render(Renderable)
     */
    public Element render(Renderable renderable) {
        // The screen id is required, and it is written unquoted into the script's option object.
        String idTela = (String) renderable.getProperty("idTela");
        if (idTela == null) {
            throw new IllegalStateException("O id da tela é requerido para o select duplo.");
        }

        String idRoot = (String) renderable.getProperty("id");
        Element root = new Element("div");
        root.setAttribute("id", idRoot);
        root.setAttribute("class", "selectDuplo");

        // Available is added before chosen, so the panel renders them in that order.
        AbstractWidget panelWidget = renderable.getComposite("panelRoot");
        panelWidget.setProperty("orientation", "horizontal");
        panelWidget.addChild(buildAvailable(renderable));
        panelWidget.addChild(buildChosen(renderable));

        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        if (utilRender == null) {
            utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        }

        // With nomeReferencia the widget is also assigned to that name: nomeReferencia sel, id d1
        // and idTela 5 give sel = new Widget.SelectDuplo('d1', {idTela: 5});
        String nomeReferencia = (String) renderable.getProperty("nomeReferencia");
        utilRender.addOnLoadAttribute((nomeReferencia != null ? nomeReferencia + " = " : "") + "new Widget.SelectDuplo('" + idRoot + "', {idTela: " + idTela + "});");
        // The panel is rendered only after both fieldsets have been added to it.
        root.addContent(panelWidget.doRender());

        return root;
    }

    /**
     * Build a fieldset for the available combo.
     * 
     * @param renderable
     *            instance of renderable.
     * 
     * @return the fieldset widget.
     */
    private FieldSetWidget buildAvailable(Renderable renderable) {
    	
        FieldSetWidget fieldSetDisponiveis = (FieldSetWidget) renderable.getComposite("fieldSetAvailable");
        fieldSetDisponiveis.setProperty("label", "Disponíveis");
        fieldSetDisponiveis.setProperty("id", "fieldSetAvailable");

        
        ComboEditWidget comboEditDisponiveis = (ComboEditWidget) renderable.getComposite("available");
        // The combo id is nomeReferencia plus -available; when nomeReferencia is absent, string
        // concatenation gives null-available.
        comboEditDisponiveis.setProperty("id", ( (String)renderable.getProperty("nomeReferencia") ) + "-available" );
        comboEditDisponiveis.setProperty("multiple", new Boolean("true"));
        comboEditDisponiveis.setProperty("cssClass", "fields available");
        comboEditDisponiveis.setProperty("collection", renderable.getProperty(NAME_COLLECTION_DISP));
        comboEditDisponiveis.setProperty("value", renderable.getProperty(NAME_VALUE_DISP));
        comboEditDisponiveis.setProperty("display", renderable.getProperty(NAME_DISPLAY_DISP));
        fieldSetDisponiveis.addChild( comboEditDisponiveis);

        return fieldSetDisponiveis;
    }

    /**
     * Build a fieldset for the chosen combo.
     * 
     * @param renderable
     *            instance of renderable.
     * 
     * @return the fieldset widget.
     */
    private FieldSetWidget buildChosen(Renderable renderable) {
        FieldSetWidget fieldSetEscolhidos = (FieldSetWidget) renderable.getComposite("fieldSetChosen");
        fieldSetEscolhidos.setProperty("label", "Escolhidos");
        fieldSetEscolhidos.setProperty("id", "fieldSetChosen");
        
        
        ComboEditWidget comboEditEscolhidos = (ComboEditWidget) renderable.getComposite("chosen");
        // The id follows the same rule with -chosen, so both ids share the nomeReferencia prefix.
        comboEditEscolhidos.setProperty("id", ( (String)renderable.getProperty("nomeReferencia") ) + "-chosen" );
        comboEditEscolhidos.setProperty("multiple", new Boolean("true"));
        comboEditEscolhidos.setProperty("cssClass", "fields chosen");
        comboEditEscolhidos.setProperty("collection", renderable.getProperty(NAME_COLLECTION_ESCOL));
        comboEditEscolhidos.setProperty("value", renderable.getProperty(NAME_VALUE_ESCOL));
        comboEditEscolhidos.setProperty("display", renderable.getProperty(NAME_DISPLAY_ESCOL));
        fieldSetEscolhidos.addChild( comboEditEscolhidos);

        return fieldSetEscolhidos;
    }
}
