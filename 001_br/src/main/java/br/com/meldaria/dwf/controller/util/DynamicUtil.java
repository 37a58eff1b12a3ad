/*
 * Static helpers for the dynamic screen tag library. Most are thin lookups through Facade, using
 * the session that ThreadLocalWrapper holds for the current thread. They read control properties
 * from ControleTelaVO, resolve labels and masks from system parameters, track the selected grid
 * row, build field names for the context and for JavaScript, and serialize XML for output. Several
 * lookups print and swallow exceptions and fall back to a default value instead of failing.
 */
package br.com.meldaria.dwf.controller.util;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.view.xml.ExtendedXmlOutputter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.output.Format;

/**
 * Classe de util para o taglib dinamico.
 */
public class DynamicUtil {

	public static final String CAMPO_FILTRO_PREFIX = "fil_";

	/**
	 * Loads the screen's field configurations from the DWF facade of the current session and
	 * indexes them by control number.
	 */
	public static Map getConfigCampos(final BigDecimal codigoTela) throws Exception {
		DWFFacade dwfFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		Collection campos = dwfFacade.getConfiguracaoCampos(codigoTela, false);
        return ReflectUtils.buildMapFromCollection(campos, new ReflectUtils.KeyBuilder() {
			public Object build(Object item) {
				return ((FieldConfig) item).getNumeroControle();
			}
		});
	}

	/**
	 * Returns the dataType property value. A missing property or an empty value is an error, not a
	 * default, and the error names the control number.
	 */
	public static String getDataTypeBindExpression(ControleTelaVO controleTelaVo) {
		PropriedadeControleVO prop = null;
		prop = controleTelaVo.getPropriedades("dataType");
		if (prop != null && StringUtils.getEmptyAsNull(prop.getValor()) != null)
			return prop.getValor();
		else
			throw new IllegalStateException(new StringBuilder("Não foi encontrado tipo para este campo: ")
					.append(controleTelaVo.getNumero()).toString());
	}

	/**
	 * Looks up the module-manager session by id and registers the HTTP session as its child. A
	 * null id or an unknown session raises a plain Exception.
	 */
	public static MGESession getEaddMgeSession(String mgeSessionId, HttpSession session) throws Exception {
        MGESession mgeSession = null;
		if (mgeSessionId == null) {
			throw new Exception("Sessão inválida");
		} else {
			mgeSession = ModuleMgr.getSingleton().getMgeSession(mgeSessionId);
			if (mgeSession == null)
				throw new Exception("Gerenciador de sessão não foi iniciado");
			else
				mgeSession.addSessaoFilha(session);
		}
		return mgeSession;
	}

	/**
	 * null gives "0,00" with no prefix. The pattern uses the JVM default locale's separators, so
	 * 1234.5 becomes "R$ 1,234.50" under an English default and "R$ 1.234,50" under pt-BR.
	 */
	public static String getFormatedBigDecimal(BigDecimal valor) {
		if (valor == null)
			return "0,00";
		DecimalFormat decimalFormat = new DecimalFormat("R$ ###,###,##0.00");
		decimalFormat.setCurrency(Currency.getInstance(new Locale("pt", "BR")));
		return decimalFormat.format(valor);
	}

