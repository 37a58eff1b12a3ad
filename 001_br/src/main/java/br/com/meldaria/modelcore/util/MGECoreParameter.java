package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Parâmetros do sistema (TSIPAR): o valor do usuário, se houver, senão o global (CODUSU 0), na coluna do
 * TIPO: L lógico (Boolean), I/C inteiro e F decimal (BigDecimal), D data (Timestamp), T texto.
 */
public class MGECoreParameter {

	/**
	 * Valor para o usuário corrente (ou global sem usuário), null se a chave não existe.
	 */
	public static Object getParameter(String chave) throws Exception {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		return getParameter(chave, auth == null ? 0 : auth.getUserID().intValue());
	}

	public static Object getParameter(String chave, int codUsu) throws Exception {
		Object[] linha = SQLHelper.linha("SELECT TIPO, TEXTO, INTEIRO, NUMDEC, DATA, LOGICO FROM TSIPAR WHERE CHAVE = ? AND CODUSU IN (?, 0)"
				+ " ORDER BY CODUSU DESC", chave, new BigDecimal(codUsu));
		if (linha == null) {
			return null;
		}
		String tipo = (String) linha[0];
		if ("L".equals(tipo)) {
			return Boolean.valueOf("S".equals(linha[5]));
		} else if ("I".equals(tipo) || "C".equals(tipo)) {
			return linha[2];
		}
		return "F".equals(tipo) ? linha[3] : "D".equals(tipo) ? linha[4] : linha[1];
	}

	/**
	 * Falso se o parâmetro não existe.
	 */
	public static boolean getParameterAsBoolean(String chave) throws Exception {
		Object valor = getParameter(chave);
		return valor instanceof Boolean ? ((Boolean) valor).booleanValue() : "S".equals(valor);
	}

	/**
	 * Zero se o parâmetro não existe.
	 */
	public static int getParameterAsInt(String chave) throws Exception {
		Object valor = getParameter(chave);
		return valor == null ? 0 : valor instanceof BigDecimal ? ((BigDecimal) valor).intValue() : Integer.parseInt(valor.toString().trim());
	}

	/**
	 * Linha do parâmetro (entidade ParametroSistema) do usuário ou, sem ela, a global; null se a chave não existe.
	 */
	public ParametroSistemaVO getRawParam(String chave, BigDecimal codUsu) throws Exception {
		FinderWrapper finder = new FinderWrapper("ParametroSistema", "this.CHAVE = ? AND this.CODUSU IN (?, 0)", new Object[] { chave, codUsu });
		finder.setOrderBy("this.CODUSU DESC");
		Collection vos = new EntityFacade().findByDynamicFinderAsVO(finder);
		return vos.isEmpty() ? null : (ParametroSistemaVO) ((DynamicVO) vos.iterator().next()).wrapInterface(ParametroSistemaVO.class);
	}
}
