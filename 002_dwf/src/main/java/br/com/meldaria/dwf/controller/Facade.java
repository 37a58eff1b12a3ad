package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;
import br.com.meldaria.modelcore.facades.DWFTableDSFacade;
import br.com.meldaria.modelcore.facades.DWFTableDSFacadeHome;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacadeHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacadeHome;
import br.com.meldaria.modelcore.facades.MGEReportFacade;
import br.com.meldaria.modelcore.facades.MGEReportFacadeHome;
import br.com.meldaria.modelcore.facades.MGEUtilsFacade;
import br.com.meldaria.modelcore.facades.MGEUtilsFacadeHome;

import com.meldaria.util.ServiceLocator;

import javax.ejb.EJBObject;
import javax.servlet.http.HttpSession;

/**
 * Most getters here create their facade on first use and keep it in the HttpSession under the
 * constant shown. Later calls in the same session reuse it.
 */
public class Facade {
	/**
	 * Id constante para manter o facade da aplicação na sessão.
	 */
	public final static String MANUTENCAO_FACADE_SESSION = "manutencaoFacade";
	public final static String UTILS_FACADE_SESSION = "UtilsFacade";
	public final static String TELA_FACADE_SESSION = "telaFacade";
	public final static String CRUD_FACADE_SESSION = "CRUDFacade";
	public final static String MGE_FRONT_FACADE_SESSION = "MGEFrontFacade";
	public final static String MD_FACADE_SESSION = "MDFacade";
	public final static String FILTRO_TELA_FACADE_SESSION = "FiltroTelaFacade";	
	
	public static final String DYNAMIC_TABLE_FACADE = "DynamicTalbeDSFacade";
	public static final String MGE_REPORT_FACADE = "MGEReportFacade";
	public static final String MGE_UTILS_FACADE = "MGEUtilsFacade";

	/**
	 * Facade para recursos de incluir, excluir, atualizar e recuperar registros das entidade.
	 * @return facade DWFCRUDFacade.
	 */
	public static DWFCRUDFacade getCrudEntityFacade(HttpSession session) throws Exception{
		// DWFCRUDFacade, DWFFilterFacade, DWFFacade and MGEReportFacade are obtained from the
		// session's MGEFrontFacade. That facade must already be registered by initMgeFrontFacade.
		DWFCRUDFacade facade = (DWFCRUDFacade) session.getAttribute(Facade.CRUD_FACADE_SESSION);
		if (facade == null) {
			facade = initCRUDE();
			session.setAttribute(Facade.CRUD_FACADE_SESSION, facade);
		}
		return facade;
	}
	
	/**
	 * Retorna facade de tabelas dinâmicas da aplicação.
	 * Facade para recursos de incluir, excluir, atualizar e recuperar registros de tabelas dinâmicas.
	 * @return DWFTableDSFacade facade de tabelas dinâmicas
	 */
	public static DWFTableDSFacade getDynamicTableDSFacade(HttpSession session) throws Exception{
		DWFTableDSFacade facade = (DWFTableDSFacade) session.getAttribute(Facade.DYNAMIC_TABLE_FACADE);
		if (facade == null) {
			facade = initDynamicTableDSFacade();
			session.setAttribute(Facade.DYNAMIC_TABLE_FACADE, facade);
		}
		return facade;
	}
	
	public static DWFFilterFacade getFiltroTelaFacade(HttpSession session) throws Exception{
		DWFFilterFacade facade = (DWFFilterFacade) session.getAttribute(Facade.FILTRO_TELA_FACADE_SESSION);
		if (facade == null) {
			facade = initFiltroTelaFacade();
			session.setAttribute(Facade.FILTRO_TELA_FACADE_SESSION, facade);
		}
		return facade;
	}
	
	public static DWFUtilsFacade getMDFacade(HttpSession session) throws Exception{
		// This uses the same JNDI name as getUtilsFacade but is cached under a different session
		// key, so a session may hold two separate instances.
		DWFUtilsFacade facade = (DWFUtilsFacade) session.getAttribute(Facade.MD_FACADE_SESSION);
		if (facade == null) {
			facade = initMDFacade();
			session.setAttribute(Facade.MD_FACADE_SESSION, facade);
		}
		return facade;
	}	
	
