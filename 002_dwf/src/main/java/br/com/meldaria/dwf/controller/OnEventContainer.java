/*
 * Keeps, per HTTP session, the listeners registered for screen fields in two levels: screen id to
 * ScreenEvent, and field id to DWFEventListener. getInstance stores one container under ID_SESSION
 * the first time a session asks, and later calls return that same one.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.DWFEventListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class OnEventContainer implements Serializable {

	private Map screenEvents;

	public final static String ID_SESSION = "OnEventContainer";

	private OnEventContainer() {
		screenEvents = new HashMap();
	}

	public static OnEventContainer getInstance() {
		HttpSession session = ThreadLocalWrapper.getSession();
		OnEventContainer onEventContainer = (OnEventContainer) session.getAttribute(ID_SESSION);
		if ((onEventContainer == null)) {
			onEventContainer = new OnEventContainer();
			session.setAttribute(ID_SESSION, onEventContainer);
		}
		return onEventContainer;
	}

	/**
	 * Returns null when either the screen or the field has no listener. BigDecimal keys match by
	 * equals, which counts scale, so 1 and 1.0 are different screens.
	 */
	public DWFEventListener getEvent(BigDecimal idTela, String idCampo) {
		ScreenEvent screenEvent = (ScreenEvent) screenEvents.get(idTela);
		if (screenEvent == null)
			return null;
		return screenEvent.getEvent(idCampo);
	}

	/**
	 * Each field holds one listener, so adding again for the same screen and field replaces the
	 * earlier listener.
	 */
	public void addListener(BigDecimal idTela, String idCampo, DWFEventListener listener) {
		ScreenEvent screenEvent = (ScreenEvent) screenEvents.get(idTela);
		if (screenEvent == null) {
			screenEvent = new ScreenEvent(idCampo, listener);
			screenEvents.put(idTela, screenEvent);
		} else {
			screenEvent.addFieldEvent(idCampo, listener);
		}
	}

	private class ScreenEvent implements Serializable {

		private Map fieldEvents;

		public ScreenEvent(String idField, DWFEventListener listener) {
			fieldEvents = new HashMap();
			addFieldEvent(idField, listener);
		}

		public DWFEventListener getEvent(String idField) {
			return (DWFEventListener) fieldEvents.get(idField);
		}

		public void addFieldEvent(String idField, DWFEventListener listener) {
			fieldEvents.put(idField, listener);
		}

	}
}
