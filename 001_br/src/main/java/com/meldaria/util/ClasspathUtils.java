package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carga de classes e recursos pelo classloader da thread, com classloaders extras registrados
 * pelos módulos.
 */
public class ClasspathUtils {

	private static final List<ClassLoader> lookupClassloaders = new CopyOnWriteArrayList<ClassLoader>();

	public static void registryLoockupClassloader(ClassLoader cl) {
		if (cl != null && !lookupClassloaders.contains(cl)) {
			lookupClassloaders.add(cl);
		}
	}

	public static void unregistryLoockupClassloader(ClassLoader cl) {
		lookupClassloaders.remove(cl);
	}

	public static Class getClassFromContextClassLoader(String className) throws ClassNotFoundException {
		return getClassFromContextClassLoader(className, ClasspathUtils.class.getClassLoader());
	}

	/**
	 * Procura no classloader da thread, depois nos registrados e por fim em fallback.
	 */
	public static Class getClassFromContextClassLoader(String className, ClassLoader fallback) throws ClassNotFoundException {
		List<ClassLoader> loaders = new ArrayList<ClassLoader>();
		loaders.add(Thread.currentThread().getContextClassLoader());
		loaders.addAll(lookupClassloaders);
		loaders.add(fallback);
		for (ClassLoader cl : loaders) {
			if (cl != null) {
				try {
					return Class.forName(className, true, cl);
				} catch (ClassNotFoundException e) {
					// tenta o próximo
				}
			}
		}
		throw new ClassNotFoundException(className);
	}

	/** Abre todos os recursos com esse nome no classpath; lista vazia quando não há nenhum. */
	public static List<InputStream> getResourceInputStream(String name) throws IOException {
		List<InputStream> streams = new ArrayList<InputStream>();
		for (Enumeration<URL> urls = getClassLoader().getResources(name); urls.hasMoreElements();) {
			streams.add(urls.nextElement().openStream());
		}
		return streams;
	}

	/** O primeiro recurso com esse nome, ou null. */
	public static InputStream getFirtResourceInputStream(String name) {
		return getClassLoader().getResourceAsStream(name);
	}

	private static ClassLoader getClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ClasspathUtils.class.getClassLoader();
	}
}
