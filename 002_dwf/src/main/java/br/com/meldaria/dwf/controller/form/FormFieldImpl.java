/*
 * Adapts a ControleTelaVO to the FormField contract. The constructor reads the control's
 * sub-control as a CampoTelaVO and takes the field VO and its type from it when present. For "CP"
 * controls without a field VO, the type is instead derived from the control itself, and the
 * required flag comes from the "required" property. The getters then answer from these VOs,
 * returning an empty name or mask, or a null field number, when no field VO exists.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.math.BigDecimal;

public class FormFieldImpl implements FormField
{
    private BigDecimal        numeroDsPai;
    private CampoTelaVO       campoTelaVO;
    private CampoVO     campoVO;
    private ControleTelaVO    controleTelaVO;
    private String      tipo;
    private boolean     requerido;

    public FormFieldImpl(ControleTelaVO controleTelaVO, BigDecimal dsPai)
    {
    	this.controleTelaVO = controleTelaVO;
		EntityVO subControle = controleTelaVO.getSubControle();
		// The cast assumes the sub-control is a CampoTelaVO or null; any other type throws
		// ClassCastException.
		campoTelaVO = (CampoTelaVO) subControle; 
		
        this.numeroDsPai = dsPai;
        this.requerido = false;
        
        if(campoTelaVO != null && campoTelaVO.getCampo() != null)
        {
        	campoVO = campoTelaVO.getCampo();
            tipo = campoVO.getTipo();
        }
        else if ("CP".equals(controleTelaVO.getTipo()))
        	tipo = DynamicUtil.getDataTypeBindExpression(controleTelaVO);
        
        PropriedadeControleVO prop = null;
        prop = controleTelaVO.getPropriedades("required");
        
        if(prop != null) {
        	// Only the exact text "true" marks the field as required; values such as "TRUE" or
        	// "yes" leave it false.
        	this.requerido = "true".equals(prop.getValor());
        }
    }

    public String getBindExpression()
    {
        // Always null, because this implementation produces no bind expression.
        return null;
    }

    public CampoTelaVO getCampoTelaVo()
    {
        return campoTelaVO;
    }

    public String getLabel()
    {
        return controleTelaVO.getDescricao();
    }

    public String getMask()
    {
        if(campoVO == null)
        	return "";
        
    	return campoVO.getMascara();
    }

    public String getName()
    {   
    	if(campoVO == null)
        	return "";
    	
    	return campoVO.getNome();
    }

    public String getNameView()
    {
        // The view name combines the DS number given at construction with this control's number.
        // ControleBean passes the parent DS number when one exists.
        return DynamicUtil.criaNomeCampoJs(numeroDsPai, controleTelaVO.getNumero()); 
    }


    public BigDecimal getNumeroCampo()
    {
    	if(campoVO == null)
        	return null;
    	
        return campoVO.getNumero();
    }


    public BigDecimal getNumeroControle()
    {
        return controleTelaVO.getNumero();
    }


    public BigDecimal getNumeroDs()
    {
        return numeroDsPai;
    }

    public String getTipo()
    {
        return this.tipo;
    }

    public boolean isRequired()
    {
        return requerido;
    }
    
    public ControleTelaVO getControleTelaVO()
    {
        return controleTelaVO;
    }
}
