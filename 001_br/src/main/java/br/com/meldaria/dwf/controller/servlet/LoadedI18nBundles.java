/*
 * Caches JSON translation bundles per locale and merges them into one JsonObject for a module. It
 * keeps two maps of ConcurrentHashMaps, keyed first by locale and then by bundle name. On-demand
 * bundles are loaded lazily by getBundle; "default" bundles for pt_BR, en_US and es_ES are read
 * eagerly in the constructor. pt_BR files come from the web app's /assets/i18n/ folder, while
 * other locales come from an external directory under the system version and client_bundles.
 * buildInstance must run before getInstance, which otherwise returns null; one hour after
 * construction, a background thread drops on-demand bundles unused for over ten minutes, a single
 * time.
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
import java.util.Map.Entry;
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
	 * Maps lowercase locale keys to folder-style names, for example "en_us" to "en_US"; it is
	 * static and filled by the constructor.
	 */
	private static Map<String, String> localesMap = new HashMap<String, String>();

	/**
	 * Simple singleton implementation.
	 */
	private static LoadedI18nBundles instance = null;

	private ServletContext servletContext;

	/**
	 * Map with current bundles loaded.
	 */
	private Map<String, Map<String, I18nObject>> loadedBundlesForLocales = null;
	private Map<String, Map<String, I18nObject>> loadedDefaultBundlesForLocales = null;

	/**
	 * Private constructor.
	 * 
	 * @param servletContext
	 * @throws Exception
	 */
	private LoadedI18nBundles(ServletContext servletContext) throws Exception {
		instance = this;

		this.servletContext = servletContext;

		localesMap.put("pt_br", "pt_BR");
		localesMap.put("en_us", "en_US");
		localesMap.put("es_es", "es_ES");

		loadedDefaultBundlesForLocales = new ConcurrentHashMap<String, Map<String, I18nObject>>();
		loadedBundlesForLocales = new ConcurrentHashMap<String, Map<String, I18nObject>>();

		// inicializa mapas e fica aguardando requests

		loadDefaultBundles(DEFAULT_LOCALE);
		// These calls normalize the locale through getDefaultsMapForLocale, so the default maps
		// are keyed by canonical names such as en_US.
		loadDefaultBundles(EN_LOCALE);
		loadDefaultBundles(ES_LOCALE);

		// TODO: Validar o funcionamento desta thread.
		new Thread(new Runnable() {

			public void run() {
				try {
					// aguarda uma hora e executa a limpeza uma vez
					Thread.sleep(1000 * 60 * 60);
					// Passing the current time removes only stale entries, whereas passing null
					// would empty every on-demand map.
					clearLoadedBundles(System.currentTimeMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "clearLoadedBundlesThread").start();

	}

	public static void buildInstance(ServletContext servletContext) throws Exception {
		instance = new LoadedI18nBundles(servletContext);
	}

	public static LoadedI18nBundles getInstance() throws Exception {
		return instance;
	}

	public void clearLoadedBundles(Long now) {
		List<Map<String, I18nObject>> allLoadedBundles = new ArrayList<Map<String, I18nObject>>();

		// Only the on-demand maps, under lowercase keys, are swept; default bundles are never
		// removed.
		allLoadedBundles.add(getMapForLocale(DEFAULT_LOCALE.toLowerCase()));
		allLoadedBundles.add(getMapForLocale(EN_LOCALE.toLowerCase()));
		allLoadedBundles.add(getMapForLocale(ES_LOCALE.toLowerCase()));

		for (Map<String, I18nObject> bundles : allLoadedBundles) {
			try {
				Iterator<Entry<String, I18nObject>> iterator = bundles.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, I18nObject> entry = iterator.next();

					// Example: an entry last used at t is removed when now is t+600001, and kept
					// when now is exactly t+600000.
					if (now == null || now - entry.getValue().lastUsedAt > 600000) { // remove os bundles sem uso há mais de 10 min; sem "now" remove todos
						iterator.remove();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public JsonObject getBundle(String bundleName, String locale) {
		Map<String, I18nObject> loadedBundles = getMapForLocale(locale);

		I18nObject bundle = null;

		// A cache hit refreshes lastUsedAt, which keeps the bundle out of the next sweep.
		if (loadedBundles.containsKey(bundleName)) {
			bundle = loadedBundles.get(bundleName);
			bundle.lastUsedAt = System.currentTimeMillis();
		} else {
			bundle = loadBundleForLocale(bundleName, locale);

		}

		// Returns null both when nothing could be loaded and when the cached entry holds no
		// bundle.
		return (bundle != null) ? bundle.bundle : null;
	}

	private I18nObject loadBundleForLocale(String bundleName, String locale) {
		Map<String, I18nObject> bundles = getMapForLocale(locale);

		if (!bundles.containsKey(bundleName)) {
			String filePath = null;
			File bundleFile = null;
			File baseFolder = null;

			try {
				// equalsIgnoreCase lets "pt_br" and "pt_BR" both use the bundled web-app folder.
				if (DEFAULT_LOCALE.equalsIgnoreCase(locale)) { // Verifica se é o locale padrão do SW para criar o File original
					filePath = LOCAL_FOLDER_I18N + DEFAULT_LOCALE + "/" + bundleName + ".json";
					bundleFile = new File(servletContext.getRealPath(filePath));
					baseFolder = new File(servletContext.getRealPath(LOCAL_FOLDER_I18N + DEFAULT_LOCALE));
				} else // Caso seja um locale externo obter via ExternalResourceBundle
				{
					// The locale is looked up in localesMap, so a lowercase "es_es" resolves to
					// the folder es_ES.
					String folderPath = ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR.getPath() + "/" + getSkwVersion() + "/client_bundles/" + localesMap.get(locale);
					filePath = folderPath + "/" + bundleName + ".json";
					bundleFile = new File(filePath);
					baseFolder = new File(folderPath);
				}

				// A bundle name that resolves outside the locale folder, such as one containing
				// "../", is not read; nothing was cached under it on this path, so the result is
				// null.
				if (!isInsideFolder(baseFolder, bundleFile)) {
					return bundles.get(bundleName);
				}

				JsonObject bundle = readBundleFromFile(bundleFile);

				// A missing file gives a null bundle, and that null is cached too, so later calls
				// for the same name skip the disk until the entry is swept.
				bundles.put(bundleName, new I18nObject(bundle, System.currentTimeMillis()));

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return bundles.get(bundleName);

	}

	private static boolean isInsideFolder(File baseFolder, File file) throws IOException {
		String basePath = baseFolder.getCanonicalPath();
		// The trailing separator stops a sibling such as /i18n/pt_BR2/x.json from passing as
		// inside /i18n/pt_BR.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private JsonObject readBundleFromFile(File bundleFile) throws IOException {
		JsonParser parser = new JsonParser();
		JsonObject bundle = null;
		FileInputStream fileStream = null;
		Reader reader = null;

		try {
			fileStream = new FileInputStream(bundleFile);
			reader = new InputStreamReader(fileStream, Charset.forName("UTF-8"));
			// A file whose top-level JSON is not an object fails this cast; the exception is
			// caught and printed, and null is returned.
			bundle = (JsonObject) parser.parse(reader);
		} catch (Exception e) {

			// A missing file is expected and stays silent, while other errors are printed.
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

		// A case-sensitive check here is enough, because the constructor passes canonical names.
		if (DEFAULT_LOCALE.equals(locale)) {
			String filePath = LOCAL_FOLDER_I18N + locale + "/" + FOLDER_DEFAULT_I18N;
			defaultBundlesFolder = new File(servletContext.getRealPath(filePath));
		} else {
			defaultBundlesFolder = new File(ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR, getSkwVersion() + "/client_bundles/" + locale + "/" + FOLDER_DEFAULT_I18N);
		}

		if (defaultBundlesFolder.isDirectory()) {// Verifica se a pasta de bundles default existe.
			// Every file in the folder is read, keyed by its name without extension; files that do
			// not parse to an object give null and are skipped.
			List<File> defaultBundles = Arrays.asList(defaultBundlesFolder.listFiles());

			for (File bundleFile : defaultBundles) {
				JsonObject bundle = readBundleFromFile(bundleFile);

				if (bundle != null) {
					defaultBundlesMap.put(getBundleName(bundleFile), new I18nObject(bundle, System.currentTimeMillis()));
				}
			}

			return defaultBundlesMap;
		}

		return defaultBundlesMap;

	}

	public List<String> getRequiredBundlesList(String moduleID) throws IOException {
		return getRequiredBundlesList(moduleID, servletContext);
	}

	public List<String> getRequiredBundlesList(String moduleID, ServletContext context) throws IOException {
		List<String> bundlesList = new ArrayList<String>();

		// The module's own launcher folder is tried first, then the shared launcher folder; each
		// non-blank line of the file names one bundle.
		InputStream bundlesListStream = context.getResourceAsStream("/html5/" + moduleID + "/launcher/" + moduleID + ".i18nbundles");

		if (bundlesListStream == null) {
			bundlesListStream = context.getResourceAsStream("/html5/launcher/" + moduleID + ".i18nbundles");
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

		// The module id is always appended last, even when no list file exists.
		bundlesList.add(moduleID);

		return bundlesList;
	}

	public JsonObject getPersonalizedBundleAsString(String locale, String moduleID) throws Exception {
		return getPersonalizedBundleAsString(locale, moduleID, servletContext);
	}

	public JsonObject getPersonalizedBundleAsString(String locale, String moduleID, ServletContext context) throws Exception {
		// Lowercased so the on-demand map keys match those swept by clearLoadedBundles.
		locale = locale.toLowerCase();

		JsonObject allBundles = new JsonObject();

		List<String> bundlesList = getRequiredBundlesList(moduleID, context);

		for (String bundleName : bundlesList) {
			JsonObject json = getBundle(bundleName, locale);

			if (json != null) {
				for (Iterator<Entry<String, JsonElement>> iterator = json.entrySet().iterator(); iterator.hasNext();) {
					Entry<String, JsonElement> entry = iterator.next();

					// JsonObject.add replaces an existing key, so a later bundle overrides an
					// earlier one; the module's own bundle, added last, wins among the listed
					// ones.
					allBundles.add(entry.getKey(), entry.getValue());
				}
			} else {
				// A missing bundle is an error only when SAS is absent and the bundle is not the
				// module's own.
				if (!MGEUtils.isSasPresent()) {
					if (!moduleID.equals(bundleName)) { // o arquivo .nocache pode não existir porem no caso do jsp não deve lançar erro.
						throw new Exception(" O bundle: " + bundleName + " n\u00e3o existe.");
					}
				}
			}
		}

		// Anexa os dados do Defaults bundles passados.

		Map<String, I18nObject> defaultBundles = getDefaultsMapForLocale(locale);

		// Default bundles are merged after all listed bundles, so their keys override same-named
		// keys from those bundles.
		for (Entry<String, I18nObject> entry : defaultBundles.entrySet()) {
			JsonObject json = entry.getValue().bundle;

			for (Iterator<Entry<String, JsonElement>> iterator = json.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, JsonElement> entry2 = iterator.next();

				allBundles.add(entry2.getKey(), entry2.getValue());
			}

		}

		return allBundles;
	}

	private String getBundleName(File bundle) {
		String bundleName = bundle.getName();

		// Only the last dot is cut: "a.b.json" gives "a.b", and a name with no dot is returned
		// whole.
		int index = bundleName.lastIndexOf(".");

		if (index > -1) {

			return bundleName.substring(0, bundleName.lastIndexOf("."));
		}

		return bundleName;
	}

	/**
	 * The locale is used exactly as given; callers in this class pass lowercase keys such as
	 * "pt_br", and a missing map is created empty and stored.
	 */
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

		// "EN_US" becomes "en_us" and then "en_US", so every spelling of a known locale shares one
		// default map.
		locale = localesMap.get(locale.toLowerCase());

		defaultBundles = loadedDefaultBundlesForLocales.get(locale);

		if (defaultBundles == null) {
			defaultBundles = new ConcurrentHashMap<String, I18nObject>();
			loadedDefaultBundlesForLocales.put(locale, defaultBundles);
		}

		return defaultBundles;
	}

	/**
	 * bundle may be null for a file that was not found; lastUsedAt is updated on each cache hit
	 * and read by the sweep.
	 */
	public class I18nObject {
		public JsonObject bundle;
		public Long lastUsedAt;

		I18nObject(JsonObject bundle, Long lastUsedAt) {
			this.bundle = bundle;
			this.lastUsedAt = lastUsedAt;
		}
	}

	/**
	 * Obtém a versão do sistema sem o número da build.
	 * 
	 * @return String
	 */
	private static String getSkwVersion() {
		// Reads the "versao" system property, which supplies the version folder name used in
		// external bundle paths.
		String skwVersion = SystemProperties.asString("versao");
		return skwVersion.substring(0, skwVersion.indexOf("b"));// Elimina da versão a build, exemplo: 3.93.0b133 -> 3.93.0
	}

}
