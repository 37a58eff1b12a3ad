/*
 * Builds a JSP screen as a tree of tags from a stored screen definition and caches the finished
 * tree per session by screen number. doStartTag loads the definition, either reuses a cached
 * DocumentTag or builds one, and publishes the definition in a thread-local that criaCampoTag
 * reads back to name fields. createTag walks the control tree recursively, starting each tag
 * before its children and ending it after them. The fields confCampos, telaBean, labelsLenght and
 * emPainelFiltro carry state across that walk, so they are only valid while one build is running.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.DocumentCache;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.DWFTagFactory;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.util.FieldConfig;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TextMeasurer;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ScreenTag extends BodyTagSupport {
	/**
	 * Root screen definition for the current request; it is also the value stored in the
	 * thread-local read by criaCampoTag.
	 */
	private ControleTelaVO controleTelaVO;

	private DocumentTag document;

	/**
	 * Field configurations keyed by control number; they drive child ordering, fixed (read-only)
	 * fields and visibility.
	 */
	private Map confCampos;
	/**
	 * Label widths for the fields of the panel being built, keyed by control number;
	 * defineLabelsLenght rebuilds it for each panel or fieldset of fields.
	 */
	private Map labelsLenght;

	private br.com.meldaria.dwf.controller.form.FormManagerImpl formManagerImpl;
	private br.com.meldaria.dwf.controller.form.TelaBean telaBean;

	/**
	 * True while the walk is inside a panel marked filterPanel; testAndSetPainelFiltro flips it on
	 * entry to and exit from such a panel.
	 */
	private boolean emPainelFiltro = false;

	public ScreenTag() {
		this.labelsLenght = new HashMap();
		this.confCampos = new HashMap();
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			// On the cached path this renders the tree that was built by an earlier request; only
			// the page context and request flags were swapped in.
			document.doEndTag();
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof JspException) {
				throw (JspException) e;
			} else {
				// Non-JSP failures are wrapped so the container sees a JspException and the cause
				// is kept.
				JspException jsp = new JspException(e.getMessage());
				jsp.initCause(e);
				throw jsp;
			}
		}

		DynamicLog.getLog().info("fim da tag");

		return EVAL_PAGE;
	}

	@Override
	public int doStartTag() throws JspException {
		DynamicLog.getLog().info("iniciando geração de tela: " + pageContext.getSession().getId());
		
		try {
			this.controleTelaVO = ListScreenTag.getInstance().getControleTelaVO();
			// Must be set before createTag runs, because criaCampoTag reads the root screen number
			// back from this thread-local.
			ThreadLocalWrapper.set("br.com.meldaria.dwf.view.ControleVoThread", controleTelaVO);
		} catch (Exception e1) {
			e1.printStackTrace();
			writeException(e1);
		}
		if (this.controleTelaVO == null) {
			throw new JspException("Tela não carregada");
		}
		DocumentCache documentCache = DocumentCache.getInstance(this.pageContext.getSession());
		this.document = documentCache.getDocument(this.controleTelaVO.getNumero());
		// Cache miss: build the whole tree. Cache hit: only the page context and request flags are
		// refreshed.
		if (this.document == null) {
			DynamicLog.getLog().info("iniciando tela...");
			this.document = new DocumentTag();
			this.document.setPageContext(this.pageContext);
			this.document.setControleVO((DynamicVO) this.controleTelaVO);
			try {
				this.confCampos = DynamicUtil.getConfigCampos(this.controleTelaVO.getNumero());

				this.formManagerImpl = FormManagerImpl.getInstance();
				this.telaBean = ScreenSessionCache.getInstance().getTelaBean(this.controleTelaVO.getNumero());

				StringBuffer scriptJs = new StringBuffer(this.formManagerImpl.buildScreenJavascript(this.controleTelaVO,
						this.pageContext.getSession(), this.confCampos));
				scriptJs.append(buildJsCamposGrid(this.telaBean));

				this.document.setScript(scriptJs.toString());
				setParametersTag();
				this.document.doStartTag();

				String nomeInstancia = br.com.meldaria.dwf.controller.util.DynamicUtil
						.getNomeInstancia(this.controleTelaVO);

				createTag(this.controleTelaVO, this.document, null, nomeInstancia, this.confCampos);

				addScriptCamposGrid(this.telaBean);
				// The tree is cached when NOCACHE is absent or exactly "false"; any other value,
				// such as "true", rebuilds it on every request.
				if (this.controleTelaVO.getPropriedades("NOCACHE") == null
						|| "false".equals(this.controleTelaVO.getPropriedades("NOCACHE").getValor())) {
					documentCache.add(this.controleTelaVO.getNumero(), this.document);
				}
			} catch (Exception e) {
				e.printStackTrace();
				JspException jsp = new JspException(e.getMessage());
				jsp.initCause(e);
				throw jsp;
			}
		} else {
			DynamicLog.getLog().info("tela em cache...");
			this.document.setPageContext(this.pageContext);
			// Needed on the cached path too, since the cached document still holds the body and
			// child flags from the request that last used it.
			setParametersTag();
		}

		return EVAL_BODY_INCLUDE;
	}

	/**
	 * For a panel of fields marked personalizado=true, returns only fields that have a visible
	 * config, sorted by formIndex; otherwise returns the definition's own child order.
	 */
	private Collection getControleFilhos(ControleTelaVO conVO) throws Exception {
		Collection filhosRet = conVO.getFilhos();

		//Reordena os campos visiveis pelo indice definido nas configuracoes de campos.
		if (("PL".equals(conVO.getTipo()))
				&& ("CP".equals(conVO.getTipoFilhos()))) {
			if (conVO.getPropriedades("personalizado") != null) {
				PropriedadeControleVO prop = conVO.getPropriedades("personalizado");
				if ("true".equals(prop.getValor())) {
					Collection filhos = conVO.getFilhos();
					Map byIndex = new TreeMap();
					for (Iterator ite = filhos.iterator(); ite.hasNext();) {
						ControleFilhoVO filhoVO = (ControleFilhoVO) ite.next();
						FieldConfig fcfg = (FieldConfig) this.confCampos.get(filhoVO.getNumeroControleFilho());
						if ((fcfg == null) || (!fcfg.isVisible()))
							continue;
						// The TreeMap sorts by index, and two fields with the same formIndex
						// overwrite each other, so only the last one is kept.
						byIndex.put(new Integer(fcfg.getFormIndex()), filhoVO);
					}
					filhosRet = new ArrayList(byIndex.values());
				}
			}
		}
		return filhosRet;
	}

	/**
	 * Fields (CP) may take their label from a parameter key; other controls use their description
	 * unchanged.
	 */
	private String getLabelCampo(ControleTelaVO controleTelaVO) throws Exception {
		String labelControle = controleTelaVO.getDescricao();
		if ("CP".equals(controleTelaVO.getTipo())) {
			PropriedadeControleVO propChaveParametroLabel = controleTelaVO
					.getPropriedades("chaveParametroLabel");
			labelControle = DynamicUtil.getLabelFromParameter(propChaveParametroLabel, controleTelaVO.getDescricao());
		}
		return labelControle;
	}

	private void setOnClickTag(AbstractTag tag, ControleTelaVO controleTelaVO, BigDecimal numDs) {
		EventoControleVO evento = controleTelaVO.getEvento();

		// Fields with display type E get no click handler; a null event also leaves onclick unset.
		if (controleTelaVO.getTipo().equals("CP")
				&& ("E".equals(((CampoTelaVO) controleTelaVO.getSubControle()).getTipoExibicao()))) {
			return;
		}
		if (evento == null) {
			return;
		}

		String acao = evento.getOnClick();
		tag.setOnclick(acao);
	}

	/**
	 * Request parameters body=1 and ischild=1 switch their flags on; any other value clears them.
	 */
	private void setParametersTag() {
		if ("1".equals(this.pageContext.getRequest().getParameter("body"))) {
			this.document.setShowBody(Boolean.TRUE);
			DynamicLog.getLog().info("setando body");
		} else {
			this.document.setShowBody(Boolean.FALSE);
		}

		if ("1".equals(this.pageContext.getRequest().getParameter("ischild"))) {
			this.document.setIsChild(Boolean.TRUE);
			DynamicLog.getLog().info("setando child");
		} else {
			this.document.setIsChild(Boolean.FALSE);
		}
	}

	private void addScriptCamposGrid(TelaBean telaBean) {
	}

	/**
	 * Emits a JS array with the form names of the grid-mode controls, for example
	 * campos_grid_5=["a","b"]; for screen 5; an empty map yields "".
	 */
	private String buildJsCamposGrid(TelaBean telaBean) {
		Map camposGrid = telaBean.getEstruturaControle().getGridModeControls();

		BigDecimal codigoTela = telaBean.getCodigoTela();

		StringBuffer script = new StringBuffer("");

		if (!camposGrid.isEmpty()) {
			script.append("campos_grid_").append(codigoTela.toString());

			script.append("=");

			script.append("[");

			for (Iterator iter = camposGrid.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				ControleTelaVO vo = (ControleTelaVO) entry.getValue();
				String nomeCampoForm = br.com.meldaria.dwf.controller.util.DynamicUtil
						.criaNomeCampoJs(codigoTela, vo.getNumero());

				script.append("\"").append(nomeCampoForm).append("\"").append(",");
			}

			// Replaces the trailing comma with the closing bracket, so "["a","b"," becomes
			// "["a","b"];".
			script.replace(script.length() - 1, script.length(), "];");
		}

		DynamicLog.getLog().info("script: " + script);

		return script.toString();
	}

	/**
	 * Adds option items to a field tag from one of three sources: the optionCombo property, the
	 * field's own option list, or, for display type O, rows loaded through the screen facade.
	 */
	private void checkAddItemRadio(ControleTelaVO controleTelaVO, AbstractTag tag) throws Exception {
		EntityVO subControle = controleTelaVO.getSubControle();
		CampoTelaVO campoTelaVO = (CampoTelaVO) subControle;

		String opcoesComboSemCampo = null;
		PropriedadeControleVO propOptionCombo = controleTelaVO
				.getPropriedades("optionCombo");

		PropriedadeControleVO propDefaultOption = controleTelaVO
				.getPropriedades("defaultOption");

		String defaultOption = null;
		if ((propDefaultOption != null)
				&& ("C-R-O".indexOf(campoTelaVO.getTipoExibicao()) > -1)) {
			defaultOption = propDefaultOption.getValor();
		}

		if (propOptionCombo != null)
			opcoesComboSemCampo = propOptionCombo.getValor();

		boolean isComboSemCampo = StringUtils.getEmptyAsNull(opcoesComboSemCampo) != null;

		if ("R".equals(campoTelaVO.getTipoExibicao())) {
			tag.setShowTitle(new Boolean(true));
		}

		int i = 0;
		String comboOuRadio = "R".equals(campoTelaVO
				.getTipoExibicao()) == true ? "I" : "IO";

		if (!isComboSemCampo) {
			// Without an inline option list, plain combos and controls with no field add no items
			// here.
			if (("C".equals(campoTelaVO.getTipoExibicao())) || (campoTelaVO.getCampo() == null))
				return;

			Collection opcoes = campoTelaVO.getCampo().getOpcoes();
			if (!opcoes.isEmpty()) {
				for (Iterator iter = opcoes.iterator(); iter.hasNext();) {
					OpcaoCampoVO opcaoCampoVO = (OpcaoCampoVO) iter.next();

					createItem(comboOuRadio, controleTelaVO.getNumero() + "_" + i++,
							opcaoCampoVO.getOpcao(), opcaoCampoVO.getValor(), defaultOption, tag);
				}
			} else if ("O".equals(campoTelaVO.getTipoExibicao())) {
				Map results = Facade.getTelaFacade(ThreadLocalWrapper.getSession())
						.getResultInstApresentacao(controleTelaVO);

				if (results != null) {
					Collection dados = (Collection) results.get("dados");
					String nomeCampoChave = (String) results.get("nomeCampoChave");
					// Each row gives the label from the field's display column and the value from
					// the key column named in the result.
					for (Iterator ite = dados.iterator(); ite.hasNext();) {
						DynamicVO dynamicVO = (DynamicVO) ite.next();
						String campoApresentacao = campoTelaVO.getCampoApresentacao().getNome();

						createItem(comboOuRadio, Integer.toString(i++),
								(String) dynamicVO.getProperty(campoApresentacao), dynamicVO
										.getProperty(nomeCampoChave).toString(), defaultOption, tag);
					}
				}
			}
		} else {
			// Format is value=label pairs split by ';'; for example "1=Yes;2=No" makes items with
			// ids Yes0 and No1 and values 1 and 2.
			StringTokenizer token = new StringTokenizer(opcoesComboSemCampo, ";");
			while (token.hasMoreElements()) {
				String opcaoLinha = token.nextToken();

				String[] opcaoEvalor = opcaoLinha.split("=");

				// A pair without exactly one '=' aborts the whole option list with an exception.
				if (opcaoEvalor.length != 2) {
					throw new IllegalArgumentException("Formato de opção de combo inválido");
				}
				AbstractTag tagRadioItem = DWFTagFactory.getSingleton().getTag(comboOuRadio,
						"CP", "S");

				tagRadioItem.setPageContext(this.pageContext);
				tagRadioItem.setOrientation(this.controleTelaVO.getOrientacaoFilhos());
				String opcao = opcaoEvalor[1];
				String valor = opcaoEvalor[0];

				tagRadioItem.setId(opcao + i++);
				tagRadioItem.setValue(valor);
				tagRadioItem.setLabel(opcao);

				tagRadioItem.setParent(tag);

				tagRadioItem.doStartTag();

				if ((null != defaultOption) && (valor.equalsIgnoreCase(defaultOption))) {
					tagRadioItem.setChecked(Boolean.TRUE);
				}
			}
		}
	}

	/**
	 * Adds a hidden status field _status-<number> with value incluir under a dataset tag; errors
	 * are only printed, so the screen still builds.
	 */
	private void createEditStatus(AbstractTag tag, BigDecimal numero) {
		try {
			AbstractTag tagStatus = DWFTagFactory.getSingleton().getTag("CP",
					"E");

			tagStatus.setId("_status-" + numero.toString().trim());

			tagStatus.setParent(tag);

			tagStatus.setValue("incluir");

			tagStatus.doStartTag();

			tagStatus.doEndTag();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one option item; it is marked checked when its value matches the default ignoring
	 * case.
	 */
	private void createItem(String comboOuRadio, String id, String opcao, String valor,
			String defaultOption, AbstractTag tag) throws Exception {
		AbstractTag tagRadioItem = DWFTagFactory.getSingleton().getTag(comboOuRadio,
				"CP", "S");

		tagRadioItem.setPageContext(this.pageContext);
		tagRadioItem.setOrientation(this.controleTelaVO.getOrientacaoFilhos());
		tagRadioItem.setId(id);
		tagRadioItem.setValue(valor);
		tagRadioItem.setLabel(opcao);
		if ((null != defaultOption) && (valor.equalsIgnoreCase(defaultOption))) {
			tagRadioItem.setChecked(Boolean.TRUE);
		}

		tagRadioItem.setParent(tag);

		tagRadioItem.doStartTag();
	}

	/**
	 * Builds the tag for one control and then its children recursively; numDs carries the nearest
	 * enclosing dataset number down to the children.
	 */
	private void createTag(ControleTelaVO controleTelaVO, AbstractTag tagPai, BigDecimal numDs,
			String nomeInstancia, Map confCampo) throws Exception {
		String tipoControle = controleTelaVO.getTipo();
		AbstractTag tag = null;
		Collection filhos = null;

		// Property panels produce no tag and stop the recursion for their subtree.
		if (DynamicUtil.ehPainelPropriedade(controleTelaVO, tipoControle)) {
			return;
		}

		testAndSetPainelFiltro(controleTelaVO, tipoControle);

		// Runs before the children are built, so criaCampoTag sees the label widths of this
		// panel's fields.
		defineLabelsLenght(controleTelaVO);

		String idComponente = this.telaBean.getControleView().getViewIDByControle(
				controleTelaVO.getNumero());

		if (tipoControle.equals("CP")) {
			tag = criaCampoTag(controleTelaVO, tipoControle, nomeInstancia, confCampo);
		} else {
			tag = DWFTagFactory.getSingleton().getTag(tipoControle);
		}
		tag.setId(idComponente);
		if (tipoControle.equals("CA")) {
			UtilRender utilRender = UtilRender.getUtilRender(this.telaBean.getCodigoTela());
			// Tab containers register an onload call that sizes their tabs by component id.
			utilRender.addOnLoadAttribute("Util.calcComponentTabs('" + idComponente + "', null, 25);");
		}

		tag.setControleVO((DynamicVO) controleTelaVO);
		tag.setLabel(getLabelCampo(controleTelaVO));
		tag.setOrientation(controleTelaVO.getOrientacaoFilhos());

		tag.setParent(tagPai);

		if (tipoControle.equals("DS")) {
			numDs = controleTelaVO.getNumero();
			tag.setShowTitle(new Boolean(true));
		}

		if (!tipoControle.equals("GR")) {
			setOnClickTag(tag, controleTelaVO, numDs);
		}

		// Starting the tag before adding items and children lets them attach to an already started
		// parent.
		tag.doStartTag();

		if (tipoControle.equals("CP")) {
			try {
				checkAddItemRadio(controleTelaVO, tag);
			} catch (Exception e) {
				// Failures while loading options are printed and skipped, so one bad option list
				// does not stop the screen.
				e.printStackTrace();
			}
		}

		if (tipoControle.equals("DS")) {
			createEditStatus(tag, controleTelaVO.getNumero());
		}

		filhos = getControleFilhos(controleTelaVO);
		Iterator iter = filhos.iterator();
		while (iter.hasNext()) {
			ControleFilhoVO controleFilhoVO = (ControleFilhoVO) iter.next();
			createTag(controleFilhoVO.getControle(), tag, numDs, nomeInstancia, confCampo);
		}
		// Rendered once all children are in: a render is cached, so an earlier one would drop the later children.
		if (!filhos.isEmpty()) {
			tag.doEndTag();
		}

		// Second call for the same panel; for a filter panel it flips emPainelFiltro back, so
		// fields after the panel are not treated as filter fields.
		if ("PL".equals(tipoControle))
			testAndSetPainelFiltro(controleTelaVO, tipoControle);
	}

	/**
	 * Creates a field tag. Its id is built from the root screen number and the field's control
	 * number, and filter fields get the prefix fil_ plus an onkeypress that calls appFilter.
	 */
	private AbstractTag criaCampoTag(ControleTelaVO controleTelaVO, String tipoControle, String nomeInstancia,
			Map confCampo) throws Exception {
		EntityVO subControle = controleTelaVO.getSubControle();
		CampoTelaVO campoTelaVO = (CampoTelaVO) subControle;

		AbstractTag tag = DWFTagFactory.getSingleton().getTag(controleTelaVO);

		if (this.labelsLenght.containsKey(controleTelaVO.getNumero())) {
			tag.putProperty("label.lenght", this.labelsLenght.get(controleTelaVO.getNumero()));
		}

		// The root definition, not the direct parent, so that field ids stay unique per screen.
		ControleTelaVO controleTelaPai = (ControleTelaVO)ThreadLocalWrapper.get("br.com.meldaria.dwf.view.ControleVoThread");

		String idCampo = br.com.meldaria.dwf.controller.util.DynamicUtil.criaNomeCampoJs(controleTelaPai.getNumero(), campoTelaVO.getNumeroControle());

		idCampo = (this.emPainelFiltro ? "fil_" : "") + idCampo;
		tag.setId(idCampo);

		if (this.emPainelFiltro) {
			tag.setOnKeyPress(new StringBuffer().append("appFilter(event,'")
					.append(controleTelaPai.getNumero().toString()).append("');").toString());
		}

		// The database size is only used when the tag sets no maxLength and the control has no
		// mask.
		if ((campoTelaVO.getCampo() != null) && (tag.getMaxLength() == null)
				&& (controleTelaVO.getPropriedades("mask") == null)) {
			tag.setMaxLength(Integer.toString(fieldSize(campoTelaVO.getCampo())));
		}

		FieldConfig fconf = (FieldConfig) confCampo.get(campoTelaVO.getNumeroControle());
		if ((fconf != null) && (fconf.isFixed())) {
			tag.setReadonly("true");
		}

		// Fixed fields and data-bind expression fields are both made read-only.
		if (br.com.meldaria.dwf.controller.util.DynamicUtil.ehDataBindExpression(controleTelaVO)) {
			tag.setReadonly("true");
		}

		return tag;
	}

	/**
	 * Measures each label text plus ":W" (and "WW" more for required fields) in bold SansSerif 10;
	 * radios and empty labels are skipped.
	 */
	private void defineLabelsLenght(ControleTelaVO conVO) throws Exception {
		if (("PL-FS".indexOf(conVO.getTipo()) > -1)
				&& ("CP".equals(conVO.getTipoFilhos()))) {
			this.labelsLenght.clear();
			Collection filhos = conVO.getFilhos();

			Font font = new Font("SansSerif", Font.BOLD, 10);
			int biggestLenght = 0;

			Iterator iter = filhos.iterator();
			while (iter.hasNext()) {
				ControleFilhoVO conFilhoVO = (ControleFilhoVO) iter.next();
				ControleTelaVO conCmpVO = conFilhoVO.getControle();
				CampoTelaVO campoTelaVO = (CampoTelaVO) conCmpVO.getSubControle();

				if ((campoTelaVO == null)
						|| ("R".equals(campoTelaVO
								.getTipoExibicao())))
					continue;
				String labelText = StringUtils.getEmptyAsNull(getLabelCampo(conFilhoVO.getControle()));
				if (labelText == null)
					continue;
				PropriedadeControleVO propRequired = conCmpVO
						.getPropriedades("required");
				StringBuffer buf = new StringBuffer(labelText.length() + 3);
				buf.append(labelText).append(':').append('W');

				if ((propRequired != null) && (Boolean.valueOf(propRequired.getValor()).booleanValue())) {
					buf.append("WW");
				}
				int conLabelLenght = TextMeasurer.getTextLenght(buf.toString(), font);
				if (conLabelLenght > biggestLenght) {
					biggestLenght = conLabelLenght;
				}

				this.labelsLenght.put(campoTelaVO.getNumeroControle(), new Integer(conLabelLenght));
			}

			// With vertical orientation every label gets the widest width, so the inputs line up
			// in one column.
			if ("V".equals(conVO.getOrientacaoFilhos())) {
				Integer labelLenght = new Integer(biggestLenght);
				for (Iterator ite = this.labelsLenght.entrySet().iterator(); ite.hasNext();) {
					Map.Entry entry = (Map.Entry) ite.next();
					entry.setValue(labelLenght);
				}
			}
		}
	}

	/**
	 * Gives the input length: 11 for types D, T and H, 14 (the length of "###,###,##0.00") for
	 * FLOAT and DOUBLE columns, else the column size; a null field gives 1.
	 */
	private int fieldSize(CampoVO vo) {
		int size = 0;
		if (vo == null) {
			return 1;
		}
		if ("D-T-H".indexOf(vo.getTipo()) > -1) {
			size = 11;
		} else {
			DBColumnMetadata md = vo.getMetadata();
			size = (md.getSqlDataType() != Types.FLOAT) && (md.getSqlDataType() != Types.DOUBLE) ? md
					.getColumnSize() : "###,###,##0.00".length();
		}
		return size;
	}

	/**
	 * Only panels with filterPanel=true flip the flag; the result depends on how many filter
	 * panels are open at once.
	 */
	private void testAndSetPainelFiltro(ControleTelaVO controleTelaVO, String tipoControle) {
		if ("PL".equals(tipoControle)) {
			PropriedadeControleVO propVo = controleTelaVO
					.getPropriedades("filterPanel");
			if ((propVo != null) && (propVo.getValor().equalsIgnoreCase("true")))
				this.emPainelFiltro = (!this.emPainelFiltro);
		}
	}

	private void writeException(Exception e) {
		JspWriter writer = this.pageContext.getOut();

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
