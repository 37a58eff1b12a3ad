/*
 * Keeps an entity only when its controle property is non-null and that controle's number is
 * already in the shared ExportUtil map. It therefore relies on ControleFilter having filled that
 * map earlier in the same export.
 */
package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.entity.Controle;

public class ControleDepsFilter implements FilterEntity {
    public boolean filtra(Object obj) {
	RenderPropert rp = RenderPropert.getInstance();
	Controle controle = (Controle) rp.getPropertValue(obj, "controle");
	if (controle == null)
	    return false;

	/**
	 * Se o controle está contido na hash, deve exporta-lo
	 */
	return ExportUtil.getInstance().getControlesValidos().containsKey(controle.getNuControle());
    }

}
