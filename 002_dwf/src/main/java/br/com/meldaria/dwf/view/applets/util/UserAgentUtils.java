/*
 * Classifies a browser user-agent string. getBrowserInfo tests patterns in a fixed order (Chrome,
 * Firefox, Safari, MSIE, Trident, Opera) and takes the first that matches. It then reads the
 * leading major.minor number of that version and compares it with a per-browser minimum. isMobile
 * is a separate substring test.
 */
package br.com.meldaria.dwf.view.applets.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgentUtils {

	/**
	 * Takes the first number with at most one fraction part, so "18.0.1025.162" gives "18.0".
	 */
	private static Pattern regexNroVersion = Pattern.compile("[0-9]+(\\.[0-9]+)?");

	private static Pattern regexChrome = Pattern.compile("Chrome\\/([0-9\\.]*)");
	/**
	 * The dot after the name matches any character, so both "Firefox/3.6" and "Firefox 3.6" match.
	 */
	private static Pattern regexFirefox = Pattern.compile("Firefox.([0-9\\.]*)");
	private static Pattern regexSafari = Pattern.compile("Safari\\/([0-9\\.]*)");
	private static Pattern regexSafariVersion = Pattern.compile("Version\\/([0-9\\.]*)");
	private static Pattern regexIE = Pattern.compile("MSIE.([0-9\\.]*)");
	/**
	 * Group 2 holds the rv: value when present: "Trident/7.0; rv:11.0" gives "11.0".
	 */
	private static Pattern regexTrident = Pattern.compile("(Trident)(?:.*rv:([\\w.]+))?");
	private static Pattern regexOpera = Pattern.compile("Opera.([0-9\\.]*)");

	public static boolean isMobile(String userAgent) {
		// Lower-cased first, so the tests ignore case; a null agent throws NullPointerException
		// here.
		String ua = userAgent.toLowerCase();

		if (ua.indexOf("iphone") != -1 || ua.indexOf("ipod") != -1) {
			return true;
		}

		if (ua.indexOf("ipad") != -1) {
			return true;
		}

		if (ua.indexOf("android") != -1 || ua.indexOf("mobile") != -1 ) {
			return true;
		}

		return false;

	}

	public static BrowserInfo getBrowserInfo(String userAgent) {
		BrowserInfo browser = null;
		Matcher matVersao = null;
		Matcher matNroVersao = null;

		// Chrome is tested before Safari because Chrome agents also carry a Safari/ token.
		// Likewise, an agent holding both MSIE and Opera is reported as Internet Explorer.
		if (regexChrome.matcher(userAgent).find()) {
			// The matcher used in the test is discarded, so a new one is run to reach the captured
			// group.
			matVersao = regexChrome.matcher(userAgent);
			matVersao.find();
			browser = new BrowserInfo();
			browser.name = "Chrome";
			browser.version = matVersao.group(1);

			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();

			// In every branch, a version with no digits makes find fail and group(0) throw
			// IllegalStateException. "Chrome/18.0.1025" gives 18.0, which is supported.
			double version = Double.parseDouble(matNroVersao.group(0));

			browser.supported = version >= 18;
		} else if (regexFirefox.matcher(userAgent).find()) {
			matVersao = regexFirefox.matcher(userAgent);
			matVersao.find();
			browser = new BrowserInfo();
			browser.name = "Firefox";
			browser.version = matVersao.group(1);

			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();

			double version = Double.parseDouble(matNroVersao.group(0));

			browser.supported = version >= 11;

		} else if (regexSafari.matcher(userAgent).find()) {
			matVersao = regexSafari.matcher(userAgent);
			matVersao.find();
			browser = new BrowserInfo();
			browser.name = "Safari";
			browser.version = matVersao.group(1);

			Matcher matSafariVersao = regexSafariVersion.matcher(userAgent);
			boolean temVersao = matSafariVersao.find();
			// For "Version/5.1.7 Safari/534.57.2" the stored version is "534.57.2", but the test
			// uses 5.1, which passes.
			matNroVersao = regexNroVersion.matcher(temVersao ? matSafariVersao.group(1) : browser.version);
			matNroVersao.find();

			// The Safari token carries the WebKit build, so the release is read from the Version
			// token; agents without that token predate the 5 threshold.
			double version = Double.parseDouble(matNroVersao.group(0));

			browser.supported = temVersao && version >= 5;

		} else if (regexIE.matcher(userAgent).find()) {
			matVersao = regexIE.matcher(userAgent);
			matVersao.find();
			browser = new BrowserInfo();
			browser.name = "Internet Explorer";
			browser.version = matVersao.group(1);

			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();

			double version = Double.parseDouble(matNroVersao.group(0));

			// "MSIE 8.0" gives 8.0 and is unsupported.
			browser.supported = version >= 9;

		} else if (regexTrident.matcher(userAgent).find()) {
			matVersao = regexTrident.matcher(userAgent);
			matVersao.find();
			browser = new BrowserInfo();
			browser.name = "Internet Explorer";
			browser.version = matVersao.group(2);
			// Without an rv: part the version becomes the empty string.
			browser.version = browser.version == null ? "" : browser.version;

			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();

			double version = Double.parseDouble(matNroVersao.group(0));

			browser.supported = version >= 9;

		} else if (regexOpera.matcher(userAgent).find()) {
			matVersao = regexOpera.matcher(userAgent);
			matVersao.find();
			browser = new BrowserInfo();
			browser.name = "Opera";
			browser.version = matVersao.group(1);

			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();

			double version = Double.parseDouble(matNroVersao.group(0));

			browser.supported = version >= 11;

		}

		// null when no pattern matches.
		return browser;
	}

	/**
	 * Fields are package-private and filled directly by getBrowserInfo.
	 */
	public static class BrowserInfo {
		String name;
		String version;
		boolean supported;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public boolean isSupported() {
			return supported;
		}

		public void setSupported(boolean supported) {
			this.supported = supported;
		}

	}

}
