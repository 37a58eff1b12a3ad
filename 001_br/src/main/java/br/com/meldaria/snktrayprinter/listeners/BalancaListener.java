package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.balancas.BalancaReader;
import br.com.meldaria.balancas.helper.BalancaUtil;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class BalancaListener extends AbstractHttpListener {

	private static final ReentrantLock lock = new ReentrantLock();
	
	@Override
	public void processMethodRequest(RequestWrapper httpRequest,
			ResponseWrapper response, Map<String, String> paramsMap)
			throws Exception {

		superSendResponse = false;
		BalancaResponse resp = new BalancaResponse();
		try {
			BalancaReader pesoReader = BalancaUtil.buildBalancaReader();
			try { // tornar thread safe, de preferencia, por todas as chamadas de leitura da balanca, uma chamada por vez
				lock.lock();
				resp.weight = pesoReader.getPeso();
			} finally {
				lock.unlock();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			resp.status = 0;
			resp.errorMessage = t.getMessage();
			if (resp.errorMessage == null || resp.errorMessage.isEmpty()) {
				resp.errorMessage = "Sem mensagem de erro";
			}
		}

		Gson gson = new Gson();
		response.getOutputStream().write(gson.toJson(resp).getBytes());
		response.flushBytes();
	}

	/*
	 * Não usar expose annotations com o Gson pois com o Gson.newBuilder().excludeFieldsWithoutExposeAnnotation().create()
	 * ele nem tenta acessar a classe que não tem @Expose e ñ causa erro de refection. Outras soluções envolvem usar
	 * um gson.newBuilder().serializeNulls().addSerializationExclusionStrategy(exclusionStrategy).
	 */
	private class BalancaResponse {

		int status = 1;
		String errorMessage;
		BigDecimal weight;

	}
	
}
