/*
 * Builds the local DorriRoServer for a given port, plain or SSL, and registers its request
 * listeners. getServer first creates the server, taking the SSL key password from
 * SnkLocalAppConfig and the keystore from checkExternalKeystore. It wraps any construction failure
 * in an exception naming the port, then maps each path suffix from ListenerNames to a fresh
 * listener instance, plus .html and .xml suffixes served from the "files" folder. The returned
 * server is not started here.
 */
package br.com.meldaria.snktrayprinter.server;

import br.com.meldaria.snktrayprinter.install.InstallUtils;
import br.com.meldaria.snktrayprinter.listeners.AnexosListener;
import br.com.meldaria.snktrayprinter.listeners.BalancaListener;
import br.com.meldaria.snktrayprinter.listeners.CubeFluxoCaixaMatricialSinteticoListener;
import br.com.meldaria.snktrayprinter.listeners.CubeUFCidadeBairroListener;
import br.com.meldaria.snktrayprinter.listeners.CubeViewerGridListener;
import br.com.meldaria.snktrayprinter.listeners.CubeViewerListener;
import br.com.meldaria.snktrayprinter.listeners.DefaultPrinterListener;
import br.com.meldaria.snktrayprinter.listeners.ImportImagemListener;
import br.com.meldaria.snktrayprinter.listeners.ImpressaoChequeListener;
import br.com.meldaria.snktrayprinter.listeners.ImpressaoDiretaListener;
import br.com.meldaria.snktrayprinter.listeners.ImpressaoDiretaTextoListener;
import br.com.meldaria.snktrayprinter.listeners.LocalPrinterListener;
import br.com.meldaria.snktrayprinter.listeners.PdfViewerListener;
import br.com.meldaria.snktrayprinter.listeners.PrintersListListener;
import br.com.meldaria.snktrayprinter.listeners.SatListener;
import br.com.meldaria.snktrayprinter.listeners.SystemInfoListener;
import br.com.meldaria.snktrayprinter.listeners.WebConnConfigListener;
import br.com.meldaria.snktrayprinter.listeners.WebConnInfoListener;
import br.com.dorriro.listeners.FileSystemListener;
import br.com.dorriro.server.DorriRoServer;

import java.io.File;

import org.apache.log4j.Logger;

public class HttpPrinterServerManager {
    
    private static final Logger log = Logger.getLogger(DorriRoServer.class);

