/*
 * Keeps one process-wide instance that owns the JPA EntityManagerFactory and EntityManager for the
 * DWF_MODEL persistence unit, a lazily opened JDBC connection and a string-keyed property map, all
 * built from one DBConfig. getInstanceConection must run first; until then, and again after close
 * or desconectar reset the instance, getInstance throws. The manager is created with the TopLink
 * cache type set to NONE, and callers share it through getManager.
 */
package br.com.meldaria.dwf.model.facades;

import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleFilho;
import br.com.meldaria.dwf.model.entity.OpcaoCampo;
import br.com.meldaria.dwf.model.entity.PropriedadeControle;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.util.DBConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.Persistence;

public class ServiceLocator {
	/**
	 * Set only by getInstanceConection and reset to null by close and desconectar, which lets a
	 * later call build a new instance with different settings.
	 */
	private static ServiceLocator instance;

	private String packageDefault;

	private DBConfig config;

	private EntityManagerFactory factory;

	private EntityManager manager;

	private Connection connection;

	private FrontFacade frontFacade;

	private boolean validaPK;

	/**
	 * Free-form settings shared between callers through addProperty and getProperty; created empty
	 * with each new instance, so they are lost when the singleton is reset.
	 */
	private Map<String, Object> properties;

	private ServiceLocator(DBConfig config, String pakageDefault) throws DWFPersistenceException {

		if (manager != null) {
			System.out.println("Reinicializando conexão com o banco de dados");

			// força descarregar os dados para o banco antes de fechar o entitymanager
			manager.flush();
			manager.close();
			manager = null;
		}

		properties = new HashMap<String, Object>();

		this.packageDefault = pakageDefault;

		this.config = config;

		// config must be assigned before this call, because initConection reads the driver, URL,
		// user and password from it.
		initConection();

	}

	/**
	 * Closes the manager and its factory and drops the singleton, so the next getInstanceConection
	 * rebuilds it with the settings it is given. The JDBC connection is not closed here.
	 */
	public void desconectar() {

		if (manager != null) {
			manager.close();
			manager = null;
		}
		if (factory != null) {
			factory.close();
			factory = null;
		}

		instance = null;
	}

	public static ServiceLocator getInstance() throws DWFPersistenceException {
		if (instance == null) {
			throw new DWFPersistenceException("Configurações relativas ao banco de dados não inicializadas\n"
					+ "Use o Metodo getInstanceConection(DBConfig config)");
		}
		return instance;
	}

	/**
	 * Only the first call after start or after a reset uses config and pakageDefault; while an
	 * instance exists, the arguments are ignored and the existing one is returned.
	 */
	public static ServiceLocator getInstanceConection(DBConfig config, String pakageDefault)
			throws DWFPersistenceException {
		if (instance == null) {
			instance = new ServiceLocator(config, pakageDefault);
		}
		return instance;
	}

	public EntityManager getManager() {
		return manager;
	}

	private void initConection() throws DWFPersistenceException {

		Map<String, String> properties = new HashMap<String, String>();

		// Boolean.getBoolean reads the system property dwf.designer.debug.mode and is true only
		// when its value is "true", ignoring case; then TopLink logs at FINE, otherwise at INFO.
		boolean debug = Boolean.getBoolean("dwf.designer.debug.mode");

		String logLevel = debug ? "FINE" : "INFO";

		properties.put("toplink.logging.level", logLevel);

		properties.put("toplink.jdbc.driver", config.getDriverClassName());

		properties.put("toplink.jdbc.url", config.getURL());

		properties.put("toplink.jdbc.user", config.getUsuario());

		properties.put("toplink.jdbc.password", config.getSenha());

		// Default cache type for every entity of the persistence unit.
		properties.put("toplink.cache.type.default", "NONE");
		try {

			factory = Persistence.createEntityManagerFactory("DWF_MODEL", properties);

			Map<String, String> propertiesMap = new HashMap<String, String>();

			// Per-manager overrides keyed by simple class name, for example
			// toplink.cache.type.Controle, set to NONE for Controle, ControleFilho, OpcaoCampo and
			// PropriedadeControle.
			propertiesMap.put(new StringBuilder("toplink.cache.type.").append(Controle.class.getSimpleName()).toString(),
					"NONE");

			propertiesMap.put(
					new StringBuilder("toplink.cache.type.").append(ControleFilho.class.getSimpleName()).toString(),
					"NONE");

			propertiesMap.put(
					new StringBuilder("toplink.cache.type.").append(OpcaoCampo.class.getSimpleName()).toString(),
					"NONE");

			propertiesMap.put(
					new StringBuilder("toplink.cache.type.").append(PropriedadeControle.class.getSimpleName()).toString(),
					"NONE");

			manager = factory.createEntityManager(propertiesMap);

			manager.setFlushMode(FlushModeType.AUTO);

		} catch (Exception e) {
			// Any failure while building the factory or the manager is handed to
			// DWFPersistenceException.throwMe.
			DWFPersistenceException.throwMe(e);
		}

	}

	/**
	 * A new CRUDFacadeBean on every call, while the FrontFacade below is created once and reused
	 * by this instance.
	 */
	public CRUDFacade getCRUDFacade() {
		return new CRUDFacadeBean();
	}

	public FrontFacade getFrontFacade() {
		if (frontFacade == null) {
			frontFacade = new FrontFacadeBean();
		}
		return frontFacade;
	}

	/**
	 * Loads the driver class by name, then opens the shared connection; it is reopened whenever it
	 * is null or has been closed, and close() closes it.
	 */
	public Connection getConnection() throws Exception {
		if (connection == null || connection.isClosed()) {
			Class.forName(config.getDriverClassName()).newInstance();
			connection = DriverManager.getConnection(config.getURL(), config.getUsuario(), config.getSenha());
		}
		return connection;
	}

	/**
	 * Opens a separate connection on each call; it is not tracked here, so the caller must close
	 * it.
	 */
	public Connection getNewConnection() throws Exception {
		Class.forName(config.getDriverClassName()).newInstance();
		return DriverManager.getConnection(config.getURL(), config.getUsuario(), config.getSenha());
	}

	public DBConfig getConfig() {
		return config;
	}

	/**
	 * Unlike desconectar, also closes the shared JDBC connection, ignoring any error from that
	 * close.
	 */
	public void close() {
		if (manager != null) {
			manager.close();
			manager = null;
		}
		if (factory != null) {
			factory.close();
			factory = null;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				// Faz Nada.
			}
		}
		instance = null;
	}

	public String getPackageDefault() {
		return packageDefault;
	}

	public boolean isValidaPK() {
		return validaPK;
	}

	public void setValidaPK(boolean validaPK) {
		this.validaPK = validaPK;
	}

	public void addProperty(String key, Object value) {
		properties.put(key, value);
	}

	public void removeProperty(String key) {
		properties.remove(key);
	}

	public Object getProperty(String key) {
		return getProperty(key, null);
	}

	/**
	 * The default applies only when the key is absent: after addProperty("k", null),
	 * getProperty("k", "d") returns null, not "d".
	 */
	public Object getProperty(String key, Object defaultValue) {
		if (properties.containsKey(key)) {
			return properties.get(key);
		}
		return defaultValue;
	}

}
