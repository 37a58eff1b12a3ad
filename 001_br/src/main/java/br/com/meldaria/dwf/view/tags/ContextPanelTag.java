/*
 * Emits a context panel as a JSP tag by building a tree of DWF tags under a DocumentTag created
 * for each request. doStartTag reads the idTela request parameter and loads the screen's field
 * context state, using the current record's key when the screen bean has one. It then starts the
 * document and creates tags recursively from the screen's control tree through criaTags; doEndTag
 * closes the document. The contextTela map decides which fields are left out and supplies their
 * last values. labelsLenght carries the label widths computed for a panel to the field tags
 * created under it.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.ApplicationConext;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.DWFTagFactory;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.util.ContextFieldState;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TextMeasurer;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Cria os campos de um painel de contexto.
 */
public class ContextPanelTag extends BodyTagSupport{
	/**
	 * Recreated by initDocument on each doStartTag; doEndTag must follow to close it.
	 */
	private DocumentTag document;

	/**
	 * Maps field number to ContextFieldState; filled in doStartTag and read by criaCampoTag.
	 */
	private Map contextTela;

	/**
	 * Holds widths only for the children of the panel most recently processed by
	 * defineLabelsLenght, because each such panel clears it first.
	 */
	private Map labelsLenght = new HashMap();

