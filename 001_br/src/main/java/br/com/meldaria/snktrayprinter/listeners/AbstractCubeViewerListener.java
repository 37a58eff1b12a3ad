/*
 * Builds and shows a cube viewer applet from a map of applet parameters. cubeInstanceFactory
 * registers a window-wide cube name the first time, and after that asks the user before opening
 * another. showCube picks a local database folder and installs a null-aware String comparator.
 * When the report property is "false", it also wires a remote service invoker. It then loads the
 * saved-filter-default-vision flag from server config, registers a listener that saves it back,
 * and finally initialises and starts the applet.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.dwf.view.applets.cube.CubeBaseApplet;
import br.com.meldaria.mge.core.applet.visualizadorcubo.CubeViewerApplet;
import br.com.meldaria.service.SWServiceInvoker;
import br.com.meldaria.snktrayprinter.install.InstallUtils;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.util.SkwConfigUtils;
import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

import com.jidesoft.comparator.ObjectComparatorManager;
import com.meldaria.util.StringUtils;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractCubeViewerListener extends AbstractHttpListener {

	/**
	 * Attribute name read from the first config element and written back when the flag is saved.
	 */
	public final static String SAVE_FILTER_DEFAULT_VISION_KEY = "saveFilterDefaultVision";
	public final static String CFG_SAVE_FILTER_DEFAUL_VISION_KEY = "save.filter.default.vision.cube";
	/**
	 * Session id used for config reads and writes; reset from getJsessionid on each factory call
	 * and replaced from the cookie in showCube when empty.
	 */
	String jSession = new String();

	public CubeViewerApplet cubeInstanceFactory(Map<String, String> appletParams) {

		CubeViewerApplet cubeApplet = null;


		// The random name is stored only when no cube name is registered yet; otherwise it is
		// discarded.
		String cubeName = UUID.randomUUID().toString();
		jSession = getJsessionid();

		if(SnkLocalAppWindowManager.getCubeName() == null){
			SnkLocalAppWindowManager.setCubeName(cubeName);
			cubeApplet =  showCube(appletParams);
		}
		else{
			// With a cube already registered, another opens only if promptUser returns true;
			// otherwise the method returns null.
			if(SnkLocalAppWindowManager.promptUser())
				cubeApplet = showCube(appletParams);
		}

		return cubeApplet;
	}


	private CubeViewerApplet showCube(Map<String, String> appletParams) {

		String databaseFolderOS = null;

		// On Windows the folder is the user profile path joined with a created temp folder; on
		// other systems it is the relative name database.
		if(InstallUtils.getOS() == InstallUtils.OperationalSystem.WINDOWS)
			databaseFolderOS = InstallUtils.getUserProfile() + InstallUtils.createWebConnectionTempFolder("database");
		else
			databaseFolderOS = "database";


		ObjectComparatorManager.initDefaultComparator();
		// Orders null before any non-null string and treats two nulls as equal, e.g. compare(null,
		// "a") is -1, so string columns with null cells can be sorted.
		ObjectComparatorManager.registerComparator(String.class, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				if (o1 == null && o2 == null) {
					return 0;
				}
				if (o1 == null) {
					return -1;
				}
				if (o2 == null) {
					return 1;
				}
				return o1.compareTo(o2);
			}
		});

		// Final copies so the anonymous classes below can capture them.
		final String databaseFolder = databaseFolderOS;
		final Map<String, String> params = appletParams;
		CubeViewerApplet cubeApplet = new CubeViewerApplet(appletParams);
		// Only the exact value "false" wires the invoker; when the property is unset or "true", no
		// invoker is set here.
		if("false".equals(System.getProperty("standalone.cube.relatorio"))){

			CubeBaseApplet.ServiceInvokable serviceInvokable = new CubeBaseApplet.ServiceInvokable() {

				// Host and session id are captured once, when this invoker is created, so later
				// changes to the config or to jsessionid do not reach it.
				String host = SnkLocalAppConfig.getInstance().getSkwHost();
				String jsessionid =  getJsessionid();
				SWServiceInvoker invokable = new SWServiceInvoker(host, jsessionid);
				@Override
				public Document call(String serviceName, String module,
						String body) {

					Document response = null;
					// A failed call shows an error dialog and returns null, so callers get a null
					// Document instead of an exception.
					try {
						response = invokable.call(serviceName, module, body);
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "Pesquisa com parâmetros incorretos: \n"+e.getLocalizedMessage(), "Erro na busca", JOptionPane.ERROR_MESSAGE);

					}

					return response;
				}

				@Override
				public Document call(String serviceName, String module,
						Map<String, String> body) {

					Document response = null;
					try {
						response = invokable.call(serviceName, module, body);
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "Pesquisa com parâmetros incorretos: \n"+e.getLocalizedMessage(), "Erro na busca", JOptionPane.ERROR_MESSAGE);
					}

					return response;
				}

				@Override
				public String getJsessionId() {
					return jsessionid;
				}

			};

			cubeApplet.setServiceInvokable(serviceInvokable);
		}

		CubeBaseApplet.ContextInfo ctx = new CubeBaseApplet.ContextInfo(){

			@Override
			public String getDataBaseInfo() {
				return databaseFolder;
			}
		};

		// The chosen folder is also published to the shared config.
		SnkLocalAppConfig.getInstance().setDatabaseFolder(databaseFolder);


		try {

			// With no session id set, it is taken from the cookie parameter, e.g. JSESSIONID=abc
			// gives abc.
			if(StringUtils.isEmpty(jSession)){
				jSession = params.get("cookie");
				jSession = getJsessionidFromCookie(jSession);
			}
			Element response = SkwConfigUtils.getConfig(CFG_SAVE_FILTER_DEFAUL_VISION_KEY, origin, jSession);

			NodeList cfgList = response.getElementsByTagName("config");

			// The flag is true unless the first config element carries the attribute with a value
			// other than S; a missing element or attribute leaves it true.
			if(cfgList.getLength() > 0 && ((Element)cfgList.item(0)).hasAttribute(SAVE_FILTER_DEFAULT_VISION_KEY))
				cubeApplet.setSaveFilterDefaultVision("S".equals(((Element)cfgList.item(0)).getAttribute(SAVE_FILTER_DEFAULT_VISION_KEY)));
			else
				cubeApplet.setSaveFilterDefaultVision(true);


			CubeBaseApplet.CfgFilterDefaultVisionProvider cfgFilter;
			cubeApplet.registerListenerCfgSavefilterDefaultVision(cfgFilter = new CubeBaseApplet.CfgFilterDefaultVisionProvider() {
				@Override
				public void onSaveCfg(String value) {
					try {
						// Writes the value as an attribute-style string, e.g. S gives
						// saveFilterDefaultVision= "S"; a failure is shown in a dialog rather than
						// thrown.
						SkwConfigUtils.saveConfig(CFG_SAVE_FILTER_DEFAUL_VISION_KEY," saveFilterDefaultVision= \"" + value + "\" ",origin, jSession);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null,"Erro ao salvar configuração: \n"+ e.getLocalizedMessage(), "Erro",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

		} catch (Exception e) {
			// Any failure while reading config falls back to true and skips registering the save
			// listener.
			cubeApplet.setSaveFilterDefaultVision(true);
		}

		cubeApplet.setContextInfo(ctx);
		cubeApplet.setWraper(SnkLocalAppWindowManager.getRootWindow());

		// Runs after the context, window and flag setters above.
		cubeApplet.init();
		cubeApplet.start();



		if(InstallUtils.isMac()){
			InstallUtils.forceFocusOnMacOS();

		}

		return cubeApplet;
	}


	/**
	 * Returns the text after the first '=', or the input unchanged when there is none; a null
	 * cookie throws here, and showCube's catch then applies the default flag.
	 */
	private String getJsessionidFromCookie(String cookie){

		Integer start = cookie.indexOf("=");
		if(start!= -1)
			cookie = cookie.substring(start + 1);

		return cookie;
	}

}
