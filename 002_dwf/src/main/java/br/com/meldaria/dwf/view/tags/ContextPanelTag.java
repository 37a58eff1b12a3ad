/*
 * Builds a context panel for the screen named by the idTela request parameter. It opens a child
 * DocumentTag and asks the screen facade for the state of each field. It then walks the screen's
 * control tree recursively, creating one tag per control through DWFTagFactory and calling each
 * tag's start and end methods directly. contextTela decides which fields are skipped and what
 * value each starts with, and labelsLenght passes label widths from a field panel to its child
 * fields. The whole tree is built in doStartTag; doEndTag only closes the document.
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
import javax.servlet.jsp.tagext.TagSupport;

public class ContextPanelTag extends BodyTagSupport {
	private DocumentTag document;
	/**
	 * Maps a control number to its ContextFieldState; criaCampoTag accepts a null map or a missing
	 * entry and then treats the field as enabled with no value.
	 */
	private Map contextTela;
	/**
	 * Holds only the widths of the field panel most recently measured by defineLabelsLenght.
	 */
	private Map labelsLenght = new HashMap();

	@Override
	public int doEndTag() throws JspException {
		// A failure while closing the document is written to the page instead of thrown, and the
		// rest of the page is still evaluated.
		try {
			document.doEndTag();
		} catch (Exception e) {
			this.writeException(e);
		}
		return TagSupport.EVAL_PAGE;
	}

	@Override
	public int doStartTag() throws JspException {
		this.initDocument();
		String idTela = pageContext.getRequest().getParameter("idTela");
		DynamicLog.getLog().info("idTela: " + idTela);

		if (StringUtils.getEmptyAsNull(idTela) == null) {
			throw new JspException("idTela deve ser informado.");
		}

		BigDecimal codigoTela = null;

		try {

			codigoTela = new BigDecimal(idTela);
			ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
			TelaBean telaBean = screenSessionCache.getTelaBean(codigoTela);
			DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());

			// Without a loaded record the context is computed without a primary key; otherwise the
			// current record's key is passed.
			if (telaBean.getDynamicVO() == null) {
				contextTela = facade.getContextoTela(codigoTela, null);
			} else {
				contextTela = facade.getContextoTela(codigoTela,
						(EntityPrimaryKey) telaBean.getDynamicVO().getPrimaryKey());
			}

			ControleTelaVO telaVO = ApplicationConext.getScreenStatic(new BigDecimal(idTela))
					.getControleTelaVOPropriedades();

			if (telaVO != null) {
				document.setControleVO((DynamicVO) telaVO);
			}
			// Starting the document before the tree is built makes it the root parent of every
			// generated tag; the tag's own body is included only after the whole tree is done.
			document.doStartTag();
			criaTags(telaVO, document, new BigDecimal(idTela));
			return TagSupport.EVAL_BODY_INCLUDE;
		} catch (NumberFormatException e) {
			throw new JspException("id da tela inválido.");
		} catch (Exception e) {
			JspException erro = new JspException(e.getMessage());
			erro.initCause(e);
			throw erro;
		}
	}

	/**
	 * When the control has an event, its onClick script is followed by a call that hides this
	 * screen's panel. For example, 'doIt()' on screen 10 becomes
	 * 'doIt();contextPanel_10.hideContextPanel();'.
	 */
	private void setOnClickTag(AbstractTag tag, ControleTelaVO controleTelaVO, BigDecimal idTela) {
		EventoControleVO evento = controleTelaVO.getEvento();
		if (controleTelaVO.getTipo().equals("CP") && "E".equals(((CampoTelaVO) controleTelaVO.getSubControle()).getTipoExibicao())) {
			return;
		}
		if (evento == null) {
			return;
		}
		String acao = evento.getOnClick();
		tag.setOnclick(acao + ";contextPanel_" + idTela + ".hideContextPanel();");
	}

	/**
	 * Returns null when the context marks the field disabled, which makes criaTags skip the
	 * control and all its children. A check field is checked only when its last context value is
	 * "S".
	 */
	private AbstractTag criaCampoTag(ControleTelaVO controleTelaVO, String tipoControle, BigDecimal idTela) throws Exception {
		AbstractTag tag;
		Object value = null;
		boolean contextEnable = true;
		if (contextTela != null) {
			ContextFieldState contextFieldState = (ContextFieldState) contextTela.get(controleTelaVO.getNumero());
			if (contextFieldState != null) {
				value = contextFieldState.getLastValue();
				contextEnable = contextFieldState.isEnabled();
				if (!contextEnable) {
					return null;
				}
			}
		}
		if (tipoControle.equals("CP")) {
			tag = DWFTagFactory.getSingleton().getTag("C", controleTelaVO.getTipo(), "S");
			tag.setChecked(new Boolean("S".equals((String) value)));
		} else {
			tag = DWFTagFactory.getSingleton().getTag(tipoControle);
		}
		if (labelsLenght.containsKey(controleTelaVO.getNumero())) {
			tag.putProperty("label.lenght", labelsLenght.get((controleTelaVO.getNumero())));
		}
		String idCampo = DynamicUtil.criaNomeCampoContexto(idTela, controleTelaVO.getNumero());
		tag.setId(idCampo);
		if (tipoControle.equals("LK")) {
			setOnClickTag(tag, controleTelaVO, idTela);
		} else {
			// Buttons and check fields send their id back through the panel's sendAction instead
			// of running their own event.
			tag.setOnclick("javascript:contextPanel_" + idTela + ".sendAction('" + idCampo + "')");
		}
		return tag;
	}

	/**
	 * Works depth-first: each tag gets its parent and properties, is started, has its children
	 * built under it, and is then ended, so start and end calls nest as they would in a page.
	 */
	private void criaTags(ControleTelaVO controleTelaVO, AbstractTag tagPai, BigDecimal idTela) throws Exception {

		AbstractTag tag = null;
		String tipoCampo = controleTelaVO.getTipo();
		// Runs before the children are built, so a field panel's widths are ready when its child
		// fields look them up.
		defineLabelsLenght(controleTelaVO);
		if (tipoCampo.equals("CP") || tipoCampo.equals("BT") || tipoCampo.equals("LK")) {
			tag = criaCampoTag(controleTelaVO, tipoCampo, idTela);
		} else {
			tag = DWFTagFactory.getSingleton().getTag(tipoCampo);
			// Each control that is not a field gets the same id built from the screen, the same
			// contextPanel_ name used by the onclick scripts.
			tag.setId("contextPanel_" + idTela);
		}
		if (tag != null) {
			tag.setParent(tagPai);
			tag.setLabel(controleTelaVO.getDescricao());
			tag.setOrientation(controleTelaVO.getOrientacaoFilhos());
			tag.setControleVO((DynamicVO) controleTelaVO);
			tag.doStartTag();
			Iterator ite = controleTelaVO.getFilhos().iterator();
			while (ite.hasNext()) {
				ControleFilhoVO controleFilho = (ControleFilhoVO) ite.next();
				criaTags(controleFilho.getControle(), tag, idTela);
			}
			tag.doEndTag();

		}

	}

	/**
	 * Measures only a PL panel whose children are fields. Each non-empty description, with three
	 * W's added for extra room, is measured in bold 10-point SansSerif.
	 */
	private void defineLabelsLenght(ControleTelaVO conVO) {
		if ("PL".equals(conVO.getTipo())) {
			if (("CP").equals(conVO.getTipoFilhos())) {
				labelsLenght.clear();
				Collection filhos = conVO.getFilhos();
				Font font = new Font("SansSerif", Font.BOLD, 10);
				int biggestLenght = 0;
				for (Iterator iter = filhos.iterator(); iter.hasNext();) {
					ControleFilhoVO conFilhoVO = (ControleFilhoVO) iter.next();
					String labelText = StringUtils.getEmptyAsNull(conFilhoVO.getControle().getDescricao());
					if (labelText != null) {
						int conLabelLenght = TextMeasurer.getTextLenght(labelText + "WWW", font);
						if (conLabelLenght > biggestLenght) {
							biggestLenght = conLabelLenght;
						}
						labelsLenght.put(conFilhoVO.getControle().getNumero(),
								new Integer(conLabelLenght));
					}
				}
				// With vertical orientation, every label gets the widest width so the fields line
				// up; for example, widths 40 and 65 both become 65.
				if ("V".equals(conVO.getOrientacaoFilhos())) {
					Integer labelLenght = new Integer(biggestLenght);
					Iterator ite = labelsLenght.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						entry.setValue(labelLenght);
					}
				}
			}
		}
	}

	/**
	 * Prepares a fresh document marked as a child that shows its body, under the fixed id
	 * contextPanelDocument. It is started later in doStartTag, once the control VO has been set.
	 */
	private void initDocument() throws JspException {
		this.document = new DocumentTag();
		this.document.setPageContext(pageContext);
		this.document.setShowBody(Boolean.TRUE);
		this.document.setIsChild(Boolean.TRUE);
		this.document.setId("contextPanelDocument");
	}

	/**
	 * Sends the stack trace through the page writer and also prints it to standard error.
	 */
	private void writeException(Exception e) {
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
