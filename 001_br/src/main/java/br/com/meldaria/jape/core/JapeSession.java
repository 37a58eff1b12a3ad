package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Sessão de persistência da thread corrente. As sessões abertas formam uma pilha; as internas usam a
 * conexão da sessão mais externa, que a fecha ao ser fechada.
 */
public class JapeSession {
	private static final ThreadLocal<LinkedList<SessionHandle>> sessoes = ThreadLocal.withInitial(LinkedList::new);

	public static SessionHandle open() {
		return open(null);
	}

	public static SessionHandle open(String usuario) {
		LinkedList<SessionHandle> pilha = sessoes.get();
		SessionHandle hnd = new SessionHandle(usuario, pilha.peek());
		pilha.push(hnd);
		return hnd;
	}

	public static void close(SessionHandle hnd) {
		if (hnd != null) {
			hnd.close();
		}
	}

	/**
	 * Fecha todas as sessões ainda abertas na thread.
	 */
	public static void closeNow() {
		LinkedList<SessionHandle> pilha = sessoes.get();
		while (!pilha.isEmpty()) {
			pilha.peek().close();
		}
	}

	public static SessionHandle getCurrentSession() {
		return sessoes.get().peek();
	}

	public static void putProperty(String name, Object value) {
		SessionHandle hnd = getCurrentSession();
		if (hnd == null) {
			throw new IllegalStateException("Nenhuma JapeSession aberta");
		}
		hnd.propriedades.put(name, value);
	}

	public static Object getProperty(String name) {
		for (SessionHandle hnd : sessoes.get()) {
			if (hnd.propriedades.containsKey(name)) {
				return hnd.propriedades.get(name);
			}
		}
		return null;
	}

	/**
	 * Bloco executado dentro de uma transação.
	 */
	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static class SessionHandle {
		private final String usuario;
		private final SessionHandle externa;
		private final Map<String, Object> propriedades = new HashMap<String, Object>();
		private Connection connection;
		private boolean closed;

		SessionHandle(String usuario, SessionHandle externa) {
			this.usuario = usuario;
			this.externa = externa;
		}

		public String getUsuario() {
			return usuario;
		}

		/**
		 * Conexão da sessão, aberta no primeiro uso.
		 */
		public Connection getConnection() throws SQLException {
			if (closed) {
				throw new IllegalStateException("JapeSession fechada");
			}
			if (externa != null) {
				return externa.getConnection();
			}
			if (connection == null) {
				connection = JdbcWrapper.openConnection(null);
			}
			return connection;
		}

		/**
		 * Executa o bloco numa transação: confirma no fim, desfaz se ele falhar. Dentro de uma transação já
		 * aberta o bloco apenas participa dela.
		 */
		public void execWithTX(TXBlock block) throws Exception {
			Connection conn = getConnection();
			if (!conn.getAutoCommit()) {
				block.doWithTx();
				return;
			}
			conn.setAutoCommit(false);
			try {
				block.doWithTx();
				conn.commit();
			} catch (Throwable e) {
				conn.rollback();
				throw e;
			} finally {
				conn.setAutoCommit(true);
			}
		}

		void close() {
			if (closed) {
				return;
			}
			LinkedList<SessionHandle> pilha = sessoes.get();
			// Sessões abertas depois desta e não fechadas são fechadas junto.
			while (!pilha.isEmpty()) {
				SessionHandle topo = pilha.pop();
				topo.closed = true;
				if (topo == this) {
					break;
				}
			}
			if (connection != null) {
				try {
					if (!connection.getAutoCommit()) {
						connection.rollback();
					}
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				connection = null;
			}
		}
	}
}
