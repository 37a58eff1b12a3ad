/*
 * Holds one process-wide resource bundle and locale for applet text. Until loadBundle runs,
 * getString returns an empty string. For a locale other than pt_BR, the bundle comes from a page
 * JavaScript variable named after the class, decoded with Base64Impl as properties text. pt_BR, or
 * any failure, falls back to a packaged bundle.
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

    public static String getString(String str) {
        if (resources != null) {
            // Throws MissingResourceException when the key is not in the loaded bundle.
            return resources.getString(str);
        }

        return "";
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void loadBundle(String locale_str, Class clazz, Applet applet) {
        boolean carregarPadrao = true;

        try {
            // Only a five-character code other than pt_BR queries the page. The JavaScript
            // expression yields '' when the variable is falsy, and that triggers the fallback.
            if (locale_str != null && !"pt_BR".equals(locale_str) && (locale_str.trim().length() == LOCALE_LENGTH)) {
            	JSObject window = JSObject.getWindow(applet);
            	String resourceBundleJSConst = (String)window.eval(clazz.getSimpleName() + " ? " + clazz.getSimpleName() + " : ''");

            	if(resourceBundleJSConst != null && resourceBundleJSConst.trim().length() > 0){
            		InputStream base64RsrBundle = new ByteArrayInputStream(Base64Impl.decode(resourceBundleJSConst));

            		resources = new PropertyResourceBundle(base64RsrBundle);

            		// Case is normalized, so "en_us" gives language "en" and country "US".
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

            // For example, class Foo in package a.b loads bundle a.b.i18n.Foo.
            String pack = String.format("%s.i18n.%s", clazz.getPackage().getName(), clazz.getSimpleName());

            resources = ResourceBundle.getBundle(pack, locale);
        }
    }
}
