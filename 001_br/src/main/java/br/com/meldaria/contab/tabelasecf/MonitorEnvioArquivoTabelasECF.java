/*
 * Holds one lazily created EnvioInfo whose two flags coordinate background sends. start and
 * iniciarEnvio are synchronized test-and-set calls that return true only to the caller that raises
 * the flag, and finalizarEnvio clears the send flag.
 */
package br.com.meldaria.contab.tabelasecf;

public class MonitorEnvioArquivoTabelasECF
{
	public static class EnvioInfo
	{
		/**
		 * This text is used as the background thread's name.
		 */
		private static final String NOME = "Preparação das Tabelas Dinâmicas ECF#";
		private boolean envioEmExecucao = false;
		private boolean executandoEmBackground = false; 
		
		public String getNome()
		{
			return NOME;
		}
		
		public boolean isGeracaoEmExecucao()
		{
			return envioEmExecucao;
		}

		public boolean isExecutandoEmBackground() {
			return executandoEmBackground;
		}
		
        public synchronized boolean start() {
            boolean result = false;
            // Nothing in this class sets executandoEmBackground back to false, so only the first
            // call succeeds.
            if ( !executandoEmBackground ) {
            	executandoEmBackground = true;
                result = true;
            }
            return result;
        }

		
		public synchronized boolean iniciarEnvio()
		{
			boolean result = false;
			if(!envioEmExecucao)
			{
				envioEmExecucao = true;
				result = true;
			}
			return result;
		}
		
		public synchronized void finalizarEnvio()
		{
			envioEmExecucao = false;
		}
	}

	private static MonitorEnvioArquivoTabelasECF.EnvioInfo envioInfo = null;
	private MonitorEnvioArquivoTabelasECF()
	{
	}

	public static EnvioInfo getInfoEnvio() {

		if ( envioInfo == null ) {
			envioInfo = new EnvioInfo();
		}
		return envioInfo;
	}
}
