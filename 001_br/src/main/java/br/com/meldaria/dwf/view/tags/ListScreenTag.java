/*
 * Keeps a per-session queue of screen controls plus a one-shot current control per thread.
 * getInstance returns the instance stored in the HTTP session of the current thread and creates it
 * on first use. addSeNaoListada appends controls without duplicating a number, and getAndRemove
 * takes them back in arrival order. The current control is held through ThreadLocalWrapper rather
 * than in the list.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

public class ListScreenTag implements Serializable {

    private static ListScreenTag listScreenTag;

    public static final String NOME_SESSION = "ListScreenTag";
    
    private ControleTelaVO controleTelaVO;

    private List lista = new ArrayList();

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
     * Removes from the front, so controls come back first in, first out; an empty list raises an
     * Exception instead of returning null.
     */
    public synchronized ControleTelaVO getAndRemove() throws Exception {
        if (this.lista.size() == 0) { 
            throw new Exception("Nenhuma tela foi carregada.");
        } else {
            ControleTelaVO controleTelaVO = (ControleTelaVO) lista.remove(0);
            DynamicLog.getLog().info("removendo da lista: " + controleTelaVO.getNumero() + " tam>: " + this.lista.size());
            return controleTelaVO;    
        }
    }
    
    public synchronized void setControleTelaVO (ControleTelaVO controleTelaVO) {
        ThreadLocalWrapper.set("controleCorrente", controleTelaVO);
    }

    /**
     * Reads and then clears the thread-local value, so a second call without a new
     * setControleTelaVO throws.
     */
    public synchronized ControleTelaVO getControleTelaVO() throws Exception {
        ControleTelaVO vo = (ControleTelaVO) ThreadLocalWrapper.get("controleCorrente");
        if (vo == null) { 
            throw new Exception("Nenhuma tela foi carregada.");
        } else {
            ThreadLocalWrapper.set("controleCorrente", null);
            return vo;
        }
    }
    
    // Adds the screen only if none with the same number is already listed
    public synchronized void addSeNaoListada(ControleTelaVO controleTelaVO) {
        Iterator iter = this.lista.iterator();
        ControleTelaVO element;
        while (iter.hasNext()) {
            element = (ControleTelaVO) iter.next();
            if (element.getNumero().equals(controleTelaVO.getNumero())) {
                return;
            }
        }
        // Appended at the end, so getAndRemove returns it after every control already waiting.
        this.lista.add(controleTelaVO);
    }
}
