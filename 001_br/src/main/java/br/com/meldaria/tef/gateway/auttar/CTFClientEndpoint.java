/*
 * Wraps one WebSocket connection to the CTF client and turns its asynchronous callbacks into a
 * blocking request/reply call. The constructor connects. send writes the JSON text and waits on
 * the session monitor until onMessage stores the parsed reply, or until onError or onClose ends
 * the wait. close ends the session. Auttar creates one instance per operation and closes it
 * afterwards.
 */
package br.com.meldaria.tef.gateway.auttar;

import br.com.meldaria.tef.util.TEFUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class CTFClientEndpoint {
	protected static final Logger LOG = Logger.getLogger(CTFClientEndpoint.class.getSimpleName());

	private Session session;

	/**
	 * Written by onMessage and reset by send, so it stays null when the wait ends through an error
	 * or a close, and send then returns null.
	 */
	private JsonObject jsonResp;

	// Guarded by the session monitor; true while send waits for onMessage, onError or onClose.
	private boolean awaitingReply;

	public CTFClientEndpoint(URI endpointURI) {
		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			// The container may call onOpen after this returns, so the session it returns is kept here.
			this.session = container.connectToServer(this, endpointURI);
		} catch (Exception e) {
			// Any connection failure becomes a RuntimeException, which the Auttar caller catches
			// and reports as a send error.
			throw new RuntimeException("Erro ao conectar ao Auttar CTFClient", e);
		}
	}

	public JsonObject send(JsonObject json) {
		try {
			synchronized (session) {
				LOG.log(Level.INFO, String.format("Requisição: %s", json));

				// Cleared before sending so a reply from an earlier send on this object is never
				// returned.
				this.jsonResp = null;
				// The flag is set, and the message sent, while holding the monitor. A callback
				// must take the same lock before it can notify, so a fast reply cannot be lost
				// before wait starts.
				this.awaitingReply = true;
				session.getBasicRemote().sendObject(json.toString());
				// Blocks until onMessage, onError or onClose notifies the session
				while (awaitingReply) {
					session.wait();
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status so code further up can still see the interruption.
			Thread.currentThread().interrupt();
			LOG.log(Level.SEVERE, String.format("Erro de comunicação com o Auttar CTFClient - Sessão [%s]", session.getId()), e);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, String.format("Erro de comunicação com o Auttar CTFClient - Sessão [%s]", session.getId()), e);
		}

		return jsonResp;
	}

	public void close() {
		// Skips sessions that never opened or that the server has already closed.
		if (session != null && session.isOpen()) {
			LOG.log(Level.FINER, String.format("Fechando comunicação com o Auttar CTFClient - Sessão [%s]", session.getId()));

			try {
				session.close();
			} catch (IOException e) {
				LOG.log(Level.SEVERE, String.format("Erro ao tentar fechar comunicação com o Auttar CTFClient - Sessão [%s]", session.getId()), e);
			}
		}
	}

	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		LOG.log(Level.FINER, String.format("Conectado ao Auttar CTFClient - Sessão [%s]", session.getId()));

		if (session.isOpen()) {
			this.session = session;
		}
	}

	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		if (closeReason.getReasonPhrase() != null) {
			LOG.log(Level.FINER, String.format("Sessão [%s] fechada. Causa: %s", session.getId(), closeReason.getReasonPhrase()));
		} else {
			LOG.log(Level.FINER, String.format("Sessão [%s] fechada.", session.getId()));
		}

		// Ends any pending send, because no reply will arrive on a closed session.
		synchronized (session) {
			awaitingReply = false;
			session.notify();
		}
	}

	@OnMessage
	public void onMessage(String message, Session session) {
		LOG.log(Level.INFO, String.format("Resposta: %s", message));

		// The reply is parsed before send is woken, so send returns it.
		jsonResp = TEFUtil.convertStringToJsonObject(message);

		synchronized (session) {
			awaitingReply = false;
			session.notify();
		}
	}

	@OnError
	public void onError(Session session, Throwable throwable) {
		LOG.log(Level.SEVERE, String.format("Erro de comunicação com o Auttar CTFClient - Sessão [%s]", session.getId()), throwable);

		synchronized (session) {
			// On an error the flag is cleared without setting jsonResp, so send returns whatever
			// it holds, which is null unless a message already arrived.
			awaitingReply = false;
			session.notify();
		}
	}
}
