/*
 * Indexes screen controls five ways so that views can resolve them. The maps go from control
 * number to view id, from view id to control, from control name to view id, from control name to
 * control, and from field name to the control that holds the field. addControle fills every map
 * that applies in one call, and a later entry with the same key replaces the earlier one.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ControleView implements Serializable
{
    private Map byIdControle;
    private Map byIdView;
    private Map byNameCampo;
    private Map byNameControle;
    private Map byNameControleId;

    public ControleView() {
    	this.byIdControle = new HashMap();
    	this.byIdView = new HashMap();
    	this.byNameCampo = new HashMap();
    	this.byNameControle = new HashMap();
    	this.byNameControleId = new HashMap();
    }
    
    public ControleTelaVO getByNameCampo(String nome) {
        return (ControleTelaVO) byNameCampo.get(nome);
    }

    public ControleTelaVO getByNameControle(String nome) {
        return (ControleTelaVO) byNameControle.get(nome);
    }

    public ControleTelaVO getControleByViewID(String id) {
        return (ControleTelaVO) byIdView.get(id);
    }

    public String getViewIDByControle(BigDecimal nuControle) {
        return (String) byIdControle.get(nuControle);
    }

    public String getViewIDByNameControle(String nome) {
        return (String) byNameControleId.get(nome);
    }

    public void addControle(ControleTelaVO conVO, String idView) {

        // Without a view id, only the name-based maps are filled, which is the path the
        // one-argument overload always takes.
        if (idView != null) {
            byIdControle.put(conVO.getNumero(), idView);
            byIdView.put(idView, conVO);
            if (conVO.getNome() != null) byNameControleId.put(conVO.getNome(), idView);
        }

        // verificar uma forma melhor e mais generica
        // para instanciar do tipo conhecido
        if (conVO.getTipo().equals("CP")) {
            // For "CP" controls the sub-control is read as a CampoTelaVO, and its field name keys
            // the byNameCampo entry.
            CampoTelaVO campoTelaVO = (CampoTelaVO) conVO.getSubControle();
            if (campoTelaVO != null && campoTelaVO.getCampo() != null)
                byNameCampo.put(campoTelaVO.getCampo().getNome(), conVO);
        }

        if (conVO.getNome() != null) byNameControle.put(conVO.getNome(), conVO);
    }

    public void addControle(ControleTelaVO controleTelaVO) {
    	addControle(controleTelaVO, null);
    }

}
