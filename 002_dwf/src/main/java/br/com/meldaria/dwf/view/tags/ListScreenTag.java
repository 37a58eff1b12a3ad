package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Armazena a lista de telas abertas.
 */
public class ListScreenTag implements Serializable {

	private static ListScreenTag listScreenTag;
	/**
	 * Nome usado para armazenar o objeto na sessão.
	 */
	public static final String NOME_SESSION = "ListScreenTag";

	private ControleTelaVO controleTelaVO;

	private List lista = new ArrayList();

	/**
	 * Returns the instance stored in the current HTTP session under NOME_SESSION, creating and
	 * storing one on first use.
	 */
	public static ListScreenTag getInstance() {
		HttpSession session = ThreadLocalWrapper.getSession();
		ListScreenTag listScreenTag = (ListScreenTag) session.getAttribute(NOME_SESSION);
		if (listScreenTag == null) {
			listScreenTag = new ListScreenTag();
			session.setAttribute(NOME_SESSION, listScreenTag);
		}
		return listScreenTag;
	}

	/**
	 * Retorna o controleTelaVO e remove da lista das telas abertas.
	 */
	public synchronized ControleTelaVO getAndRemove() throws Exception {
		// An empty list is reported as an exception rather than by returning null.
		if (lista.size() == 0) {
			throw new Exception("Nenhuma tela foi carregada.");
		}
		// Takes the oldest entry, because addSeNaoListada appends at the end, so screens leave in the order
		// they were added.
		ControleTelaVO controleTelaVO = (ControleTelaVO) this.lista.remove(0);
		DynamicLog.getLog().info(
				"removendo da lista: " + controleTelaVO.getNumero() + " tam>: "
						+ lista.size());
		return controleTelaVO;		
	}

	/**
	 * Seta o controle de tela corrente da requisição.
	 * 
	 * @param controleTelaVO
	 */
	public synchronized void setControleTelaVO(ControleTelaVO controleTelaVO) {
		ThreadLocalWrapper.set("controleCorrente", controleTelaVO);
	}

	/**
	 * Retorna o controle de tela corrente e o limpa. TODO: tirar o
	 * controletelavo.
	 */
	public synchronized ControleTelaVO getControleTelaVO() throws Exception {
		// The current screen control lives in a thread-local slot, not in the list. Reading it
		// clears it, so a second call in the same thread throws until setControleTelaVO runs
		// again.
		ControleTelaVO vo = (ControleTelaVO) ThreadLocalWrapper
				.get("controleCorrente");
		if (vo == null) {
			throw new Exception("Nenhuma tela foi carregada.");
		}

		ThreadLocalWrapper.set("controleCorrente", null);
		return vo;
	}

	/**
	 * Adiciona um novo identificador na lista de telas, ignorando os já
	 * existentes.
	 * 
	 * @param controleTelaVO
	 */
	public synchronized void addSeNaoListada(ControleTelaVO controleTelaVO) {

		// Entries count as duplicates when getNumero is equal. The first one added is kept and
		// later ones are dropped.
		Iterator iter = this.lista.iterator();
		while (iter.hasNext()) {
			ControleTelaVO element = (ControleTelaVO) iter.next();
			if (element.getNumero().equals(controleTelaVO.getNumero())) {
				return;
			}
		}

		lista.add(controleTelaVO);

	}

}
