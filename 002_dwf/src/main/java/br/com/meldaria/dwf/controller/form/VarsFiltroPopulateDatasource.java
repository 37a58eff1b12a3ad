/*
 * Supplies form field values from a map of filter values keyed by field control number, with field
 * names prefixed "fil_".
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;

import java.util.Map;

public class VarsFiltroPopulateDatasource implements PopulateDatasource {
	
	private Map filtros;
	
	public VarsFiltroPopulateDatasource(Map filtros) {
		this.filtros = filtros;
	}

	@Override
	public String getPrefixFieldName() {
		return "fil_";
	}

	/**
	 * Returns null when the map is empty or has no entry for the field. When the display type is
	 * found in "E" and the field has both a presentation field and a presentation instance, the
	 * entry must be a Map and the value is read from it by key. Any other entry type there throws
	 * IllegalArgumentException. For all other fields, the entry itself is the value.
	 */
	@Override
	public Object getProperty(String nomeProp, CampoTelaVO campoTelaVO, String key) {
		Object valor = null;

		if (filtros.size() > 0) {
			if ("E".indexOf(campoTelaVO.getTipoExibicao()) >= 0 && campoTelaVO.getCampoApresentacao() != null && campoTelaVO.getInstanciaApresentacao() != null) {
				Object mapObj = filtros.get(campoTelaVO.getNumeroControle());

				if (mapObj != null) {
					if (!(mapObj instanceof Map)) {
						throw new IllegalArgumentException("Tipo de objeto inválido.");
					}
					
					DynamicLog.getLog().info(filtros.get(campoTelaVO.getNumeroControle()).getClass().getName());

					valor = ((Map)mapObj).get(key);
				}
			} else {
				valor = filtros.get(campoTelaVO.getNumeroControle());
			}
		}

		return valor;
	}

}
