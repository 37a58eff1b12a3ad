package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executa tarefas fora da thread que as pede: cada fila (por nome) roda as suas, uma de cada vez, na ordem
 * em que chegaram, numa thread daemon própria.
 */
public class AsyncAction {
	private static final String FILA_PADRAO = "AsyncAction";
	private static final Map<String, ExecutorService> filas = new ConcurrentHashMap<String, ExecutorService>();

	public static void addTask(AsyncTask task) throws Exception {
		addTask(FILA_PADRAO, task);
	}

	public static void addTask(String fila, AsyncTask task) throws Exception {
		if (task.body == null) {
			throw new IllegalStateException("Tarefa sem corpo: " + task.nome);
		}
		filas.computeIfAbsent(fila, f -> Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "AsyncAction " + f);
			t.setDaemon(true);
			return t;
		})).execute(task::executa);
	}

	/**
	 * Tarefa: o corpo (Runnable) roda, se pedido, com a autenticação de quem a criou e dentro de uma
	 * JapeSession própria. Erros do corpo são impressos.
	 */
	public static class AsyncTask {
		private final String nome;
		private final AuthenticationInfo autenticacao;
		private final boolean abreSessao;
		private Runnable body;

		public AsyncTask(String nome, boolean herdaAutenticacao, boolean abreSessao) {
			this.nome = nome;
			this.autenticacao = herdaAutenticacao ? AuthenticationInfo.getCurrentOrNull() : null;
			this.abreSessao = abreSessao;
		}

		public void setTaskBody(Runnable body) {
			this.body = body;
		}

		private void executa() {
			JapeSession.SessionHandle hnd = abreSessao ? JapeSession.open() : null;
			try {
				if (autenticacao != null) {
					autenticacao.makeCurrent();
				}
				body.run();
			} catch (Throwable e) {
				System.err.println("Erro na tarefa assíncrona '" + nome + "'");
				e.printStackTrace();
			} finally {
				if (autenticacao != null) {
					AuthenticationInfo.unregistry();
				}
				JapeSession.close(hnd);
			}
		}
	}
}
