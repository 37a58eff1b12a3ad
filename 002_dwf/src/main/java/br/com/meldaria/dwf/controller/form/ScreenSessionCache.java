/*
 * Keeps, per HTTP session, a map from screen code (a BigDecimal) to the TelaBean built from that
 * screen's EstruturaControle. getInstance finds or creates the cache stored under the
 * "ScreenSessionCache" session attribute. addTela must run for a screen before the lookups,
 * because getTelaBean throws when the code is absent. Every read and write of the map is
 * synchronized on the map itself, so concurrent requests in one session see consistent contents.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.util.EstruturaControle;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ScreenSessionCache implements Serializable {
	private Map telas = new HashMap();
	public static final String NOME_SESSION = "ScreenSessionCache";

	private ScreenSessionCache() {}

	public static ScreenSessionCache getInstance() {
		HttpSession session = ThreadLocalWrapper.getSession();
		// one cache per HTTP session
		ScreenSessionCache screenSessionCache = (ScreenSessionCache) session.getAttribute("ScreenSessionCache");
		if (screenSessionCache == null) {
			screenSessionCache = new ScreenSessionCache();
			session.setAttribute("ScreenSessionCache", screenSessionCache);
		}
		return screenSessionCache;
	}

	public ControleTelaVO getControleTelaVO(String idTela) throws Exception {
		BigDecimal codigoTela = null;
		try {
			// A null or non-numeric id such as "12a" makes BigDecimal throw a RuntimeException,
			// which is turned into a checked Exception; note "12" and "12.0" are different keys,
			// since BigDecimal equality compares scale.
			codigoTela = new BigDecimal(idTela);
		} catch (RuntimeException e) {
			throw new Exception("Código da tela inválido ou não informado");
		}

		TelaBean telaBean = getTelaBean(codigoTela);
		if (telaBean == null) {
			throw new Exception("Tela não encontrada.");
		}
		// The result is the main control of the cached structure, not a fresh load.
		return telaBean.getEstruturaControle().getControlePrincipal();
	}

	public Map getPathScreen(BigDecimal codigoTela) throws Exception {
		TelaBean telaBean = getTelaBean(codigoTela);
		return telaBean.getPaths();
	}

	public TelaBean getTelaBean(BigDecimal codTela) throws Exception {
		TelaBean telaBean;
		synchronized (this.telas) {
			telaBean = (TelaBean) telas.get(codTela);
		}
		if (telaBean == null) {
			throw new Exception("Tela não carregada.");
		}
		return telaBean;
	}

	public TelaBean getTelaBean(EstruturaControle estruturaControle) throws Exception {
		// Keys by the main control's number, the same key addTela uses.
		return getTelaBean(estruturaControle.getControlePrincipal().getNumero());
	}

	public TelaBean addTela(EstruturaControle estruturaControle) throws Exception {
		BigDecimal codTela = estruturaControle.getControlePrincipal().getNumero();
		synchronized (this.telas) {
			// An existing bean for the same screen code is kept and put back, so a second addTela
			// returns the first bean and ignores the new structure.
			TelaBean telaBean = (TelaBean) this.telas.get(codTela);
			if (telaBean == null) {
				telaBean = new TelaBean(estruturaControle);
			}
			this.telas.put(codTela, telaBean);
			return telaBean;
		}
	}

	/**
	 * limpa todos os caches de todas as telas
	 */
	public void clearCache() {
		synchronized (this.telas) {
			this.telas.clear();
		}
	}

	/**
	 * remove do cache uma determinada tela
	 *
	 * @param codigoTela código da tela a ser removida do cache
	 */
	public void removeCache(BigDecimal codigoTela) {
		synchronized (this.telas) {
			this.telas.remove(codigoTela);
		}
	}

	/**
	 * Lets callers check for a screen without triggering getTelaBean's exception.
	 */
	public boolean isLoaded(BigDecimal codigoTela) {
		synchronized (this.telas) {
			return this.telas.containsKey(codigoTela);
		}
	}
}
