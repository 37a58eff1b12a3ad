/*
 * Helpers that fill the map returned to the browser through DWR, keyed by the ID_ constants, and
 * that build URL-style result strings. The add methods set an entry only when there is something
 * to report, and they replace any existing entry. buildError and buildAlert instead append one
 * URL-encoded message to the current list.
 */
package br.com.meldaria.dwf.view;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CommandViewFactory {
	public static final String ID_ERROR_VALIDACAO = "erroValidacao";
	public static final String ID_OK = "ok";
	public static final String ID_ERROR = "erro";
	public static final String ID_FORWARD = "forward";
	public static final String ID_REDIRECT = "redirect";
	public static final String ID_ALERT = "alert";
	public static final String ID_INFO = "info";
	public static final String ID_PUPULATE = "populate";

	/**
	 * A null or empty collection leaves the map untouched; a non-empty one replaces any alerts
	 * added before, including those from buildAlert.
	 */
	public static void addAlert(Map retornoDwr, Collection alerts) {
		if (alerts != null && alerts.size() > 0) {
			retornoDwr.put(ID_ALERT, alerts);
		}
	}

	/**
	 * Copies the response's data entries straight into the map, overwriting any key of the same
	 * name.
	 */
	public static void addData(Map retornoDwr, AbstractCommandResponse commandResponseImpl) {
		if (!commandResponseImpl.isData()) {
			return;
		}
		retornoDwr.putAll(commandResponseImpl.getData());
	}

	public static void addError(Map retornoDwr, Collection erros) {
		if (erros != null && erros.size() > 0) {
			retornoDwr.put(ID_ERROR, erros);
		}
	}

	/**
	 * The single target is stored as a one-element list; a null forward leaves the map unchanged.
	 */
	public static void addForward(Map retornoDwr, String forward) {
		if (forward != null) {
			Collection forwards = new ArrayList();
			forwards.add(forward);
			retornoDwr.put(ID_FORWARD, forwards);
		}
	}

	public static void addRedirect(Map retornoDwr, String redirect) {
		if (redirect != null) {
			Collection redirects = new ArrayList();
			redirects.add(redirect);
			retornoDwr.put(ID_REDIRECT, redirects);
		}
	}

	public static void addInfo(Map retornoDwr, Collection infos) {
		if (infos != null && infos.size() > 0) {
			retornoDwr.put(ID_INFO, infos);
		}
	}

	/**
	 * Errors, alerts and infos are added independently, and a missing kind leaves any existing
	 * entry of that kind in place.
	 */
	public static void addMessages(Map retornoDwr, AbstractCommandResponse commandResponseImpl) {
		addError(retornoDwr, commandResponseImpl.getErrors());
		addAlert(retornoDwr, commandResponseImpl.getAlerts());
		addInfo(retornoDwr, commandResponseImpl.getInfos());
	}

	/**
	 * Appends to the existing error list or starts a new one; anything already stored under
	 * ID_ERROR must be a mutable Collection.
	 */
	public static void buildError(Map retornoDwr, String msg) {
		Collection erro = (Collection) retornoDwr.get(ID_ERROR);
		if (erro == null) {
			erro = new ArrayList();
		}
		erro.add(DWRController.urlEncoder(msg));
		retornoDwr.put(ID_ERROR, erro);
	}

	public static void buildAlert(Map retornoDwr, String msg) {
		Collection alert = (Collection) retornoDwr.get(ID_ALERT);
		if (alert == null) {
			alert = new ArrayList();
		}
		alert.add(DWRController.urlEncoder(msg));
		retornoDwr.put(ID_ALERT, alert);
	}

	/**
	 * Produces id=erroValidacao followed by &key=value for each entry. For example, {nome: msg}
	 * gives id=erroValidacao&nome= plus the encoded msg. Keys are appended unencoded, and their
	 * order follows the map's iteration.
	 */
	public static String buildErrorValidacao(Map errors) {
		StringBuffer msg = new StringBuffer();
		msg.append("id=");
		msg.append(ID_ERROR_VALIDACAO);
		for (Iterator iter = errors.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			msg.append("&");
			msg.append((String) element.getKey());
			msg.append("=");
			msg.append(DWRController.urlEncoder((String) element.getValue()));
		}
		return msg.toString();
	}

	/**
	 * A null msg falls back to a default success text; the result has the form id=ok&msg= followed
	 * by the encoded text.
	 */
	public static String buildOk(String msg) {
		StringBuffer ret = new StringBuffer();
		ret.append("id=");
		ret.append(ID_OK);
		ret.append("&msg=");
		if (msg != null)
			ret.append(DWRController.urlEncoder(msg));
		else
			ret.append(DWRController.urlEncoder("executado com sucesso"));

		return ret.toString();
	}
}
