/*
 * Read-only view of one screen field: label, mask, name, type, required flag, and the numbers of
 * its DS, field and control, plus the underlying screen VOs. FormFieldImpl derives all of these
 * from a ControleTelaVO.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.io.Serializable;
import java.math.BigDecimal;

public interface FormField extends Serializable
{
    public String getBindExpression();

    public String getLabel();

    public String getMask();

    public String getName();
    
    public String getTipo();

    public BigDecimal getNumeroDs();

    public BigDecimal getNumeroCampo();
    
    public BigDecimal getNumeroControle();
    
    public String getNameView();
    
    public boolean isRequired();

    public CampoTelaVO getCampoTelaVo();

    public ControleTelaVO getControleTelaVO();
    
}
