/*
 * Defines the fixed ids of the built-in jobs as boxed Integer constants counting down from -1 to
 * -60, with no gaps or repeats. The constants are the whole class: callers read them statically,
 * and the class holds no state.
 */
package br.com.meldaria.modelcore.util;

/**
 * Ids dos jobs nativos do sistema (JobManager). São negativos para não coincidir com o NUAAG das ações
 * agendadas, que dividem com eles os filtros de jobs e as estatísticas (EstatisticasJob.ID).
 */
public class EmbeddedJobID {
	/**
	 * Ids go down in steps of one, so the next job added takes -61. Reusing a value would give two
	 * jobs the same id everywhere that keys on it.
	 */
	public static final Integer JIVA_STATS = -1;
	public static final Integer AUTORIZAR_NFE_ASSINCRONA = -2;
	public static final Integer CONSOLIDADOR_GERENTE_ONLINE = -3;
	public static final Integer DOCUMENTO_ASSINADO = -4;
	public static final Integer LIMPADOR_HISTORICO = -5;
	public static final Integer VALIDACAO_AGENDADA_WMS = -6;
	public static final Integer FATURAMENTO_AUTOMATICO_WMS_JOB = -7;
	public static final Integer LIMPADOR_LOG_FAT_AUTO_WMS_JOB = -8;
	public static final Integer LIMPADOR_TABELAS_ESTATISTICA_SISTEMA = -9;
	public static final Integer UID_JOB_REGISTRO_BASE = -10;
	public static final Integer UID_INUTILIZA_BOLETO_RAPIDO_JOB = -11;
	public static final Integer APURACAO_RECEITA_MENSAL = -12;
	public static final Integer SINCRONIZADOR_CONTINGENCIAS_BIA = -13;
	public static final Integer LIMPADOR_LOG_METAS = -14;
	public static final Integer DYNAMIC_USER_BACKGROUND_RESOLVER = -15;
	public static final Integer BACKGROUND_WORKFLOW_JOB = -16;
	public static final Integer INUTILIZACAO_DOCUMENTO_JOB = -17;
	/**
	 * Each constant is an Integer, and Integer.equals is false for any other numeric type. An id
	 * held as, say, BigDecimal -18 must be converted with intValue before it is compared with one
	 * of these.
	 */
	public static final Integer PROCESSAMENTO_DFE_CANCELAMENTOS = -18;
	public static final Integer PRAZO_VENCIMENTO_TAREFA = -19;
	public static final Integer TELEMETRIA_JOB = -20;
	public static final Integer ATUALIZADOR_TSIVARBD = -21;
	public static final Integer REVISA_PIX_COB_COM_VENCIMENTO = -22;
	public static final Integer CARIMBADOR_JOB_SINCRONIZACAO = -23;
	public static final Integer LOAD_PERSIST_WHITELIST = -24;
	public static final Integer ATUALIZAR_BLACKLIST_BMVCACHE = -25;
	public static final Integer MONITORAR_CONEXAO_ACESSO_REMOTO = -26;
	public static final Integer GERADOR_TOKEN_PROD_WMS = -27;
	public static final Integer AGENDADOR_REMESSA = -28;
	public static final Integer REGUA_COBRANCA = -29;
	public static final Integer AGENDADOR_RETORNO = -30;
	/**
	 * Autoboxing returns cached Integer instances for values from -128 to 127, which covers every
	 * id here. Ids below -128 would no longer be shared instances, so comparisons should use
	 * equals or unboxed int values.
	 */
	public static final Integer IMPORTACAO_PTAX = -31;
	public static final Integer FATURAMENTO_GRANDES_VOLUMES = -32;
	public static final Integer GERADOR_PDF_NOTA = -33;
	public static final Integer EVO_USER_PROFILE_ANALYSER = -34;
	public static final Integer SYNC_PARAMS_JOB = -35;
	public static final Integer ACCOUNT_DESVINCULA_JOB = -36;
	public static final Integer PORTAL_CREDIT_NOTICE = -37;
	public static final Integer ACCOUNT_REFRESH_TOKEN_JOB = -38;
	public static final Integer ACCOUNT_SYNC_INFO = -39;
	public static final Integer IMPORTACAO_TOP = -40;
	public static final Integer AGENDAMENTO_AUTOMATICO_CONSOLIDACAO_DADOS = -41;
	public static final Integer EVO_UPDATE_PRODUCTS_TRIAL = -42;
	public static final Integer ACCESS_DEADLINE = -43;
	public static final Integer SLA_PROCESSO_NEGOCIO = -44;
	public static final Integer REMESSA_API_BANCO = -45;
	public static final Integer REMESSA_API_BANCO_PIX = -46;
	public static final Integer STATUS_API_BANCO = -47;
	public static final Integer LIBERAR_TELA_BOLETO = -48;
	public static final Integer GERADOR_LOTE_NFE = -49;
	public static final Integer ATUALIZA_STATUS_CENTRAL_VENDA_RAPIDA = -50;
	public static final Integer PESQUISA_INTELIGENTE_SCHEDULE_ACTION = -51;
	public static final Integer AGENDADOR_BAIXA_CONCILIACAO_VENDAMAIS = -52;
	public static final Integer CONSULTA_RECEBIMENTO_PIX_COM_VENCIMENTO = -53;
	public static final Integer AUDITORIA_ESOCIAL = -54;
	public static final Integer AGENDADOR_ISS = -55;
	public static final Integer REMOTE_PARAM_CONTROL = -56;
	public static final Integer ENVIAR_CONTAS_API_BOLETOBANCO = -57;
	public static final Integer ATUALIZA_FORMULAS_EVENTOS = -58;
	public static final Integer IMPORTAR_PACOTE_JOB = -59;
	/**
	 * This is the lowest id in use, and a new constant goes after it with the next lower value.
	 */
	public static final Integer VERIFICA_RUPTURA_ESTOQUE = -60;
}
