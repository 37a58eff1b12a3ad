package com.meldaria.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBHome;

/**
 * Homes das fachadas de sessão, no próprio processo (sem servidor JNDI): create(...) da home cria uma
 * instância da classe que o método devolve, pelo construtor de mesmos argumentos.
 */
public class ServiceLocator {
	private static final Map<Class, Object> homes = new ConcurrentHashMap<Class, Object>();

	/**
	 * @param jndi nome da fachada, só para as mensagens: a home é resolvida pela sua interface.
	 * @param home interface da home, com um ou mais métodos create.
	 */
	public static Object getHome(String jndi, Class home) throws Exception {
		if (!home.isInterface()) {
			throw new IllegalArgumentException("Home de " + jndi + " deve ser uma interface: " + home.getName());
		}
		return homes.computeIfAbsent(home, h -> Proxy.newProxyInstance(h.getClassLoader(),
				h == EJBHome.class ? new Class[] { h } : new Class[] { h, EJBHome.class }, new HomeHandler(jndi)));
	}

	private static class HomeHandler implements InvocationHandler {
		private final String jndi;

		HomeHandler(String jndi) {
			this.jndi = jndi;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "Home " + jndi;
				}
			}
			Class tipo = method.getReturnType();
			if (!method.getName().startsWith("create") || tipo.isInterface() || Modifier.isAbstract(tipo.getModifiers())) {
				throw new UnsupportedOperationException(method.getName() + " não é suportado pela home de " + jndi);
			}
			Object[] valores = args == null ? new Object[0] : args;
			for (Constructor c : tipo.getConstructors()) {
				if (c.getParameterCount() == valores.length && aceita(c.getParameterTypes(), valores)) {
					try {
						return c.newInstance(valores);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
			}
			throw new NoSuchMethodException(tipo.getName() + ": nenhum construtor para " + method);
		}

		private static boolean aceita(Class[] tipos, Object[] valores) {
			for (int i = 0; i < tipos.length; i++) {
				Class t = tipos[i].isPrimitive() ? (tipos[i] == boolean.class ? Boolean.class : tipos[i] == int.class ? Integer.class : Object.class) : tipos[i];
				if (valores[i] == null ? tipos[i].isPrimitive() : !t.isInstance(valores[i])) {
					return false;
				}
			}
			return true;
		}
	}
}
