/*
 * Builds the HTML document for the current screen as a JSP body tag. doStartTag takes the screen's
 * control tree and looks for a DocumentTag cached for that screen number in the session cache. On
 * a miss it builds a new document: it sets the screen JavaScript plus a grid-field array, then
 * walks the control tree recursively, creating one child tag per control. It caches the result
 * unless the NOCACHE property holds a value other than "false". While walking, the instance keeps
 * shared state: the filter-panel flag, label widths per panel and the field configurations.
 * doEndTag only ends the document tag.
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

/*
 * Monta o javascript da tela e o documento com as tags dos controles
 * filhos, usando o cache de documentos da sessão quando disponível.
 */
public class ScreenTag extends BodyTagSupport {

	private ControleTelaVO controleTelaVO;
	private DocumentTag document;
	private FormManagerImpl formManagerImpl;
	/**
	 * Field configurations keyed by control number, loaded once per built screen; they drive the
	 * ordering of custom panels and the read-only state of fixed fields.
	 */
	private Map confCampos;
	/**
	 * Label pixel widths keyed by control number, rebuilt by defineLabelsLenght for each PL or FS
	 * panel with CP children and read by criaCampoTag as the "label.lenght" property.
	 */
	private Map labelsLenght;
	private TelaBean telaBean;
	/**
	 * True while the walk is inside a PL with filterPanel=true; field ids then get a "fil_" prefix
	 * and a key-press filter handler.
	 */
	private boolean emPainelFiltro = false;

	public ScreenTag() {
		labelsLenght = new HashMap();
		confCampos = new HashMap();
	}

	/**
	 * Any Throwable from the document other than a JspException is wrapped in a JspException that
	 * keeps it as the cause.
	 */
	public int doEndTag() throws JspException {
		try {
			this.document.doEndTag();
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof JspException)
				throw (JspException) e;
			JspException jsp = new JspException(e.getMessage());
			jsp.initCause(e);
			throw jsp;
		}
		DynamicLog.getLog().info("fim da tag");
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		DynamicLog.getLog().info(
				new StringBuilder("iniciando geração de tela: ").append(
						pageContext.getSession().getId()).toString());

		try {
			// The screen control is also stored in a thread local so criaCampoTag can read the
			// screen number deep inside the recursive walk; if loading fails, the stack trace goes
			// to the page and the null check below stops the tag.
			controleTelaVO = ListScreenTag.getInstance()
					.getControleTelaVO();
			ThreadLocalWrapper.set("br.com.meldaria.dwf.view.ControleVoThread",
					controleTelaVO);
		} catch (Exception e1) {
			e1.printStackTrace();
			writeException(e1);
		}

