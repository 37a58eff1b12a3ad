package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Resultado de uma operação de serviço com as mensagens (avisos) geradas por ela.
 */
public class ServiceResult implements Serializable {
	private final Object result;
	private final Collection messages;

	public ServiceResult(Object result, Collection messages) {
		this.result = result;
		this.messages = messages == null ? new ArrayList() : messages;
	}

	public Object getResult() {
		return result;
	}

	public Collection getMessages() {
		return messages;
	}
}
