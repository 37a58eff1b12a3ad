package br.com.meldaria.modelcore.profile;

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
}
