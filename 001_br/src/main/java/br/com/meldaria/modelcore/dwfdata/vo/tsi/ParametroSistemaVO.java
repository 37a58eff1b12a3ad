package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Parâmetro do sistema (TSIPAR) visto por DynamicVO.wrapInterface.
 */
public interface ParametroSistemaVO {
	String getTIPO();

	String getLOGICO();

	BigDecimal getINTEIRO();

	BigDecimal getNUMDEC();

	Timestamp getDATA();

	String getTEXTO();
}
