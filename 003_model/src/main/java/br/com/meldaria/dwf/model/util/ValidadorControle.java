/*
 * Climbs from a Controle through its ControleFilho parent links until it reaches an ancestor whose
 * tipoControle is "DS". It returns null if no path leads to one and throws on a circular link.
 */
package br.com.meldaria.dwf.model.util;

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

public class ValidadorControle {
    
    
    /**
     * Holds the nuControle keys of the controls on the current recursion path; values are always
     * null. After a thrown exception the keys added along the path stay in the map.
     */
    private Map<BigDecimal, BigDecimal > estaArvore = new HashMap<BigDecimal, BigDecimal>();
    
    public Controle getControleDS(Controle con) throws Exception {
        Controle result = null;
        
        // A control that is itself "DS" is returned before anything is recorded or queried.
        if("DS".equals(con.getTipoControle())){
            return con;
        } 
        
        estaArvore.put(con.getNuControle(), null);
        
        EntityManager manager = ServiceLocator.getInstance().getManager();
        //Procura o pai do controle
        Query query = manager.createQuery("SELECT F FROM ControleFilho F WHERE F.controleFilho = ?1");
        // Parents are the ControleFilho rows whose controleFilho is this control. They are tried
        // in result order until one yields a DS ancestor.
        query.setParameter(1, con);
        
        Collection<ControleFilho> pais = query.getResultList();
        
        if(pais.isEmpty() == false){
            
            Iterator<ControleFilho> ite = pais.iterator();
            while( result == null && ite.hasNext() ){
                
                ControleFilho pai = ite.next();
                
                // Starting at A, where B is A's parent and A is B's parent, the path becomes {A,
                // B}. Meeting A again throws here.
                if(estaArvore.containsKey(pai.getControle().getNuControle())){
                    StringBuffer buf = new StringBuffer("#### REFERÊNCIA CIRCULAR NÃO PERMITIDA DETECTADA ####\n");
                    buf.append("Foi detectada uma referência circular do controle: ");
                    buf.append(pai.getControle().getNuControle()).append(" para o controle: ").append(pai.getControleFilho().getNuControle());
                    buf.append("\nVerifique a tabela TRDFCO");
                    buf.append("\n###################################");
                    throw new IllegalStateException(buf.toString());
                }
                
                result = getControleDS(pai.getControle());
            }
        }   
        
        // The key is removed on the way back up, so a control reached through two different
        // branches is not mistaken for a cycle.
        estaArvore.remove(con.getNuControle());
        
        return result;
    }
}