		if (controleTelaVO == null) {
			throw new JspException("Tela não carregada");
		}
		DocumentCache documentCache = DocumentCache.getInstance(pageContext
				.getSession());
		// verifica no cache se tela existe
		document = documentCache.getDocument(controleTelaVO.getNumero());
		if (document == null) {
			DynamicLog.getLog().info("iniciando tela...");

			this.document = new DocumentTag();
			document.setPageContext(pageContext);
			document
					.setControleVO((br.com.meldaria.jape.vo.DynamicVO) controleTelaVO);
			try {
				confCampos = DynamicUtil.getConfigCampos(controleTelaVO
						.getNumero());
				formManagerImpl = FormManagerImpl.getInstance();
				telaBean = ScreenSessionCache.getInstance().getTelaBean(
						controleTelaVO.getNumero());
				// The screen script and the request flags are set on the document before its
				// doStartTag, and the child tags are created only after the document has started.
				StringBuffer scriptJs = new StringBuffer(formManagerImpl
						.buildScreenJavascript(controleTelaVO, pageContext
								.getSession(), confCampos));
				// Adds the array of grid-mode field names, or nothing when the screen has no
				// grid-mode controls.
				scriptJs.append(buildJsCamposGrid(telaBean));

				document.setScript(scriptJs.toString());
				setParametersTag();
				document.doStartTag();
				String nomeInstancia = DynamicUtil
						.getNomeInstancia(controleTelaVO);
				createTag(controleTelaVO, document, null, nomeInstancia,
						confCampos);
				addScriptCamposGrid(telaBean);
				// The document is cached when NOCACHE is absent or exactly "false"; any other
				// value, such as "true", leaves it uncached.
				if (controleTelaVO.getPropriedades("NOCACHE") == null
						|| "false".equals(controleTelaVO.getPropriedades(
								"NOCACHE").getValor())) {
					documentCache.add(controleTelaVO.getNumero(), document);
				}
			} catch (Exception e) {
				e.printStackTrace();
				JspException jsp = new JspException(e.getMessage());
				jsp.initCause(e);
				throw jsp;
			}
		} else {
			// A cached document is reused, so only the page context and the per-request
			// body/ischild flags are refreshed.
			DynamicLog.getLog().info("tela em cache...");
			document.setPageContext(pageContext);
			setParametersTag();
		}
		return EVAL_BODY_INCLUDE;

	}

	/**
	 * For a PL with CP children and personalizado=true, returns only the children whose
	 * FieldConfig exists and is visible, sorted by formIndex through the TreeMap; for example,
	 * indexes 3 and 1 come out as 1, 3. If two children share an index, the later one replaces the
	 * earlier. In every other case the children come back as stored.
	 */
	private Collection getControleFilhos(ControleTelaVO conVO) throws Exception {
		Collection filhosRet = conVO.getFilhos();
		if ("PL".equals(conVO.getTipo()) && "CP".equals(conVO.getTipoFilhos())) {
			if (conVO.getPropriedades("personalizado") != null) {
				PropriedadeControleVO prop = conVO
						.getPropriedades("personalizado");

				if ("true".equals(prop.getValor())) {

					Collection filhos = conVO.getFilhos();
					Map byIndex = new TreeMap();
					Iterator ite = filhos.iterator();

					while (ite.hasNext()) {
						ControleFilhoVO filhoVO = (ControleFilhoVO) ite.next();
						FieldConfig fcfg = (FieldConfig) confCampos
								.get(filhoVO.getNumeroControleFilho());
						if (fcfg != null && fcfg.isVisible()) {
							byIndex
									.put(new Integer(fcfg.getFormIndex()),
											filhoVO);
						}
					}
					filhosRet = new ArrayList(byIndex.values());
					return filhosRet;
				}
			}
		}

		return filhosRet;
	}

	/**
	 * CP controls take their label from the chaveParametroLabel property lookup, with the
	 * description passed as the other argument; all other types use the description as is.
	 */
	private String getLabelCampo(ControleTelaVO controleTelaVO)
			throws Exception {
		String labelControle = controleTelaVO.getDescricao();
		if ("CP".equals(controleTelaVO.getTipo())) {
			PropriedadeControleVO propChaveParametroLabel = controleTelaVO
					.getPropriedades("chaveParametroLabel");
			labelControle = DynamicUtil.getLabelFromParameter(
					propChaveParametroLabel, controleTelaVO.getDescricao());
		}

		return labelControle;
	}

	private void setOnClickTag(AbstractTag tag, ControleTelaVO controleTelaVO,
			BigDecimal numDs) {

		// No onclick is set for CP controls shown with display type "E" or for controls without an
		// event.
		EventoControleVO evento = controleTelaVO.getEvento();

		if (controleTelaVO.getTipo().equals("CP")) {
			if ("E"
					.equals(((CampoTelaVO) controleTelaVO.getSubControle())
							.getTipoExibicao()))
				return;
		}

		if (evento == null) {
			return;
		}

		String acao = evento.getOnClick();
		tag.setOnclick(acao);
	}

	/*
	 * Possibilita passar como parâmetros da url telas child e body
	 */
	private void setParametersTag() {
		// Only the value "1" sets these flags; any other value clears them.
		if ("1".equals(pageContext.getRequest().getParameter("body"))) {
			document.setShowBody(Boolean.TRUE);
			DynamicLog.getLog().info("setando body");
		} else {
			document.setShowBody(Boolean.FALSE);
		}
		if ("1".equals(pageContext.getRequest().getParameter("ischild"))) {
			document.setIsChild(Boolean.TRUE);
			DynamicLog.getLog().info("setando child");
		} else {
			document.setIsChild(Boolean.FALSE);
		}
	}

	private void addScriptCamposGrid(TelaBean tela) {

	}

	/**
	 * Produces JavaScript such as campos_grid_10=["a","b"]; for screen 10 with two grid-mode
	 * controls, using the field names from criaCampoTag's naming helper; an empty map yields "".
	 */
	private String buildJsCamposGrid(TelaBean telaBean) {
		Map camposGrid = telaBean.getEstruturaControle().getGridModeControls();
		BigDecimal codigoTela = telaBean.getCodigoTela();
		StringBuffer script = new StringBuffer("");

		if (!camposGrid.isEmpty()) {
			script.append("campos_grid_").append(codigoTela.toString());

			script.append("=");
			script.append("[");

			Iterator iter = camposGrid.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();

				ControleTelaVO vo = (ControleTelaVO) entry.getValue();
				String nomeCampoForm = DynamicUtil.criaNomeCampoJs(codigoTela,
						vo.getNumero());
				script.append("\"").append(nomeCampoForm).append("\"").append(
						",");
			}
			// Swaps the trailing comma after the last name for the closing bracket and semicolon.
			script.replace(script.length() - 1, script.length(), "];");
		}

		DynamicLog.getLog().info(
				new StringBuilder("script: ").append(script).toString());
		return script.toString();
	}

	/**
	 * Adds option item tags under a CP tag. The options come either from the optionCombo property,
	 * from the field's own option list, or, for display type O without listed options, from rows
	 * returned by the screen facade.
	 */
	private void checkAddItemRadio(ControleTelaVO controleTelaVO,
			AbstractTag tag) throws Exception {

		EntityVO subControle = controleTelaVO.getSubControle();
		CampoTelaVO campoTelaVO = (CampoTelaVO) subControle;

		String opcoesComboSemCampo = null;
		PropriedadeControleVO propOptionCombo = controleTelaVO
				.getPropriedades("optionCombo");
		PropriedadeControleVO propDefaultOption = controleTelaVO
				.getPropriedades("defaultOption");

		String defaultOption = null;
		// The default option is read only when the display type is found inside "C-R-O", i.e. C, R
		// or O.
		if (propDefaultOption != null
				&& "C-R-O".indexOf(campoTelaVO.getTipoExibicao()) > -1) {
			defaultOption = propDefaultOption.getValor();
		}

		if (propOptionCombo != null) {
			opcoesComboSemCampo = propOptionCombo.getValor();
		}

		boolean isComboSemCampo = StringUtils
				.getEmptyAsNull(opcoesComboSemCampo) == null ? false : true;

		if ("R".equals(campoTelaVO
				.getTipoExibicao())) {
			tag.setShowTitle(new Boolean(true));
		}

		int i = 0;
		// Radio displays ("R") use item tag type "I"; every other display uses "IO".
		String comboOuRadio = "R"
				.equals(campoTelaVO.getTipoExibicao()) ? "I" : "IO";

		// Opções informadas na propriedade optionCombo, no formato valor=opcao;...
		if (isComboSemCampo) {
			// For example, "1=Sim;2=Não" yields items with value 1, label Sim, id "Sim0" and value
			// 2, label Não, id "Não1". A token without exactly one "=" throws
			// IllegalArgumentException, which createTag catches and prints.
			StringTokenizer token = new StringTokenizer(opcoesComboSemCampo,
					";");

			while (token.hasMoreElements()) {
				String opcaoLinha = token.nextToken();
				String[] opcaoEvalor = opcaoLinha.split("=");

				if (opcaoEvalor.length != 2) {
					throw new IllegalArgumentException(
							"Formato de opção de combo inválido");
				}

				AbstractTag tagRadioItem = DWFTagFactory.getSingleton().getTag(
						comboOuRadio, "CP", "S");
				tagRadioItem.setPageContext(pageContext);
				tagRadioItem.setOrientation(controleTelaVO
						.getOrientacaoFilhos());

				String opcao = opcaoEvalor[1];
				String valor = opcaoEvalor[0];

				tagRadioItem.setId(new StringBuilder(String.valueOf(opcao))
						.append(i++).toString());
				tagRadioItem.setValue(valor);
				tagRadioItem.setLabel(opcao);
				tagRadioItem.setParent(tag);
				tagRadioItem.doStartTag();

				if (defaultOption != null
						&& valor.equalsIgnoreCase(defaultOption)) {
					tagRadioItem.setChecked(Boolean.TRUE);
				}
			}
			return;
		}

		// Combos (C) and controls with no field get no further options once the optionCombo case
		// is ruled out.
		if ("C".equals(campoTelaVO
				.getTipoExibicao())
				|| campoTelaVO.getCampo() == null) {
			return;
		}

		Collection opcoes = campoTelaVO.getCampo().getOpcoes();
		if (!opcoes.isEmpty()) {
			Iterator iter = opcoes.iterator();
			while (iter.hasNext()) {
				OpcaoCampoVO opcaoCampoVO = (OpcaoCampoVO) iter.next();

				// Item ids are the control number, an underscore and a running counter, e.g.
				// "25_0", "25_1".
				createItem(comboOuRadio,
						controleTelaVO.getNumero() + "_" + i++, opcaoCampoVO
								.getOpcao(), opcaoCampoVO.getValor(),
						defaultOption, tag);
			}
		} else if ("O"
				.equals(campoTelaVO.getTipoExibicao())) {
			// The facade result supplies the rows under "dados" and the key column name under
			// "nomeCampoChave"; each item's label is the presentation field's value and its value
			// is the key's string form.
			Map results = Facade.getTelaFacade(ThreadLocalWrapper.getSession())
					.getResultInstApresentacao(controleTelaVO);
			if (results != null) {
				Collection dados = (Collection) results.get("dados");

				String nomeCampoChave = (String) results.get("nomeCampoChave");

				Iterator iter = dados.iterator();
				DynamicVO dynamicVO = null;
				String campoApresentacao = null;
				while (iter.hasNext()) {
					dynamicVO = (DynamicVO) iter.next();

					campoApresentacao = campoTelaVO
							.getCampoApresentacao().getNome();

					createItem(comboOuRadio, Integer.toString(i++),
							(String) dynamicVO.getProperty(campoApresentacao),
							dynamicVO.getProperty(nomeCampoChave).toString(),
							defaultOption, tag);
				}
			}
		}
	}

	/**
	 * Adds a CP/E child with id "_status-<number>" and value "incluir" to a DS tag; any failure is
	 * only printed, so the data set tag is still rendered.
	 */
	private void createEditStatus(AbstractTag tag, BigDecimal numero) {

		try {
			AbstractTag tagStatus = DWFTagFactory.getSingleton().getTag("CP",
					"E");
			tagStatus.setId(new StringBuilder("_status-").append(
					numero.toString().trim()).toString());
			tagStatus.setParent(tag);
			tagStatus.setValue("incluir");
			tagStatus.doStartTag();
			tagStatus.doEndTag();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one option item; the default option is matched case-insensitively against the value
	 * and checked before the item starts.
	 */
	private void createItem(String comboOuRadio, String id, String opcao,
			String valor, String defaultOption, AbstractTag tag)
			throws Exception {
		AbstractTag tagRadioItem = DWFTagFactory.getSingleton().getTag(
				comboOuRadio, "CP", "S");
		tagRadioItem.setPageContext(pageContext);
		tagRadioItem.setOrientation(controleTelaVO.getOrientacaoFilhos());

		tagRadioItem.setId(id);
		tagRadioItem.setValue(valor);
		tagRadioItem.setLabel(opcao);

		if (defaultOption != null && valor.equalsIgnoreCase(defaultOption)) {
			tagRadioItem.setChecked(Boolean.TRUE);
		}

		tagRadioItem.setParent(tag);
		tagRadioItem.doStartTag();
	}

	/**
	 * Recursively creates and starts the tag for one control, then its children. Property panels
	 * are skipped together with their subtree. numDs is set when a DS is reached and passed
	 * unchanged to all of its descendants.
	 */
	private void createTag(ControleTelaVO controleTelaVO, AbstractTag tagPai,
			BigDecimal numDs, String nomeInstancia, Map confCampo)
			throws Exception {

		String tipoControle = controleTelaVO.getTipo();
		AbstractTag tag = null;
		Collection filhos = null;

		if (DynamicUtil.ehPainelPropriedade(controleTelaVO, tipoControle)) {
			return;
		}

		// Entering a filter PL flips emPainelFiltro on; the matching call after the children flips
		// it back.
		testAndSetPainelFiltro(controleTelaVO, tipoControle);

		// Label widths are computed here, before the children are created, so criaCampoTag finds
		// them when each child field is built.
		defineLabelsLenght(controleTelaVO);

		String idComponente = telaBean.getControleView().getViewIDByControle(
				controleTelaVO.getNumero());

		if (tipoControle
				.equals("CP")) {
			tag = criaCampoTag(controleTelaVO, tipoControle, nomeInstancia,
					confCampo);
		} else {
			tag = DWFTagFactory.getSingleton().getTag(tipoControle);
		}
		// For CP tags this replaces the id criaCampoTag assigned with the view id from the
		// screen's controle view.
		tag.setId(idComponente);

		if (tipoControle
				.equals("CA")) {
			UtilRender utilRender = UtilRender.getUtilRender(telaBean
					.getCodigoTela());
			// Tab containers (CA) register an onload call to Util.calcComponentTabs with their
			// component id.
			utilRender.addOnLoadAttribute(new StringBuilder(
					"Util.calcComponentTabs('").append(idComponente).append(
					"', null, 25);").toString());
		}

		tag.setControleVO((DynamicVO) controleTelaVO);
		tag.setLabel(getLabelCampo(controleTelaVO));
		tag.setOrientation(controleTelaVO.getOrientacaoFilhos());
		tag.setParent(tagPai);
		if (tipoControle
				.equals("DS")) {
			numDs = controleTelaVO.getNumero();
			tag.setShowTitle(new Boolean(true));
		}

		if (!tipoControle
				.equals("GR")) {
			setOnClickTag(tag, controleTelaVO, numDs);
		}

		// Option items and the DS status tag are added only after this tag has started, since they
		// are its children.
		tag.doStartTag();

		if (tipoControle
				.equals("CP")) {
			try {
				checkAddItemRadio(controleTelaVO, tag);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (tipoControle
				.equals("DS")) {
			createEditStatus(tag, controleTelaVO.getNumero());
		}

		filhos = getControleFilhos(controleTelaVO);
		Iterator iter = filhos.iterator();
		while (iter.hasNext()) {
			ControleFilhoVO controleFilhoVO = (ControleFilhoVO) iter.next();

			createTag(controleFilhoVO.getControle(), tag, numDs, nomeInstancia,
					confCampo);
			// After each child subtree is built, this control's tag gets a doEndTag call; a
			// control without children gets none here.
			tag.doEndTag();

		}

		if ("PL"
				.equals(tipoControle)) {
			// Restores emPainelFiltro on leaving a filter panel: false becomes true on entry, its
			// fields get "fil_", and the flag is false again afterwards.
			testAndSetPainelFiltro(controleTelaVO, tipoControle);
		}

	}

	private AbstractTag criaCampoTag(ControleTelaVO controleTelaVO,
			String tipoControle, String nomeInstancia, Map confCampo)
			throws Exception {

		EntityVO subControle = controleTelaVO.getSubControle();
		CampoTelaVO campoTelaVO = (CampoTelaVO) subControle;

		// The base tag type is chosen from the control; the id, key handler, max length and
		// read-only state below are layered onto it.
		AbstractTag tag = DWFTagFactory.getSingleton().getTag(controleTelaVO);

		if (labelsLenght.containsKey(controleTelaVO.getNumero())) {
			tag.putProperty("label.lenght", labelsLenght.get(controleTelaVO
					.getNumero()));// Set label max size
		}

		ControleTelaVO controleTelaPai = (ControleTelaVO) ThreadLocalWrapper
				.get("br.com.meldaria.dwf.view.ControleVoThread");

		// painel de filtros
		String idCampo = DynamicUtil.criaNomeCampoJs(controleTelaPai
				.getNumero(), campoTelaVO.getNumeroControle());

		idCampo = new StringBuilder(String.valueOf(this.emPainelFiltro ? "fil_"
				: "")).append(idCampo).toString();
		// FIM painel de filtros

		// insere o id do componente
		tag.setId(idCampo);

		if (this.emPainelFiltro) {
			// Inside a filter panel each key press calls appFilter with the screen number.
			tag.setOnKeyPress(new StringBuilder("appFilter(event,'")
					.append(controleTelaPai.getNumero().toString()).append(
							"');").toString());
		}

		// A max length is derived from the column only when the tag has none and no mask property
		// is set.
		if (campoTelaVO.getCampo() != null && tag.getMaxLength() == null
				&& controleTelaVO.getPropriedades("mask") == null) {
			tag.setMaxLength(Integer.toString(fieldSize(campoTelaVO.getCampo())));
		}

		FieldConfig fconf = (FieldConfig) confCampo.get(campoTelaVO
				.getNumeroControle());
		// Fields that are fixed in the configuration or bound to a data-bind expression become
		// read-only.
		if (fconf != null && fconf.isFixed()) {
			tag.setReadonly("true");
		}

		if (DynamicUtil.ehDataBindExpression(controleTelaVO)) {
			tag.setReadonly("true");
		}

		return tag;
	}

	/**
	 * Measures each child's label plus ":" and a "W", with "WW" more when required, in bold
	 * SansSerif 10. Radio fields and empty labels are skipped. The map is cleared per panel, so a
	 * nested panel replaces the outer panel's widths.
	 */
	private void defineLabelsLenght(ControleTelaVO conVO) throws Exception  {
		if ("PL-FS".indexOf(conVO.getTipo()) > -1
				&& "CP".equals(conVO.getTipoFilhos())) {
			labelsLenght.clear();
			Collection filhos = conVO.getFilhos();
			Font font = new Font("SansSerif", Font.BOLD, 10);
			ControleFilhoVO conFilhoVO;
			ControleTelaVO conCmpVO;
			CampoTelaVO campoTelaVO;
			String labelText;
			Integer labelLenght;
			int conLabelLenght;
			int biggestLenght = 0;
			PropriedadeControleVO propRequired;
			for (Iterator iter = filhos.iterator(); iter.hasNext();) {
				conFilhoVO = (ControleFilhoVO) iter.next();
				conCmpVO = conFilhoVO.getControle();
				campoTelaVO = (CampoTelaVO) conCmpVO.getSubControle();
				if (campoTelaVO != null
						&& !"R".equals(campoTelaVO.getTipoExibicao())) {
					labelText = StringUtils
							.getEmptyAsNull(getLabelCampo(conFilhoVO
									.getControle()));
					if (labelText != null) {
						propRequired = conCmpVO
								.getPropriedades("required");
						StringBuffer buf = new StringBuffer(labelText.length() + 3);
						buf.append(labelText).append(':').append('W');
						if (propRequired != null
								&& Boolean.valueOf(propRequired.getValor()).booleanValue()) {
							buf.append('W').append('W');
						}
						
						conLabelLenght = TextMeasurer
						.getTextLenght(buf.toString(), font);
						if (conLabelLenght > biggestLenght) {
							biggestLenght = conLabelLenght;
						}
						labelsLenght.put(campoTelaVO.getNumeroControle(),
								new Integer(conLabelLenght));
					}
				}
			}
			// In vertical panels every measured label gets the largest width; for example, widths
			// 40 and 55 both become 55.
			if ("V".equals(conVO.getOrientacaoFilhos())) { // Uniformização
				// de tamanhos do mesmo fieldSet
				labelLenght = new Integer(biggestLenght);
				Map.Entry entry;
				Iterator ite = labelsLenght.entrySet().iterator();
				while (ite.hasNext()) {
					entry = (Map.Entry) ite.next();
					entry.setValue(labelLenght);
				}
			}
		}
	}

	/**
	 * Max input length for a field: 1 without a field, 11 for types D, T or H, 14 (the length of
	 * "###,###,##0.00") for FLOAT or DOUBLE columns, otherwise the column size.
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
			size = md.getSqlDataType() == Types.FLOAT
					|| md.getSqlDataType() == Types.DOUBLE ? "###,###,##0.00"
					.length() : md.getColumnSize(); // Ajuste
			// para
			// máscara
			// numérica
		}

		return size;

	}

	/**
	 * Only a PL with filterPanel equal to "true", ignoring case, flips the flag; calling it on
	 * entry and exit makes the flag follow nesting.
	 */
	private void testAndSetPainelFiltro(ControleTelaVO controleTelaVO,
			String tipoControle) {
		if ("PL"
				.equals(tipoControle)) {
			PropriedadeControleVO propVo = controleTelaVO
					.getPropriedades("filterPanel");
			if (propVo != null && propVo.getValor().equalsIgnoreCase("true")) {
				this.emPainelFiltro = !this.emPainelFiltro;
			}
		}
	}

	/**
	 * Prints the stack trace through a PrintWriter over the page's JspWriter and also to standard
	 * error; an IOException while writing is only printed.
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
}// fim classe
