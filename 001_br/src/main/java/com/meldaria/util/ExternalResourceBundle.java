/*
 * Finds translation files below a meldaria-w_i18n folder in the user's home, one subfolder per
 * skwVersion, and turns them into ResourceBundles, Base64 text or plain File paths. Reading a
 * properties file directly reports a missing or unreadable file as null. getExternalBundle instead
 * goes through ResourceBundle.getBundle, using a URLClassLoader rooted at the owner's package
 * folder. Those loaders stay in a static map until clearBundleCache empties it.
 */
package com.meldaria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Classe que acesso os arquivos de internacionalização externos, localizados na pasta I18N_RESOURCEBUNDLE_DIR dentro da pasta home do usuário.
 *
 */
public class ExternalResourceBundle {
	public static final File I18N_RESOURCEBUNDLE_DIR = new File(System.getProperty("user.home"), "meldaria-w_i18n");
	/**
	 * Keyed by the folder URL string, so each skwVersion and package pair reuses one loader, and
	 * with it the bundles ResourceBundle.getBundle caches for that loader.
	 */
	private static Map<String, ClassLoader> loaderCache = new HashMap<String, ClassLoader>();

	/**
	 * Returns null both when the file does not exist and when reading or parsing fails; the
	 * failure is only printed.
	 */
	public static ResourceBundle load(String className, String locale_str, String skwVersion) {
		ResourceBundle result = null;
		try {
			byte[] rsrcBundleBytes = getBytes(className, locale_str, skwVersion);
			if (rsrcBundleBytes == null) {
				return null;
			}
			ByteArrayInputStream byteArrIn = new ByteArrayInputStream(rsrcBundleBytes);
			result = new PropertyResourceBundle(byteArrIn);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Dropping the loaders makes the next getExternalBundle call build a new one, so
	 * ResourceBundle.getBundle reads the files again instead of serving its cached bundles.
	 */
	public static void clearBundleCache() {
		loaderCache.clear();
	}

	private static byte[] getBytes(String classSimpleName, String locale, String skwVersion) {
		if (skwVersion == null || skwVersion == null) {
			throw new IllegalStateException("ExternalResourceBundle não foi inicializado corretamente");
		}

		// For skwVersion "v1", class "Menu" and locale "pt_BR" this is
		// meldaria-w_i18n/v1/Menu_pt_BR.properties; no shorter locale is tried.
		File rscFile = new File(I18N_RESOURCEBUNDLE_DIR, skwVersion + "/" + classSimpleName + "_" + locale + ".properties");
		if (!rscFile.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(rscFile);
			byte buff[] = new byte[1024];
			ByteArrayOutputStream bArray = new ByteArrayOutputStream();
			int length;
			while ((length = in.read(buff)) > 0) {
				bArray.write(buff, 0, length);
			}
			bArray.flush();
			return bArray.toByteArray();
		} catch (Exception ignored) {
			ignored.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}
	}

	public static String getBase64(String classSimpleName, String locale, String skwVersion) {
		byte[] b = getBytes(classSimpleName, locale, skwVersion);
		if (b != null) {
			// Whitespace is stripped so the encoded text stays on one line, whatever line breaks
			// the encoder emits.
			return Base64Impl.encode(b).replaceAll("\\s", "");
		} else {
			return null;
		}
	}
	
	public static File getI18nSwf(String locale, String skwVersion) {
		return new File(I18N_RESOURCEBUNDLE_DIR, skwVersion + "/SnkI18n_" + locale + ".swf");
	}
	
	public static File getExternalI18nJson(String locale, String bundle, String skwVersion) {
		return new File(I18N_RESOURCEBUNDLE_DIR, skwVersion+"/client_bundles/" + locale + "/"+ bundle + ".json");
	}
	
	public static ResourceBundle getExternalBundle2(String skwVersion, String locale, String fileName) throws Exception {
		// Dots become folders, so "a.b.Msgs" with locale "pt_BR" maps to
		// server_bundles/a/b/Msgs_pt_BR.properties.
		fileName = fileName.replace(".", "/");
		
		File file = new File(I18N_RESOURCEBUNDLE_DIR, skwVersion+"/server_bundles/" + fileName + "_" + locale + ".properties");
		ResourceBundle bundle = processarArquivo(file, locale);
		
		if(bundle == null){
			// Retries with the first two characters only, so "pt_BR" falls back to
			// Msgs_pt.properties; a locale shorter than two characters throws here.
			locale = locale.substring(0,2);
			file = new File(I18N_RESOURCEBUNDLE_DIR, skwVersion+"/server_bundles/" + fileName + "_" + locale + ".properties");
			bundle = processarArquivo(file, locale);
		}
		
		return bundle;
	}

	public static ResourceBundle getExternalBundle(String skwVersion, String locale, Class owner) throws Exception {
		String packageName = owner.getPackage().getName();
		packageName = packageName.replace(".", "/");
		
		URL folder = new File(I18N_RESOURCEBUNDLE_DIR, skwVersion+"/server_bundles/"+packageName).toURI().toURL();
		String cacheKey = folder.toString();
		ClassLoader loader = loaderCache.get(cacheKey);
		if (loader == null) {
			URL[] urls = new URL[] { folder };
			loader = new URLClassLoader(urls);
			loaderCache.put(cacheKey, loader);
		}
		
		try {
			// The locale must look like "pt_BR": characters 0-1 become the language and 3-4 the
			// country, and index 2 is not checked.
			if (locale == null || locale.length() < 5) {
				throw new IllegalStateException("Locale inválido: "+locale);
			}
			
			// getBundle may still fall back to the default locale or the base file named after the
			// owner; only when all candidates are missing does this return null.
			return ResourceBundle.getBundle(owner.getSimpleName(), new Locale(locale.substring(0, 2), locale.substring(3, 5)), loader);
		} catch (MissingResourceException e) {
			return null;
		}
	}
	
	private static byte[] getBytes(File rscFile) throws Exception {
		FileInputStream in = null;
		try {
			in = new FileInputStream(rscFile);
			byte buff[] = new byte[1024];
			ByteArrayOutputStream bArray = new ByteArrayOutputStream();
			int length;
			while ((length = in.read(buff)) > 0) {
				bArray.write(buff, 0, length);
			}
			bArray.flush();
			return bArray.toByteArray();
		} catch (Exception e) {
			// Every failure, a missing file included, comes back as null, which processarArquivo
			// passes on as a null bundle.
			if (e instanceof FileNotFoundException) {
				return null;
			} else {
				return null;	
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}
	}

	private static ResourceBundle processarArquivo(File file, String locale) throws Exception {
		byte[] bytes = getBytes(file);
		
		ResourceBundle bundle = null;
		if(bytes != null){
			ByteArrayInputStream byteArrIn = new ByteArrayInputStream(bytes);
			bundle = new PropertyResourceBundle(byteArrIn);
		}
		
		return bundle;
	}
}
