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

public class DynamicUtil {
	/**
	 * Campos de filtro utilizado na tela.
	 */
	public static final String CAMPO_FILTRO_PREFIX ="fil_";
	
	/**
	 * The result is keyed by each FieldConfig's control number.
	 */
	public static Map getConfigCampos(BigDecimal codigoTela) throws Exception{
		
		DWFFacade dwfFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());

		Collection campos = dwfFacade.getConfiguracaoCampos(codigoTela, false);
		return ReflectUtils.buildMapFromCollection(campos, new ReflectUtils.KeyBuilder() {
			
			public Object build(Object item) {
				return ((FieldConfig)item).getNumeroControle();
			}
		});
		
	}

	/**
	 * A missing or blank dataType value is treated as absent and throws.
	 */
	public static String getDataTypeBindExpression(ControleTelaVO controleTelaVo){
		PropriedadeControleVO prop = null;
		prop = controleTelaVo.getPropriedades("dataType");
		if(prop != null && (StringUtils.getEmptyAsNull(prop.getValor())!= null))
			return prop.getValor();
		else
			throw new IllegalStateException("Não foi encontrado tipo para este campo: "+controleTelaVo.getNumero());
	}
	
	
	/**
	 * Obtem uma sess&atilde;o do MGE atrav&eacute;s do ModuleMgr
	 * @param mgeSessionId
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static MGESession getEaddMgeSession(String mgeSessionId, HttpSession session) throws Exception {
		// Registers the HTTP session as a child of the MGE session, which must already exist in
		// ModuleMgr.
		MGESession mgeSession = null;
				
		if(mgeSessionId==null){
			throw new Exception("Sessão inválida");
		}

		mgeSession = ModuleMgr.getSingleton().getMgeSession(mgeSessionId);
		
		if(mgeSession==null){
			throw new Exception("Gerenciador de sessão não foi iniciado");
		}
		
		mgeSession.addSessaoFilha(session);
		
		return mgeSession;
	}
	
	/**
	 * Retorna o valor formatado do {@link BigDecimal} para montetario
	 * @param valor
	 * @return
	 */
	public static String getFormatedBigDecimal(BigDecimal valor) {
		// A null value gives "0,00" without the "R$ " prefix that every other value gets.
		if (valor == null){
			return "0,00";
		}
		// The pattern has no currency placeholder, so separators follow the JVM default locale.
		// For example, 1234.5 prints "R$ 1.234,50" under pt_BR.
		DecimalFormat decimalFormat = new DecimalFormat("R$ ###,###,##0.00");
		decimalFormat.setCurrency(java.util.Currency.getInstance(new Locale("pt", "BR")));
		return decimalFormat.format(valor);
	}

	/**
	 * <pre>
	 * Obtertem do par&acirc;metro o valor do label.
	 * Aceita tamb&eacute;m MGEParameter(COLUNA.TABELA)
	 * </pre>
	 * @param prop
	 * @param labelControle
	 * @return
	 */
	public static String getLabelFromParameter(PropriedadeControleVO prop, String labelControle) {
		// Falls back to labelControle when the key is blank, the parameter is empty, or the lookup
		// throws.
		String label = labelControle;
		if(prop!=null){
			String chaveParametroLabel = StringUtils.getEmptyAsNull(prop.getValor());
			if(chaveParametroLabel!=null){
				try {
					// Chave no formato COLUNA.TABELA: busca como MGEParameter
					if (chaveParametroLabel.indexOf(".")>0) {
						String labelParametro = (String) Facade.getMgeFrontFacade().getMGEParameter(StringUtils.getEmptyAsNull(chaveParametroLabel));
						if (labelParametro!=null) {							
							label = labelParametro;	
						}						
					} else {
					DWFUtilsFacade facade = Facade.getUtilsFacade();
					// Looked up with user code 0.
					String labelParametro = StringUtils.getEmptyAsNull((String)facade.getParameter(chaveParametroLabel, BigDecimal.ZERO));
						if(labelParametro!=null) {					
							label = labelParametro;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return label;
	}

	/**
	 * @param codigoTela
	 * @param linha
	 * @throws Exception 
	 */
	public static void setLinhaCorrenteGrid(String codigoTela,int linha) throws Exception {
		DynamicLog.getLog().info("setando linha: "+linha+" tela: "+codigoTela);
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		grid.getTableRender(codigoTela).setSelectedRow(linha);
		
	}

	public static void setLinhaCorrenteGrid(String codigoTela,String idLinha) throws Exception {
		// An id like "grid_12" selects row 12. A null id gives -1, and a non-numeric suffix throws
		// NumberFormatException.
		int linha = -1;
		if(idLinha != null)
			linha = Integer.parseInt(idLinha.substring(idLinha.lastIndexOf("_")+1));
		
		setLinhaCorrenteGrid(codigoTela,linha);
		
	}

	
	/**
	 * Verifica o valor no prametro de acordo com o nome informado e 
     * cria mascara com o valor obtido.
	 * 
	 * @param maskName
	 * @return
	 */
	public static String getMaskHierarquia(String maskName) {
		// Stays "" when the name or the parameter is blank, or the lookup fails.
		String mask = "";
		maskName = StringUtils.getEmptyAsNull(maskName);
		if (maskName != null) {
			try {
				DWFUtilsFacade facade = Facade.getUtilsFacade();
				String maskParam = (String)facade.getParameter(maskName, BigDecimalUtil.ZERO_VALUE);
				maskParam = StringUtils.getEmptyAsNull(maskParam);
				if (maskParam != null) {
					// Example: "99.999;0" becomes "##.###" and then "{i,e,0}##.###". ";0" is
					// dropped only after every 9 has become #, so other zeros are kept.
					mask = maskParam.replace('\\', ' ');
					mask = mask.replaceAll(" ", "");
					mask = mask.replaceAll("9", "#");
					mask = mask.replaceAll(";0", "");
					mask = "{i,e,0}"+mask;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return mask;
	}

	/**
	 * Recupera nome da inst&tacirc;ncia associada ao ControleTela
	 * @param controleTelaVO
	 * @return
	 * @throws Exception
	 */
	public static synchronized String getNomeInstancia(ControleTelaVO controleTelaVO) throws Exception {
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		TelaBean telaBean = screenSessionCache.getTelaBean(controleTelaVO.getNumero());
		InstanciaVO instanciaVO = telaBean.getEstruturaControle().getInstRootVO();
		if (instanciaVO==null) {
			return "";
		}
		return instanciaVO.getNome();
	}

	/**
	 * Obt&eacute; algum par&acirc;metro
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static Object getParameter(String name) throws Exception {
		DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		return facade.getMGEParameter(name);				
	}

	/**
	 * Obt&eacute; algum par&acirc;metro
	 * @param name
	 * @param codusu
	 * @return
	 * @throws Exception
	 */
	public static Object getParameter(String name, BigDecimal codusu) throws Exception {
		DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		return facade.getMGEParameter(name, codusu);		
	}

	/**
	 * Recupera usu&aulm do contexto
	 * @return
	 * @throws Exception
	 */
	public static AuthenticationInfo getUsuarioLogado() throws Exception {
		MGEFrontFacade frontFacade = Facade.getMgeFrontFacade();
		return frontFacade.getAuthenticationInfo();
	}
	
	/**
	 * Recupera data da vers&atilde;o
	 * @return
	 */
	public static String getVersionDate(){
	    String date = SystemProperties.asString("data");
	    if (date!=null) {
	    	return date;
	    } else {
	    	return "";
	    }
	}

	/**
	 * Recupera n do ID da vers&atilde;o
	 * @return
	 */
	public static String getVersionID() {
		String versionId = SystemProperties.asString("versao");
		if (versionId==null) {
			return "";
		}
		return versionId;
	}

	/**
	 * Recupera o Value Object da linha selecionada do grid
	 * @param dados
	 * @param linha
	 * @return
	 */
	public static DynamicVO getVoCollection(Collection dados, int linha) {
		// linha is zero-based. 0 returns the first VO, and 3 skips three and returns the fourth.
		if(linha == 0)
			return (DynamicVO)dados.iterator().next();
		
		int fimWhile = linha -1;
		
		if(fimWhile >= dados.size() - 1)
			throw new IllegalArgumentException("Número de linha maior que linhas do grid");
		
		Iterator iter = dados.iterator();
		for(int i=0; i <= fimWhile; i++)
			iter.next();
			
		return (DynamicVO) iter.next();
	}
	
	/**
	 * Contoca os parametros fornecidos mont ando uma key para recuperar o valor 
	 * do contexto.
	 * @param codigoTela
	 * @param numControle
	 * @return
	 */
	public static String criaNomeCampoContexto(BigDecimal codigoTela,
			BigDecimal numControle) {
		// Both arguments must be non-null. Screen 10, control 3 gives "ctx-10-3".
		StringBuffer buf = new StringBuffer();
		buf.append("ctx-").
			append(codigoTela.toString()).
			append("-").
			append(numControle.toString());
		return buf.toString();
	}
	
	
	/**
	 * Cria um nome padronizado para um campo. Deve ser único
	 * @param codigoTela
	 * @param codigoControle
	 * @return
	 */
	public static String criaNomeCampoJs(BigDecimal codigoTela, BigDecimal codigoControle){
		// Screen 10, control 3 gives "c-10_3".
		StringBuffer js = new StringBuffer();
		js.append("c");
		js.append("-");
		js.append(codigoTela.toString()).append("_").append(codigoControle.toString());
		return js.toString().trim();
	}
	
	/**
	 * Verifica se o nome do campo come&ccedil;a com {@link DynamicUtil#CAMPO_FILTRO_PREFIX}
	 * 
	 * @param nomeCampo
	 * @return
	 */
	public static boolean ehCampoFiltro(String nomeCampo) {
		if(nomeCampo!=null){
			return nomeCampo.startsWith(CAMPO_FILTRO_PREFIX);
		}
		return false;
	}
	
	public static boolean ehDataBindExpression(ControleTelaVO controleTelaVo){
		PropriedadeControleVO prop = null;
		prop = controleTelaVo.getPropriedades("dataBindExpression");
		if(prop != null)
			return true;
		else
			return false;

	}
	
	public static boolean ehGridVirtual(ControleTelaVO controleTelaVOGrid){
		
		//Tratar grids virtuais.
		PropriedadeControleVO prop = null;
		
		prop = controleTelaVOGrid.getPropriedades("virtualDatasource");
		if(prop != null && "true".equals(prop.getValor())){
			return true;
		}
		
		return false;
	}

	/**
	 * Verifica se é painel de propriedades
	 * 
	 * @param controleTelaVO
	 * @param tipoControle 
	 * @return
	 */
	public static boolean ehPainelPropriedade(ControleTelaVO controleTelaVO, String tipoControle) {
		// Only "PL" controls are checked, and the value comparison ignores case.
		if("PL".equals(tipoControle)){
			PropriedadeControleVO propVo = controleTelaVO.getPropriedades("contextPanel");
			if(propVo!=null && propVo.getValor().equalsIgnoreCase("true"))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Converte o elemento passado para uma {@link String} Apenas utiliza c&oacute;dio
	 * ISO-8859-1
	 * 
	 * @param el
	 * @return
	 * @throws Exception
	 */
	public static String elementWriter(Element el) throws Exception {
		// The output escapes < and >, and the replacements below turn them back into raw markup.
		// "&amp;nbsp;" becomes a plain space.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		ExtendedXmlOutputter outter = new ExtendedXmlOutputter();
		Format format = Format.getCompactFormat();
		format.setOmitDeclaration(true);
		format.setEncoding("ISO-8859-1");
		outter.setFormat(format);
		outter.output(el, bout);
		StringBuffer buf = new StringBuffer(bout.toString("ISO-8859-1"));
		StringUtils.replaceString("&lt;", "<", buf, true);
		StringUtils.replaceString("&gt;", ">", buf, true);
		StringUtils.replaceString("&amp;nbsp;", " ", buf, true);
		return buf.toString();
	}
	
	/**
	 * Any failure yields "", so callers cannot tell an error from an empty field.
	 */
	public static Object loadEntyti(ControleTelaVO vo,Map chaves){
		Object ret = null;
		try{
			DWFCRUDFacade crud = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
			CampoTelaVO campoTelaVO = (CampoTelaVO)vo.getSubControle(); 
			DynamicLog.getLog().info("campo: "+campoTelaVO.getCampoApresentacao().getNome());
			DynamicVO dynamicVO = (DynamicVO) crud.loadEntity(campoTelaVO.getInstanciaApresentacao().getNumero(), chaves);
			String nomeCampo = campoTelaVO.getCampoApresentacao().getNome();
			ret = dynamicVO.getProperty(nomeCampo);
		}catch(Exception e){
			ret="";
		}
		return ret;
		
	}
	
	public static void redirectToLogin(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		try {
			// Absolute path, unlike the context-relative forward in verificaFacade.
			response.sendRedirect("/mge/gotoLogin.html");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Monta a hierarquia de atributos permitida para filtro
	 * 
	 * @param codigoTela
	 * @param session
	 * @throws Exception 
	 */
    public static void saveSessionAvailableFieldsFilter(BigDecimal codigoTela, HttpSession session) throws Exception {
    	session.setAttribute("availableFieldsFilter", Facade.getFiltroTelaFacade(session).getEntityTreeNode(codigoTela));
    }

    
	public static boolean verificaFacade(HttpServletRequest request,
			HttpServletResponse response, ServletContext context) throws ServletException {
		// false means the request was already forwarded to the login page, so the caller must not
		// write a response.
		if(!Facade.testInitCrudFacade()){
				RequestDispatcher rd =  context
					.getRequestDispatcher("/gotoLogin.html");
				try {
					rd.forward(request, response);
					return false;
				} catch (Exception e) {
					throw new ServletException(e);
				}

		}		
		return true;		
	}

	/**
	 * Recupera o valor da propriedade displayPath do controle
	 * @param controleTelaVO
	 * @return
	 */
	public static String getDisplayPath(ControleTelaVO controleTelaVO) {
		PropriedadeControleVO propDisplayPath = controleTelaVO.getPropriedades("displayPath");
		// A blank displayPath is returned as null.
		return propDisplayPath!=null?StringUtils.getEmptyAsNull(propDisplayPath.getValor()):null;
	}


}
