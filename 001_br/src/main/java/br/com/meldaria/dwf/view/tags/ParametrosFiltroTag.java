/*
 * Renders a filter-parameter form as a nested document inside a JSP page, for the screen whose
 * code arrives in the request parameter idTela. doStartTag loads that screen's filter through its
 * PopulateManager and registers a client-side screen script on a DocumentTag. It then opens the
 * document and a vertical field panel and writes one field per filter parameter plus Apply and
 * Cancel buttons. The tag body is included inside the still-open field panel, and doEndTag closes
 * the panel and then the document.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.filter.AbstractDWFFilter;
import br.com.meldaria.dwf.controller.filter.DWFFilterUtil;
import br.com.meldaria.dwf.controller.form.PopulateManager;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.Constants;
import br.com.meldaria.dwf.view.DWFTagFactory;
import br.com.meldaria.modelcore.filter.ParametroFiltro;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TextMeasurer;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ParametrosFiltroTag extends BodyTagSupport {
	private DocumentTag document;

	private PanelTag panelTagBotoes;

	private PanelTag panelTagCP;

	private int id = 0;

	public ParametrosFiltroTag() {
		super();
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			panelTagCP.doEndTag();

		    document.doEndTag();
		} 
		catch (Exception e) { writeException(e); }

		return EVAL_PAGE;
	}

	@Override
	public int doStartTag() throws JspException {
	    // Must run first, since every later step reads the document and panel fields it creates.
	    initDocument();
	    
		String idTela = pageContext.getRequest().getParameter("idTela");
		DynamicLog.getLog().info("idTela: "+idTela);

		if (StringUtils.getEmptyAsNull(idTela) == null) {
			throw new JspException("idTela deve ser informado.");
		}
		
		BigDecimal codigoTela = null;
		// Any NumberFormatException in this block, such as idTela "abc" failing the BigDecimal
		// parse, becomes the "id da tela inválido." error; every other exception is wrapped in a
		// JspException.
		try {
			codigoTela = new BigDecimal(idTela);
			
			PopulateManager manager = DWFFilterUtil.getPopulateManager(codigoTela);
			AbstractDWFFilter filtro = manager.getFilter();
			
			// The script and identifier are set on the document before its doStartTag runs.
			criaScript(codigoTela, filtro);

			DynamicLog.getLog().info("idCons: " + Constants.IDENT_PARAM_TELA + " idDoc: " + document.getIdentificador());
			document.doStartTag();
			panelTagCP.doStartTag();
			
			criaTags(codigoTela, filtro);

			return EVAL_BODY_INCLUDE;
		} catch (NumberFormatException e) { throw new JspException("id da tela inválido."); } 
		catch (Exception e) { throw new JspException(e); }
	}

	/**
	 * Registers a screen named after the screen code plus "_param", with an empty first slot and
	 * names p1..pN; for code 15 and 2 parameters that is '15_param' with ["","p1","p2"]. idFiltro
	 * is inserted without quotes.
	 */
	private String buildScript(Map map, BigDecimal codTela, String idFiltro) {
		StringBuffer js = new StringBuffer();

		js.append("screens.addScreen('" + codTela + "_param'");
		js.append(", new Widget.Screen('" + codTela + "_param',");
		// primeira posição vazia antes dos campos de parâmetro
		js.append(" [\"\",");
		int tam = map.size();
		for (int i = 1; i <= tam; i++) {
			js.append("\"p" + Integer.toString(i) + "\",");
		}
		// Drops the trailing comma; with no parameters it removes the comma after the empty slot,
		// giving [""].
		js.delete(js.length() - 1, js.length());
		js.append("], {onSend: closeFilterParam, paramTela:true, idFiltro:" + idFiltro + "}));");

		return js.toString();
	}

	private void criaScript(BigDecimal codigoTela, AbstractDWFFilter filtro) throws Exception {

		String script = buildScript(filtro.getParametrosFiltro(), codigoTela, filtro.getDescriptor().getIndex().toString());
		DynamicLog.getLog().info("scrip>: "+script);
		document.setIdentificador(Constants.IDENT_PARAM_TELA);
		document.setScript(script);
	}

	private void criaTags(BigDecimal codigoTela, AbstractDWFFilter filtro) throws Exception {
		Map param = filtro.getParametrosFiltro();
		
		// define um tamanho fixo para que todos os campos apareçam com o mesmo alinhamento
		int biggestLabel = 0;
		Font font = new Font("SansSerif", Font.BOLD, 10);
		 
		// First pass: measures each non-empty expression, padded by "WWW", in bold 10-point
		// SansSerif and keeps the widest; if every expression is empty the width stays 0.
		for (Iterator iter = param.entrySet().iterator(); iter.hasNext();) {
		    Map.Entry entry = (Map.Entry)iter.next(); 
		    
		    ParametroFiltro parametroFiltro = (ParametroFiltro)entry.getValue();
		    
			String text = StringUtils.getEmptyAsNull(parametroFiltro.getExpressao());
			
			if (text != null) {
		        // soma 3 caracteres de folga ao rótulo
		        int labelLenght = TextMeasurer.getTextLenght(text+"WWW",font);
		        
				if (labelLenght > biggestLabel) {
		            biggestLabel = labelLenght;
				}		
			}
		}

		// Second pass over the same map: one field tag per entry, chosen by the parameter's type
		// and identified by the map key, all sharing the width found above.
		for (Iterator iter = param.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next(); 
		    
			ParametroFiltro parametroFiltro = (ParametroFiltro)entry.getValue();
		    DynamicLog.getLog().info("criando tag: "+entry.getKey());
			AbstractTag tagCampo = DWFTagFactory.getSingleton().getTag("CP", parametroFiltro.getTipo());

			tagCampo.putProperty("label.lenght",  new Integer(biggestLabel));

			tagCampo.setLabel(parametroFiltro.getExpressao());
			tagCampo.setId((String)entry.getKey());
			tagCampo.setParent(panelTagCP);
			tagCampo.doStartTag();
			tagCampo.doEndTag();
		}

		//botoes
		panelTagBotoes.setParent(panelTagCP);
		panelTagBotoes.doStartTag();
		
		AbstractTag botao = DWFTagFactory.getSingleton().getTag("BT");
		botao.setLabel("Aplicar");
		botao.setId("botaoFiltroParm");

		// Must name the screen registered by buildScript; for code 15 it sends '15_param' with
		// action 'dwfFilter' and code 15.
		botao.setOnclick("javascript:screens.getScreen('"+codigoTela+"_param').send('dwfFilter',"+codigoTela.toString()+",null,'1');");
		
		botao.setParent(panelTagBotoes);
		botao.doStartTag();
		botao.doEndTag();
		
		AbstractTag cancel = DWFTagFactory.getSingleton().getTag("BT");
		cancel.setLabel("Cancelar");
		cancel.setId("botaoFiltroCancelar");

		cancel.setOnclick("javascript:$('filterModal').modal.hide()");
		
		cancel.setParent(panelTagBotoes);
		cancel.doStartTag();
		cancel.doEndTag();
		
		panelTagBotoes.doEndTag();
	}
	
	/**
	 * Builds fresh tags on each start: a child document that shows its body, a vertical field
	 * panel under it, and a horizontal button panel whose parent is set in criaTags.
	 */
	private void initDocument() throws JspException
	{
	    document = new DocumentTag();
        document.setPageContext(pageContext);
	    document.setShowBody(Boolean.TRUE);
	    document.setIsChild(Boolean.TRUE);

	    panelTagCP = new PanelTag();
	    panelTagCP.setOrientation("V");
	    panelTagCP.setId("paramCampos");
	    panelTagCP.setParent(document);

	    panelTagBotoes = new PanelTag();
	    panelTagBotoes.setOrientation("H");
	    panelTagBotoes.setId("paramBotoes");
	}
	
	private void writeException(Exception e) {
		JspWriter writer = pageContext.getOut();
		StringUtils.getEmptyAsNull(ExceptionNavigator.getLastNotEmptyMessage(e));

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		e.printStackTrace(new PrintWriter(writer));

		try {writer.write(new String(bout.toByteArray()));e.printStackTrace();} 
		catch (IOException e1) {e1.printStackTrace();}
	}
}
