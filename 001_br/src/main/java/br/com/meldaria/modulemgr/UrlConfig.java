/*
 * Parses a module element's http-url and ajax-url children once, in the constructor, into HttpUrl,
 * AjaxUrl and AjaxDwfCommand holders that the getters expose. Each auth flag is true unless the
 * attribute is exactly "false", so a missing attribute, "FALSE" or "no" all require login.
 * dwf-command entries are collected only under the ajax-url that contains them, in document order.
 */
package br.com.meldaria.modulemgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Endereços de um módulo e se pedem login: http-url (caminho do servlet), ajax-url (caminho DWR sob /dwr) e,
 * dentro deste, dwf-command (comando DWF chamado por DWRController). Sem o atributo auth="false" o login é
 * exigido.
 */
public class UrlConfig {
	private final Collection<HttpUrl> httpUrls = new ArrayList<HttpUrl>();
	private final Collection<AjaxUrl> ajaxUrls = new ArrayList<AjaxUrl>();

	UrlConfig(Element module) {
		for (Iterator it = module.getChildren("http-url").iterator(); it.hasNext();) {
			Element url = (Element) it.next();
			// Example: auth="false" gives false; with no auth attribute the value is null, which
			// is not "false", so login is required. The path is null when the attribute is absent.
			httpUrls.add(new HttpUrl(url.getAttributeValue("path"), !"false".equals(url.getAttributeValue("auth"))));
		}
		for (Iterator it = module.getChildren("ajax-url").iterator(); it.hasNext();) {
			Element url = (Element) it.next();
			AjaxUrl ajaxUrl = new AjaxUrl(url.getAttributeValue("path"));
			for (Iterator cmds = url.getChildren("dwf-command").iterator(); cmds.hasNext();) {
				Element cmd = (Element) cmds.next();
				// The constructor adds straight to the AjaxUrl's dwfCommands list, which
				// nested-class access allows, after the AjaxUrl has been built with its path
				// alone.
				ajaxUrl.dwfCommands.add(new AjaxDwfCommand(cmd.getAttributeValue("name"), !"false".equals(cmd.getAttributeValue("auth"))));
			}
			ajaxUrls.add(ajaxUrl);
		}
	}

	public Collection<HttpUrl> getHttpUrls() {
		// Returns the list itself, not a copy, so a caller that changes it changes this
		// configuration.
		return httpUrls;
	}

	public Collection<AjaxUrl> getAjaxUrls() {
		return ajaxUrls;
	}

	public static class HttpUrl {
		private final String path;
		private final boolean authRequired;

		HttpUrl(String path, boolean authRequired) {
			this.path = path;
			this.authRequired = authRequired;
		}

		public String getPath() {
			return path;
		}

		public boolean isAuthRequired() {
			return authRequired;
		}
	}

	/**
	 * One ajax-url path with its DWF commands; an empty command list means the element had no
	 * dwf-command children.
	 */
	public static class AjaxUrl {
		private final String path;
		private final Collection<AjaxDwfCommand> dwfCommands = new ArrayList<AjaxDwfCommand>();

		AjaxUrl(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		public Collection<AjaxDwfCommand> getDwfCommands() {
			return dwfCommands;
		}
	}

	public static class AjaxDwfCommand {
		private final String name;
		private final boolean authRequired;

		AjaxDwfCommand(String name, boolean authRequired) {
			this.name = name;
			this.authRequired = authRequired;
		}

		public String getName() {
			return name;
		}

		public boolean isAuthRequired() {
			return authRequired;
		}
	}
}
