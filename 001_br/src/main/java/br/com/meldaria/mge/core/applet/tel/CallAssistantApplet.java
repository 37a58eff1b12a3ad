/*
 * Polls the server every 3 seconds, on a daemon thread, for calls received by the session's user.
 * Each <ligacao> element in the reply becomes a JSON object. Its "action" is set to "ligacao" and
 * every attribute of the element is copied into it. The object is sent to the registered listener
 * as a string. stop(), or a new start(), ends the running poll loop.
 */
package br.com.meldaria.mge.core.applet.tel;

import br.com.meldaria.service.SWServiceInvoker;

import com.google.gson.JsonObject;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Assistente de ligação do web connection: consulta no servidor, a cada intervalo, a ligação recebida pelo usuário
 * da sessão e repassa cada uma ao listener como JSON {"action":"ligacao", nomeParc, telefone, codParc, codContato,
 * nomeContato, nuLayout}, os dados que o CallAssistantPanel mostra.
 */
public class CallAssistantApplet {

	public static final String SERVICO_LIGACAO = "AssistenteLigacaoSP.getLigacaoRecebida";

	private static final Logger log = Logger.getLogger(CallAssistantApplet.class);
	private static final long INTERVALO = 3000;

	public interface CallAssistListener {
		void onMessageCallAssist(String msg);
	}

	private final SWServiceInvoker invoker;
	private CallAssistListener listener;
	/**
	 * The field is volatile so the loop thread sees the change when stop() or start() replaces it.
	 */
	private volatile Thread consulta;

	public CallAssistantApplet(String mgeSessionId, String protocol, String host, int port) {
		invoker = new SWServiceInvoker(protocol + "://" + host + ":" + port, mgeSessionId);
	}

	public void setListener(CallAssistListener listener) {
		this.listener = listener;
	}

	public void start() {
		consulta = new Thread(this::consultarLigacoes, "CallAssistant");
		consulta.setDaemon(true);
		consulta.start();
	}

	public void stop() {
		Thread t = consulta;
		// The field is cleared before the interrupt, so the loop condition fails even if the
		// interrupt is missed while the thread is not sleeping.
		consulta = null;
		if (t != null) {
			t.interrupt();
		}
	}

	private void consultarLigacoes() {
		// The loop runs only while this thread is the current one; a second start() makes the old
		// thread exit on its next check.
		while (consulta == Thread.currentThread()) {
			try {
				NodeList ligacoes = invoker.call(SERVICO_LIGACAO, "mge", "").getElementsByTagName("ligacao");
				for (int i = 0; i < ligacoes.getLength(); i++) {
					NamedNodeMap atributos = ((Element) ligacoes.item(i)).getAttributes();
					JsonObject msg = new JsonObject();
					msg.addProperty("action", "ligacao");
					for (int a = 0; a < atributos.getLength(); a++) {
						msg.addProperty(atributos.item(a).getNodeName(), atributos.item(a).getNodeValue());
					}
					// The listener is read for each message, so with none set the calls are
					// dropped rather than queued.
					if (listener != null) {
						listener.onMessageCallAssist(msg.toString());
					}
				}
				Thread.sleep(INTERVALO);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				log.warn("Falha ao consultar ligações: " + e.getMessage());
				try {
					Thread.sleep(INTERVALO);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}
