/*
 * Holds one static resource bundle and locale shared by the whole applet. loadBundle tries a
 * Base64 properties text read from a browser JavaScript variable named after the parent class.
 * Otherwise it loads the pt_BR bundle from the classpath, and getString reads from whichever was
 * loaded.
 */
package br.com.meldaria.dwf.view.applets.util;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import netscape.javascript.JSObject;

public class I18nUtils {
	private static final int LOCALE_LENGTH = 5;

	private static ResourceBundle resources;

	private static Locale locale;

	public static String getString(String key) {
		// Before any loadBundle call this returns an empty string for every key.
		if (resources != null) {
			return resources.getString(key);
		}
		return "";
	}

	public static Locale getLocale() {
		return locale;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void loadBundle(String locale_str, Class parent, Applet applet) {
		boolean carregarPadrao = true;

		try {
			// Only a five-character locale other than pt_BR, such as "en_US", tries the browser;
			// null, "pt_BR" or "en" go straight to the default.
			if (locale_str != null && !"pt_BR".equals(locale_str) && locale_str.trim().length() == LOCALE_LENGTH) {
				JSObject window = AppletUtil.getWindow(applet);
				String resourceBundleJSConst = (String) window
						.eval(parent.getSimpleName() + " ? " + parent.getSimpleName() + " : ''");

				if ((resourceBundleJSConst != null) && (resourceBundleJSConst.trim().length() > 0)) {
					InputStream base64RsrBundle = new ByteArrayInputStream(Base64Impl.decode(resourceBundleJSConst));
					resources = new PropertyResourceBundle(base64RsrBundle);

					// "en_us" gives language "en" and country "US".
					String lang = locale_str.substring(0, 2).toLowerCase();
					String country = locale_str.substring(3, 5).toUpperCase();

					locale = new Locale(lang, country);
					carregarPadrao = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (carregarPadrao) {
			locale = new Locale("pt", "BR");
			// For a parent class a.b.Cube the bundle name is "a.b.i18n.Cube".
			String pack = String.format("%s.i18n.%s", parent.getPackage().getName(), parent.getSimpleName());
			resources = ResourceBundle.getBundle(pack, locale);
		}
	}
}
