package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.util.SQLHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Permissões dos usuários sobre os recursos (telas, instâncias): as siglas de um recurso estão nos itens de
 * acesso (TDDIAC) e as concedidas na TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO = siglas separadas por
 * vírgula, '0' nenhuma). Vale a linha do usuário; sem ela, a do seu grupo (CODUSU 0). O usuário 0 (SUP)
 * tem todas.
 */
public class MGEAuthorizationManager {
	public static final String SIGLA_CONSULTAR = "C";
	public static final String SIGLA_INCLUIR = "I";
	public static final String SIGLA_ALTERAR = "A";
	public static final String SIGLA_EXCLUIR = "E";
	public static final String SIGLA_CONFIGURAR_GRID = "G";

	public static MGEResourceAuthorization getMGEResourceAuthorization(String resourceID, BigDecimal codUsu) throws Exception {
		List<String> grupos = new ArrayList<String>();
		for (Object[] linha : SQLHelper.linhas("SELECT SIGLA FROM TDDIAC WHERE IDACESSO = ? AND (LIBERADO IS NULL OR LIBERADO <> 'N') ORDER BY SIGLA",
				resourceID)) {
			grupos.add((String) linha[0]);
		}
		if (codUsu.signum() == 0) {
			return new MGEResourceAuthorization(true, grupos, grupos);
		}
		Object[] acesso = SQLHelper.linha("SELECT P.ACESSO FROM TDDPER P, TSIUSU U WHERE P.IDACESSO = ? AND U.CODUSU = ?"
				+ " AND (P.CODUSU = U.CODUSU OR (P.CODUSU = 0 AND P.CODGRUPO = U.CODGRUPO)) ORDER BY P.CODUSU DESC", resourceID, codUsu);
		List<String> concedidas = new ArrayList<String>();
		if (acesso != null && acesso[0] != null && !"0".equals(acesso[0])) {
			for (String sigla : Arrays.asList(((String) acesso[0]).split(","))) {
				concedidas.add(sigla.trim());
			}
		}
		return new MGEResourceAuthorization(false, grupos, concedidas);
	}

	/**
	 * Permissões de um usuário sobre um recurso.
	 */
	public static class MGEResourceAuthorization implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Usuário 0 (SUP): todas as permissões. */
		public final boolean isSup;
		private final Collection<String> grupos;
		private final Collection<String> concedidas;

		MGEResourceAuthorization(boolean isSup, Collection<String> grupos, Collection<String> concedidas) {
			this.isSup = isSup;
			this.grupos = grupos;
			this.concedidas = concedidas;
		}

		public boolean hasAuthorization(String sigla) {
			return isSup || concedidas.contains(sigla);
		}

		public boolean hasAnyAuthorization() {
			return isSup || !concedidas.isEmpty();
		}

		/**
		 * Siglas do recurso (TDDIAC).
		 */
		public Collection<String> getAuthorizationGroups() {
			return grupos;
		}

		public Collection<String> getSiglasHasAuthorization() {
			return concedidas;
		}
	}

	public static org.jdom.Element getAuthorizationConfig(String resourceID, BigDecimal codUsu) throws Exception {
		return getAuthorizationConfig(resourceID, codUsu, true);
	}

	/**
	 * Siglas do recurso em XML: authorization (resourceID, isSup) com filhos sigla (name, value); value diz se o usuário a tem
	 * ou, sem porUsuario, é a configuração padrão (todas).
	 */
	public static org.jdom.Element getAuthorizationConfig(String resourceID, BigDecimal codUsu, boolean porUsuario) throws Exception {
		MGEResourceAuthorization auth = getMGEResourceAuthorization(resourceID, codUsu);
		org.jdom.Element config = new org.jdom.Element("authorization").setAttribute("resourceID", resourceID).setAttribute("isSup", String.valueOf(auth.isSup));
		for (String sigla : auth.getAuthorizationGroups()) {
			config.addContent(new org.jdom.Element("sigla").setAttribute("name", sigla).setAttribute("value", String.valueOf(!porUsuario || auth.hasAuthorization(sigla))));
		}
		return config;
	}
}
