/*
 * Caches i18n JSON bundles per locale and merges them into one JSON object per module.
 * buildInstance creates the shared instance from a ServletContext. The constructor loads every
 * default-folder bundle for pt_BR, en_US and es_ES, then starts an hourly cleanup of idle lazily
 * loaded bundles. getPersonalizedBundleAsString reads a module's .i18nbundles list, fetches each
 * bundle through getBundle, and adds the default bundles' keys last.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SystemProperties;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.ExternalResourceBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

public class LoadedI18nBundles {

	private static final String LOCAL_FOLDER_I18N = "/assets/i18n/";
	private static final String FOLDER_DEFAULT_I18N = "default/";
	private static final String DEFAULT_LOCALE = "pt_BR";
	private static final String EN_LOCALE = "en_US";
	private static final String ES_LOCALE = "es_ES";
	
	/**
	 * Maps lowercase locale names to the form used in folder names, e.g. en_us to en_US.
	 */
	private static Map<String, String> localesMap = new HashMap<String, String>();
	private static LoadedI18nBundles instance = null;
	private ServletContext servletContext;
	/**
	 * Lazily loaded bundles, per locale key exactly as passed, each mapped to its parsed JSON and
	 * last-use time; emptied by the cleanup thread.
	 */
	private Map<String, Map<String, I18nObject>> loadedBundlesForLocales = null;
	/**
	 * Default-folder bundles keyed by the canonical locale; loaded at construction and never
	 * touched by cleanup.
	 */
	private Map<String, Map<String, I18nObject>> loadedDefaultBundlesForLocales = null;

	private LoadedI18nBundles(ServletContext servletContext) throws Exception {
		// Set before loading, so getInstance already returns this object while the default bundles
		// are read.
		instance = this;
		this.servletContext = servletContext;
		localesMap.put("pt_br", "pt_BR");
		localesMap.put("en_us", "en_US");
		localesMap.put("es_es", "es_ES");
		
		this.loadedDefaultBundlesForLocales = new ConcurrentHashMap<String, Map<String, I18nObject>>();
		this.loadedBundlesForLocales = new ConcurrentHashMap<String, Map<String, I18nObject>>();
		loadDefaultBundles(DEFAULT_LOCALE);
		loadDefaultBundles(EN_LOCALE);
		loadDefaultBundles(ES_LOCALE);

		Thread cleanLoadedBundlesThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// Loops forever: every hour it drops bundles idle for over ten minutes,
						// and failures are printed without ending the loop. Each construction
						// starts its own thread.
						Thread.sleep(3600000);//a cada hora
						clearLoadedBundles(System.currentTimeMillis());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, "clearLoadedBundlesThread");
		cleanLoadedBundlesThread.start();
	}
	
	public static void buildInstance(ServletContext servletContext) throws Exception {
		instance = new LoadedI18nBundles(servletContext);
	}
	
	public static LoadedI18nBundles getInstance() throws Exception { 
		return instance;
	}
	
	public void clearLoadedBundles(Long now) {
		List<Map<String, I18nObject>> allLoadedBundles = new ArrayList<Map<String, I18nObject>>();
		allLoadedBundles.addAll(loadedBundlesForLocales.values());
		
		for (Map<String, I18nObject> bundles : allLoadedBundles) {
			try {
				Iterator iterator = bundles.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					// Keeps entries used within 600000 ms: with now at 1000000, lastUsedAt 500000
					// stays and 300000 is removed; a null now removes all.
					if (now != null && ((now - ((I18nObject) entry.getValue()).lastUsedAt) <= 600000L)) {//10 minutos
						continue;
					}
					iterator.remove();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public JsonObject getBundle(String bundleName, String locale) {
		Map<String, I18nObject> loadedBundles = getMapForLocale(locale);

		I18nObject bundle = null;
		// A cached entry has its use time refreshed, keeping it from cleanup; an entry cached for
		// a missing file holds null and yields null.
		if (loadedBundles.containsKey(bundleName)) {
			bundle = loadedBundles.get(bundleName);
			bundle.lastUsedAt = System.currentTimeMillis();
		} else {
			bundle = loadBundleForLocale(bundleName, locale);
		}
		return bundle != null ? bundle.bundle : null;
	}

	private I18nObject loadBundleForLocale(String bundleName, String locale) {
		Map<String, I18nObject> bundles = getMapForLocale(locale);

		if (!bundles.containsKey(bundleName)) {
			String filePath = null;
			File bundleFile = null;

			try {
				
				// pt_BR, in any case, is read from the web application's /assets/i18n/pt_BR
				// folder. Other locales come from the external bundle directory, e.g. en_us gives
				// .../<version>/client_bundles/en_US/<name>.json.
				if (DEFAULT_LOCALE.equalsIgnoreCase(locale)) {
					filePath = LOCAL_FOLDER_I18N + DEFAULT_LOCALE + "/" +  bundleName + ".json";
					bundleFile = new File(servletContext.getRealPath(filePath));
				} else {
					filePath = ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR.getPath() + "/" + getSkwVersion() + "/client_bundles/" + localesMap.get(locale) + "/" + bundleName + ".json";
					bundleFile = new File(filePath);
				}
				
				JsonObject bundle = readBundleFromFile(bundleFile);
				// Cached even when the file was absent or unparsable, with a null bundle, so the
				// file is not read again until cleanup removes the entry.
				bundles.put(bundleName, new I18nObject(bundle, System.currentTimeMillis()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bundles.get(bundleName);
	}

	private JsonObject readBundleFromFile(File bundleFile) throws java.io.IOException {
		JsonParser parser = new JsonParser();
		JsonObject bundle = null;
		FileInputStream fileStream = null;
		Reader reader = null;
		try {
			fileStream = new FileInputStream(bundleFile);
			reader = new InputStreamReader(fileStream, Charset.forName("UTF-8"));
			// Content that is not a JSON object fails this cast and, like any other read or parse
			// error, leaves the result null; only a missing file is passed over without a stack
			// trace.
			bundle = (JsonObject) parser.parse(reader);
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException)) {
				e.printStackTrace();
			}
		} finally {
			if (fileStream != null) {
				fileStream.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
		return bundle;
	}

	private Map<String, I18nObject> loadDefaultBundles(String locale) throws Exception {
		Map<String, I18nObject> defaultBundlesMap = getDefaultsMapForLocale(locale);

		File defaultBundlesFolder = null;
		
		if (DEFAULT_LOCALE.equals(locale)) {
			String filePath = LOCAL_FOLDER_I18N + locale + "/" + FOLDER_DEFAULT_I18N;
			defaultBundlesFolder = new File(servletContext.getRealPath(filePath));
		} else {
			// A default folder that doesn't exist loads nothing.
			defaultBundlesFolder = new File(ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR, getSkwVersion() + "/client_bundles/" + locale + "/" + FOLDER_DEFAULT_I18N);
		}

		if (defaultBundlesFolder.isDirectory()) {
			List<File> defaultBundles = Arrays.asList(defaultBundlesFolder.listFiles());

			for (File bundleFile : defaultBundles) {
				JsonObject bundle = readBundleFromFile(bundleFile);
				if (bundle != null) {
					// Keyed by file name minus its last extension; files that give no JSON object
					// are skipped.
					defaultBundlesMap.put(getBundleName(bundleFile), new I18nObject(bundle, System.currentTimeMillis()));
				}
			}
		}
		return defaultBundlesMap;
	}

	public List<String> getRequiredBundlesList(String moduleID) throws IOException {
		return getRequiredBundlesList(moduleID, this.servletContext);
	}

	public List<String> getRequiredBundlesList(String moduleID, ServletContext context) throws IOException {
		List<String> bundlesList = new ArrayList<String>();
		// The module's own launcher folder is tried first, then the shared html5/launcher folder.
		InputStream bundlesListStream = context.getResourceAsStream("html5/" + moduleID + "/launcher/" + moduleID + ".i18nbundles");

		if (bundlesListStream == null) {
			bundlesListStream = context.getResourceAsStream("html5/launcher/" + moduleID + ".i18nbundles");
		}

		if (bundlesListStream != null) {
			Scanner scanner = null;
			try {
				scanner = new Scanner(bundlesListStream);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					if (line.trim().length() > 0) {
						bundlesList.add(line);
					}
				}
			} finally {
				scanner.close();
				bundlesListStream.close();
			}
		}
		// Blank lines are skipped and the module ID is always appended last, e.g. lines core,
		// blank, grid for module abc give [core, grid, abc].
		bundlesList.add(moduleID);
		return bundlesList;
	}

	public JsonObject getPersonalizedBundleAsString(String locale, String moduleID) throws Exception {
		return getPersonalizedBundleAsString(locale, moduleID, this.servletContext);
	}

	public JsonObject getPersonalizedBundleAsString(String locale, String moduleID, ServletContext context) throws Exception {
		// Lowercased, so bundles loaded through here are cached under keys such as pt_br.
		locale = locale.toLowerCase();
		
		JsonObject allBundles = new JsonObject();
		List<String> bundlesList = getRequiredBundlesList(moduleID, context);

		for (String bundleName : bundlesList) {
			JsonObject json = getBundle(bundleName, locale);
			if (json != null) {
				Iterator iterator = json.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					// Later bundles overwrite earlier keys of the same name, since JsonObject.add
					// replaces an existing member.
					allBundles.add((String) entry.getKey(), (JsonElement) entry.getValue());
				}
			} else if (!MGEUtils.isSasPresent() && !moduleID.equals(bundleName)) {
				throw new Exception(" O bundle: " + bundleName + " não existe.");
			}
		}

		Map<String, I18nObject> defaultBundles = getDefaultsMapForLocale(locale);

		for (Map.Entry<String, I18nObject> entry : defaultBundles.entrySet()) {
			Iterator iterator = entry.getValue().bundle.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry defaultEntry = (Map.Entry) iterator.next();
				// Default bundle keys are added last, so they win over any module bundle key of
				// the same name.
				allBundles.add((String) defaultEntry.getKey(), (JsonElement) defaultEntry.getValue());
			}
		}
		return allBundles;
	}

	private String getBundleName(File bundle) {
		String bundleName = bundle.getName();
		int index = bundleName.lastIndexOf(".");
		if (index > -1) {
			// e.g. messages.json gives messages, a.b.json gives a.b, and a name without a dot is
			// kept whole.
			return bundleName.substring(0, bundleName.lastIndexOf("."));
		} else {
			return bundleName;
		}
	}

	private Map<String, I18nObject> getMapForLocale(String locale) {
		Map<String, I18nObject> mapForLocale = null;

		mapForLocale = loadedBundlesForLocales.get(locale);

		if (mapForLocale == null) {
			mapForLocale = new ConcurrentHashMap<String, I18nObject>();
			loadedBundlesForLocales.put(locale, mapForLocale);
		}

		return mapForLocale;
	}

	private Map<String, I18nObject> getDefaultsMapForLocale(String locale) {
		Map<String, I18nObject> defaultBundles = null;
		// Normalizes through localesMap, e.g. EN_us becomes en_us and then en_US.
		locale = localesMap.get(locale.toLowerCase());
		defaultBundles = loadedDefaultBundlesForLocales.get(locale);

		if (defaultBundles == null) {
			defaultBundles = new ConcurrentHashMap<String, I18nObject>();
			loadedDefaultBundlesForLocales.put(locale, defaultBundles);
		}
		return defaultBundles;
	}

	public class I18nObject {
		public JsonObject bundle;
		public Long lastUsedAt;

		I18nObject(JsonObject bundle, Long lastUsedAt) {
			this.bundle = bundle;
			this.lastUsedAt = lastUsedAt;
		}
	}
	
	private static String getSkwVersion() {
		String skwVersion = SystemProperties.asString("versao");
		// Keeps the text before the first 'b' of the versao property, e.g. 1.0b3 gives 1.0.
		return skwVersion.substring(0, skwVersion.indexOf("b"));
	}
	
}
