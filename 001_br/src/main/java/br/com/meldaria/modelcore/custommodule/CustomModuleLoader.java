/*
 * Loads classes from custom module jars stored in the ModuloJava entity and keeps one
 * URLClassLoader per module code in a static map. On the first request for a module, its ARQUIVO
 * bytes are written to a temporary jar, and later requests reuse that jar and loader.
 */
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classes dos módulos Java personalizados: o jar do módulo (entidade ModuloJava, TSIMJV.ARQUIVO) é carregado
 * uma vez por CODMODULO, sobre o classloader da thread.
 */
public class CustomModuleLoader {
	private static final Map<BigDecimal, ClassLoader> loaders = new ConcurrentHashMap<BigDecimal, ClassLoader>();

	public static Class getClass(EntityFacade facade, BigDecimal codModulo, String className) throws Exception {
		ClassLoader cl = loaders.get(codModulo);
		if (cl == null) {
			// The map is checked again under the lock so that concurrent first calls create only
			// one loader and one jar.
			synchronized (loaders) {
				cl = loaders.get(codModulo);
				if (cl == null) {
					DynamicVO modulo = facade.findEntityByPrimaryKeyAsVO("ModuloJava", codModulo);
					Path jar = Files.createTempFile("modulo" + codModulo + "-", ".jar");
					jar.toFile().deleteOnExit();
					Files.write(jar, (byte[]) modulo.getProperty("ARQUIVO"));
					// The parent is the caller's context loader at the moment the loader is
					// created.
					cl = new URLClassLoader(new URL[] { jar.toUri().toURL() }, Thread.currentThread().getContextClassLoader());
					loaders.put(codModulo, cl);
				}
			}
		}
		return Class.forName(className, true, cl);
	}
}
