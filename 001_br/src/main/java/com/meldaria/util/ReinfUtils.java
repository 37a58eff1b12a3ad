package com.meldaria.util;

public class ReinfUtils {

	public static final String REMOVER_CONTRIBUINTE = "RemoverContribuinte";
	public static final int LIMPAR_BASE_DADOS = 0;

	/**
	 * Ambiente codes are strings. Only "3" is rejected by validarTipoAmbiente.
	 */
	public interface TipoAmbiente {
		/** PRODUCAO **/
		static final String PRODUCAO = "1";

		/** PRE-PRODUCAO - DADOS REAIS **/
		static final String PRE_PRODUCAO_DADOS_REAIS = "2";

		/** PRE-PRODUCAO - DADOS FICTICIOS (DESABILITADO A PARTIR DA VERSAO 1.3.02) **/
		static final String PRE_PRODUCAO_DADOS_FICTICIOS = "3";
	}

	/**
	 * Status codes run from 0 to 10.
	 */
	public interface Status {
		/** REFERENCIA NAO INICIADA **/
		static final int REFERENCIA_NAO_INICIADA = 0;

		/** EVENTOS PENDENTES PARA O ENVIO **/
		static final int EVENTOS_PENDENTES_PARA_O_ENVIO = 1;

		/** EVENTOS ENVIADOS COM SUCESSO, PENDENTE FINALIZACAO **/
		static final int EVENTOS_ENVIADOS_SUCESSO_PENDENTES_FINALIZACAO = 2;

		/** EVENTOS AGUARDANDO CORRECAO **/
		static final int EVENTOS_AGUARDANDO_CORRECAO = 3;

		/** EVENTOS FINALIZADOS COM SUCESSO, PENDENTE FECHAMENTO DA REFERENCIA **/
		static final int EVENTOS_FINALIZADOS_SUCESSO_PENDENTES_FECHAMENTO = 4;

		/** REFERENCIA FINALIZADA, POREM HA ALTERACOES APOS O FECHAMENTO **/
		static final int REFERENCIA_FINALIZADA_ALTERACOES_APOS_FECHAMENTO = 5;

		/** EM PROCESSO DE FECHAMENTO **/
		static final int EM_PROCESSO_DE_FECHAMENTO = 6;

		/** REFERENCIA FECHADA COM SUCESSO **/
		static final int REFERENCIA_FECHADA_COM_SUCESSO = 7;

		/** EM PROCESSO DE REABERTURA **/
		static final int EM_PROCESSO_DE_REABERTURA = 8;

		/** REFERENCIA REABERTA COM SUCESSO **/
		static final int REFERENCIA_REABERTA_COM_SUCESSO = 9;

		/** ALTERACOES PENDENTES DE GERACAO **/
		static final int ALTERACOES_PENDENTES_DE_GERACAO = 10;
	}

	public interface Evento {
		/** EVENTOS DA REINF **/
		public static final String R1000 = "R1000";
		public static final String R1070 = "R1070";
		public static final String R2010 = "R2010";
		public static final String R2020 = "R2020";
		public static final String R2040 = "R2040";
		public static final String R2050 = "R2050";
		public static final String R2060 = "R2060";
		public static final String R2098 = "R2098";
		public static final String R2099 = "R2099";

		/** TODOS OS EVENTOS **/
		public static final String TODOS = "TODOS";

	}

	/**
	 * Rejects only ambiente "3" with the fixed message. Any other value, including null, passes.
	 */
	public static void validarTipoAmbiente(String tipoAmbiente) throws Exception {
		String msgErro = "A partir da versão 1.3.02 do leiaute da EFD-Reinf o tipo de ambiente Produção restrita - "
				+ "dados fictícios não é mais recepcionado.";

		validarTipoAmbiente(tipoAmbiente, msgErro);
	}

	public static void validarTipoAmbiente(String tipoAmbiente, String msgErro) throws Exception {

		// Calling equals on the constant means a null tipoAmbiente just passes instead of
		// throwing.
		if (TipoAmbiente.PRE_PRODUCAO_DADOS_FICTICIOS.equals(tipoAmbiente)) {
			throw new Exception(msgErro);
		}
	}

	/** Obter o nome da tabela registrada pelo nome do evento **/
	public static String getTableNameFromEventName(String event) throws Exception {
		String tableName = "";

		if (Evento.R1000.equals(event)) {
			tableName = "TRIICR";
		} else if (Evento.R1070.equals(event)) {
			tableName = "TRIPAJR";
		} else if (Evento.R2010.equals(event)) {
			tableName = "TRIRCST";
		} else if (Evento.R2020.equals(event)) {
			tableName = "TRIRCSP";
		} else if (Evento.R2040.equals(event)) {
			tableName = "TRIRRAD";
		} else if (Evento.R2050.equals(event)) {
			tableName = "TRICPPR";
		} else if (Evento.R2060.equals(event)) {
			tableName = "TRICPRB";
		} else if ("R2098".equals(event)) {
			tableName = "TRIREP";
		} else if ("R2099".equals(event)) {
			tableName = "TRIFEP";
		}

		return tableName;
	}

	/** Obter o nome da coluna de referencia, dependendo do tipo de ambiente **/
	public static String getNomeColunaReferenciaPeloAmbiente(String tipoAmbiente) throws Exception {
		// Returns "" for an unknown or null ambiente. "3" is still mapped here even though
		// validarTipoAmbiente rejects it.
		String nomeColuna = "";

		if (TipoAmbiente.PRODUCAO.equals(tipoAmbiente)) { // PRODUCAO
			nomeColuna = "DTREFPRODREINF";
		} else if (TipoAmbiente.PRE_PRODUCAO_DADOS_REAIS.equals(tipoAmbiente)) { // PRE-PRODUCAO DADOS REAIS
			nomeColuna = "DTREFPREPRODREAISREINF";
		} else if (TipoAmbiente.PRE_PRODUCAO_DADOS_FICTICIOS.equals(tipoAmbiente)) { // PRE-PRODUCAO DADOS FICTICIOS
			nomeColuna = "DTREFPREPRODFICTREINF";
		}

		return nomeColuna;
	}

}
