/*
 * Keeps, per HTTP session, a cache from screen code to its ApplicationBean. getInstance reads this
 * object from the session returned by ThreadLocalWrapper.getSession under a fixed attribute name,
 * creating and storing it on first use. addScreen must run before the other per-screen methods,
 * because getScreen throws for a code that is not cached. The add and set methods only find the
 * cached screen and delegate to it. addScreen, clearCache and removeCache lock the map; reads and
 * printAll do not.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Guarda as estruturas estáticas para processar a tela dinâmica.
 */
public class ApplicationConext implements Serializable {
    /**
     * Tela por código
     */
	private Map appCache = new HashMap();
	/**
	 * Instância guardada em sessão para não perder tais dados.
	 */
	private static ApplicationConext applicationConext;

	/**
	 * Session attribute under which the context is stored.
	 */
	private final static String NOME_SESSION = "ApplicationConext";

	public static ApplicationConext getInstance() {
		final HttpSession session = ThreadLocalWrapper.getSession();
		ApplicationConext instance = (ApplicationConext) session.getAttribute(NOME_SESSION);
		if ( instance == null ) {
			instance = new ApplicationConext();
			session.setAttribute(NOME_SESSION, instance);
		}
		// Each call also records the instance in the static field, so that field holds the context
		// of whichever session called last.
		applicationConext = instance;
		return instance;
	}

	/**
	 * Inseri manualmente o controle TreeView, pois ele não vem junto à requisicao normal ao Banco de Dados.
	 * 
	 * @param codigoTela
	 * @param controleTelaVO
	 * @throws Exception
	 */
	public void setControleTreeView(final BigDecimal codigoTela, final ControleTelaVO controleTelaVO) throws Exception {
		// Throws if addScreen has not yet run for this code.
		final ApplicationBean applicationBean = getScreen(codigoTela);
		applicationBean.setControleTelaVoTreeView(controleTelaVO);
	}

	/**
	 * Verifica se a tela está carregada(inicializada).
	 * 
	 * @param codigoTela
	 * @return
	 */
	public boolean isInitializedScreen(final BigDecimal codigoTela) {
		// True from addScreen until removeCache or clearCache removes the code.
		return this.appCache.containsKey(codigoTela);
	}

	public ApplicationBean getScreen(final BigDecimal codigoTela) throws Exception {
		final ApplicationBean applicationBean = (ApplicationBean) this.appCache.get(codigoTela);
		if ( applicationBean == null ) throw new Exception("Tela não carregada.");
		return applicationBean;
	}

	/**
	 * Shortcut that resolves the current session's context first.
	 */
	public static ApplicationBean getScreenStatic(final BigDecimal codigoTela) throws Exception {
		final ApplicationConext appContext = getInstance();
		return appContext.getScreen(codigoTela);
	}

	public void addAction(final BigDecimal codigoTela, final EventoControleVO eventoControleVO) throws Exception {
		final ApplicationBean applicationBean = getScreen(codigoTela);
		applicationBean.addAction(eventoControleVO);
	}

	public void addField(final BigDecimal codigoTela, final ControleTelaVO controleTelaVO) throws Exception {
		final ApplicationBean applicationBean = getScreen(codigoTela);
		applicationBean.addField(controleTelaVO);
	}

	public void addFieldFiltro(final BigDecimal codigoTela, final ControleTelaVO controleTelaVO) throws Exception {
		final ApplicationBean applicationBean = getScreen(codigoTela);
		applicationBean.addFieldFiltro(controleTelaVO);
	}

	public void addGrid(final BigDecimal codigoTela, final ControleTelaVO controleTelaVO, final BigDecimal numInstancia)
			throws Exception {
		final ApplicationBean applicationBean = getScreen(codigoTela);
		applicationBean.addGrid(controleTelaVO, numInstancia);
	}

	/**
	 * Keyed by the control's number. An existing entry for the same number is replaced by a new,
	 * empty ApplicationBean, which discards everything added to the old one.
	 */
	public ApplicationBean addScreen(final ControleTelaVO controleTelaVO) {
		final ApplicationBean applicationBean = new ApplicationBean(controleTelaVO);
		synchronized (this.appCache) {
			this.appCache.put(controleTelaVO.getNumero(), applicationBean);
		}
		DynamicLog.getLog().info("add Tela: " + controleTelaVO.getNumero());
		return applicationBean;
	}

	public void clearCache() {
		synchronized (this.appCache) {
			this.appCache.clear();
		}
	}

	public void printAll() {
		for (final Iterator iter = this.appCache.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry element = (Map.Entry) iter.next();
			final ApplicationBean ap = (ApplicationBean) element.getValue();
			ap.printAll();
		}

	}

	public void removeCache(final BigDecimal codigoTela) {
		synchronized (this.appCache) {
			this.appCache.remove(codigoTela);
		}
	}

	public void setControleVOPropriedades(final BigDecimal codigoTela, final ControleTelaVO controleTelaVO) throws Exception {
		final ApplicationBean applicationBean = getScreen(codigoTela);
		// Goes through setControleTelaVoPropriedade, which sets the same field as
		// setControleTelaVOPropriedades.
		applicationBean.setControleTelaVoPropriedade(controleTelaVO);
	}

}
