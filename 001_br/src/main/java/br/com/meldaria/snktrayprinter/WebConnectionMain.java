/*
 * Starts the local connection service. It parses command-line flags into the shared
 * SnkLocalAppConfig singleton and starts a config socket listener unless TS mode is set. Then it
 * starts an HTTP server, an HTTPS server and an Undertow WebSocket server; each secure port is the
 * plain port plus 100. On a non-Unix desktop running standalone, it adds a tray icon whose menu
 * opens configuration and printing windows, exits, or shows an about box. It then downloads an
 * extra jar from the configured host and adds it to the system class loader. Static fields keep
 * the servers, messages and start time reachable from stopServers, the tray listeners and
 * getUptimeAsString.
 */
package br.com.meldaria.snktrayprinter;

import br.com.meldaria.dwf.view.applets.cube.AppletUIUtils;
import br.com.meldaria.snktrayprinter.helpers.EnvioArquivoECFHelper;
import br.com.meldaria.snktrayprinter.install.InstallUtils;
import br.com.meldaria.snktrayprinter.listeners.ConfigSocketListener;
import br.com.meldaria.snktrayprinter.server.HttpPrinterServerManager;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.server.UndertowServerManager;
import br.com.meldaria.snktrayprinter.util.HttpUtils;
import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;
import br.com.dorriro.server.DorriRoServer;
import br.com.dorriro.util.SimpleServerUtil;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WebConnectionMain {

    private static final Logger log = Logger.getLogger(DorriRoServer.class);
    private static String ICON_IMAGE_PATH = null;
    private static String STANDALONE_PRINTER_APP = null;
    private static String infoMessage = null;
    /**
     * Passed to getServer to choose between the SSL and the plain server.
     */
    private static final Boolean IS_SSL = true;
    private static final Boolean NOT_SSL = false;
    private static String portSuccessMessage = null;
    private static String portSuccessSSLMessage = null;
    private static DorriRoServer httpServer = null;
    private static DorriRoServer httpsServer = null;
    private static UndertowServerManager undertowServer = null;
    /**
     * Set in main. getUptimeAsString unboxes it, so it must be called only after main has set it.
     */
    private static Long serverInitTime;
    private static final String SNK_TEF_JAR = "snk-tef.jar";

    public static void main(String[] args) throws Exception {
    	// Runs first because every later step reads ports and modes from the singleton it fills.
    	configureWebConnection(args);
    	
        try {
        	// An IOException while creating or starting the listener is only printed, and startup
        	// continues.
        	if (!SnkLocalAppConfig.getInstance().isModoTS()) {
        		Thread t = new ConfigSocketListener();
        		t.start();
        		
           	} else {
           		log.info("CofigSocketListener não será iniciado pois o webconnection está em modo TS.");
           	}
        } catch (IOException e) {
            e.printStackTrace();
        }        

        // All remaining startup happens only on Unix or where a system tray exists. Otherwise main
        // returns once the listener is started.
        if (InstallUtils.isUnix() || SystemTray.isSupported()) {

            serverInitTime = System.currentTimeMillis();
            
            AppletUIUtils.setLookAndFeel();

            final boolean isMac = InstallUtils.isMac();
            
            try {
                setOutputFiles(isMac);
            } catch (Exception e) {
                log.info("não foi possível inicializar os arquivos de log");
            }

            // Removes a reload marker that may remain from a previous run.
            final File reloadFile = new File(SnkLocalAppConfig.DO_RELOAD_FILE);
			if (reloadFile.exists()) {
                reloadFile.delete();
            }

            if (SnkLocalAppConfig.getInstance().showInitScreen() && isMac) {
                SnkLocalAppWindowManager.firstTimeInfoWindow();
            }

            STANDALONE_PRINTER_APP = SnkLocalAppConfig.getInstance().getAppName();
            ICON_IMAGE_PATH = SnkLocalAppConfig.getInstance().getIconPath();

            final HttpPrinterServerManager serverManager = new HttpPrinterServerManager();
            Exception portBindError = null;
            // A non-numeric configured port throws NumberFormatException out of main. With port
            // 8080 the HTTPS server gets 8180.
            final Integer httpPort = Integer.parseInt(SnkLocalAppConfig.getInstance().getPorta());;
            final Integer httpsPort = httpPort + 100;

            // If either getServer call throws, the failing server stays null. The null check below
            // then exits.
            try {
                httpServer = serverManager.getServer(httpPort, NOT_SSL);
                httpsServer = serverManager.getServer(httpsPort, IS_SSL);

                portSuccessMessage =  " Porta de conexão: " + httpPort;
                portSuccessSSLMessage = " Porta de conexão HTTPS: " + httpsPort;
            } catch (Exception e) {
                portBindError = e;
            }
            Logger.getRootLogger().setLevel(Level.INFO);

            Exception serverStartError = null;
            if (httpServer != null && httpsServer != null) {
                try {
                    httpServer.start();
                    httpsServer.start();
                } catch (Exception e) {
                    serverStartError = e;
                    serverStartError.printStackTrace();
                    String msg = null;
                    // Compares the cause's exact class, so only a plain BindException gets the
                    // "port in use" message.
                    if (e.getCause() != null && BindException.class.equals(e.getCause().getClass())) {
                         msg = "Porta configurada para WebConnection em uso. reconfigure a porta ou feche o aplicativo utilizando a porta: " + httpPort.toString() + ". Web connection será fechado.";
                    } else {
                         msg = "Não foi possível criar os servidores e o web connection irá fechar.";
                    }

                    JOptionPane.showMessageDialog(null, msg);
                    log.info(msg);
                    System.exit(0);
                }
            } else {
                log.info("Não foi possível criar os servidores e o web connection irá fechar.");
                System.exit(0);
            }
            
            // Same plus-100 rule as the HTTP servers, for example 9090 and 9190. The SSL context
            // uses the keystore chosen by serverManager and the configured key.
            final int webSocketPort = Integer.parseInt(SnkLocalAppConfig.getInstance().getPortaWebSocket()); 
            final int webSocketSSLPort = webSocketPort + 100;
            final UndertowServerManager.ServerConfig undertowConfig = new UndertowServerManager.ServerConfig();
            
            undertowConfig.setPort(webSocketPort);
            undertowConfig.setSslPort(webSocketSSLPort);
            undertowConfig.setSslContext(SimpleServerUtil.buildSSLContext(serverManager.checkExternalKeystore(), SnkLocalAppConfig.getInstance().getSSLKey()));
            
            undertowServer = new UndertowServerManager(undertowConfig);
            undertowServer.start();

            // o bloco estático do helper envia as tabelas da ECF (usaSPEDECF) e agenda o envio diário
            Class.forName(EnvioArquivoECFHelper.class.getName());
            
            // The tray is built only when running standalone on a non-Unix system.
            if ((!SnkLocalAppConfig.getInstance().getWebConnectionEmbarcado()) && (!InstallUtils.isUnix())) {
            
            	final SystemTray systemTray = SystemTray.getSystemTray();
            
            	final PopupMenu trayPopupMenu = new PopupMenu();
            	final Frame frame = new Frame("");
            	frame.setUndecorated(true);
            	Image image = null;
            	if (SnkLocalAppConfig.getInstance().getWebConnectionEmbarcado()) {
            		image = Toolkit.getDefaultToolkit().getImage(WebConnectionMain.class.getResource("/" + ICON_IMAGE_PATH));
            	} else {
            		image = Toolkit.getDefaultToolkit().getImage(ICON_IMAGE_PATH);
            	}
            	// The app name is the tooltip, and the popup menu filled below is attached here.
            	final TrayIcon trayIcon = new TrayIcon(image, STANDALONE_PRINTER_APP, trayPopupMenu);
            	trayIcon.setImageAutoSize(true);

            	// If the icon cannot be added, the error is only printed and the menu is still
            	// built.
            	try {
            		systemTray.add(trayIcon);
            	} catch (final AWTException awtException) {
            		awtException.printStackTrace();
            	}

            	if (portBindError != null) {
            		trayIcon.displayMessage(STANDALONE_PRINTER_APP, portBindError.getMessage(), TrayIcon.MessageType.ERROR);
            		portBindError.printStackTrace();
            		log.info(portBindError);
            	}

            	// infoMessage is shared by the startup balloon and the about dialog.
            	if (httpServer != null) {
            		infoMessage = portSuccessMessage + "\n" + portSuccessSSLMessage;
            	} else {
            		infoMessage = "Não foi possível criar o servidor na porta informada";
            	}

            	final MenuItem configure = new MenuItem("Configurar");

            	configure.addActionListener(new ActionListener() {
            		public void actionPerformed(ActionEvent e) {
            			try {
            				SnkLocalAppWindowManager.configureWindow();
            			} catch(Exception errorS) {
            				log.error("Chamada da popUp:", errorS);
            			}
            		}
            	});
            	trayPopupMenu.add(configure);

            	final MenuItem imp = new MenuItem ("Impressão");

            	imp.addActionListener(new ActionListener() {
            		public void actionPerformed(ActionEvent e) {
            			SnkLocalAppWindowManager.configureWindow(null, "pnImpressao");
            		}
            	});
            	trayPopupMenu.add(imp);
            	final MenuItem close = new MenuItem ("Finalizar");

            	close.addActionListener(new ActionListener() {
            		public void actionPerformed(ActionEvent e) {
            			// In embedded mode the service refuses to exit and tells the user it
            			// closes with the browser.
            			if (SnkLocalAppConfig.getInstance().getWebConnectionEmbarcado()) {
            				JOptionPane.showMessageDialog(null, "O WebConnection só pode ser finalizado ao fechar o Navegador " + SnkLocalAppConfig.getInstance().getEmpresaWebConnectionEmbarcado() + ".");
            			} else {
            				// Servers are stopped before exit so their ports are released.
            				stopServers();
            				System.exit(0);
            			}
            		}
            	});
            	trayPopupMenu.add(close);

            	final MenuItem action = new MenuItem("Sobre");
            	action.addActionListener(new ActionListener() {
            		public void actionPerformed(ActionEvent e) {
            			final String eol = System.getProperty("line.separator");
            			// The about text lists the name, the version, the port lines and the
            			// uptime as H:MM:SS, one per line, using the platform line separator.
            			final StringBuffer mensagem = new StringBuffer();
            			mensagem.append(STANDALONE_PRINTER_APP);
            			mensagem.append(eol);
            			mensagem.append("Versão: " + SnkLocalAppConfig.getInstance().getVersao());
            			mensagem.append(eol);
            			mensagem.append(infoMessage);
            			mensagem.append(eol);
            			mensagem.append("Tempo de execução: ");
            			mensagem.append(getUptimeAsString());

            			if (SnkLocalAppConfig.getInstance().getWebConnectionEmbarcado()) {
            				mensagem.append(eol);
            				mensagem.append("O WebConnection Embarcado no Navegador está sendo utilizado.");
            			}
            			final JFrame frame = new JFrame("Sobre");
            			JOptionPane.showMessageDialog(frame, mensagem.toString(),
            					"Sobre", JOptionPane.INFORMATION_MESSAGE);
            		}
            	});
            	trayPopupMenu.add(action);

            	if (httpServer != null && httpsServer != null) {
            		trayIcon.displayMessage(STANDALONE_PRINTER_APP, infoMessage, TrayIcon.MessageType.INFO);

            		if (serverStartError != null) {
            			trayIcon.displayMessage(STANDALONE_PRINTER_APP, serverStartError.getMessage(), TrayIcon.MessageType.ERROR);
            			serverStartError.printStackTrace();
            		}
            	} else {
            		trayIcon.displayMessage(STANDALONE_PRINTER_APP, infoMessage, TrayIcon.MessageType.ERROR);
            	}
            }
    		// Runs whether or not the tray was built, as long as the Unix-or-tray branch was
    		// entered.
    		setupLibs();
        }
    }

    /**
     * The HTTP servers may be null and are checked. The Undertow server is stopped without a
     * check, so this relies on main having reached its start.
     */
    private static void stopServers() {
		if (httpServer != null) {
			httpServer.stop();
		}

		if (httpsServer != null) {
			httpsServer.stop();
		}
		undertowServer.stop();
	}
    
    public static void stopWebConnection() {
    	stopServers();
    	System.exit(0);
    }
    
    /**
     * Resets the embedded flag to false and the embedded company name to its default on every
     * call, then scans each argument. Flags combine, null entries are skipped, and unknown
     * arguments are ignored.
     */
    public static void configureWebConnection(String[] args) {
    	SnkLocalAppConfig.getInstance().setEmpresaWebConnectionEmbarcado("Acme");
    	SnkLocalAppConfig.getInstance().setWebConnectionEmbarcado(false);
    	if (args.length > 0) {
    		for (int i = 0; i < args.length; i++) {
    			if (args[i] != null) {
    				if ("-n".equals(args[i])) {
    					SnkLocalAppConfig.getInstance().setWebConnectionEmbarcado(true);
    				}

    				if ("-ps".equals(args[i])) {
    					SnkLocalAppConfig.getInstance().setEmpresaWebConnectionEmbarcado("Globex");
    				}

    				if ("-ts".equals(args[i])) {
    					SnkLocalAppConfig.getInstance().setModoTS(Boolean.TRUE);
    				}

    				// Uses contains, so the flag may sit anywhere in the argument, and the value
    				// is taken after the first "=": "-Dporta=8080" gives "8080".
    				// "-DportaWebSocket=9090" does not trigger this branch, because "porta" is
    				// followed by "W" there.
    				if (args[i].contains("-Dporta=")) {
    					String porta = args[i].substring(args[i].indexOf("=")+1);
    					SnkLocalAppConfig.getInstance().setPort(porta);
    				}

    				if (args[i].contains("-DportaWebSocket=")) {
    					String porta = args[i].substring(args[i].indexOf("=")+1);
    					SnkLocalAppConfig.getInstance().setPortaWebSocket(porta);
    				}
    			}
    		}
    	}
    	
    }
    
    /**
     * Formats elapsed time as hours, then minutes and seconds padded to two digits. For 3723000
     * ms: 3723000/3600000 = 1 hour, 123000/60000 = 2 minutes and 3000/1000 = 3 seconds, giving
     * "1:02:03".
     */
    public static String getUptimeAsString() {

  	  long result = System.currentTimeMillis() - serverInitTime;

  	  StringBuilder buf = new StringBuilder();

  	  String sgn = "";

  	  // A clock set back after startup gives a negative span, which is shown with a leading "-".
  	  if (result < 0) {

  	    sgn = "-";

  	    result = Math.abs(result);

  	  }

  	  append(buf, sgn, 0, (result / (3600000)));

  	  append(buf, ":", 2, result % 3600000 / 60000);

  	  append(buf, ":", 2, result % 60000 / 1000);

  	  return buf.toString();

  	}

  	/**
  	 * Appends the prefix, then enough zeros for the value to fill dgt digits. A dgt of 0 or 1 adds
  	 * no padding, as used for the hours.
  	 */
  	private static void append(StringBuilder tgt, String pfx, int dgt, long val) {

  	  tgt.append(pfx);

  	  if (dgt > 1) {

  	    int pad = dgt - 1;

  	    // Each digit beyond the first removes one zero. With dgt 2, value 2 keeps pad 1 and gives
  	    // "02", while value 45 drops pad to 0 and gives "45".
  	    for (long xa = val; xa > 9 && pad > 0; pad--) {
  	      xa /= 10;
  	    }

  	    for (int xa = 0; xa < pad; xa++) {
  	      tgt.append('0');
  	    }

  	  }

  	  tgt.append(val);

  	}

      private static void setOutputFiles(boolean isMac) throws Exception {
          // Redirection happens only when the property wc.production.version is the string
          // "false". If the property is absent it reads "true" and nothing is redirected.
          boolean isProductionVersion = "false".equals(System.getProperty("wc.production.version", "true"));

          if (isProductionVersion && !isMac) {

              // The log folder must already exist, or FileOutputStream throws and main only logs
              // that the log files could not be set up. Each start truncates both logs.
              final String outputRoot = System.getProperty("user.home") + "\\web_connection_temp\\";

              final String outputFilePath = outputRoot + "web_conn_output.log";
              File file = new File(outputFilePath);
              FileOutputStream fos = new FileOutputStream(file);
              PrintStream ps = new PrintStream(fos);

              final String errorFilePath = outputRoot + "web_conn_error.log";
              File errorFile = new File(errorFilePath);
              FileOutputStream errFos = new FileOutputStream(errorFile);
              PrintStream errorPs = new PrintStream(errFos);

              // From here on, everything printed to System.out and System.err goes to these files.
              System.setErr(errorPs);
              System.setOut(ps);
          }
      }
      
      /**
       * Fetches snk-tef.jar from the configured host into lib_ext and adds it to the system class
       * path. Does nothing when no host is configured.
       */
      private static void setupLibs() {
			String skwHost = SnkLocalAppConfig.getInstance().getSkwHost();
			
			if (skwHost != null) {
				File libFolder = new File("lib_ext");

				// Deletes the top-level files of an existing folder before the download, so any
				// jar found below normally comes from this run.
				if (libFolder.exists()) {
					for (File file : libFolder.listFiles()) {
						file.delete();
					}
				} else {
					libFolder.mkdir();
				}

				if (!skwHost.contains("http://") && !skwHost.contains("https://")) {
					skwHost = "http://" + skwHost;
				}

				String jarUrl = String.format("%s/mge/bibliotecas/%s", skwHost, SNK_TEF_JAR);
				File jarFile = new File(libFolder, SNK_TEF_JAR);

				try {
					HttpUtils.downloadFile(jarUrl, jarFile);
				} catch (IOException e) {
					// A failed download is logged and startup continues.
					log.error(String.format("Não foi possível baixar o recurso: %s", jarUrl), e);
				}

				if (jarFile.exists()) {
					try {
						// Get the System Classloader
						ClassLoader cl = ClassLoader.getSystemClassLoader();
						Class<?> clazz = cl.getClass();
						// Get the protected addURL method from the parent URLClassLoader class
						Method method = clazz.getSuperclass().getDeclaredMethod("addURL", URL.class);
						method.setAccessible(true);
						// Adds the jar's URL so classes later looked up through the system class
						// loader can be found in it. Any reflection failure is logged rather than
						// thrown.
						method.invoke(cl, jarFile.toURI().toURL());
					} catch (Exception e) {
						log.error(String.format("Não foi possível carregar o recurso: %s", jarFile), e);
					}
				}
			}
      }
}