	/**
	 * Facade para recursos de relatórios.
	 * 
	 * @return facade MGEReportFacade
	 * @throws Exception
	 */
	public static MGEReportFacade getMGEReportFacade()  throws Exception {
		// Uses the session from ThreadLocalWrapper, which must have been set for the current
		// request.
		return getMGEReportFacade(ThreadLocalWrapper.getSession());
	}
	
	/**
	 * Facade para recursos de relatórios.
	 * 
	 * @param session - Sessão atual da aplicação
	 * @return facade MGEReportFacade
	 * @throws Exception
	 */
	public static MGEReportFacade getMGEReportFacade(HttpSession session)  throws Exception {
		MGEReportFacade facade = (MGEReportFacade) session.getAttribute(Facade.MGE_REPORT_FACADE);
		if (facade == null) {
			facade = initMGEReportFacade();
			session.setAttribute(Facade.MGE_REPORT_FACADE, facade);
		}
		return facade;
	}
	
	/**
	 * Facade para recursos utilitários da aplicação.
	 * 
	 * @return facade MGEUtilsFacade
	 * @throws Exception
	 */
	public static MGEUtilsFacade getMGEUtilsFacade()  throws Exception {
		// Not cached: every call looks up the home and creates a new bean.
		MGEUtilsFacadeHome home = (MGEUtilsFacadeHome) ServiceLocator.getHome("mge/servico/ejb/session/MGEUtilsFacade", MGEUtilsFacadeHome.class);
		return home.create();
	}		
	
	/**
	 * Facade para manipulação dos modulos da sessão e de controle da sessão.
	 * 
	 * Obtém o MGEFrontFacade da sessão, MGEFrontFacade deve estar previamente registrado.
	 * 
	 * @return MGEFrontFacade
	 * @throws Exception - Dispara exception caso o MGEFrontFacade não esteja criado para a sessão.
	 */
	public static MGEFrontFacade getMgeFrontFacade( HttpSession session ) throws Exception{
		// This facade is never created here. A missing entry means no login has registered one for
		// this session, and an Exception is thrown.
		MGEFrontFacade facade = (MGEFrontFacade) session.getAttribute(Facade.MGE_FRONT_FACADE_SESSION);
		if (facade == null) {
			throw new Exception( "Facade não iniciado." );
		}
		return facade;
	}	

	/**
	 * Facade para manipulação dos modulos da sessão e de controle da sessão.
	 * 
	 * Obtém o MGEFrontFacade da sessão, MGEFrontFacade deve estar previamente registrado.
	 * 
	 * @return MGEFrontFacade
	 * @throws Exception - Dispara exception caso o MGEFrontFacade não esteja criado para a sessão.
	 */
	public static MGEFrontFacade getMgeFrontFacade() throws Exception{
		return getMgeFrontFacade( ThreadLocalWrapper.getSession() );
	}
	
	/**
	 * Facade da tela.
	 * Facade para recursos de manipulação e acesso a tela (MDTABELAS, MDCAMPOS, etc.)
	 * @return facade DWFFacade.
	 */
	public static DWFFacade getTelaFacade(HttpSession session) throws Exception{
		DWFFacade telaFacade = (DWFFacade) session.getAttribute(Facade.TELA_FACADE_SESSION);
		if (telaFacade == null) {
			telaFacade = initTelaFacade();
			session.setAttribute(Facade.TELA_FACADE_SESSION, telaFacade);
		}
		return telaFacade;
	}
	
	/**
	 * Facade para recursos uteis.
	 * @return facade DWFUtilsFacade.
	 */
	public static DWFUtilsFacade getUtilsFacade() throws Exception{
		// The session comes from ThreadLocalWrapper, unlike the getters that take an HttpSession
		// parameter.
		HttpSession session = ThreadLocalWrapper.getSession();
		DWFUtilsFacade facade = (DWFUtilsFacade) session.getAttribute(Facade.UTILS_FACADE_SESSION);
		if (facade == null) {
			facade = initUtilsFacade();
			session.setAttribute(Facade.UTILS_FACADE_SESSION, facade);
		}
		return facade;
	}
	
	/**
	 * Faz uma chamada ao facade, através da home, e retorna a tela onde pode persistir entidades.
	 * @return
	 * @throws Exception 
	 */
	public static DWFCRUDFacade initCRUDE() throws Exception {
		return (DWFCRUDFacade) getMgeFrontFacade().getDWFCrudFacade();
	}
	