    public static final String PORT_ERROR_MESSAGE = "Não foi possível criar o servidor na porta informada";
    /**
     * Passed to both DorriRoServer constructors as the session-keeping flag.
     */
    private static final Boolean KEEP_SESSION = true;
    
    
    /**
     * Every call builds a separate server with its own listener instances; e.g. getServer(8080,
     * false) yields a plain server on port 8080.
     */
    public DorriRoServer getServer(Integer port, Boolean isSSL) throws Exception {
        DorriRoServer httpServer = null;
        File keystoreFile = null;
        String keypass=null;
        try {
        	// isSSL is a Boolean unboxed here, so a null value throws NullPointerException inside
        	// the try and is reported as the port error below.
        	if(isSSL) {
        		keypass = SnkLocalAppConfig.getInstance().getSSLKey();
        		// May be null off Windows or when the file is missing; it is then passed on to the
        		// constructor as null.
        		keystoreFile = checkExternalKeystore();
        		
        		httpServer = new DorriRoServer(port, KEEP_SESSION, isSSL, keystoreFile, keypass);
        	} else {
        		httpServer = new DorriRoServer(port, KEEP_SESSION, isSSL);
        	}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Não foi possível criar o servidor na porta: " + port, e);
		}
        
        if(httpServer == null) {
        	throw new Exception("Não foi possível criar o servidor na porta: " + port);
        }
       
        // Each key is the suffix string of a ListenerNames constant, so SatListener answers on
        // ".sat" and SystemInfoListener on ".systemInfo".
        httpServer.addListener(ListenerNames.LOCAL_PRINTING.getName(), new LocalPrinterListener());
        httpServer.addListener(ListenerNames.P_LIST.getName(), new PrintersListListener());
        httpServer.addListener(ListenerNames.P_DEFAULT_PRINTER.getName(), new DefaultPrinterListener());
        httpServer.addListener(ListenerNames.IMPRESSAO_DIRETA.getName(), new ImpressaoDiretaListener());
        httpServer.addListener(ListenerNames.INFO.getName(), new WebConnInfoListener());
        httpServer.addListener(ListenerNames.CUBE_VIEWER.getName(), new CubeViewerListener());
        httpServer.addListener(ListenerNames.CUBE_VIEWER_GRID.getName(), new CubeViewerGridListener());
        httpServer.addListener(ListenerNames.IMPRESSAO_DIRETA_TEXTO.getName(), new ImpressaoDiretaTextoListener());
        httpServer.addListener(ListenerNames.CUBE_REPORTS.getName(), new CubeFluxoCaixaMatricialSinteticoListener());
        httpServer.addListener(ListenerNames.UF_CIDADE_BAIRRO.getName(), new CubeUFCidadeBairroListener());
        httpServer.addListener(ListenerNames.IMPRIMIR_CHEQUE.getName(), new ImpressaoChequeListener());
        httpServer.addListener(ListenerNames.SYSTEM_INFO.getName(), new SystemInfoListener());
        httpServer.addListener(ListenerNames.CONFIG_WEB_CONN.getName(), new WebConnConfigListener());
        httpServer.addListener(ListenerNames.CONFIG_WEB_CONN.getName(), new WebConnConfigListener());
        httpServer.addListener(ListenerNames.INTEGRACAO_BALANCA.getName(), new BalancaListener());
        httpServer.addListener(ListenerNames.PDF_VIEWER.getName(), new PdfViewerListener());
        httpServer.addListener(ListenerNames.UPLOAD_ANEXO.getName(), new AnexosListener());
        httpServer.addListener(ListenerNames.IMPORT_IMAGE.getName(), new ImportImagemListener());
        httpServer.addListener(ListenerNames.SAT.getName(), new SatListener());
        
        // static files served from the "files" folder
        httpServer.addListener(".html", new FileSystemListener("files"));
        httpServer.addListener(".xml", new FileSystemListener("files"));
        
        return httpServer;
    }
    
	/**
	 * Builds the keystore path by appending the result of
	 * InstallUtils.createWebConnectionTempFolder for the configured SSL file name to the user
	 * profile path, with no separator added here. Returns null on non-Windows systems, or when no
	 * file exists there, logging the latter case.
	 */
	public File checkExternalKeystore() {
		File keystoreFile = null;
		if (InstallUtils.isWin()) {
			String fileLocation = InstallUtils.getUserProfile() + InstallUtils.createWebConnectionTempFolder(SnkLocalAppConfig.getInstance().getSSLFile());
			keystoreFile = new File(fileLocation);
			if (!keystoreFile.exists()) {
				keystoreFile = null;
				log.info("arquivo de chave não encontrado, um arquivo padrão será utilizado");
			}
		}
		return keystoreFile;
	}	
	
    /**
     * Path suffixes under which getServer registers listeners; each value starts with a dot, like
     * the ".html" and ".xml" file keys.
     */
    public enum ListenerNames {
        LOCAL_PRINTING(".localPrinting"), 
        P_LIST(".pList"), 
        P_DEFAULT_PRINTER(".pDefaultPrinter"), 
        IMPRESSAO_DIRETA(".impressaoDireta"), 
        INFO(".info"),
        CUBE_VIEWER(".cubeViewer"), 
        CUBE_VIEWER_GRID(".cubeViewerGrid"),
        IMPRESSAO_DIRETA_TEXTO(".impressaoDiretaTexto"),
        CUBE_REPORTS(".cubeFluxoCaixaMatricialSintetico"),
        IMPRIMIR_CHEQUE(".imprimirCheque"),
        UF_CIDADE_BAIRRO(".cubeUFCidadeBairro"),
        SYSTEM_INFO(".systemInfo"),
        CONFIG_WEB_CONN(".configWebConnection"),
        SHUTDOWN_LISTENER(".shutdownListener"),
        INTEGRACAO_BALANCA(".integracaoBalanca"),
        PDF_VIEWER(".pdfViewer"),
        UPLOAD_ANEXO(".uploadAnexo"),
        IMPORT_IMAGE(".importImage"),
        SAT(".sat");
        
        private String name;
        
        private ListenerNames(String name){
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
    }
}
