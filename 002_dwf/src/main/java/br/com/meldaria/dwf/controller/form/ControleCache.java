/*
 * Builds the control structure of a screen while its components are visited in order. addControle
 * makes a control current, creating it and registering it by number the first time that number is
 * seen. Later addCampo and addAcao calls attach to whichever control is current at that moment.
 * Grids are kept apart in a list and found by their control number.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ControleCache
{
    /**
     * The current control, set only by addControle. It is null until the first addControle call,
     * so addCampo throws an Exception before then and addAcao throws NullPointerException.
     */
    private ControleBean controleBean;
    private Collection grids;
    private Map       controles;

    public ControleCache()
    {
        controles = new HashMap();
        grids = new ArrayList();
    }

    public ControleBean getControle(BigDecimal numControle)
    {
        return (ControleBean) controles.get(numControle);
    }

    public Map getControles()
    {
        return controles;
    }

    public FormGridBean getGrid(BigDecimal numControle)
    {
    	Iterator iter = grids.iterator();
    	while (iter.hasNext()) {
    	    FormGridBean grid = (FormGridBean) iter.next();
    	    // Scans the grids in order and returns the first whose GridTelaVO control number
    	    // equals the argument, or null if none matches.
    	    if(grid.getGridTelaVO().getNumeroControle().equals(numControle)) {
    	    	return grid;
    	    }
    	}
    	
    	return null;
    }

    
    public void setGrids(Collection grids)
    {
        this.grids = grids;
    }

    public Collection getGrids()
    {
        return grids;
    }


    public void addAcao(EventoControleVO eventoControleVO)
    {
        controleBean.addAcao(eventoControleVO);
    }

    public void addCampo(ControleTelaVO controleTelaVO) throws Exception
    {
        if (controleBean == null)
        {
            throw new Exception("Componente fora de um Controle principal(DS)");
        }
        controleBean.addCampo(controleTelaVO);
    }

    public void addControle(BigDecimal numControle, BigDecimal numDsPai)
    {
        ControleBean controleBeanCache = (ControleBean) controles
                .get(numControle);
        // A repeated number reuses the cached bean, keeping its earlier fields and actions and its
        // original parent number; the numDsPai passed now is ignored.
        if (controleBeanCache == null)
        {
            controleBean = new ControleBean(numControle, numDsPai);
            controles.put(numControle, controleBean);
        }
        else
        {
            controleBean = controleBeanCache;
        }
    }
    
    public void addGrid(ControleTelaVO controleTelaVO, BigDecimal dsPai)
    {
    	// The control's sub-control must be a GridTelaVO, otherwise the cast throws
    	// ClassCastException.
    	grids.add(new FormGridBean((GridTelaVO) controleTelaVO.getSubControle(), dsPai));
    }

    public int size()
    {
        return controles.size();
    }

}