	/**
	 * Retorna facade de tabelas dinâmicas
	 * @return facade de tabelas dinâmicas
	 */
	public static DWFTableDSFacade initDynamicTableDSFacade() throws Exception{
		DWFTableDSFacadeHome home = (DWFTableDSFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DynTableDSFacade", DWFTableDSFacadeHome.class);
		return home.create();
	}
	
	/**
	 * Faz uma chamada ao facade, através da home, e retorna a tela onde pode persistir filtro de tela.
	 * @return
	 * @throws Exception 
	 */
	public static DWFFilterFacade initFiltroTelaFacade() throws Exception {
		return (DWFFilterFacade) getMgeFrontFacade().getDWFFilterFacade();
	}
	
	public static DWFUtilsFacade initMDFacade() throws Exception{
		DWFUtilsFacadeHome mdHome = (DWFUtilsFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DWFUtilsFacade", DWFUtilsFacadeHome.class);
		return mdHome.create();
	}
	
	/**
	 * Inicia facade de relatórios mge.
	 * 
	 * @return MGEReportFacade
	 * @throws Exception
	 */
	public static MGEReportFacade initMGEReportFacade()  throws Exception {		
		return (MGEReportFacade) getMgeFrontFacade().getModuleFacade( MGEReportFacadeHome.class );
	}	
		
	/**
	 * Inicia um MGEFrontFacade para a sessão e retorna o mesmo.<br>
	 * Esta método deve ser chamado apenas uma vez, o facade deve estar disponibilizado na sessão.<br>
	 * 
	 * @param user
	 * @param sen
	 * @param hostName
	 * @param ip - Terminal de acesso 
	 * @return MGEFrontFacade
	 * @throws Exception
	 */		
	public static MGEFrontFacade initMgeFrontFacade(String user, String sen, String hostName, String ip) throws Exception {
		// Defaults validarSenha to true.
		return initMgeFrontFacade(user, sen, hostName, ip, true);
	}
	
	public static MGEFrontFacade initMgeFrontFacade(String user, String sen, String host, String ip, boolean validarSenha ) throws Exception {
    	MGEFrontFacadeHome home = (MGEFrontFacadeHome)ServiceLocator.getHome("mge/modelcore/ejb/session/MGEFrontFacade", MGEFrontFacadeHome.class);
    	// Reads the userAgent stored in the session and passes it to create.
    	String userAgent = (String)ThreadLocalWrapper.getSession().getAttribute("userAgent");
        MGEFrontFacade facade = home.create(user, sen, host, ip, validarSenha, userAgent);
		facade.setDadosUltimoAcesso(user, sen );
		// The facade is stored in the session so getMgeFrontFacade and the init methods that
		// depend on it can find it.
		ThreadLocalWrapper.getSession().setAttribute(MGE_FRONT_FACADE_SESSION, facade);
		return facade;
	}
	
	/**
	 * Faz uma chamada ao facade, através da home, e retorna a tela de manutenção.
	 * @return
	 * @throws Exception 
	 */
	public static DWFFacade initTelaFacade() throws Exception {
		return (DWFFacade) getMgeFrontFacade().getDWFFacade();
	}
	
	/**
	 * Faz uma chamada ao facade, através da home, e retorna a tela de recursos uteis.
	 * @return
	 * @throws Exception 
	 */
	public static DWFUtilsFacade initUtilsFacade() throws Exception {
		DWFUtilsFacadeHome mdHome = (DWFUtilsFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DWFUtilsFacade", DWFUtilsFacadeHome.class);
		return mdHome.create();
	}

	/**
	 * Remove o facade que está atualmente na sessão.
	 */
    public static void releaseFacade() {
    	// When no front facade is registered, getMgeFrontFacade throws and the exception is
    	// ignored. Only the bean is removed; the session attribute is not cleared here.
    	try{
    		MGEFrontFacade facade = getMgeFrontFacade();
    		if (null != facade ){
        		facade.remove();
    		}
		}catch (Exception e) {
    		//não possui facade. pode acontecer
		}
    }
    
    public static void removeEJB(EJBObject o ) {
    	// A null object is ignored, and any exception from remove is discarded.
    	try{
    		if (null != o ){
    			o.remove();
    		}
		}catch (Exception e) {
		}
    }

	/**
	 * Reports only whether an MGEFrontFacade is registered in the current session. Nothing is
	 * created.
	 */
	public static boolean testInitCrudFacade() {
		try{
			getMgeFrontFacade();
			return true;
		}catch (Exception e) {
			return false;
		}
	}	
}