	/**
	 * Errors while closing the document are written to the page instead of being thrown, so the
	 * rest of the page still renders.
	 */
	public int doEndTag() throws JspException{
		try {
			document.doEndTag();
		} catch (Exception e) {
			writeException(e);
		}
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		initDocument();

		String idTela = pageContext.getRequest().getParameter("idTela");
		DynamicLog.getLog().info(new StringBuilder("idTela: ").append(idTela).toString());

		// A missing or empty parameter stops the tag before any lookup.
		if(StringUtils.getEmptyAsNull(idTela) == null){
			throw new JspException("idTela deve ser informado.");
		}else{
			BigDecimal codigoTela = null;
			try{
				codigoTela = new BigDecimal(idTela);
				ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
				TelaBean telaBean = screenSessionCache.getTelaBean(codigoTela);
				DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());

				// With no current record, the context is requested without a primary key.
				if(telaBean.getDynamicVO() == null){
					contextTela = facade.getContextoTela(codigoTela, null);
				}else{
					contextTela = facade.getContextoTela(codigoTela, (EntityPrimaryKey)telaBean.getDynamicVO().getPrimaryKey());
				}
				//cria a tag Document
				ControleTelaVO controleTelaVO = ApplicationConext.getScreenStatic(new BigDecimal(idTela)).getControleTelaVOPropriedades();

				if(controleTelaVO != null)
					document.setControleVO((DynamicVO)controleTelaVO);

				// Started before criaTags so that the created tags nest inside the document.
				document.doStartTag();

				criaTags(controleTelaVO, document, new BigDecimal(idTela));

				return EVAL_BODY_INCLUDE;
			}catch(NumberFormatException e){
				throw new JspException("id da tela inválido.");
			}catch (Exception e) {
				JspException erro = new JspException(e.getMessage());
				erro.initCause(e);
				throw erro;
			}
		}
	}

	/**
	 * A link's onclick is the control event's action followed by closing the panel; for example,
	 * action doX() on screen 10 gives doX();contextPanel_10.hideContextPanel();. Nothing is set
	 * when there is no event, or for a CP control whose display type is E.
	 */
	private void setOnClickTag(AbstractTag tag, ControleTelaVO controleTelaVO, BigDecimal idTela){
		EventoControleVO evento = controleTelaVO.getEvento();
		if(controleTelaVO.getTipo().equals("CP")){
			if("E".equals(((CampoTelaVO)controleTelaVO.getSubControle()).getTipoExibicao())){
				return;
			}
		}

		if(evento == null)
			return;

		String acao = evento.getOnClick();
		tag.setOnclick(new StringBuilder(String.valueOf(acao)).append(";contextPanel_").append(idTela).append(".hideContextPanel();").toString());
	}

	private AbstractTag criaCampoTag(ControleTelaVO controleTelaVO, String tipoControle, BigDecimal idTela) throws Exception{
		//usa o estado do campo no contexto, se houver; campos desabilitados nao sao criados.
		Object value = null;
		boolean contextEnable = true;
		if(contextTela != null){
			ContextFieldState contextFieldState = (ContextFieldState)contextTela.get(controleTelaVO.getNumero());
			if(contextFieldState!=null){
			    value = contextFieldState.getLastValue();
	            contextEnable = contextFieldState.isEnabled();
	            if(!contextEnable)
	                return null;
			}
		}

		AbstractTag tag;
		if(tipoControle.equals("CP")){
			// Checkbox-style field: it is checked only when the last context value is the string
			// S, and it is unchecked when there is no context state.
			tag = DWFTagFactory.getSingleton().getTag("C", controleTelaVO.getTipo(), "S");
			tag.setChecked(new Boolean("S".equals((String)value)));
		}else{
			tag = DWFTagFactory.getSingleton().getTag(tipoControle);
		}
		
		// The width comes from the latest defineLabelsLenght run, keyed by field number.
		if (labelsLenght.containsKey(controleTelaVO.getNumero())) {
			tag.putProperty("label.lenght", labelsLenght.get(controleTelaVO.getNumero()));
		}
		

		String idCampo = DynamicUtil.criaNomeCampoContexto(idTela, controleTelaVO.getNumero());
		tag.setId(idCampo);

		// Fields other than links send their field id back through the panel script, as in
		// contextPanel_10.sendAction('<id>').
		if(tipoControle.equals("LK")){
			setOnClickTag(tag, controleTelaVO, idTela);
		}else{
			tag.setOnclick(new StringBuilder("javascript:contextPanel_").append(idTela).append(".sendAction('").append(idCampo).append("')").toString());
		}

		return tag;
	}

	/**
	 * Works depth-first: label widths are prepared for this control before its children are
	 * created, and each child starts after its parent's doStartTag and ends before the parent's
	 * doEndTag.
	 */
	private void criaTags(ControleTelaVO controleTelaVO, AbstractTag tagPai, BigDecimal idTela) throws Exception{
		AbstractTag tag = null;
		String tipoCampo = controleTelaVO.getTipo();
		defineLabelsLenght(controleTelaVO);

		if(tipoCampo.equals("CP") || tipoCampo.equals("BT") || tipoCampo.equals("LK")){
			tag = criaCampoTag(controleTelaVO, tipoCampo, idTela);
		}else{
			// Non-field controls such as panels all get the id contextPanel_<idTela>.
			tag = DWFTagFactory.getSingleton().getTag(tipoCampo);
			tag.setId(new StringBuilder("contextPanel_").append(idTela).toString());
		}


		if(tag != null){
			tag.setParent(tagPai);
			tag.setLabel(controleTelaVO.getDescricao());
			tag.setOrientation(controleTelaVO.getOrientacaoFilhos());
			tag.setControleVO((DynamicVO)controleTelaVO);
			tag.doStartTag();

			Collection filhos = controleTelaVO.getFilhos();
			Iterator ite = filhos.iterator();

			while(ite.hasNext()){
				ControleFilhoVO controleFilho = (ControleFilhoVO)ite.next();
				criaTags(controleFilho.getControle(), tag, idTela);
			}
			tag.doEndTag();
		}
	}

	/**
	 * Applies only to PL panels whose children are CP fields; each labeled child's text width is
	 * measured with WWW appended, in bold 10-point SansSerif.
	 */
	private void defineLabelsLenght(ControleTelaVO conVO) {
		if ("PL".equals(conVO.getTipo()) && ("CP".equals(conVO.getTipoFilhos()))) {
			labelsLenght.clear();
			
			Collection filhos = conVO.getFilhos();
			
			Font font = new Font("SansSerif", Font.BOLD, 10);
		
			int biggestLenght = 0;
			int conLabelLenght;
			Iterator iter = filhos.iterator();
			while (iter.hasNext()) {
				ControleFilhoVO conFilhoVO = (ControleFilhoVO) iter.next();
				String labelText = StringUtils.getEmptyAsNull(conFilhoVO.getControle().getDescricao());
				
				// Children with empty descriptions get no entry, so their tags receive no
				// label.lenght property.
				if (labelText == null) {
					continue;
				}
				
				//Acrescenta "WWW" para folga nos calculos.
				conLabelLenght = TextMeasurer.getTextLenght(new StringBuilder(String.valueOf(labelText)).append("WWW").toString(), font);
				if (conLabelLenght > biggestLenght) {
					biggestLenght = conLabelLenght;
				}
				labelsLenght.put(conFilhoVO.getControle().getNumero(), new Integer(conLabelLenght));
			}

			// Vertical panels give every label the largest width so the fields line up; for
			// example, widths 60 and 85 both become 85.
			if ("V".equals(conVO.getOrientacaoFilhos())) {
				Integer labelLenght = new Integer(biggestLenght);
				Iterator ite = labelsLenght.entrySet().iterator();
				while(ite.hasNext()){
					Map.Entry entry = (Map.Entry)ite.next();
					entry.setValue(labelLenght);
				}
			}
		}
		
	}

	private void initDocument() throws JspException {
		document = new DocumentTag();
		document.setPageContext(this.pageContext);
		document.setShowBody(Boolean.TRUE);
		document.setIsChild(Boolean.TRUE);
		document.setId("contextPanelDocument");
	}

	/**
	 * Prints the exception's stack trace into the page output and to standard error; an
	 * IOException from the writer is only printed.
	 */
	private void writeException(Exception e){
		JspWriter writer = pageContext.getOut();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		e.printStackTrace(new PrintWriter(writer));
		try {
			writer.write(new String(bout.toByteArray()));
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}		
	}
}
