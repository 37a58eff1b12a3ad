package br.com.dorriro.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class HttpSession extends HttpSessionAdapter implements Serializable {

	private static final long serialVersionUID = -8917007318586042472L;
	
	private long creationTime;
	
	private long expireTime;
	
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	private String id;
	
	private HttpSessionInvalidateListener invalidateListener;
	
	private boolean newSession;

	public HttpSession(HttpSessionInvalidateListener invalidateListener) {
		this.creationTime = System.currentTimeMillis();
		// 30min
		this.expireTime = this.creationTime + 1800000L;
		this.id = getNextID();
		this.invalidateListener = invalidateListener;
		this.newSession = true;
	}
	
	private String getNextID() {
		return Pattern.compile("\\W").matcher(UUID.randomUUID().toString()).replaceAll("");
	}
	
	public void updateExpireTime() {
		this.expireTime = System.currentTimeMillis() + 1800000L;
		setNewSession(false);
	}

	
	//######################### MÉTODO DA INTERFACE HttpSession ############################
	
	/**
	 * Seta um objeto como atributo da session
	 * @param nome
	 * @param att
	 */
	public void setAttribute(String nome, Object att) {
		attributes.put(nome, att);
	}
	
	/**
	 * Recupera um atributo da session pelo nome
	 * @param nome
	 * @return Object
	 */
	public Object getAtribute(String nome) {
		return attributes.get(nome);
	}
	
	/**
	 * Retorna o tempo de criação da session
	 * @return long com o tempo
	 */
	public long getCreationTime() {
		return creationTime;
	}
	
	/**
	 * Tempo de expiração
	 * 
	 * @return long
	 */
	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * Seta tempo de criação
	 * @param creationTime
	 */
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * Seta a expiração
	 * @param expireTime
	 */
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * Retorna id
	 * @return String
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Remove o atributo pelo nome
	 * @param key
	 */
	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	/**
	 * Invalida a session, chamada a interface listener que faz o collector do httpHandler
	 * remover a sessisão
	 */
	public void invalidate() {
		invalidateListener.invalidate(this);
	}

	public boolean isNewSession() {
		return newSession;
	}

	public void setNewSession(boolean newSession) {
		this.newSession = newSession;
	}

}