	/**
	 * The property holds a parameter key, not the label itself. A key with a dot after its first
	 * character is read through the MGE front facade; any other key is read through the utils
	 * facade with code zero. The given label is kept when the property is absent or empty, when
	 * the parameter is empty, or when the lookup throws.
	 */
	public static String getLabelFromParameter(PropriedadeControleVO prop, String labelControle) {
		String label = labelControle;
		if (prop != null) {
			String chaveParametroLabel = StringUtils.getEmptyAsNull(prop.getValor());
			if (chaveParametroLabel != null)
				try {
					if (chaveParametroLabel.indexOf(".") > 0) {
						String labelParametro = (String) Facade.getMgeFrontFacade().getMGEParameter(
								StringUtils.getEmptyAsNull(chaveParametroLabel));
						if (labelParametro != null)
							label = labelParametro;
					} else {
						DWFUtilsFacade facade = Facade.getUtilsFacade();
						String labelParametro = StringUtils.getEmptyAsNull((String) facade.getParameter(
								chaveParametroLabel, BigDecimal.ZERO));
						if (labelParametro != null)
							label = labelParametro;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return label;
	}

	/**
	 * Marks the row as selected in the table render that the current session's GridTableRender
	 * holds for the screen.
	 */
	public static void setLinhaCorrenteGrid(String codigoTela, int linha) throws Exception {
		DynamicLog.getLog().info(
				new StringBuilder("setando linha: ").append(linha).append(" tela: ").append(codigoTela).toString());
        GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		grid.getTableRender(codigoTela).setSelectedRow(linha);
	}

	public static void setLinhaCorrenteGrid(String codigoTela, String idLinha) throws Exception {
		int linha = -1;
		// The row number is the text after the last underscore: "grid_7" gives 7 and null gives
		// -1. With no underscore the whole string is parsed, and a non-numeric suffix throws
		// NumberFormatException.
		if (idLinha != null)
			linha = Integer.parseInt(idLinha.substring(idLinha.lastIndexOf("_") + 1));
		setLinhaCorrenteGrid(codigoTela, linha);
	}

	/**
	 * Converts a mask parameter into the form used here. For example, "999\.99;0" goes through
	 * "999 .99;0", "999.99;0", "###.##;0" and "###.##" to "{i,e,0}###.##". An empty name, an empty
	 * parameter or a failed lookup yields "".
	 */
	public static String getMaskHierarquia(String maskName) {
		String mask = "";
		maskName = StringUtils.getEmptyAsNull(maskName);
		if (maskName != null)
			try {
				DWFUtilsFacade facade = Facade.getUtilsFacade();
				String maskParam = StringUtils.getEmptyAsNull((String) facade.getParameter(maskName,
						BigDecimalUtil.ZERO_VALUE));
				if (maskParam != null) {
					// Backslashes become spaces and then every space is dropped, so blanks already
					// in the parameter vanish too.
					mask = maskParam.replace('\\', ' ');
					mask = mask.replaceAll(" ", "");
					mask = mask.replaceAll("9", "#");
					mask = mask.replaceAll(";0", "");
					mask = new StringBuilder("{i,e,0}").append(mask).toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return mask;
	}

	/**
	 * Synchronized on the DynamicUtil class, so calls run one at a time. Returns the name of the
	 * root instance of the screen structure cached under the control's number, or "" when there is
	 * no root instance.
	 */
	public synchronized static String getNomeInstancia(ControleTelaVO controleTelaVO) throws Exception {
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		TelaBean telaBean = screenSessionCache.getTelaBean(controleTelaVO.getNumero());
		InstanciaVO instanciaVO = telaBean.getEstruturaControle().getInstRootVO();
		if (instanciaVO == null)
			return "";
		else
			return instanciaVO.getNome();
	}

	/**
	 * Both overloads read a system parameter through the DWF facade of the current session; the
	 * second also passes a user code.
	 */
	public static Object getParameter(String name) throws Exception {
		DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		return facade.getMGEParameter(name);
	}
	
	public static Object getParameter(String name, BigDecimal codusu ) throws Exception {
		DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		return facade.getMGEParameter(name, codusu );
	}

	public static AuthenticationInfo getUsuarioLogado() throws Exception {
		MGEFrontFacade frontFacade = Facade.getMgeFrontFacade();
		return frontFacade.getAuthenticationInfo();
	}

	/**
	 * Both version getters turn a missing system property into "", so callers can print the value
	 * directly.
	 */
	public static String getVersionDate() {
		String date = SystemProperties.asString("data");
		if (date != null)
			return date;
		else
			return "";
	}

	public static String getVersionID() {
		String versionId = SystemProperties.asString("versao");
		if (versionId == null)
			return "";
		else
			return versionId;
	}

	/**
	 * Returns the element at position linha by walking the iterator: linha 2 skips two elements
	 * and returns the third. Unless linha is 0, it must be below the collection size or an
	 * IllegalArgumentException is thrown. linha 0 is taken directly, so an empty collection makes
	 * the iterator throw NoSuchElementException.
	 */
	public static DynamicVO getVoCollection(Collection dados, int linha) {
		if (linha == 0) {
			return (DynamicVO) dados.iterator().next();
		} else {
			int fimWhile = linha - 1;
			if (fimWhile >= dados.size() - 1)
				throw new IllegalArgumentException("Número de linha maior que linhas do grid");
			Iterator iter = dados.iterator();
			for (int i = 0; i <= fimWhile; i++)
				iter.next();

			return (DynamicVO) iter.next();
		}
	}

	/**
	 * Builds "ctx-<screen>-<control>"; screen 10 and control 5 give "ctx-10-5".
	 */
	public static String criaNomeCampoContexto(BigDecimal codigoTela, BigDecimal numControle) {
		StringBuffer buf = new StringBuffer();
		buf.append("ctx-").append(codigoTela.toString()).append("-").append(numControle.toString());
		return buf.toString();
	}

	/**
	 * Builds "c-<screen>_<control>"; screen 10 and control 5 give "c-10_5".
	 */
	public static String criaNomeCampoJs(BigDecimal codigoTela, BigDecimal codigoControle) {
		StringBuffer js = new StringBuffer();
		js.append("c");
		js.append("-");
		js.append(codigoTela.toString()).append("_").append(codigoControle.toString());
		return js.toString().trim();
	}

	/**
	 * Uses the same "fil_" prefix as CAMPO_FILTRO_PREFIX; null is never a filter field.
	 */
	public static boolean ehCampoFiltro(String nomeCampo) {
		if (nomeCampo != null)
			return nomeCampo.startsWith("fil_");
		return false;
	}

	/**
	 * Only the presence of the property counts; its value is not inspected.
	 */
	public static boolean ehDataBindExpression(ControleTelaVO controleTelaVo) {
		PropriedadeControleVO prop = null;
		prop = controleTelaVo.getPropriedades("dataBindExpression");
		if (prop != null)
			return true;
		else
			return false;
	}

	/**
	 * True only when the virtualDatasource value is exactly "true", compared with case.
	 */
	public static boolean ehGridVirtual(ControleTelaVO controleTelaVOGrid) {
		PropriedadeControleVO prop = null;
		prop = controleTelaVOGrid.getPropriedades("virtualDatasource");
		if (prop != null && "true".equals(prop.getValor()))
			return true;
		else
			return false;
	}

	/**
	 * Verifica se o campo será um PainelPropriedade, de acordo com a propriedade contextPanel.
	 * 
	 * @param controleTelaVO
	 *            ControleTelaVO
	 * @param tipoControle
	 *            String
	 * @return boolean
	 */
	public static boolean ehPainelPropriedade(ControleTelaVO controleTelaVO, String tipoControle) {
		// Only controls of type PL are checked, and the contextPanel value is compared ignoring
		// case.
		if ("PL".equals(tipoControle)) {
			PropriedadeControleVO propVo = controleTelaVO.getPropriedades("contextPanel");
			if (propVo != null && propVo.getValor().equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes compact XML with no declaration in ISO-8859-1. It then turns &lt; and &gt; back into
	 * < and >, so markup held in text is emitted as is, and "&amp;nbsp;" becomes a plain space.
	 */
	public static String elementWriter(Element el) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
        ExtendedXmlOutputter outter = new ExtendedXmlOutputter();
		Format format = Format.getCompactFormat();
		format.setOmitDeclaration(true);
		format.setEncoding("ISO-8859-1");
		outter.setFormat(format);
		outter.output(el, bout);
		// Decoding with the same charset the outputter encoded with maps each byte back to its
		// original character.
		StringBuffer buf = new StringBuffer(bout.toString("ISO-8859-1"));
		StringUtils.replaceString("&lt;", "<", buf, true);
		StringUtils.replaceString("&gt;", ">", buf, true);
		StringUtils.replaceString("&amp;nbsp;", " ", buf, true);
		return buf.toString();
	}

	/**
	 * Método utilizado para carregar um campo entidade.
	 * 
	 * @param vo
	 *            Instancia da entidade a ser carregada
	 * @param chaves
	 *            Chaves para a busca
	 * @return Object
	 */
	public static Object loadEntyti(ControleTelaVO vo, Map chaves) {
		Object ret = null;
		try {
			DWFCRUDFacade crud = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
			CampoTelaVO campoTelaVO = (CampoTelaVO) vo.getSubControle();
			DynamicLog.getLog().info(new StringBuilder("campo: ").append(campoTelaVO.getCampoApresentacao().getNome()).toString());
			DynamicVO dynamicVO = (DynamicVO) crud.loadEntity(campoTelaVO.getInstanciaApresentacao().getNumero(), chaves);
			String nomeCampo = campoTelaVO.getCampoApresentacao().getNome();
			ret = dynamicVO.getProperty(nomeCampo);

		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Método utilizado para redirecionar para a página de login.
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @throws ServletException
	 */
	public static void redirectToLogin(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		// An IOException while redirecting is only printed, so the caller is not told that the
		// redirect failed.
		try {
			response.sendRedirect("/mge/gotoLogin.html");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grava no HttpSession a lista de campos disponíveis para o usuário para a tela informada.
	 * 
	 * @param codigoTela
	 * @param session
	 */
	public static void saveSessionAvailableFieldsFilter(BigDecimal codigoTela, HttpSession session) throws Exception {
		// Stores the screen's entity tree node under the "availableFieldsFilter" session
		// attribute, replacing any earlier value.
		session.setAttribute("availableFieldsFilter", Facade.getFiltroTelaFacade(session).getEntityTreeNode(codigoTela));
	}

	public static boolean verificaFacade(HttpServletRequest request, HttpServletResponse response,
			ServletContext context) throws ServletException {
		// When the CRUD facade is not initialized, the request is forwarded to the login page and
		// false tells the caller to stop. A failed forward is wrapped in ServletException.
		if (!Facade.testInitCrudFacade()) {
			RequestDispatcher rd = context.getRequestDispatcher("/gotoLogin.html");
			try {
				rd.forward(request, response);
				return false;
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
		return true;
	}

	public static String getDisplayPath(ControleTelaVO controleTelaVO) {
		// Returns null when displayPath is absent or empty.
		PropriedadeControleVO propDisplayPath = controleTelaVO.getPropriedades("displayPath");
		return (propDisplayPath != null) ? StringUtils.getEmptyAsNull(propDisplayPath.getValor()) : null;
	}

}
