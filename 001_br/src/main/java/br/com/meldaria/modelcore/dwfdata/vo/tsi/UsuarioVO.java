package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import java.math.BigDecimal;

/**
 * Usuário (TSIUSU) visto por DynamicVO.wrapInterface.
 */
public interface UsuarioVO {
	BigDecimal getCODUSU();

	BigDecimal getCODEMP();
}
