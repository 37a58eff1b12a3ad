/*
 * Builds the toolbar div of a grid screen as a "ul" of li-wrapped buttons: row navigation,
 * editing, quick report, layout swap, screen configuration, the filter widget and an optional
 * context panel. Each button is a composite widget whose title, css class and onclick script are
 * set just before it renders. The ControleTelaVO properties navegador, readonly, modoGrid and
 * RENDERFILTER decide which groups appear. Editing buttons also depend on the access rights of the
 * screen, or of its master when the screen is a detail. Every script carries the control number
 * nuControle, and some register onload code with the UtilRender for that control.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.filter.DynamicDWFFilter;
import br.com.meldaria.dwf.controller.form.ApplicationConext;
import br.com.meldaria.dwf.controller.form.PopulateManager;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.DWFHierarchyScreen;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.math.BigDecimal;

public class NavigatorGridBarRender implements WidgetRender {

    public Element render(Renderable renderable) {
        String nuControle = (String) renderable.getProperty("nuControle");
        // A missing child or screenReadOnly property counts as false; a present value must be a
        // Boolean or the cast fails.
        boolean child = (renderable.getProperty("child") != null) ? ((Boolean)renderable.getProperty("child")).booleanValue() : false;
        boolean isReadOnly = (renderable.getProperty("screenReadOnly") != null) ? ((Boolean)renderable.getProperty("screenReadOnly")).booleanValue() : false;
        ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        UtilRender utilRender = UtilRender.getUtilRender(new BigDecimal(nuControle));

        // Only the presence of a readonly property is tested, so even a value of "false" makes the
        // screen read-only.
        PropriedadeControleVO propriedade = controleTelaVO.getPropriedades("readonly");
        if (propriedade != null)
            isReadOnly = true;

        String idToolbar = "toolbar_" + nuControle;




        Element root = new Element("div");
        root.setAttribute("class", "toolbar");
        root.setAttribute("id", idToolbar);
        Element navigator = new Element("ul");
        boolean showNavigation = true;
        PropriedadeControleVO propNav = controleTelaVO.getPropriedades("navegador");
        if (propNav != null) {
            // Boolean.valueOf is true only for "true" in any case, so any other value, null
            // included, hides the navigation group; an absent property keeps it.
            showNavigation = Boolean.valueOf(propNav.getValor()).booleanValue();
        }
        if (showNavigation) {
           



            // Each navigation button moves the live grid for this control, e.g. control 42 gives
            // "liveGridManager.moveRow(liveGridManager.FIRST, 42);".
            AbstractWidget btnPrimeiro = renderable.getComposite("btnPrimeiro");
            btnPrimeiro.setProperty("title", "Primeiro");
            navigator.addContent(renderButton(
                    btnPrimeiro,
                    "liveGridManager.moveRow(liveGridManager.FIRST, "+nuControle+");",
                    "prior")
            );
           
            AbstractWidget btnAnterior = renderable.getComposite("btnAnterior");
            btnAnterior.setProperty("title", "Anterior");
            navigator.addContent(renderButton(
                    btnAnterior,
                    "liveGridManager.moveRow(liveGridManager.PREV, "+nuControle+");",
                    "previous")
            );
          

            AbstractWidget btnProximo = renderable.getComposite("btnProximo");
            btnProximo.setProperty("title", "Pr\u00f3ximo");
            navigator.addContent(renderButton(
                    btnProximo,
                    "liveGridManager.moveRow(liveGridManager.NEXT, "+nuControle+");",
                    "next")
            );
           
            AbstractWidget btnUltimo = renderable.getComposite("btnUltimo");
            btnUltimo.setProperty("title", "\u00daltimo");
            navigator.addContent(renderButton(
                    btnUltimo,
                    "liveGridManager.moveRow(liveGridManager.LAST, "+nuControle+");",
                    "last")
            );
            // The separator belongs to the navigation group and is left out along with it.
            navigator.addContent(buildSeparator());
        }

        // A read-only screen gets none of the insert, delete, save, duplicate or cancel buttons,
        // and no authorization lookup is made.
        if (!isReadOnly)
            buildBotoes(navigator, renderable, nuControle, controleTelaVO);

        boolean modeGrid = true;
        PropriedadeControleVO propGrid = controleTelaVO.getPropriedades("modoGrid");
        if (propGrid != null)
            modeGrid = Boolean.valueOf(propGrid.getValor()).booleanValue();


        // modoGrid defaults to true; when false, the quick report, layout swap and configuration
        // buttons are all left out, since both configuration branches below also require it.
        if (modeGrid) {


            AbstractWidget btnPDF = renderable.getComposite("btnPDF");
            btnPDF.setProperty("title", "Relat\u00f3rio r\u00e1pido");
            navigator.addContent(
                    renderButton(
                        btnPDF,
                        "javascript:screens.getScreen(" +nuControle+ ").viewRelRapido()",
                        "view")
            );
           

            // The four-argument renderButton also sets the element id, so this button can be found
            // as "btnSwapLayout-" plus the control number.
            AbstractWidget btnLayout = renderable.getComposite("btnLayout");
            btnLayout.setProperty("title", "Alternar layout");
            navigator.addContent(renderButton(
                    btnLayout,
                    "javascript:eventGrid(" +nuControle+ ",false,false,true);",
                    "swapLayout-grid",
                    "btnSwapLayout-"+nuControle));
        }

        AbstractWidget btnConfigGrid = renderable.getComposite("btnConfigGrid");
        btnConfigGrid.setProperty("title", "Configura\u00e7\u00f5es da tela");
        PropriedadeControleVO propRenderFil = controleTelaVO.getPropriedades("RENDERFILTER");
        // RENDERFILTER defaults to true when the property is absent.
        boolean renderFilter = propRenderFil != null ? Boolean.valueOf(propRenderFil.getValor()).booleanValue() : true;
        // A top-level screen with filtering gets the configuration button, passing false, and the
        // filter widget; a child screen or one with filtering off gets only the configuration
        // button, passing true.
        if (!child && renderFilter) {
        	
           
            if (modeGrid) {
                navigator.addContent(
                        renderButton(
                            btnConfigGrid,
                            "javascript:screens.getScreen(" +nuControle+ ").openConfigScreen(" +child+ ")",
                            "configGrid")
                );
                navigator.addContent(buildSeparator());
            }

            // The filter widget gets the control number, this UtilRender and a PopulateManager
            // over a DynamicDWFFilter for the control; a failure while building those ends
            // rendering with an IllegalStateException that keeps only the message.
            AbstractWidget filtro = renderable.getComposite("filtros");
            filtro.setProperty("idTela", nuControle);
            filtro.setProperty("utilRender", utilRender);
            try {
                filtro.setProperty("classFilter", new PopulateManager(new DynamicDWFFilter(new BigDecimal(nuControle))));
            } catch (Exception e) {
                e.printStackTrace();
 				throw new IllegalStateException(e.getMessage());
            }
            // The filter is wrapped without the hover handlers that the buttons get.
            navigator.addContent(wrapButton(filtro.doRender(), false));
        } else if (modeGrid) {
            navigator.addContent(
                    renderButton(
                        btnConfigGrid,
                        "javascript:screens.getScreen(" +nuControle+ ").openConfigScreen(true)",
                        "configGrid")
            );
        }

       try {
            // The button appears only when the screen registered for this control reports property
            // fields. Its onload script assigns a global "contextPanel_" variable for the control,
            // which the onclick then uses together with the toolbar id.
            if (ApplicationConext.getScreenStatic(new BigDecimal(nuControle)).temCamposPropriedades()) {

                AbstractWidget btnContext = renderable.getComposite("btnContextPan");
                String idContext = "btnContext_" + nuControle;
                btnContext.setProperty("id", idContext);
                btnContext.setProperty("title", "Painel de Contexto");
                btnContext.setProperty("alt", "Painel de Contexto");
                String referencia = "contextPanel_" + nuControle;
                utilRender.addOnLoadAttribute(referencia + " = new Widget.ContextPanel(" +nuControle+ ");");
                navigator.addContent(renderButton(btnContext, "javascript:" + referencia + ".showHideContextPanel('" + idToolbar + "')", "contextPanel"));

            }
        } catch (Exception e) {
            // the context panel button is optional; failures are ignored
        }
        root.addContent(navigator);
        return root;
    }

    /**
     * For a detail screen the rights are read from its master screen, found by number through the
     * hierarchy; otherwise they are read from the screen itself. The result may be null, which the
     * caller treats as unrestricted.
     */
    private MGEAuthorizationManager.MGEResourceAuthorization getMGEAuthorization(ControleTelaVO telaVO,
                                                                                 DWFHierarchyScreen hierarch) throws Exception {
        String numControle = telaVO.getNumero().toString();
        if (hierarch.isDetail(numControle)) {
            String numControleMaster = hierarch.getMasterScreen(numControle);
            ControleTelaVO telaMasterVO = UtilRender.getControleTelaVo(new BigDecimal(numControleMaster));
            return UtilRender.getAcesso(telaMasterVO);
        } else {
            return UtilRender.getAcesso(telaVO);
        }
    }

    /**
     * All three permissions start as true and are narrowed by the authorization. Any exception,
     * including a failed authorization lookup, is printed and rethrown as IllegalStateException,
     * so the whole toolbar render fails.
     */
    private void buildBotoes(Element navigator, Renderable renderable, String nuControle, ControleTelaVO telaVO) {
        try {
            String idTelaVO = telaVO.getNumero().toString();
            DWFHierarchyScreen hierarch = DWFHierarchyScreen.getInstance();
            MGEAuthorizationManager.MGEResourceAuthorization authorization = getMGEAuthorization(telaVO, hierarch);

            boolean createEntity = true;
            boolean deleteEntity = true;
            boolean updateEntity = true;

            // A null authorization leaves create, delete and update all enabled.
            if (authorization != null) {
                // Without the consult right, every editing permission is turned off.
                if (authorization.hasAuthorization(MGEAuthorizationManager.SIGLA_CONSULTAR)) {
                    // A detail screen's rights come from its master, so its create, delete and
                    // update all follow the master's alter right; other screens use the separate
                    // include, exclude and alter rights.
                    if (hierarch.isDetail(idTelaVO)) {
                        updateEntity = authorization.hasAuthorization(MGEAuthorizationManager.SIGLA_ALTERAR);
                        deleteEntity = updateEntity;
                        createEntity = updateEntity;
                    } else {
                        createEntity = authorization.hasAuthorization(MGEAuthorizationManager.SIGLA_INCLUIR);
                        deleteEntity = authorization.hasAuthorization(MGEAuthorizationManager.SIGLA_EXCLUIR);
                        updateEntity = authorization.hasAuthorization(MGEAuthorizationManager.SIGLA_ALTERAR);
                    }
                } else {
                    updateEntity = false;
                    deleteEntity = false;
                    createEntity = false;
                }

            }


            if (createEntity) {
                AbstractWidget btnInserir = renderable.getComposite("btnInserir");
                btnInserir.setProperty("title", "Novo");
                btnInserir.setProperty("alt", "Novo");
                navigator.addContent(renderButton(btnInserir, "javascript:grids.insertRowGrid(" +nuControle+ ");", "add"));
            }

            if (deleteEntity) {
                AbstractWidget btnExcluir = renderable.getComposite("btnExcluir");
                btnExcluir.setProperty("title", "Excluir");
                btnExcluir.setProperty("alt", "Excluir");
                navigator.addContent(renderButton(btnExcluir, "javascript:grids.deleteRow(" +nuControle+ ");", "delete"));

            }

            // Save shows with create or update, so an update-only user sees Salvar and Cancelar
            // but not Novo, Excluir or Duplicar.
            if (createEntity || updateEntity) {
                AbstractWidget btnSalvar = renderable.getComposite("btnSalvar");
                btnSalvar.setProperty("title", "Salvar");
                btnSalvar.setProperty("alt", "Salvar");
                btnSalvar.setProperty("id", "btnSalvar-" + nuControle);
                navigator.addContent(renderButton(btnSalvar, "javascript:screens.getScreen(" +nuControle+ ").send('salvar');", "post"));
            }

            if (createEntity) {
                AbstractWidget btnDuplicar = renderable.getComposite("btnDuplicar");
                btnDuplicar.setProperty("title", "Duplicar");
                btnDuplicar.setProperty("alt", "Duplicar");
                navigator.addContent(renderButton(btnDuplicar, "javascript:screens.getScreen(" + nuControle + ").send('duplicarItem')", "duplicar"));
            }


            // Cancel and the closing separator appear if any permission holds, so with none the
            // editing group adds nothing, not even a separator.
            if (createEntity || updateEntity || deleteEntity) {
                AbstractWidget btnRefresh = renderable.getComposite("btnRefresh");
                btnRefresh.setProperty("title", "Cancelar");
                btnRefresh.setProperty("alt", "Cancelar");
                navigator.addContent(renderButton(btnRefresh, "javascript:screens.getScreen(" + nuControle + ").send('refreshEntity')", "refresh"));
                navigator.addContent(buildSeparator());
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage());
        }
    }

    private Element buildSeparator() {
        return wrapButton((Element) (new Element("div")).setAttribute("class", "separator"), true);
    }

    /**
     * Sets the css class, click script and an empty label on the composite, then renders it and
     * wraps the result in a hover li; the properties stay set on the composite.
     */
    private Element renderButton(AbstractWidget composite, String onClick, String cssClass) {
        composite.setProperty("cssClass", cssClass);
        composite.setProperty("onclick", onClick);
        composite.setProperty("label", "");
        return wrapButton(composite.doRender(), true);
    }

    private Element renderButton(AbstractWidget composite, String onClick, String cssClass, String id) {
        composite.setProperty("cssClass", cssClass);
        composite.setProperty("onclick", onClick);
        composite.setProperty("label", "");
        composite.setProperty("id", id);
        return wrapButton(composite.doRender(), true);
    }

    /**
     * With withHoverEffect set, the li class is set to 'toolbarIE6' on mouseover and cleared on mouseout.
     */
    private Element wrapButton(Element button, boolean withHoverEffect) {
        Element item = new Element("li");
        if (withHoverEffect) {
            item.setAttribute("onmouseover", "javascript: this.className = 'toolbarIE6';");
            item.setAttribute("onmouseout", "javascript: this.className = '';");
        }
        item.addContent(button);
        return item;
    }


}
