package br.com.meldaria.snktrayprinter.helpers;

import br.com.meldaria.contab.tabelasecf.DadosProcesso;
import br.com.meldaria.contab.tabelasecf.EnvioArquivoTabelasECF;
import br.com.meldaria.contab.tabelasecf.EnvioArquivoTabelasECFProcess;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.window.SnkLocalAppWindowManager;

import javax.swing.JOptionPane;

public class EnvioArquivoECFHelper {
	
	static {
		// Declared outside the try so the catch can tell whether the flag was already read as
		// true; if reading the config itself throws, it is still false and no message appears.
		boolean usaEcf = false;
		try {
			usaEcf = "true".equals(SnkLocalAppConfig.getInstance().getUsaSPEDECF());

			if (usaEcf) {
				defineArquivoThread();
			}
		} catch (Exception e) {
			e.printStackTrace();

			if (usaEcf) {
				SnkLocalAppWindowManager.showNoConfigsFileMessage();
			}

		}
	}
	
	private static void defineArquivoThread() {
		// Envia as tabelas em uma thread separada
		Thread defineArquivo = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					definirEnvioArquivo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "defineArquivo");

		// Non-daemon, so the JVM keeps running until the send finishes.
		defineArquivo.setDaemon(false);
		defineArquivo.start();
	}
	
	private static void definirEnvioArquivo() throws Exception {
		EnvioArquivoTabelasECF enviarArquivo = new EnvioArquivoTabelasECF(false);
				
		enviarArquivo.setSkwHost(SnkLocalAppConfig.getInstance().getSkwHost());
		enviarArquivo.setDirPath(SnkLocalAppConfig.getInstance().getDirECF());
		enviarArquivo.setAnoImportacaoECF(SnkLocalAppConfig.getInstance().getAnoImportacaoSpedECF());
		
		try {
			DadosProcesso dadosProcesso =  enviarArquivo.enviarArquivoTabelasECF();
						
			if(!dadosProcesso.isSucesso()) {
				JOptionPane.showMessageDialog(null, "Falha no envio das tabelas dinâmicas da ECF.\nMotivo: "+dadosProcesso.getMsgErro());
			}
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(null, "Falha no envio das tabelas dinâmicas da ECF.\nMotivo: "+e.getMessage());
			// The finally block still runs after this return, so the daily process can start even
			// after a failed send.
			return;
		}
		finally {
			if(SnkLocalAppConfig.getInstance().getTipExec().equals("Todos os dias")) {
				EnvioArquivoTabelasECFProcess envioAutomatico =  new EnvioArquivoTabelasECFProcess();			
				envioAutomatico.executeParalell();
			}
		}
	}
	
	
}
