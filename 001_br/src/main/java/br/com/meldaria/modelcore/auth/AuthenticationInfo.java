/*
 * Carries the identity and client details of a logged-in user and binds one instance to the
 * running thread: makeCurrent sets it, getCurrent reads it and fails when none is set, and
 * unregistry clears it. Because the binding lives in the thread, a reused thread keeps the last
 * user until unregistry runs. Extra login data, such as aparelhoId and appName, goes into the
 * properties map.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Usuário autenticado de uma sessão: código, nome, grupo, idioma, máquina cliente e propriedades; a thread
 * que atende a sessão o registra como corrente (makeCurrent).
 */
public class AuthenticationInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Static and per thread, so it is never serialized; a deserialized instance is not current
	 * until makeCurrent is called on it.
	 */
	private static final ThreadLocal<AuthenticationInfo> corrente = new ThreadLocal<AuthenticationInfo>();

	private final String name;
	private final BigDecimal userID;
	private final BigDecimal groupID;
	private final Integer authenticationID;
	private String locale = "pt_BR";
	private String nomeContato;
	private String aparelho;
	/**
	 * Transient, so it is null after deserialization until setUsuVO runs again.
	 */
	private transient UsuarioVO usuVO;
	/**
	 * Every value stored here must be Serializable, or serializing this object throws
	 * NotSerializableException.
	 */
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private String clientIP;
	private String clientName;
	private String clientMAC;
	private boolean clientIdentified;
	private boolean acessoExigeLiberacao;
	private boolean acessoPCLiberado;

	public AuthenticationInfo(String name, BigDecimal userID, BigDecimal groupID, Integer authenticationID) {
		this.name = name;
		this.userID = userID;
		this.groupID = groupID;
		// name, userID, groupID and authenticationID are fixed at construction; only the other
		// fields change later.
		this.authenticationID = authenticationID;
	}

	public static AuthenticationInfo getCurrent() {
		AuthenticationInfo info = corrente.get();
		if (info == null) {
			// Callers that may run without a login use getCurrentOrNull instead of catching this.
			throw new IllegalStateException("Nenhum usuário autenticado nesta thread");
		}
		return info;
	}

	public static AuthenticationInfo getCurrentOrNull() {
		return corrente.get();
	}

	public void makeCurrent() {
		corrente.set(this);
	}

	public static void unregistry() {
		corrente.remove();
	}

	public String getName() {
		return name;
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public BigDecimal getGroupID() {
		return groupID;
	}

	public Integer getAuthenticationID() {
		return authenticationID;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getNomeContato() {
		return nomeContato;
	}

	public void setNomeContato(String nomeContato) {
		this.nomeContato = nomeContato;
	}

	/**
	 * User-Agent do navegador ou aparelho do login.
	 */
	public String getAparelho() {
		return aparelho;
	}

	public void setAparelho(String aparelho) {
		this.aparelho = aparelho;
	}

	/**
	 * Identificador do aparelho móvel do login (informação "aparelhoId", ver MGEAuthorization.replaceInfo).
	 */
	public String getAparelhoId() {
		// Casts to String, so a non-String value stored under this key throws ClassCastException
		// here; replaceInfo stores Strings.
		return (String) properties.get("aparelhoId");
	}

	/**
	 * Aplicativo móvel do login (informação "appName").
	 */
	public String getappName() {
		return (String) properties.get("appName");
	}

	public UsuarioVO getUsuVO() {
		return usuVO;
	}

	public void setUsuVO(UsuarioVO usuVO) {
		this.usuVO = usuVO;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		// Replaces any earlier value under the same name; MGEAuthorization.replaceInfo writes
		// through here to the current thread's instance.
		properties.put(name, value);
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientMAC() {
		return clientMAC;
	}

	public void setClientMAC(String clientMAC) {
		this.clientMAC = clientMAC;
	}

	public void setClientIdentified(boolean clientIdentified) {
		this.clientIdentified = clientIdentified;
	}

	/**
	 * Verdadeiro se o usuário só entra de máquinas liberadas (TSIUSU.EXIGELIBPC = 'S').
	 */
	public boolean isAcessoExigeLiberacao() {
		return acessoExigeLiberacao;
	}

	public void setAcessoExigeLiberacao(boolean acessoExigeLiberacao) {
		// Set by the caller; nothing in this class ties this flag to acessoPCLiberado.
		this.acessoExigeLiberacao = acessoExigeLiberacao;
	}

	public boolean isAcessoPCLiberado() {
		return acessoPCLiberado;
	}

	public void setAcessoPCLiberado(boolean acessoPCLiberado) {
		this.acessoPCLiberado = acessoPCLiberado;
	}
}
