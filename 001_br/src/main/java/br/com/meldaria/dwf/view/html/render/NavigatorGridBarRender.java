/*
 * Builds the toolbar of a grid screen: a div with id `toolbar_<number>` holding a `ul` whose `li`
 * items are buttons taken from the renderable's named composites. Properties of the ControleTelaVO
 * decide which groups appear: navigation, editing buttons (gated by read-only state and
 * authorization), report and layout buttons in grid mode, configuration and filter, and a context
 * panel. Each button is configured by setting its properties and then calling doRender, so
 * properties must be set before rendering. Every generated script names the screen by its control
 * number.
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

	@Override
	public Element render(Renderable renderable) {

		String nuControle = (String) renderable.getProperty("nuControle");
		// When "child" or "screenReadOnly" is missing, it defaults to false.
		boolean child = renderable.getProperty("child") != null ? (Boolean) renderable.getProperty("child") : false;
		boolean isReadOnly = renderable.getProperty("screenReadOnly") != null ? (Boolean) renderable.getProperty("screenReadOnly") : false;
		ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		
		// nuControle must be a numeric string; null or non-numeric input throws here, before any
		// markup is built.
		UtilRender utilRender = UtilRender.getUtilRender(new BigDecimal(nuControle));

		//Pega a propriedade que trás se o ControleTelaVO deve ser sobrescrito para readOnly ou não.
		PropriedadeControleVO propriedade = controleTelaVO.getPropriedades("readonly");
		// Only the presence of the "readonly" property counts, whatever its value; it can turn
		// read-only on but never off.
		if(propriedade != null) {			
			isReadOnly = true;
		}
			
		String idToolbar = new StringBuilder("toolbar_").append(nuControle).toString();
		Element root = new Element("div");
		root.setAttribute("class", "toolbar");
		root.setAttribute("id", idToolbar);
		
		Element navigator = new Element("ul");
		
		boolean navigate = true;
		PropriedadeControleVO propNav = controleTelaVO.getPropriedades("navegador");
		if (propNav != null) {
			// Missing "navegador" leaves navigation on; Boolean.valueOf gives true only for "true"
			// ignoring case, so any other value turns it off.
			navigate = Boolean.valueOf(propNav.getValor()).booleanValue();
		}
		
		// With control number 12, the first button's script reads
		// `liveGridManager.moveRow(liveGridManager.FIRST, 12);` and the others use PREV, NEXT and
		// LAST.
		if(navigate) {
			
			//Botão primeiro
			AbstractWidget btnPrimeiro = renderable.getComposite("btnPrimeiro");
			btnPrimeiro.setProperty("title", "Primeiro");
			navigator.addContent(renderButton(btnPrimeiro,
					new StringBuilder("liveGridManager.moveRow(liveGridManager.FIRST, ").append(nuControle).append(");").toString(), "prior"));
			
			//Botão anterior
			AbstractWidget btnAnterior = renderable.getComposite("btnAnterior");
			btnAnterior.setProperty("title", "Anterior");
			navigator.addContent(renderButton(btnAnterior,
					new StringBuilder("liveGridManager.moveRow(liveGridManager.PREV, ").append(nuControle).append(");").toString(), "previous"));
			
			//Botão próximo
			AbstractWidget btnProximo = renderable.getComposite("btnProximo");
			btnProximo.setProperty("title", "Próximo");
			navigator.addContent(renderButton(btnProximo,
					new StringBuilder("liveGridManager.moveRow(liveGridManager.NEXT, ").append(nuControle).append(");").toString(), "next"));
			
			//Botão último
			AbstractWidget btnUltimo = renderable.getComposite("btnUltimo");
			btnUltimo.setProperty("title", "Último");
			navigator.addContent(renderButton(btnUltimo,
					new StringBuilder("liveGridManager.moveRow(liveGridManager.LAST, ").append(nuControle).append(");").toString(), "last"));
			
			//Separa os controles de navegação dos das telas.
			navigator.addContent(buildSeparator());
		}
		
		// Editing buttons are skipped for read-only screens; buildBotoes adds its own trailing
		// separator when it emits any button.
		if (!isReadOnly) {
			buildBotoes(navigator, renderable, nuControle,controleTelaVO);
		}
		
		boolean modeGrid = true;
		PropriedadeControleVO propGrid = controleTelaVO.getPropriedades("modoGrid");
		if (propGrid != null) {
			// modoGrid follows the same rule as "navegador": absent means true.
			modeGrid = Boolean.valueOf(propGrid.getValor()).booleanValue();
		}
		
		//Visualizar Relatório
		if((modeGrid)){
			AbstractWidget btnPDF = renderable.getComposite("btnPDF");
	        btnPDF.setProperty("title", "Relatório rápido");
	        navigator.addContent(renderButton(btnPDF, new StringBuilder().append("javascript:screens.getScreen(").append(
	                nuControle).append(").viewRelRapido()").toString(), "view"));
		}
		
		//'Alterna Layout'
		if((modeGrid)){
			
			AbstractWidget btnLayout = renderable.getComposite("btnLayout");
			btnLayout.setProperty("title", "Alternar layout");
			// This overload also sets the id `btnSwapLayout-<number>` on the layout button.
			navigator.addContent(renderButton(btnLayout,
					new StringBuilder("javascript:eventGrid(").append(nuControle).append(",false,false,true);").toString(),
					"swapLayout-grid", new StringBuilder("btnSwapLayout-").append(nuControle).toString()));
			
		}

		//Configurações da Tela
		AbstractWidget btnConfigGrid = renderable.getComposite("btnConfigGrid");
		btnConfigGrid.setProperty("title", "Configurações da tela");
		
		PropriedadeControleVO propRenderFil = controleTelaVO.getPropriedades("RENDERFILTER");
		// RENDERFILTER defaults to true when the property is absent.
		boolean renderFilter = propRenderFil != null ? Boolean.valueOf(propRenderFil.getValor()).booleanValue() : true;

		// In this branch child is false, so the config script ends with `openConfigScreen(false)`;
		// child screens, or screens with filters suppressed, get `openConfigScreen(true)` and no
		// filter.
		if (!child && renderFilter) {
			
			if(modeGrid){
				navigator.addContent(renderButton(btnConfigGrid,
						new StringBuilder("javascript:screens.getScreen(").append(nuControle).append(").openConfigScreen(").append(child).append(")").toString(), "configGrid"));
				navigator.addContent(buildSeparator());
			}
			
			AbstractWidget filtro = renderable.getComposite("filtros");
			filtro.setProperty("idTela", nuControle);
			filtro.setProperty("utilRender", utilRender);
			
			try {
				// A failure building the filter class is rethrown as an IllegalStateException
				// carrying only the message, which aborts the whole toolbar.
				filtro.setProperty("classFilter", new PopulateManager(new DynamicDWFFilter(new BigDecimal(nuControle))));
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e.getMessage());
			}

			// The filter item is wrapped without the hover handlers the buttons get.
			navigator.addContent(wrapButton(filtro.doRender(), false));
		} else {
			if(modeGrid){
				navigator.addContent(renderButton(btnConfigGrid,
						new StringBuilder("javascript:screens.getScreen(").append(nuControle).append(").openConfigScreen(true)").toString(), "configGrid"));
			}
		}
		
		// Any exception in this block is swallowed, so the toolbar still renders, just without the
		// context panel button.
		try {
			BigDecimal bNuControle = new BigDecimal(nuControle);
			if (ApplicationConext.getScreenStatic(bNuControle).temCamposPropriedades()) {
				AbstractWidget btnContext = renderable.getComposite("btnContextPan");
				String idContext = new StringBuilder("btnContext_").append(nuControle).toString();
				btnContext.setProperty("id", idContext);
				btnContext.setProperty("title", "Painel de Contexto");
				btnContext.setProperty("alt", "Painel de Contexto");
				String referencia = new StringBuilder("contextPanel_").append(nuControle).toString();
				// The on-load script assigns the global `contextPanel_<number>`; the button's
				// onclick calls it and passes the toolbar id, so both must use the same name.
				utilRender.addOnLoadAttribute(new StringBuilder(referencia).append(" = new Widget.ContextPanel(")
						.append(nuControle).append(");").toString());
				navigator.addContent(renderButton(btnContext, new StringBuilder("javascript:").append(referencia).append(
						".showHideContextPanel('").append(idToolbar).append("')").toString(), "contextPanel"));
			}
		} catch (Exception e) {}

		root.addContent(navigator);

		return root;
	}

	/**
	 * Uses the access rights of the master screen when this screen is a detail, and the screen's
	 * own rights otherwise.
	 */
	private MGEAuthorizationManager.MGEResourceAuthorization getMGEAuthorization(ControleTelaVO telaVO, DWFHierarchyScreen hierarch)
			throws Exception {
		String numControle = telaVO.getNumero().toString();
		if (hierarch.isDetail(numControle)) {
			String numControleMaster = hierarch.getMasterScreen(numControle);
			ControleTelaVO telaMasterVO = UtilRender.getControleTelaVo(new BigDecimal(
					numControleMaster));
			return UtilRender.getAcesso(telaMasterVO);
		} else {
			return UtilRender.getAcesso(telaVO);
		}
	}

	/**
	 * Derives create, delete and update flags from authorization, then appends the editing
	 * buttons. With no authorization object all three flags stay true. Without "C" all three are
	 * false. For a detail screen, "A" alone sets all three; otherwise "I", "E" and "A" set them
	 * separately.
	 */
	private void buildBotoes(Element navigator, Renderable renderable, String nuControle, ControleTelaVO telaVO) {

		try {
			String idTelaVO = telaVO.getNumero().toString();
			DWFHierarchyScreen hierarch = DWFHierarchyScreen.getInstance();
			MGEAuthorizationManager.MGEResourceAuthorization authorization = getMGEAuthorization(telaVO, hierarch);

			boolean createEntity = true;
			boolean deleteEntity = true;
			boolean updateEntity = true;

			if (authorization != null) {
				if (authorization.hasAuthorization("C")) {
					if (hierarch.isDetail(idTelaVO)) {
						updateEntity = authorization.hasAuthorization("A");
						deleteEntity = updateEntity;
						createEntity = updateEntity;
					} else {
						createEntity = authorization.hasAuthorization("I");
						deleteEntity = authorization.hasAuthorization("E");
						updateEntity = authorization.hasAuthorization("A");
					}
				} else {
					createEntity = false;
					deleteEntity = false;
					updateEntity = false;
				}
			}
			
			if (createEntity) {
				AbstractWidget btnInserir = renderable.getComposite("btnInserir");
				btnInserir.setProperty("title", "Novo");
				btnInserir.setProperty("alt", "Novo");
				navigator.addContent(renderButton(btnInserir, new StringBuilder("javascript:grids.insertRowGrid(")
						.append(nuControle).append(");").toString(), "add"));
			}
			if (deleteEntity) {
				AbstractWidget btnExcluir = renderable.getComposite("btnExcluir");
				btnExcluir.setProperty("title", "Excluir");
				btnExcluir.setProperty("alt", "Excluir");
				navigator.addContent(renderButton(btnExcluir, new StringBuilder("javascript:grids.deleteRow(").append(
						nuControle).append(");").toString(), "delete"));
			}
			
			// Save needs create or update rights, Duplicate needs create, and Cancel needs any of
			// the three; when no button is emitted, no separator is added either.
			if (createEntity || updateEntity) {
				AbstractWidget btnSalvar = renderable.getComposite("btnSalvar");
				btnSalvar.setProperty("title", "Salvar");
				btnSalvar.setProperty("alt", "Salvar");
				btnSalvar.setProperty("id", new StringBuilder("btnSalvar-").append(nuControle).toString());
				navigator.addContent(renderButton(btnSalvar, new StringBuilder("javascript:screens.getScreen(").append(
						nuControle).append(").send('salvar');").toString(), "post"));
			}
			
			if (createEntity) {
				AbstractWidget btnDuplicar = renderable.getComposite("btnDuplicar");
				btnDuplicar.setProperty("title", "Duplicar");
				btnDuplicar.setProperty("alt", "Duplicar");
				navigator.addContent(renderButton(btnDuplicar, new StringBuilder("javascript:screens.getScreen(")
						.append(nuControle).append(").send('duplicarItem')").toString(), "duplicar"));
			}
			
			if (createEntity || updateEntity || deleteEntity) {
				AbstractWidget btnRefresh = renderable.getComposite("btnRefresh");
				btnRefresh.setProperty("title", "Cancelar");
				btnRefresh.setProperty("alt", "Cancelar");
				navigator.addContent(renderButton(btnRefresh, new StringBuilder("javascript:screens.getScreen(")
						.append(nuControle).append(").send('refreshEntity')").toString(), "refresh"));
				navigator.addContent(buildSeparator());
			}
		} catch (Exception e) {
			// Any failure, including the authorization lookup, becomes an IllegalStateException
			// that aborts the render.
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage());
		}
	}

	private Element buildSeparator() {
		return wrapButton((Element) new Element("div").setAttribute("class", "separator"), true);
	}

	private Element renderButton(AbstractWidget composite, String onClick,
			String cssClass) {
		// The label is blanked, so each button carries only its title, css class and onclick.
		composite.setProperty("cssClass", cssClass);
		composite.setProperty("onclick", onClick);
		composite.setProperty("label", "");
		return wrapButton(composite.doRender(), true);
	}
	
	private Element renderButton(AbstractWidget composite, String onClick,
			String cssClass, String id) {
		composite.setProperty("cssClass", cssClass);
		composite.setProperty("onclick", onClick);
		composite.setProperty("label", "");
		composite.setProperty("id", id );
		return wrapButton(composite.doRender(), true);
	}

	/**
	 * When withHoverEffect is true, hovering sets the li class to toolbarIE6 and leaving clears it. The
	 * filter item is wrapped without these handlers.
	 */
	private Element wrapButton(Element button, boolean withHoverEffect) {

		Element item = new Element("li");

		if (withHoverEffect) {
			item.setAttribute("onmouseover",
					"javascript: this.className = 'toolbarIE6';");
			item.setAttribute("onmouseout", "javascript: this.className = '';");
		}

		item.addContent(button);
		return item;
	}
}
