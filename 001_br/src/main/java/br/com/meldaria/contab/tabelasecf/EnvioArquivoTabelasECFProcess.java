/*
 * Sends the ECF tables from a daemon background thread once every 24 hours. The flags in
 * MonitorEnvioArquivoTabelasECF allow one loop and one send at a time. The loop sleeps first, so
 * the first send comes a day after start. Each send builds a new EnvioArquivoTabelasECF that reads
 * the list file and takes the host, directory and year from SnkLocalAppConfig.
 */
package br.com.meldaria.contab.tabelasecf;

import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

/**
 * Classe de controle da execução do envio das tabelas dinâmicas da ECF em background
 */

public class EnvioArquivoTabelasECFProcess implements Runnable 
{
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int.
	 */
	private static final long SLEEP_TIME = 24 * 60 * 60 * 1000;
	
	public void executeParalell() {
		Thread t = new Thread( this, MonitorEnvioArquivoTabelasECF.getInfoEnvio().getNome() );
		// As a daemon thread it does not keep the JVM alive.
		t.setDaemon( true );
		t.start();
	}
	
	
	public void run() 
	{
				
		// start returns false when a loop is already running, so a second thread ends at once.
		if ( !MonitorEnvioArquivoTabelasECF.getInfoEnvio().start() ) {
            return;
        }

        try {
            while ( MonitorEnvioArquivoTabelasECF.getInfoEnvio().isExecutandoEmBackground() ) {
            	

            	Thread.sleep(SLEEP_TIME);
            	

             
            	// A cycle is skipped while another send holds the flag.
            	if ( MonitorEnvioArquivoTabelasECF.getInfoEnvio().isGeracaoEmExecucao() ) {
                    continue;
                }

                if ( MonitorEnvioArquivoTabelasECF.getInfoEnvio().iniciarEnvio() ) 
                {
                	
                    try {
                    // The false argument makes the constructor read the list file. If that file is
                    // missing, the catch below prints the error.
                    EnvioArquivoTabelasECF geracao =  new EnvioArquivoTabelasECF(false);

                    geracao.setSkwHost(SnkLocalAppConfig.getInstance().getSkwHost());
                                		
                    //Seta configuração
                    geracao.setDirPath(SnkLocalAppConfig.getInstance().getDirECF());
                    geracao.setAnoImportacaoECF(SnkLocalAppConfig.getInstance().getAnoImportacaoSpedECF());
                    	
                    // The returned result is not checked; a failed send does not end the loop.
                    geracao.enviarArquivoTabelasECF();
                    } catch ( Exception e ) {
                    	e.printStackTrace();
                    
                    } finally {
                    // The send flag is cleared in finally so the next cycle can start a send.
                    MonitorEnvioArquivoTabelasECF.getInfoEnvio().finalizarEnvio();
                    }
                }
            }
        }catch ( Exception e ) {
        	// On an error outside a single send, such as an interrupted sleep, the send flag is
        	// cleared and the cause is rethrown wrapped in a RuntimeException, which ends the
        	// thread.
        	if ( MonitorEnvioArquivoTabelasECF.getInfoEnvio().isGeracaoEmExecucao() ) {
        		MonitorEnvioArquivoTabelasECF.getInfoEnvio().finalizarEnvio();
            }
            
        	RuntimeException r = new RuntimeException();
        	r.initCause( e );
        	throw r;
        }
	}
}
