package br.com.meldaria.modelcore.profile;

import br.com.meldaria.modelcore.metadata.FieldMetadata;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Perfil (produto) da instalação: propriedade de sistema mge.profile, "meldariaw" (padrão) ou "jivaw".
 */
public class ApplicationProfileManager {
	private static final ApplicationProfileManager instance = new ApplicationProfileManager();

	public static ApplicationProfileManager getInstance() {
		return instance;
	}

	public String getProfileId() {
		return System.getProperty("mge.profile", "meldariaw");
	}

	public boolean isMeldariaW() {
		return "meldariaw".equals(getProfileId());
	}

	public boolean isJivaW() {
		return "jivaw".equals(getProfileId());
	}

	/**
	 * Campo com a propriedade "perfis" (TDDPCO: perfis separados por vírgula) só aparece nesses perfis.
	 */
	public boolean isFieldVisible(BigDecimal nuCampo, FieldMetadata campo) {
		String perfis = campo.asString("perfis");
		return perfis == null || Arrays.asList(perfis.trim().split("\\s*,\\s*")).contains(getProfileId());
	}

	/**
	 * Módulo do perfil no cadastro dos produtos do usuário: o perfil em maiúsculas.
	 */
	public String getDescriptionModuleID() {
		return getProfileId().toUpperCase();
	}
}
