/*
 * Holds a grid definition together with the DS it belongs to. ControleCache creates one per grid
 * and finds it again by the grid's control number.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.modelcore.data.vo.GridTelaVO;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Dados de um grid da tela e do seu DS pai.
 * 
**/


public class FormGridBean implements Serializable
{
    private BigDecimal dsPai;
    private GridTelaVO gridTelaVO;
    
    
    public FormGridBean(GridTelaVO gridTelaVO)
    {
    	// The single-argument form leaves the parent DS null.
    	this(gridTelaVO, null);
    }
    
    public FormGridBean(GridTelaVO gridTelaVO, BigDecimal dsPai)
    {
    	this.gridTelaVO = gridTelaVO;
    	this.dsPai = dsPai;
    }
    
    public void setDsPai(BigDecimal dsPai)
    {
        this.dsPai = dsPai;
    }

    public BigDecimal getDsPai()
    {
        return dsPai;
    }
    
    public void setGridTelaVO(GridTelaVO gridTelaVO)
    {
        this.gridTelaVO = gridTelaVO;
    }

    public GridTelaVO getGridTelaVO()
    {
        return gridTelaVO;
    }
}
