/*
 * Decides whether a Controle, or the parent Controle of a ControleFilho, is exported. It is kept
 * when its type is DS or when some chain of parent links leads to a DS controle. Accepted controle
 * numbers go into the shared ExportUtil map, which short-cuts later checks and lets
 * ControleDepsFilter accept dependent rows. estaArvore holds the numbers on the current recursion
 * path so that cycles are not followed.
 */
package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleFilho;
import br.com.meldaria.dwf.model.facades.ServiceLocator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class ControleFilter implements FilterEntity {
    /**
     * Controle numbers on the current search path. participaDS adds a number on entry and removes
     * it on exit, so the map is empty again after each search that completes normally.
     */
    private Map<BigDecimal, BigDecimal> estaArvore = new HashMap<BigDecimal, BigDecimal>();

    public boolean filtra(Object obj) {
	try {
	    if (obj instanceof Controle) {
		boolean result = participaDS((Controle) obj);
		if (result)
		    ExportUtil.getInstance().getControlesValidos().put(((Controle) obj).getNuControle(), null);
		return result;
	    } else {
		Controle con = ((ControleFilho) obj).getControle();
		boolean result = false;
		if (con != null) {
		    result = ExportUtil.getInstance().getControlesValidos().containsKey(con.getNuControle());
		    // Skips the database walk when this controle was already accepted for an earlier row.
		    result = result ? result : participaDS(con);
		    if (result)
			ExportUtil.getInstance().getControlesValidos().put(con.getNuControle(), null);
		}
		return result;
	    }
	} catch (Exception e) {
	    // Wraps any failure, including query errors, as an unchecked exception because filtra
	    // cannot declare checked ones.
	    IllegalStateException error = new IllegalStateException();
	    error.initCause(e);
	    throw error;
	}
    }

    @SuppressWarnings("unchecked")
    private boolean participaDS(Controle con) throws Exception {
	if ("DS".equals(con.getTipoControle()))
	    return true;

	this.estaArvore.put(con.getNuControle(), null);

	boolean result = false;
	EntityManager manager = ServiceLocator.getInstance().getManager();
	// Finds the links whose child is con, so each result's getControle() is a parent; the search
	// climbs upward until it reaches a DS ancestor.
	Query query = manager.createQuery("SELECT F FROM ControleFilho F WHERE F.controleFilho = ?1");
	query.setParameter(1, con);
	Collection<ControleFilho> pais = query.getResultList();
	if (!pais.isEmpty()) {
	    Iterator<ControleFilho> ite = pais.iterator();
	    // Stops at the first parent path that reaches DS.
	    while (!result && ite.hasNext()) {
		ControleFilho pai = ite.next();

		// A parent already on the current path means a cycle. That branch is reported and skipped,
		// not followed.
		if (estaArvore.containsKey(pai.getControle().getNuControle())) {
		    StringBuffer buf = new StringBuffer("#### REFERÊNCIA CIRCULAR NÃO PERMITIDA DETECTADA ####\n");
		    buf.append("Foi detectada uma referência circular do controle: ");
		    buf.append(pai.getControle().getNuControle());
		    buf.append(" para o controle: ").append(pai.getControleFilho().getNuControle());
		    buf.append("\nVerifique a tabela TRDFCO");
		    buf.append("\nEsse controle não será incluido no arquivo de exportação");
		    buf.append("\n#######");
		    System.out.println(buf);
		    result = false;
		    continue;
		}

		result = participaDS(pai.getControle());
	    }
	}

	this.estaArvore.remove(con.getNuControle());
	return result;
    }
}
