/*
 * Caches the ApplicationBean of each loaded screen, keyed by screen code, in a single object
 * stored as an attribute of the current HTTP session. addScreen must run for a screen before the
 * other per-screen methods, because those fetch the bean through getScreen, which throws when it
 * is absent. Access to the cache map is synchronized on the map itself; the beans handed out are
 * not covered by that lock.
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

public class ApplicationConext implements Serializable {
  /**
   * Screen code to ApplicationBean; each method here guards it with the map's own monitor.
   */
  private Map appCache = new HashMap();

  private static final String NOME_SESSION = "ApplicationConext";

  // uma instancia por sessao http
  public static ApplicationConext getInstance() {
    // The session comes from the thread-local wrapper, so this must run on a thread bound to a
    // request. The first call in a session creates the instance and stores it.
    HttpSession session = ThreadLocalWrapper.getSession();
    ApplicationConext applicationConext = (ApplicationConext) session.getAttribute(NOME_SESSION);

    if (applicationConext == null) {
      applicationConext = new ApplicationConext();
      session.setAttribute(NOME_SESSION, applicationConext);
    }

    return applicationConext;
  }

  public void setControleTreeView(BigDecimal codigoTela, ControleTelaVO controleTelaVO) throws Exception {
    ApplicationBean applicationBean = this.getScreen(codigoTela);

    applicationBean.setControleTelaVoTreeView(controleTelaVO);
  }

  public boolean isInitializedScreen(BigDecimal codigoTela) {
    synchronized (appCache) {
      return appCache.containsKey(codigoTela);
    }
  }

  public ApplicationBean getScreen(BigDecimal codigoTela) throws Exception {
    ApplicationBean applicationBean;
    // Only the lookup holds the lock; the not-loaded check runs outside it.
    synchronized (appCache) {
      applicationBean = (ApplicationBean) appCache.get(codigoTela);
    }

    if (applicationBean == null) {
      // A screen that was never added, or was removed by removeCache or clearCache, fails here
      // with this message.
      throw new Exception("Tela não carregada.");
    }

    return applicationBean;
  }

  public static ApplicationBean getScreenStatic(BigDecimal codigoTela) throws Exception {
    ApplicationConext appContext = ApplicationConext.getInstance();

    return appContext.getScreen(codigoTela);
  }

  public void addAction(BigDecimal codigoTela, EventoControleVO eventoControleVO) throws Exception {
    ApplicationBean applicationBean = this.getScreen(codigoTela);

    applicationBean.addAction(eventoControleVO);
  }

  public void addField(BigDecimal codigoTela, ControleTelaVO controleTelaVO) throws Exception {
    ApplicationBean applicationBean = this.getScreen(codigoTela);

    applicationBean.addField(controleTelaVO);
  }

  public void addFieldFiltro(BigDecimal codigoTela, ControleTelaVO controleTelaVO) throws Exception {
    ApplicationBean applicationBean = this.getScreen(codigoTela);

    applicationBean.addFieldFiltro(controleTelaVO);
  }

  public void addGrid(BigDecimal codigoTela, ControleTelaVO controleTelaVO, BigDecimal numInstancia) throws Exception {
    ApplicationBean applicationBean = this.getScreen(codigoTela);

    applicationBean.addGrid(controleTelaVO, numInstancia);
  }

  public ApplicationBean addScreen(ControleTelaVO controleTelaVO) {
    // Always creates a new bean, which replaces any existing bean for the same screen number.
    ApplicationBean applicationBean = new ApplicationBean(controleTelaVO);

    synchronized (appCache) {
      appCache.put(controleTelaVO.getNumero(), applicationBean);
    }
    DynamicLog.getLog().info(new StringBuilder().append("add Tela: ").append(controleTelaVO.getNumero()).toString());

    return applicationBean;
  }

  public void clearCache() {
    synchronized (appCache) {
      appCache.clear();
    }
  }

  public void printAll() {
    synchronized (appCache) {
      // The lock is held while every cached screen is logged, so other cache calls wait until
      // logging finishes.
      for (Iterator iter = appCache.entrySet().iterator(); iter.hasNext();) {
        Map.Entry element = (Map.Entry) iter.next();
        ApplicationBean ap = (ApplicationBean) element.getValue();
        ap.printAll();
      }
    }
  }

  public void removeCache(BigDecimal codigoTela) {
    synchronized (appCache) {
      appCache.remove(codigoTela);
    }
  }

  public void setControleVOPropriedades(BigDecimal codigoTela, ControleTelaVO controleTelaVO) throws Exception {
    ApplicationBean applicationBean = this.getScreen(codigoTela);

    applicationBean.setControleTelaVoPropriedade(controleTelaVO);
  }
}
