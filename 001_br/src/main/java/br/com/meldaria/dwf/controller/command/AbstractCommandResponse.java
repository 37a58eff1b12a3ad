/*
 * Holds the outcome of one command: alert, error and info message lists, a key-value data map, and
 * an optional forward or redirect target. Messages are URL-encoded through DWRController before
 * they are stored. The populate helpers group component beans under fixed keys in the data map.
 * The collections and map are only declared here, so a subclass must assign them before any add or
 * get call.
 */
package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractCommandResponse {

	protected Collection alerts;
	protected Collection errors;
	protected Collection infos;

	protected Map data;

	private String forward;
	private String redirect;

	/**
	 * Per-thread slot that getCurrent reads; it returns null on a thread where makeCurrent was
	 * never called, and nothing here clears a stored value.
	 */
	private static ThreadLocal current = new ThreadLocal();

	public boolean isAlert() {

		if (alerts != null && alerts.size() > 0) {
			return true;
		}

		return false;
	}

	public Collection getAlerts() {
		return alerts;
	}

	public Map getData() {
		return data;
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public boolean isData() {
		if (data != null && data.size() > 0) {
			return true;
		}

		return false;
	}

	public boolean isError() {

		if (errors != null && errors.size() > 0) {
			return true;
		}

		return false;
	}

	public Collection getErrors() {
		return errors;
	}

	public void setForward(String forward) {
		this.forward = forward;
	}

	public String getForward() {
		return forward;
	}

	public boolean isForward() {
		if (forward != null && forward.length() > 0) {
			return true;
		}

		return false;
	}

	public boolean isInfo() {
		if (infos != null && infos.size() > 0) {
			return true;
		}

		return false;
	}

	public Collection getInfos() {
		return infos;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	public String getRedirect() {
		return redirect;
	}

	public boolean isRedirect() {
		if (redirect != null && redirect.length() > 0) {
			return true;
		}

		return false;
	}

	public void addAlert(String msg) {
		alerts.add(DWRController.urlEncoder(msg));
	}

	public void addData(String key, Object value) {
		data.put(key, value);
	}

	public void addData(Map data) {
		this.data.putAll(data);
	}

	/**
	 * A null message is replaced by a fixed placeholder before encoding, so an error entry is
	 * still recorded and isError becomes true.
	 */
	public void addErro(String msg) {
		if (msg == null) {
			msg = "NPE ";
		}
		this.errors.add(DWRController.urlEncoder(msg));
	}

	public void addInfo(String msg) {
		this.infos.add(DWRController.urlEncoder(msg));
	}

	/**
	 * Appends under the data key "populate" and creates the list on first use; repeated calls on
	 * one response add beans in call order.
	 */
	public void addRetPopulate(ComponenteViewBean componenteViewBean) {
		Collection populate = (Collection) this.data.get("populate");
		if (populate == null) {
			populate = new ArrayList();
			this.data.put("populate", populate);
		}

		populate.add(componenteViewBean);
	}

	public void addRetPopulateCondicionais(ComponenteViewBean componenteViewBean) {
		Collection condicionais = (Collection) this.data.get("condicionais");
		if (condicionais == null) {
			condicionais = new ArrayList();
			this.data.put("condicionais", condicionais);
		}

		condicionais.add(componenteViewBean);
	}

	/**
	 * Only the map values are used and the keys are ignored; each value is cast to
	 * ComponenteViewBean, so any other value type throws ClassCastException.
	 */
	public void addRetPopulate(Map dadosComponenteViewBean) {
		ComponenteViewBean componenteViewBean = null;

		Map.Entry entry;

		for (Iterator iter = dadosComponenteViewBean.entrySet().iterator(); iter.hasNext();) {
			entry = (Map.Entry) iter.next();
			componenteViewBean = (ComponenteViewBean) entry.getValue();
			addRetPopulate(componenteViewBean);
		}
	}

	public static AbstractCommandResponse getCurrent() {
		return (AbstractCommandResponse) current.get();
	}

	public static void makeCurrent(AbstractCommandResponse inst) {
		current.set(inst);
	}
}
