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

/**
 * Built while a form's components are read in order. addControle selects the current ControleBean,
 * and later addCampo and addAcao calls go into it.
 */
public class ControleCache {
	private Collection grids;
    
	private ControleBean controleBean;
	private Map controles = new HashMap();

	public ControleCache(){
		grids = new ArrayList();
    }
    /**
     * Retorna o <code>ControleBean</code> de acordo com número do controle, ou null caso contrário
     * 
     * @param numControle
     * @return
     */
    public ControleBean getControle( BigDecimal numControle ){
    	// BigDecimal keys compare scale, so 1 and 1.0 are different keys.
    	return (ControleBean)controles.get( numControle );
    }
    
	public Map getControles(){
		return controles;
	}

	/**
	 * Retorna o <code>FormGridBean</code> do número de controle informado; caso não encontre nenhum retorna <code>null</code>
	 * 
	 * @param numControle
	 * @return
	 */
	public FormGridBean getGrid(BigDecimal numControle){
		// The first grid whose control number equals numControle wins. Because equals compares
		// scale, 1 does not match 1.0.
		Iterator iter = grids.iterator();
		FormGridBean grid;
		while(iter.hasNext()){
			grid = (FormGridBean)iter.next();
			if (grid.getGridTelaVO().getNumeroControle().equals(numControle)){
				return grid;
			}
		}
		return null;
	}
    
	/**
	 * Coleção de FormGridBean's de um form
	 * 
	 * @param grids
	 */
	public void setGrids(Collection grids){
		this.grids = grids;
	}

	/**
	 * Coleção de FormGridBean's de um form
	 * 
	 * @return
	 */
	public Collection getGrids(){
		return grids;
	}
	
	public void addAcao(EventoControleVO eventoControleVO){
		// Requires an earlier addControle. Otherwise controleBean is null and this throws
		// NullPointerException.
		controleBean.addAcao(eventoControleVO);
	}
	
	public void addCampo(ControleTelaVO controleTelaVO) throws Exception{
		if( controleBean == null ){
                    throw new Exception("Componente fora de um Controle principal(DS)");
		}
		controleBean.addCampo(controleTelaVO);
	}

	/**
	 * Adciona um controle DS
	 * 
	 * @param numControle Número de controle pai micro dicionário
	 * @param numDsPai Número do controle pai DS:
	 */
	public void addControle(BigDecimal numControle, BigDecimal numDsPai){
		// Adding an existing number reselects the cached bean and keeps its fields, actions and
		// first parent; the new numDsPai is ignored.
		ControleBean controleBeanCache = (ControleBean)controles.get(numControle);
		
		if ( controleBeanCache == null ) {
			controleBean = new ControleBean(numControle, numDsPai);
			controles.put(numControle,controleBean);
		} else {
			controleBean = controleBeanCache;
		}
	}
	
	public void addGrid(ControleTelaVO controleTelaVO, BigDecimal dsPai ){
		// The sub-control must be a GridTelaVO, or the cast throws ClassCastException.
		grids.add(new FormGridBean( (GridTelaVO)controleTelaVO.getSubControle(), dsPai) );
	}

	public int size(){
		return controles.size();
	}
}
