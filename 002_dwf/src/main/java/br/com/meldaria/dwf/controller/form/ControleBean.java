/*
 * Groups the fields and actions that belong to one screen control, identified by its number and an
 * optional parent control number. Fields enter through addCampo, which wraps each ControleTelaVO
 * in a FormFieldImpl tagged with the parent number when there is one, or else with the control's
 * own number. Field lookups scan that collection one element at a time. getCamposComPesquisa
 * gathers the distinct instances behind the fields, and getDependenciasPai asks the utils facade
 * for the links between the parent and this control.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ControleBean
{
    private BigDecimal numeroControle;
    private BigDecimal numeroControlePai;
    /**
     * Both collections start empty and the setters replace them outright. The campos elements are
     * read back as FormField and the acoes elements as EventoControleVO.
     */
    private Collection acoes  = new ArrayList();
    private Collection campos = new ArrayList();

    public ControleBean(BigDecimal numeroControle, BigDecimal numeroControlePai)
    {
        this();
        this.numeroControle = numeroControle;
        this.numeroControlePai = numeroControlePai;
    }

    public ControleBean()
    {
    }

    public void setAcoes(Collection acoes)
    {
        this.acoes = acoes;
    }

    public Collection getAcoes()
    {
        return acoes;
    }

    public FormField getCampo(Object key)
    {
    	Iterator iter = campos.iterator();
    	while (iter.hasNext())
        {
    		FormField campo = (FormField) iter.next();
    		// Returns the first field whose name equals the key, or null when none does. The call
    		// is key.equals(...), so a null key throws NullPointerException.
    		if(key.equals(campo.getName()))
    			return campo;
        }
        
    	return null;
    }
    
    public void setCampos(Collection campos)
    {
        this.campos = campos;
    }

    public Collection getCampos()
    {
        return campos;
    }

    /**
     * Retorna Collection com as instancias dos campos.
     * Para campos pesquisa, pega as instancias de exibição e apresentacao 
     * */
    public Collection getCamposComPesquisa()
    {
    	// Keyed by instance number, so an instance shared by several fields appears once; a later
    	// put with the same number replaces the earlier entry.
    	Map inst = new HashMap();
        Iterator iter = campos.iterator();
        while (iter.hasNext())
        {
            FormField formField = (FormField) iter.next();
            CampoTelaVO campoTelaVO = formField.getCampoTelaVo();
            String tipoExibicao = campoTelaVO.getTipoExibicao();
            inst.put(campoTelaVO.getInstancia().getNumero(), campoTelaVO.getInstancia());
            //Se for de campo pesquisa
            if("ECRO".indexOf(tipoExibicao) >= 0 && campoTelaVO.getNumeroCampoApresentacao() != null)
            {
            	// The indexOf test holds whenever tipoExibicao is a substring of "ECRO", for
            	// example "C" or "RO". Even then, the presentation instance is added only when a
            	// presentation field number is set.
            	inst.put(campoTelaVO.getInstanciaApresentacao().getNumero(), campoTelaVO.getInstanciaApresentacao());
            } //if campo pesquisa
        }

        // The list follows HashMap iteration order, not the order in which fields were added.
        return new ArrayList(inst.values());
    }
    
    
    public Collection getDependenciasPai(HttpSession session) throws Exception
    {
        DWFUtilsFacade telaFacade = null;
        
        // A control with no parent has no dependencies, so an empty list is returned without
        // calling the facade.
        if(numeroControlePai == null)
        	return new ArrayList();
        
        telaFacade = Facade.getUtilsFacade();
        return telaFacade.getLigacoes(numeroControlePai, numeroControle);
    }
    
    public void setNumeroControle(BigDecimal numeroControle)
    {
        this.numeroControle = numeroControle;
    }

    public BigDecimal getNumeroControle()
    {
        return numeroControle;
    }

    public void setNumeroControlePai(BigDecimal numeroControlePai)
    {
        this.numeroControlePai = numeroControlePai;
    }

    public BigDecimal getNumeroControlePai()
    {
        return numeroControlePai;
    }

    public boolean addAcao(Object acao)
    {
        return acoes.add(acao);
    }

    public boolean addCampo(ControleTelaVO campo)
    {
        // The tag decides the view name later built by FormFieldImpl.getNameView. For example,
        // control 12 under parent 5 yields FormFieldImpl(campo, 5), while control 12 with no
        // parent yields FormFieldImpl(campo, 12).
        return campos.add(new FormFieldImpl(campo, numeroControlePai == null ? numeroControle
                : numeroControlePai));
    }

    public void clearAcoes()
    {
        acoes.clear();
    }

    public void clearCampos()
    {
        campos.clear();
    }

    public void printAcoes()
    {
        Iterator iter = acoes.iterator();
        while (iter.hasNext())
        {
            // Each action is cast to EventoControleVO, so an action of another type added through
            // addAcao makes this throw ClassCastException.
            EventoControleVO element = (EventoControleVO) iter.next();
            DynamicLog.getLog().info(" acao: " + element.getOnClick());
        }
    }

    public void printCampos()
    {
        Iterator iter = campos.iterator();
        while (iter.hasNext())
        {
            FormField element = (FormField) iter.next();
            DynamicLog.getLog().info("  Nome: " + element.getName() + " L="+element.getLabel());
        }
    }

    public int sizeAcoes()
    {
        return acoes.size();
    }

    public int sizeCampos()
    {
        return campos.size();
    }
    
}
