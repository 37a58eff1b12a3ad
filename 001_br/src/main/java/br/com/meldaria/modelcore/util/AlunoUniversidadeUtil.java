package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Parceiros (universidades) em que o usuário logado tem certificação (TSICUP).
 */
public class AlunoUniversidadeUtil {

	/**
	 * Códigos dos parceiros certificados para o usuário logado; vazia quando ele não tem nenhum (sem restrição).
	 */
	public static Collection<BigDecimal> buscaParceirosCertificacaoUsuario() throws Exception {
		Collection<BigDecimal> parceiros = new ArrayList<BigDecimal>();
		for (Object[] linha : SQLHelper.linhas("SELECT CODPARC FROM TSICUP WHERE CODUSU = ? ORDER BY CODPARC", AuthenticationInfo.getCurrent().getUserID())) {
			parceiros.add(new BigDecimal(linha[0].toString()));
		}
		return parceiros;
	}
}
