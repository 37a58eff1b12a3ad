/*
 * Renders a grid control as a titled div holding an optional navigator toolbar, a result area, a
 * navigator area and a swap div, all with ids suffixed by the grid's control number. The parent
 * screen's ControleTelaVO is taken from a thread-local. Its number and the root instance number of
 * its cached TelaBean identify the parent control and the parent data source. The rows come from
 * that same TelaBean in ScreenSessionCache, and GridTableRender turns them into HTML, which is
 * escaped and placed as text. Client-side links between grid, parent and dependent fields are
 * queued as on-load scripts through UtilRender.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.xml.TableElement;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.PageContext;

public class GridRender implements WidgetRender {

	public br.com.meldaria.commons.xml.Element render(Renderable renderable) {
		ControleTelaVO controleTelaVO = (ControleTelaVO)renderable.getProperty("controleVO");
		
		// The toolbar defaults to shown. A "showToolBar" value is parsed with Boolean(String), so
		// "TRUE" shows it and "false" or any other text hides it.
		boolean showToolBar = true;
		
		if (controleTelaVO != null)
		{
			String toolbar = controleTelaVO.getPropriedades("showToolBar") != null ? controleTelaVO.getPropriedades("showToolBar").getValor() : null;
			showToolBar = toolbar != null ? new Boolean(toolbar).booleanValue() : true;
		}
				
		GridTelaVO gridTelaVO = (GridTelaVO)controleTelaVO.getSubControle();
		
		String numControle = gridTelaVO.getNumeroControleApres().toString();
		String qtdLinhas = gridTelaVO.getQtdLinhas().toString();

		AbstractWidget navigatorGrid = renderable.getComposite("navigatorGrid");
		
		//para escrever a depend
		ControleTelaVO controleTelaVOPai = (ControleTelaVO) ThreadLocalWrapper.get("br.com.meldaria.dwf.view.ControleVoThread");
        BigDecimal dsPai = null;
        BigDecimal controlePai = null;
        
        // If the parent lookup throws, the error is printed and controlePai and dsPai stay null.
        // String concatenation then writes "null" into the scripts queued below.
        try 
        {
			controlePai = controleTelaVOPai.getNumero();			
			dsPai = ScreenSessionCache.getInstance().getTelaBean(controlePai).getEstruturaControle().getInstRootVO().getNumero();
        } 
        catch (Exception e)
        {
			e.printStackTrace();
		} 
		
		UtilRender utilRender = UtilRender.getUtilRender(controlePai);

		//grava a informacao de DS Pai das grids
		utilRender.addOnLoadAttribute("idsGrid.addPai("+numControle+", "+controlePai+");");
		utilRender.addOnLoadAttribute("screenMasters.addMaster("+numControle+", "+controlePai+");");

		// These properties are set on the navigator widget before its doRender below, and they are
		// set even when the toolbar is hidden.
		navigatorGrid.setProperty("nuControle", numControle);
		navigatorGrid.setProperty("qtdLinhas", qtdLinhas);
		navigatorGrid.setProperty("child",  new Boolean("true"));
		
		Element root = new Element("div");
		root.setAttribute("id", "grid-"+numControle);
		root.setAttribute("class", "grid");
		
		//cria o título do DS logo acima da grid
		Element lineTitleDS = new Element("h2");
		lineTitleDS.setAttribute("class", "titleDS");
		lineTitleDS.addContent((String) renderable.getProperty("label"));
		
		root.addContent(lineTitleDS);
		
		if (showToolBar)
		{	
			root.addContent(navigatorGrid.doRender());
		}
		
		Element result = new Element("div");
		result.setAttribute("id", "result-"+numControle);
		result.setAttribute("class", "result");
		result.setAttribute("style", "height: 130px");
		
		Element navigator = new Element("div");
		navigator.setAttribute("id", "navigator-"+numControle);
		navigator.setAttribute("class", "navigator");
		
		Element grid = new Element("div");
		grid.setAttribute("id", "main_"+numControle);
		grid.addContent(result);
		grid.addContent(navigator);
		
		root.addContent(grid);
		
		Element swapLay = new Element("div");
		// Suffixing every id with the control number keeps the elements of several grids on one
		// page distinct.
		swapLay.setAttribute("id", "swapDiv_"+numControle); // Criar um swapDiv para cada grid
		swapLay.setAttribute("class", "swapShow");
		swapLay.setExpandWhenEmpty(true);
		
		root.addContent(swapLay);
				
		// result and navigator are already attached to root, so filling them here still places the
		// grid HTML inside the returned tree.
		renderGrid(renderable, gridTelaVO, result, navigator);
		
		//Descobre as dependências do campo para a tag onLoad.
		addDepend(gridTelaVO.getInstancia().getNumero(), dsPai,  renderable);
		
		return root;
	}
	
	/**
	 * Builds a script variable listing the destination field names of the links between the parent
	 * data source and this instance. For instance 7 with destinations A and B it queues: var dep7
	 * = ["A","B"];. Nothing is queued when there are no links. Any error is printed and swallowed.
	 */
	private void addDepend(BigDecimal numeroInstancia, BigDecimal dsPai , Renderable renderable) {
		try {
			DWFUtilsFacade telaFacade = null;
			java.util.Collection ligacoes = null;
			telaFacade = br.com.meldaria.dwf.controller.Facade.getUtilsFacade();
			ligacoes = telaFacade.getLigacoes( dsPai, numeroInstancia);
			if (ligacoes != null && ligacoes.size() != 0) {
				StringBuffer buf = new StringBuffer();
				buf.append("var " );
				buf.append("dep");
				buf.append(numeroInstancia.toString());
				buf.append(" = [");
	
				for (Iterator iter = ligacoes.iterator(); iter.hasNext();) {
					LigacaoCampoVO element = (LigacaoCampoVO) iter.next();
					// Each name gets an opening quote. A quote and comma are written only between
					// names, and the final quote and bracket come after the loop. A single link X
					// gives ["X"];.
					buf.append("\"");
					buf.append(element.getCampoDestino().getNome());
					
					if (iter.hasNext()){
						buf.append("\",");
					}
				}
	
				
				buf.append("\"];");
				UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable)).addOnLoadAttribute(buf.toString());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns angle brackets into the ${lt} and ${gt} placeholders and &nbsp; into a plain space, so
	 * the generated grid HTML can be added as element text.
	 */
	private String htmlScape(String html)
	{
		StringBuffer buf = new StringBuffer(html);
		StringUtils.replaceString("<", "${lt}", buf, true);
		StringUtils.replaceString(">", "${gt}", buf, true);
		StringUtils.replaceString("&nbsp;", " ", buf, true);
			
		return buf.toString();
	}

	/**
	 * Loads the grid rows from the parent's cached TelaBean and builds a TableRenderer keyed by
	 * the presentation control number. It sets the page size to the configured row count before
	 * asking GridTableRender for the grid and navigator HTML under that same key.
	 */
	private void renderGrid(Renderable renderable, GridTelaVO gridTelaVO, Element result, Element navigator)
	{
		PageContext contexto = (PageContext)renderable.getProperty("pageContext");
		
		ControleTelaVO controleTelaVOPai = (ControleTelaVO) ThreadLocalWrapper.get("br.com.meldaria.dwf.view.ControleVoThread");
		
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		br.com.meldaria.dwf.controller.form.GridTableRender gridTableRender = null;

		try
		{
			gridTableRender = GridTableRender.getInstance(contexto.getSession());
			TelaBean telaBean = screenSessionCache.getTelaBean(controleTelaVOPai.getNumero());   			
			
			BigDecimal numControleApres = gridTelaVO.getNumeroControleApres();   			
			java.util.Collection dados = telaBean.getGridData(numControleApres);

			TableRenderer render = gridTableRender.buildGrid(dados, numControleApres.toString());
			TableElement tableElement = render.getTableElement();

			tableElement.setPageSize(gridTelaVO.getQtdLinhas().intValue());

			DynamicLog.getLog().info("linhas: "+gridTelaVO.getQtdLinhas());
			
			String grid = gridTableRender.getGridHtmlOutput(numControleApres.toString());
			String navegador = gridTableRender.getGridHtmlNavgadorOutput(numControleApres.toString());

			// The markup is escaped by htmlScape so it can be stored as element text rather than
			// parsed XML.
			result.addContent(htmlScape(grid));
			navigator.addContent(htmlScape(navegador));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
