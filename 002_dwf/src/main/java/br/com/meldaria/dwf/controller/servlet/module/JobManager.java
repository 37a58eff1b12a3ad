/*
 * Defines the built-in scheduled jobs in a static map, then creates five scheduler runtimes that
 * read their jobs from that map or from database entities, next to a legacy MGESchedule loaded
 * from the classpath. The static initializer fills jobList, parses the only/force job filters from
 * system properties and installs global listeners on SchedulerRuntime. init then drives
 * initSchedule and initQuartzBasedScheduler, and stopJobs tears both down. Modules add and remove
 * jobs at runtime through startModuleJobs and stopModuleJobs, which edit jobList and
 * idJobByModuleCtx and talk to the internal runtime. Optional JobStartupChecker callbacks let an
 * embedded job be left out at load time based on database counts or parameters.
 */
package br.com.meldaria.dwf.controller.servlet.module;

import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeschedule.CukooAdapter;
import br.com.meldaria.mgeschedule.MGESchedule;
import br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes;
import br.com.meldaria.modelcore.comercial.PixComVencimentoHelper;
import br.com.meldaria.modelcore.comercial.RupturaEstoqueHelper;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.helper.ImportadorPtaxHelper;
import br.com.meldaria.modelcore.helper.StamperHelper;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.scheduler.DefaultExecutionCukooListener;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.gateway.Stamper;
import br.com.meldaria.ws.modules.ExternalModules;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ThreadLocalProperty;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.cranberry.project.ASDXFev;
import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.SchedulerRuntime;
import org.cuckoo.core.SchedulerRuntimeDelegation;

/**
 * All state lives in static fields plus one private instance; the instance methods are reached
 * only through that instance, from init, stopJobs and stopJobsByModule.
 */
public class JobManager {
	/**
	 * Read with Boolean.getBoolean, so only the text "true", in any case, disables scheduling; it
	 * is read again on each init, stop and module call rather than cached.
	 */
	private static final String DISABLE_SCHEDULE_JAVAOPTS = "sankhyaw.schedule.disable";
	/**
	 * Embedded job definitions keyed by their EmbeddedJobID value; filled by the static
	 * initializer, extended and pruned by the module methods, and read by the internal runtime's
	 * loadJob and loadJobs. A later put for the same id replaces the earlier definition.
	 */
	private static final Map<Integer, EmbeddedJobConfig> jobList;
	/**
	 * Ids parsed from ONLY_JOBS. While the set is empty every job passes the filter checks; once
	 * it holds any value, only listed or forced ids pass.
	 */
	private static final Set<Integer> onlyJobsFilter;
	/**
	 * Ids parsed from FORCE_JOBS plus JIVA_STATS; a forced id passes every filter check even when
	 * onlyJobsFilter would exclude it, including after initQuartzBasedScheduler adds its sentinel.
	 */
	private static final Set<Integer> forceJobsFilter;
	/**
	 * Module context to the ids it registered, so stopModuleJobs removes exactly those ids; each
	 * value is the keySet of the map converted in startModuleJobs.
	 */
	private static final Map<String, Set<Integer>> idJobByModuleCtx = new HashMap<>();
	/**
	 * Comma-separated numeric job ids to force; entries that fail to parse are printed and
	 * skipped.
	 */
	public static final String FORCE_JOBS = "sankhyaw.force.jobs";
	/**
	 * Comma-separated numeric job ids that may load; see the static initializer for how each entry
	 * is parsed.
	 */
	public static final String ONLY_JOBS = "sankhyaw.only.jobs";
	/**
	 * Created once in the static initializer; it carries cukooAdapter from initSchedule to
	 * stopJobsByModule.
	 */
	private static JobManager instance;
	/**
	 * Assigned only by initSchedule when the br.com.mge.utiliza.cukoo parameter is true, and
	 * replaced on each such call, so stopJobsByModule acts on the adapter from the most recent
	 * initSchedule.
	 */
	private CukooAdapter cukooAdapter;
	
	static {
		// Both listeners go in through static setters before any runtime is created in this class.
		SchedulerRuntime.setStatisticListener(new DefaultJobStatistics() {});
		SchedulerRuntime.setExecutionListener(new DefaultExecutionCukooListener());
		jobList = new HashMap<>();
		onlyJobsFilter = new HashSet<>();
		forceJobsFilter = new HashSet<>();
		// JobManager has no explicit constructor, so creating the instance here, before jobList is
		// filled, touches none of the static maps.
		instance = new JobManager();
		
		// Flag de iniciar ou não o scheduler
		SchedulerRuntime.ignoreSchedule = Boolean.getBoolean(DISABLE_SCHEDULE_JAVAOPTS);
		
		// Gerenciador de jobs de inicializacao
		if(ApplicationProfileManager.getInstance().isJivaW()) {
			// Registered only when the application profile check is true; JIVA_STATS is also added
			// to forceJobsFilter further down, so when present it bypasses the only-jobs filter.
			jobList.put(EmbeddedJobID.JIVA_STATS, new EmbeddedJobConfig(EmbeddedJobID.JIVA_STATS.toString(),
					"Jiva_stats",
					"Jiva_stats",
					"br.com.meldaria.modelcore.facades.JivaStats",
					"I",
					"min:1",
					"N",
					BigDecimal.ZERO,
					null,
					false));
		}
		// Constructor arguments in order: uid text, name, description, action class name, trigger
		// type ("I" becomes trigger type 1, anything else 0), trigger expression such as "sec:10",
		// auto-transaction flag ("S" gives tx type 0, anything else 1), login user code, data
		// source name, canFinalize. Entries with no checker start whenever the filters admit them.
		jobList.put(EmbeddedJobID.AUTORIZAR_NFE_ASSINCRONA, new EmbeddedJobConfig(EmbeddedJobID.AUTORIZAR_NFE_ASSINCRONA.toString(),
				"Autorizar_NFe_Assincrona",
				"Busca autorização para NF-e com status 'Aguardando autorização'",
				"br.com.meldaria.mgecomercial.model.facades.AutorizarNFeAssincrona",
				"I",
				"sec:10",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.CONSOLIDADOR_GERENTE_ONLINE, new EmbeddedJobConfig(EmbeddedJobID.CONSOLIDADOR_GERENTE_ONLINE.toString(),
				"Consolidador Gerente On-line",
				"Consolida os dados das análises do Gerente On-line",
				"br.com.meldaria.mgecomercial.model.facades.ConsolidadorGerenteOnline",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.DOCUMENTO_ASSINADO, new EmbeddedJobConfig(EmbeddedJobID.DOCUMENTO_ASSINADO.toString(),
				"Verificador de Documentos Assinados",
				"Verifica se algum documento pendente já foi assinado digitalmente",
				"br.com.meldaria.modelcore.facades.DocumentoAssinadoJob",
				"I",
				"min:1",
				"S",
				BigDecimal.ZERO,
				null,
				false));
		// Trigger type "C" is not "I", so buildJobMetadata sets trigger type 0 and passes the
		// cron-style text to setTriggerExp unchanged.
		jobList.put(EmbeddedJobID.LIMPADOR_HISTORICO, new EmbeddedJobConfig(EmbeddedJobID.LIMPADOR_HISTORICO.toString(),
				"Coletor de registros temporários",
				"Executa a limpeza de registros temporários",
				"br.com.meldaria.modelcore.facades.LimpadorHistoricoScheduledAction",
				"C",
				"0 0 03 * * ?",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.VALIDACAO_AGENDADA_WMS, new EmbeddedJobConfig(EmbeddedJobID.VALIDACAO_AGENDADA_WMS.toString(),
				"Agendador de Validações do WMS",
				"Executa a validação de configurações do WMS",
				"br.com.meldaria.modelcore.facades.AgendadorValidacoesWMSScheduledAction",
				"I",
				"min:1",
				"S",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.FATURAMENTO_AUTOMATICO_WMS_JOB, new EmbeddedJobConfig(EmbeddedJobID.FATURAMENTO_AUTOMATICO_WMS_JOB.toString(),
				"Faturamento Automático WMS",
				"Efetua o faturamento automático do WMS",
				"br.com.meldaria.modelcore.facades.FaturamentoAutomaticoWMSScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.LIMPADOR_LOG_FAT_AUTO_WMS_JOB, new EmbeddedJobConfig(EmbeddedJobID.LIMPADOR_LOG_FAT_AUTO_WMS_JOB.toString(),
				"Limpador Log Faturamento Automático WMS",
				"Efetua a limpeza de registros antigos de log do faturamento automático do WMS",
				"br.com.meldaria.modelcore.facades.LimpadorLogFatAutoWMSScheduledAction",
				"I",
				"hour:24",
				"S",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.LIMPADOR_TABELAS_ESTATISTICA_SISTEMA, new EmbeddedJobConfig(EmbeddedJobID.LIMPADOR_TABELAS_ESTATISTICA_SISTEMA.toString(),
				"Limpador Estatisticas do Sistema",
				"Executa limpeza das tabelas TSISESSAOITERACAO e TSIESTATSERVICO",
				"br.com.meldaria.modelcore.estatisticaservico.EstatisticaServicoCleannerJob",
				"C",
				"0 14 2 * * ?",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.UID_JOB_REGISTRO_BASE, new EmbeddedJobConfig(EmbeddedJobID.UID_JOB_REGISTRO_BASE.toString(),
				"Regostro de Base",
				"Verifica e atualiza o registro da base",
				"br.com.meldaria.modelcore.labs.homologacao.RegistroBaseJob",
				"I",
				"min:20",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		
		jobList.put(EmbeddedJobID.UID_INUTILIZA_BOLETO_RAPIDO_JOB, new EmbeddedJobConfig(EmbeddedJobID.UID_INUTILIZA_BOLETO_RAPIDO_JOB.toString(),
				"Invalidar boletos",
				"Executa a inutilização de boletos rápido",
				"br.com.meldaria.modelcore.facades.AtualizadorStatusBoletoScheduleAction",
				"I",
				"min:59",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.APURACAO_RECEITA_MENSAL, new EmbeddedJobConfig(EmbeddedJobID.APURACAO_RECEITA_MENSAL.toString(),
				"Apuração da Receita Mensal",
				"Busca as notas aprovadas que deverão fazer parte da apuração da receita mensal da empresa",
				"br.com.meldaria.mgecomercial.model.facades.ApuracaoReceitaScheduledAction",
				"C",
				"0 0 2 * * ?",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		
		jobList.put(EmbeddedJobID.SINCRONIZADOR_CONTINGENCIAS_BIA, new EmbeddedJobConfig(EmbeddedJobID.SINCRONIZADOR_CONTINGENCIAS_BIA.toString(),
				"Sincronizador de contingências da BIA",
				"Sincroniza as todas as contingências da tabela TSLCIB com a API da BIA",
				"br.com.meldaria.modelcore.bia.v3.job.BiaContingencyJob",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.LIMPADOR_LOG_METAS, new EmbeddedJobConfig(EmbeddedJobID.LIMPADOR_LOG_METAS.toString(),
				"Limpador Log Metas Gerencias",
				"Efetua a limpeza de registros antigos de log das Metas Gerenciais",
				"br.com.meldaria.modelcore.facades.LimpadorLogMetasScheduleAction",
				"I",
				"hour:24",
				"S",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.DYNAMIC_USER_BACKGROUND_RESOLVER, new EmbeddedJobConfig(EmbeddedJobID.DYNAMIC_USER_BACKGROUND_RESOLVER.toString(),
				"Resolve Expressões de Usuários Candidatos",
				"Insere e Remove do banco periodicamente com o resultado obtido da expressões de candidatos",
				"br.com.meldaria.workflow.model.facades.DynamicUserBackgroundResolverJob",
				"I",
				"hour:6",
				"S",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.BACKGROUND_WORKFLOW_JOB, new EmbeddedJobConfig(EmbeddedJobID.BACKGROUND_WORKFLOW_JOB.toString(),
				"Background Workflow",
				"Executa background Workflow",
				"br.com.meldaria.workflow.model.facades.WorkflowBackgroundJob",
				"I",
				"hour:24",
				"S",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.INUTILIZACAO_DOCUMENTO_JOB, new EmbeddedJobConfig(EmbeddedJobID.INUTILIZACAO_DOCUMENTO_JOB.toString(),
				"Inutilização Automática na Exclusão",
				"Efetua a inutilização do documento no ato da exclusão",
				"br.com.meldaria.modelcore.facades.InutilizacaoDocumentoScheduleAction",
				"I",
				"hour:2",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.PROCESSAMENTO_DFE_CANCELAMENTOS, new EmbeddedJobConfig(EmbeddedJobID.PROCESSAMENTO_DFE_CANCELAMENTOS.toString(),
				"Processamento de eventos de cancelamento DFe",
				"Efetua o processamento de eventos de cancelamentos de DFE, que não foram processados na chegada do evento",
				"br.com.meldaria.modelcore.facades.ProcessamentoDFeCancelamentoScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.PRAZO_VENCIMENTO_TAREFA, new EmbeddedJobConfig(EmbeddedJobID.PRAZO_VENCIMENTO_TAREFA.toString(),
				"Prazo Vencimento Tarefa JOB",
				"Execução do Prazo de Vencimento da Tarefa",
				"br.com.meldaria.workflow.model.facades.PrazoVencimentoTarefaJob",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.TELEMETRIA_JOB, new EmbeddedJobConfig(EmbeddedJobID.TELEMETRIA_JOB.toString(),
				"Gerador de Resumo e Limpador de Serviços e Eventos da Telemetria",
				"Coleta resumos dos serviços e eventos da Telemetria e faz a limpeza nas tabelas",
				"br.com.meldaria.modelcore.facades.TelemetryScheduledAction",
				"C",
				"0 30 00 * * ?",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.ATUALIZADOR_TSIVARBD, new EmbeddedJobConfig(EmbeddedJobID.ATUALIZADOR_TSIVARBD.toString(),
				"Atualizador de Parâmetros da TSIVARBD",
				"Mantém os dados TSIVARBD sempre atualizados",
				"br.com.meldaria.modelcore.facades.AtualizadorTSIVARBDScheduleAction",
				"C",
				"0 0 05 * * ?",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		// This entry is replaced when addRevisaoPixJob runs later in this initializer and puts the
		// same id, so the action class and Pix-account checker defined there are the ones the
		// internal runtime builds.
		jobList.put(EmbeddedJobID.REVISA_PIX_COB_COM_VENCIMENTO, new EmbeddedJobConfig(EmbeddedJobID.REVISA_PIX_COB_COM_VENCIMENTO.toString(),
				"Revisao/Cancelamento Pix",
				"Revisao ou cancelamento da cobranca PIX com vencimento ",
				"br.com.meldaria.workflow.model.facades.RevisaoPixScheduleAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.CARIMBADOR_JOB_SINCRONIZACAO, new EmbeddedJobConfig(EmbeddedJobID.CARIMBADOR_JOB_SINCRONIZACAO.toString(),
				"Sincroniza Carimbador",
				"Sincronizao dos carimbos",
				"br.com.meldaria.modelcore.facades.CarimbadorScheduler",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false));	
		
		jobList.put(EmbeddedJobID.LOAD_PERSIST_WHITELIST, new EmbeddedJobConfig(EmbeddedJobID.LOAD_PERSIST_WHITELIST.toString(),
				"Atualizar Whitelist entidades.",
				"Atualizar Whitelist de entidades para persitencia de logs.",
				"br.com.meldaria.modelcore.facades.LoadPersistWhitelistSchedule",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.ATUALIZAR_BLACKLIST_BMVCACHE, new EmbeddedJobConfig(EmbeddedJobID.ATUALIZAR_BLACKLIST_BMVCACHE.toString(),
				"Atualizar Whitelist entidades.",
				"Atualizar blacklist de Movimentos em memoria.",
				"br.com.meldaria.modelcore.gateway.sincronizador.bmv.SincDadosBMV",
				"I",
				"min:20",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		jobList.put(EmbeddedJobID.MONITORAR_CONEXAO_ACESSO_REMOTO, new EmbeddedJobConfig(EmbeddedJobID.MONITORAR_CONEXAO_ACESSO_REMOTO.toString(),
				"Monitorar o status do acesso remoto para criar ou destruir uma conexão.",
				"Monitorar o status do acesso remoto para criar ou destruir uma conexão.",
				"br.com.meldaria.modelcore.AcessoRemoto.AcessoRemotoJob",
				"I",
				"hour:6",
				"N",
				BigDecimal.ZERO,
				null,
				false));
		
		// Filtros de inicialização de jobs
		String onlyJobsProp = System.getProperty(ONLY_JOBS);
		// Each entry of FORCE_JOBS and ONLY_JOBS is registered with SchedulerRuntime and kept in
		// the matching local set. With neither property set, both sets stay empty apart from the
		// forced JIVA_STATS, and every job passes.
		String forceJobsProp = System.getProperty(FORCE_JOBS);
		if(forceJobsProp != null) {
			for(String jobUid : forceJobsProp.split(",")) {
				try {
					// parseInt runs first, so a non-numeric entry such as "abc" throws before
					// addForceJob and reaches neither the local set nor SchedulerRuntime. Entries
					// are not trimmed: "10, 20" fails on " 20" because parseInt rejects the
					// leading space.
					forceJobsFilter.add(Integer.parseInt(jobUid));
					SchedulerRuntime.addForceJob(jobUid);
				}catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		//Filtrando especiais
		forceJobsFilter.add(EmbeddedJobID.JIVA_STATS);
					
		if(onlyJobsProp != null) {			
			for(String jobUid : onlyJobsProp.split(",")) {
				try {
					// Here addOnlyJob runs before parseInt, so a non-numeric entry still reaches
					// SchedulerRuntime while being kept out of onlyJobsFilter.
					SchedulerRuntime.addOnlyJob(jobUid);
					onlyJobsFilter.add(Integer.parseInt(jobUid));
				}catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Each helper builds one EmbeddedJobConfig, may attach a JobStartupChecker, and puts it
		// into jobList. Because the helpers run after the literal entries above, a helper that
		// reuses an id replaces the earlier entry.
		addAgendadorRemessaJob();
		addAgendadorRetornoJob();
		addImportadorPtaxJob();
		addTokenProdutoJob();
		addReguaCobrancaJob();
		addFaturamentoGrandesVolumesJob();
		addGeradorPDFNotaJob();
		addGeradorLoteNFEJob();
		addEvoUserProfileAnalyserJob();
		addAgendamentoAutomaticoConsolidacaoDadosJob();
		addSLAProcessoNegocioJob();
		addAccountUnlinkJob();
		addImportadorTOPJob();
		addTokenProdutoVRJob();
		addPortalCreditNoticeJob(); 
		addAtualizadorStatusCarrinho(); 
		addPesquisaInteligenteScheduleAction(); 
		addRevisaoPixJob();
		addConsultaRecebimentoPixJob();
		addAgendadorRemessaAPIJob();
		addAgendadorRemessaPixAPIJob();
		addAgendadorLiberarTelaBoletoJob();
		addAuditoriaEsocial();
		addAgendadorISSJob();
		addAccountSyncInfoJob();
		addAccessDeadlineJob();
		addSyncPasswordParamsAccountJob();
		addRemoteParamControlJob();
		addAtualizadorFormulasEventosScheduledAction();
		addImportarPacotesJob();
		addEnviaContaToApiBoletosBancoJob();
		addVerificaRupturaEstoqueJob();
		addAgendadorStatusAPIJob();
		addAgendadorBaixaConciliacaoVendaMaisJob();
	}
	
	/**
	 * Same as init(null): loads the legacy schedule without a context filter and also creates the
	 * runtimes in initQuartzBasedScheduler.
	 */
	public static void initJobs(){
		init(null);
	}
	
	/**
	 * With a non-null ctxFilter only the legacy MGESchedule is loaded, for that context; a null
	 * filter also creates the five runtimes. The property check here guards only initSchedule;
	 * initQuartzBasedScheduler repeats the check on its own.
	 */
	public static void init(String ctxFilter) {
		
		// Iniciando um shcheduler antigo (baseado em jobs em arquivos de configuração)
		if(!Boolean.getBoolean(DISABLE_SCHEDULE_JAVAOPTS))
			instance.initSchedule(ctxFilter);
		else
			System.out.println("AVISO: Os schedules foram desabilitados pelo parâmetro de incialização "
					+ "-D" + DISABLE_SCHEDULE_JAVAOPTS);
		
		// O scheduler baseado no Quartz só é iniciado quando não há filtro de contexto
		if(ctxFilter == null){ 
			// Runs even when DISABLE_SCHEDULE_JAVAOPTS is true; in that case the runtimes are
			// still created but the sentinel narrows the filters, and
			// SchedulerRuntime.ignoreSchedule was already set from the same property.
			instance.initQuartzBasedScheduler();
		}
	}
	
	/**
	 * The runtimes are stopped before the legacy schedule; stopQuartzBasedScheduler swallows its
	 * exceptions, so MGESchedule.stop is still reached.
	 */
	public static void stopJobs() {
		// Parando o novo Scheduler do SW baseado no Quartz
		instance.stopQuartzBasedScheduler();
		
		// Parando o Scheduler que um dia foi o default
		MGESchedule.stop();
	}
	
	/**
	 * Stops the scheduler behind the adapter from the last initSchedule call and then calls
	 * discarteJobMetadata on it. Throws CORE_E07307 when no adapter exists, which is the case when
	 * no initSchedule call ran with the br.com.mge.utiliza.cukoo parameter true.
	 */
	public static void stopJobsByModule(String ctxFilter) {
		if(Boolean.getBoolean(DISABLE_SCHEDULE_JAVAOPTS)) {
			System.out.println("AVISO (stop): Os schedules foram desabilitados pelo parâmetro de incialização "
					+ "-D" + DISABLE_SCHEDULE_JAVAOPTS);
			return;
		}
		
		CukooAdapter cukooAd = instance.cukooAdapter;
		if(cukooAd == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E07307", 
					new RuntimeException("Fluxo de chamada inválido. "
					+ "Houve uma tentativa de parar o scheduler de um módulo que não foi inicializado corretamente."));
		
		// The runtime is addressed by the adapter's getSchedumeName value, so the adapter read
		// above must still be the one that created it.
		SchedulerRuntime.stop(cukooAd.getSchedumeName());
		cukooAd.discarteJobMetadata();
	}
	
	/**
	 * Converts the raw job maps, merges them into jobList, records their ids under moduleCtx, then
	 * starts each job if the internal runtime is already registered. A null or empty jobsConfig
	 * does nothing and leaves any earlier registration for the module in place.
	 */
	public static void startModuleJobs(String moduleCtx, Map<Integer, Map<String, Object>> jobsConfig) {
		if(Boolean.getBoolean(DISABLE_SCHEDULE_JAVAOPTS))
			return;
		
		if(jobsConfig == null || jobsConfig.isEmpty())
			return;
		
		// Convertendo a configuração dos jobs
		Map<Integer, EmbeddedJobConfig> embeddedJobConfigs = convertModuleJobsConfigToEmbeddedJobs(jobsConfig);
		
		// Repassando os jobs para o gerenciador global
		jobList.putAll(embeddedJobConfigs);
		
		// Atualizando a lista de jobs do módulo
		idJobByModuleCtx.put(moduleCtx, embeddedJobConfigs.keySet());
		
		System.out.println(String.format("[JobManager] Jobs do módulo '%s' registrados.", moduleCtx));
		
		// If the internal runtime is not registered yet, the jobs stay only in jobList, which the
		// internal environment's loadJobs iterates. A second call for the same moduleCtx replaces
		// its id set, so ids missing from the new config are no longer removed by stopModuleJobs.
		SchedulerRuntime sr = SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_DEFAULT_INTERNAL_SCHEDULER.getName());
		if(sr == null)
			return;
		
		// Inicializando os jobs
		embeddedJobConfigs.forEach((id, ec) -> {
			try {
				// startJob receives the jobList key as text; each failure is logged on its own, so
				// the module's other jobs still start.
				sr.startJob(id.toString());
					
			}catch(Exception e) {
				System.out.println(
						String.format("[JobManager] Erro ao iniciar job '%s' do módulo: '%s'",
						ec.nome, moduleCtx));
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Reverses startModuleJobs for one module: removes its id set, deletes each config from
	 * jobList and stops each id on the internal runtime. An unknown module or a disabled scheduler
	 * returns at once.
	 */
	public static void stopModuleJobs(String moduleCtx) {
		if(Boolean.getBoolean(DISABLE_SCHEDULE_JAVAOPTS))
			return;
		
		Set<Integer> idsByModule = idJobByModuleCtx.remove(moduleCtx);
		
		// Sem jobs para este módulo
		if(idsByModule == null)
			return;
		
		SchedulerRuntime sr = SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_DEFAULT_INTERNAL_SCHEDULER.getName());

		// Finalizando os jobs
		idsByModule.forEach(id -> {
			EmbeddedJobConfig config = null;
			try {
				// The config is removed before the runtime check, so jobList is pruned even when
				// no internal runtime is registered; the early return then skips only the stop
				// call for that id.
				config = jobList.remove(id);
				if(sr == null) return;
				
				sr.stopJobInternal(id.toString());
				
				// stopJobInternal runs even when jobList held no config for the id; only the log
				// line depends on the config.
				if(config == null) return;
				System.out.println(String.format("[JobManager] Job '%s' do módulo '%s' encerrado.", config.nome,moduleCtx));
				
			}catch(Exception e) {
				System.out.println(
						String.format("[JobManager] Erro ao encerrar job '%s' do módulo '%s'.",
						id.toString()
						,moduleCtx));
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Reads the keys nuAag, nome, descricao, acao, tipoGatilho, expGatilho, autoTran, codUsuLogin,
	 * fonteDados, canFinalize and jobChecker from each module map. Values are cast directly, so a
	 * wrong type throws ClassCastException, and a missing canFinalize unboxes null into the
	 * boolean parameter and throws NullPointerException.
	 */
	private static Map<Integer, EmbeddedJobConfig> convertModuleJobsConfigToEmbeddedJobs(Map<Integer,
			Map<String, Object>> moduleJobs) {
		
		Map<Integer, EmbeddedJobConfig> result = new HashMap<>();
		
		moduleJobs.forEach((jobId, jobConfig) -> {
			Number nuAag = (Number) jobConfig.get("nuAag");
			// The JobMetadata uid later comes from nuAag, while jobList is keyed by the outer map
			// key; the two are taken independently here, so startJob and stopJobInternal address
			// the key and the metadata carries nuAag. A null nuAag stays null.
			EmbeddedJobConfig embeddedJobConfig = new EmbeddedJobConfig(nuAag == null ? null : nuAag.toString(),
					(String) jobConfig.get("nome"),
					(String) jobConfig.get("descricao"),
					(String) jobConfig.get("acao"),
					(String) jobConfig.get("tipoGatilho"),
					(String) jobConfig.get("expGatilho"),
					(String) jobConfig.get("autoTran"),
					(BigDecimal) jobConfig.get("codUsuLogin"),
					(String) jobConfig.get("fonteDados"),
					(Boolean) jobConfig.get("canFinalize"));
			
			// A Supplier<Boolean> is adapted to JobStartupChecker; if it returns null, unboxing
			// inside canStart throws, and the internal buildJobMetadata catches that and skips the
			// job.
			@SuppressWarnings("unchecked")
			Supplier<Boolean> checker = (Supplier<Boolean>) jobConfig.get("jobChecker");
			if(checker != null)
				embeddedJobConfig.jobChecker = () -> checker.get();
			
			result.put(jobId, embeddedJobConfig);
		});
		return result;
	}
	
	/**
	 * Any exception from stopAllJobs is ignored so stopJobs can go on to stop the legacy schedule.
	 */
	private void stopQuartzBasedScheduler() {
		System.out.println("[Cuckoo] Parando todos os jobs.");
		try {
			SchedulerRuntime.stopAllJobs();
		}catch(Exception e) {}
	}
	
	/**
	 * Inicializando os scheduler antigo (Jobs por configuração)
	 * */
	private void initSchedule(final String ctxFilter) {
		// Configures the MGESchedule singleton: optionally attaches a new cukoo adapter carrying
		// ctxFilter, installs the per-run listener, and only then loads job definitions from the
		// classpath for ctxFilter. Any exception is reduced to one console line, and cukooAdapter
		// keeps whatever was assigned before the failure.
		try {
			final MGESchedule schedule = MGESchedule.getInstance();
			
			if(MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.cukoo")) {
				this.cukooAdapter = new CukooAdapterImpl();
				// A null ctxFilter leaves the adapter without a context filter.
				if(ctxFilter != null)
					this.cukooAdapter.setCtxFilter(ctxFilter);
				
				schedule.setCukooAdapter(this.cukooAdapter);
			}
			
			schedule.setJobListener(new MGESchedule.JobListenerAfter() {
				@Override
				public void beforeRun() {
					// beforeRun prepares the running thread: a new call id for the flight recorder
					// and the jape CALLID property, a stamper when the stamper parameter is on and
					// the context has an app key, and a transaction timeout when one above zero is
					// configured.
					final String callID = UIDGenerator.getNextID();
					// getAppkey receives ctxFilter, which is null when init was called without a
					// filter; the stamper is set only when a key comes back.
					final String appkey = ExternalModules.getAppkey(ctxFilter);					
					if (StamperHelper.stamperParamEnable()) {
					      if (appkey != null)  {
					       	Stamper stamper = new Stamper();
					       	StamperHelper.setUpStamper(stamper, appkey, ctxFilter);
					        ServiceContext.getInheritableThreadLocalStamper().set(stamper);
					      } 
					}

					MGEUtils.changeLog4jLevelToInfo();
					SnkFlightRecorder.getSingleton().registryThread(callID, "job-legacy");

					if(callID != null)
						ThreadLocalProperty.setProperty("jape", "CALLID", callID);
					
					SnkFlightRecorder.getSingleton().addOperationProperty("tname", Thread.currentThread().getName());

					int txTimeout = SessionManager.Timeout.getInstance().getTransactionTimeout();
					// A timeout of zero or below leaves the transaction manager as it is; a
					// failing lookup or setter is ignored so the job still runs.
					if (txTimeout > 0)
						try {
							TXManagerUtil.lookup().setTransactionTimeout(txTimeout);
					} catch (Exception e) {}
				};
				
				@Override
				public void afterRun() {
					// Undoes the flight recorder registration and the CALLID property set in
					// beforeRun.
					SnkFlightRecorder.getSingleton().unregistryThread();
					ThreadLocalProperty.removeProperty("jape", "CALLID");
				};
			});
			
			schedule.loadJobsByClassPath(ctxFilter);
		}catch(Exception e) {
			System.out.println("Ocorreu um erro durante a inicialização do MGESchedule.");
		}
	}
	
	/**
	 * Inicializando os scheduler atual do sw baseado em Quartz
	 * */
	private void initQuartzBasedScheduler() {
		// Verifica se esta instancia pode rodar jobs
		if(Boolean.getBoolean(DISABLE_SCHEDULE_JAVAOPTS) || !checkSchedulerAlowed()) {
			// The sentinel makes onlyJobsFilter non-empty, so the user-level and embedded loaders
			// then admit only forced ids, such as JIVA_STATS, or ids already listed. The
			// consolidator, extractor and crossdocking loaders never consult these filters. A host
			// check that fails with an exception counts as not allowed.
			onlyJobsFilter.add(Integer.MIN_VALUE);
		}
		
		// Disparando a inicialização e preenche o mapa de Jobs configurados manualmente
		initUserLevelScheduler();
		
		// Each init method catches its own exceptions, so a failure creating one runtime still
		// lets the next be created; the order is user-level, embedded, consolidator, extractor,
		// crossdocking.
		initEmbeddedJobsScheduler();
		
		initConsolidadorDadosScheduler();
		
		initExtratorDadosScheduler();
		
		initAnalisadorCrossdockingScheduler();
	}

	/**
	 * Inicializando os Jobs configurados no dicionário de dados como Ações Agendadas
	 * */
	private void initUserLevelScheduler() {
		// Runtime for jobs stored as AcaoAgendada entities. loadJob reads one row by key and
		// returns null when it is inactive or filtered out; loadJobs reads every active row and
		// skips rows whose metadata fails to build. Both open a JapeSession, close it in finally,
		// and rethrow failures as CORE_E00146 and CORE_E00147.
		SchedulerRuntime.Locale schedulerRuntimeLocale = SchedulerRuntime.Locale.PT_BR;
		
		try {
			final SchedulerRuntimeDelegation srp = new SchedulerRuntimeDelegation();
			// The context class loader of the thread running init is captured at this point and
			// handed to the runtime through setCallbackClassLoader.
			srp.setCallbackClassLoader(Thread.currentThread().getContextClassLoader());
			
			srp.setEnvironment(new DefaultSchedulerEnvironment() {
				@Override
				public JobMetadata loadJob(String jobUid) {
					JobMetadata jmd = null;
					JapeSession.SessionHandle hnd = null;
					
					try {
						hnd = JapeSession.open();
						
						DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().
								findEntityByPrimaryKeyAsVO("AcaoAgendada", new BigDecimal(jobUid));
						
						// ATIVO is checked here because a lookup by key applies no finder, unlike
						// loadJobs; a non-numeric jobUid already fails in new BigDecimal and is
						// rethrown as CORE_E00146. Example: with onlyJobsFilter {5}, an active row
						// 7 gives null unless 7 is forced, while row 5 loads.
						Integer nuaag = vo.asInt("NUAAG");
						// assegurando que os Jobs sejam carregados de acordo com sua lista de acesso
						if(vo.asBoolean("ATIVO")
								&& (forceJobsFilter.contains(nuaag) || onlyJobsFilter.isEmpty()
										|| onlyJobsFilter.contains(nuaag))) {
							jmd = buildJobMetadata(vo);
							// Jobs from this entity are marked non-internal and get the
							// ASDXFev.TYPE.job authorisation type; the embedded runtime sets
							// neither.
							jmd.setIsInternal(false);
							jmd.setTypeAuthorization(ASDXFev.TYPE.job.name());
						}
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00146", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					 
					return jmd;
				}
				
				@Override
				public Collection<JobMetadata> loadJobs(){
					JapeSession.SessionHandle hnd = null;
					Collection<JobMetadata> jobs = new ArrayList<JobMetadata>();
					try {
						hnd = JapeSession.open();
						
						Collection<DynamicVO> jobVOs = EntityFacadeFactory.getDWFFacade().
								findByDynamicFinderAsVO(new FinderWrapper("AcaoAgendada", "this.ATIVO = 'S'"));
						
						for(DynamicVO jobVO : jobVOs) {
							// A row that fails to build is printed and skipped so the remaining
							// active jobs still load.
							try {
								// filtrando os jobs carregados de acordo com sua lista de acesso
								Integer nuaag = jobVO.asInt("NUAAG");
								if(forceJobsFilter.contains(nuaag) || onlyJobsFilter.isEmpty()
										|| onlyJobsFilter.contains(nuaag)) {
									JobMetadata jmd = buildJobMetadata(jobVO);
									jmd.setIsInternal(false);
									jmd.setTypeAuthorization(ASDXFev.TYPE.job.name());
									jobs.add(jmd);
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00147", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					
					return jobs;
				}
				
				private JobMetadata buildJobMetadata(DynamicVO vo) {
					JobMetadata jmd = null;
					try {
						// TIPOACAO "J" gives action type 0 and gets a ScheduledAction instance
						// below; any other value, null included, gives 1 and no instance is
						// created here.
						int actionType = "J".equals(vo.asString("TIPOACAO")) ? 0 : 1;
						jmd = new JobMetadata(vo.asBigDecimal("NUAAG").toString(), actionType, schedulerRuntimeLocale);
						
						jmd.setDescription(vo.asString("DESCRICAO"));
						
						jmd.setTargetName(vo.asString("ACAO"));
						// AUTOTRAN "S" maps to tx type 0 and anything else to 1; TIPOGATILHO "I"
						// maps to trigger type 1 and anything else to 0, so "C" and null both
						// become 0.
						jmd.setTxType("S".equals(vo.asString("AUTOTRAN")) ? 0 : 1);
						// A null CODUSULOGIN leaves the login data null rather than the text
						// "null".
						jmd.setLoginData(vo.asBigDecimal("CODUSULOGIN") != null ? vo.asBigDecimal("CODUSULOGIN").toString() : null);
						jmd.setTriggerExp(vo.asString("EXPGATILHO"));
						jmd.setTriggerType("I".equals(vo.asString("TIPOGATILHO")) ? 1 : 0);
						
						if(actionType == 0) {
							// With CODMODULO set, the class is resolved through CustomModuleLoader
							// for that module, otherwise through the context class loader.
							// newInstance needs an accessible no-argument constructor and the cast
							// needs a ScheduledAction; either failure is rethrown as CORE_E00148.
							if(vo.asBigDecimal("CODMODULO") != null) {
								jmd.setJobAction((ScheduledAction) CustomModuleLoader.getClass(
										EntityFacadeFactory.getDWFFacade(), vo.asBigDecimal("CODMODULO"), 
										jmd.getTargetName()).newInstance());
							}else {
								jmd.setJobAction((ScheduledAction) ClasspathUtils.getClassFromContextClassLoader(jmd.getTargetName()).newInstance());
							}
						}

						jmd.setDataSourceName(vo.asString("FONTEDADOS"));
						
						return jmd;
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00148", new IllegalStateException(e));						
					}
				}
			});
			
			srp.setJmxName("Meldaria-W:type=Agendador de tarefas");
			// Around each user-level run the log level is set to info, and, when the stamper
			// parameter is on, a stamper labelled with the job uid is set before and cleared
			// after; uid 42 gives the label "TSIAAG{42}".
			srp.setJobListener(new SchedulerRuntimeDelegation.JobListener() {
				@Override
				public void beforeExecution(JobMetadata jmd, SchedulerRuntimeDelegation.ExecutionInfo info) {
					if (StamperHelper.stamperParamEnable()) {
						Stamper stamper = new Stamper();
					    StamperHelper.setUpStamper(stamper, "stamper.acaoagendada.app", "TSIAAG{"+jmd.getUid()+"}");
					    ServiceContext.getInheritableThreadLocalStamper().set(stamper);
		            }
					
					MGEUtils.changeLog4jLevelToInfo();
				}

				@Override
				public void afterExecution(JobMetadata jmd, SchedulerRuntimeDelegation.ExecutionInfo info) {
					if (StamperHelper.stamperParamEnable()) {
						ServiceContext.getInheritableThreadLocalStamper().set(null);
					}
					
					MGEUtils.changeLog4jLevelToInfo();
				}});
			
			// The environment and listener are attached before create; if anything here throws,
			// the error is printed and initQuartzBasedScheduler moves on to the embedded runtime.
			SchedulerRuntime.create(SchedulerNames.MELDARIA_DEFAULT_SCHEDULER.getName(),
					srp,
					schedulerRuntimeLocale,
					SchedulerNames.MELDARIA_DEFAULT_SCHEDULER.getName());
			
		}catch(Exception e) {
			System.out.println("Erro ao iniciar scheduler baseado no Quartz");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Inicializando os Jobs que são parte da plataforma
	 * */
	private void initEmbeddedJobsScheduler() {
		// Builds the internal runtime, the one startModuleJobs and stopModuleJobs look up; its
		// jobs come from jobList instead of the database. Both loaders run inside a JapeSession
		// opened and closed per call.
		SchedulerRuntime.Locale schedulerRuntimeLocale = SchedulerRuntime.Locale.PT_BR;
		
		try {
			// Configurando o execution
			final SchedulerRuntimeDelegation srpInternal = new SchedulerRuntimeDelegation();
			srpInternal.setCallbackClassLoader(Thread.currentThread().getContextClassLoader());
			srpInternal.setEnvironment(new DefaultSchedulerEnvironment() {
				@Override
				public JobMetadata loadJob(String jobUid) {
					JobMetadata jmd = null;
					JapeSession.SessionHandle hnd = null;
					
					try {
						hnd = JapeSession.open();
						
						// assegurando que os Jobs sejam carregados de acordo com sua lista de acesso
						Integer id = Integer.parseInt(jobUid);
						// A jobUid that is not an integer fails parseInt and is rethrown as
						// CORE_E00146; buildJobMetadata expects the id to be present in jobList.
						if(forceJobsFilter.contains(id) || onlyJobsFilter.isEmpty() || onlyJobsFilter.contains(id)) {
							jmd = buildJobMetadata(Integer.parseInt(jobUid));
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00146", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					 
					return jmd;
				}
				
				@Override
				public Collection<JobMetadata> loadJobs(){
					JapeSession.SessionHandle hnd = null;
					Collection<JobMetadata> jobs = new ArrayList<JobMetadata>();
					
					try {
						hnd = JapeSession.open();
						
						// Iterates the live jobList, so module jobs merged by startModuleJobs
						// before loading are included; a null from buildJobMetadata, meaning the
						// checker refused or setup failed, leaves the job out of the result.
						for(Integer jobUid : jobList.keySet()) {
							// filtrando os jobs carregados de acordo com sua lista de acesso
							if(forceJobsFilter.contains(jobUid) || onlyJobsFilter.isEmpty()
									|| onlyJobsFilter.contains(jobUid)) {
								JobMetadata jm = buildJobMetadata(jobUid);
								if(jm != null) jobs.add(jm);
							}
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00147", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					
					return jobs;
				}
				
				// The checker is consulted before any metadata is built, and false skips the job.
				// Any exception, including the CORE_E00150 errors thrown by checkers and a failure
				// to instantiate the action class, is printed with the uid and name and turned
				// into null, so one failing embedded job does not stop the others from loading.
				private JobMetadata buildJobMetadata(Integer jobUid) {
					JobMetadata jmd = null;
					EmbeddedJobConfig config = jobList.get(jobUid);
					
					try {
						if(config.jobChecker != null
								&& !config.jobChecker.canStart())
							return null;
						
						// Embedded jobs use action type 0 with nuAag as uid, load their class from
						// the context class loader, and copy canFinalize from the config.
						jmd = new JobMetadata(config.nuAag, 0, schedulerRuntimeLocale);
						jmd.setDescription(config.descricao);
						jmd.setTargetName(config.acao);
						jmd.setTxType("S".equals(config.autoTran) ? 0 : 1);
						jmd.setLoginData(config.codUsuLogin != null ? config.codUsuLogin.toString() : null);
						jmd.setTriggerExp(config.expGatilho);
						jmd.setTriggerType("I".equals(config.tipoGatilho) ? 1 : 0);
						jmd.setCanFinalize(config.canFinalize);
						
						jmd.setJobAction((ScheduledAction) ClasspathUtils.getClassFromContextClassLoader(jmd.getTargetName()).newInstance());
	
						jmd.setDataSourceName(config.fonteDados);
						
						return jmd;
					}catch(Exception e) {
						e.printStackTrace();
						System.out.println("[JobManager] O Job " + config.nuAag + " " + config.nome 
								+ " não foi iniciado. Erro: " + e.getMessage());
						return null;
					}
				}
			});
			srpInternal.setJmxName("Meldaria-W:type=Agendador de tarefas nativas do sistema");
			
			SchedulerRuntime.create(SchedulerNames.MELDARIA_DEFAULT_INTERNAL_SCHEDULER.getName(),
					srpInternal,
					schedulerRuntimeLocale,
					SchedulerNames.MELDARIA_DEFAULT_INTERNAL_SCHEDULER.getName());

		}catch(Exception e) {
			System.out.println("Erro ao iniciar scheduler interno baseado no Quartz");
			e.printStackTrace();
		}
	}
	
	/**
	 * Inicializando os scheduler dop consolidador de dados
	 * */
	private void initConsolidadorDadosScheduler() {
		// Runtime for ConsolidadorDados rows, keyed by CODCONSOLIDACAO; every job runs
		// ConsolidadorDadosScheduleAction with tx type 0 and no login, so rows differ only by key,
		// description, trigger and data source. The only/force filters are not applied, and one
		// row that fails to build aborts the whole loadJobs as CORE_E00147.
		SchedulerRuntime.Locale schedulerRuntimeLocale = SchedulerRuntime.Locale.PT_BR;
		
		try {
			final SchedulerRuntimeDelegation srpInternal = new SchedulerRuntimeDelegation();
			srpInternal.setCallbackClassLoader(Thread.currentThread().getContextClassLoader());
			srpInternal.setEnvironment(new DefaultSchedulerEnvironment() {
				@Override
				public JobMetadata loadJob(String jobUid) {
					JobMetadata jmd = null;
					JapeSession.SessionHandle hnd = null;
					
					try {
						hnd = JapeSession.open();
						
						DynamicVO vo = EntityFacadeFactory.getDWFFacade().
								findEntityByPrimaryKeyAsVO("ConsolidadorDados", new BigDecimal(jobUid));
						
						if(vo.asBoolean("ATIVO")) {
							jmd = buildJobMetadata(vo);
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00146", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					 
					return jmd;
				}
				
				@Override
				public Collection<JobMetadata> loadJobs(){
					JapeSession.SessionHandle hnd = null;
					Collection<JobMetadata> jobs = new ArrayList<JobMetadata>();
					
					try {
						hnd = JapeSession.open();
						
						Collection<DynamicVO> jobVOs = EntityFacadeFactory.getDWFFacade().
								findByDynamicFinderAsVO(new FinderWrapper("ConsolidadorDados", "this.ATIVO = 'S'"));
						
						for(DynamicVO jobVO : jobVOs) {
							jobs.add(buildJobMetadata(jobVO));
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00147", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					
					return jobs;
				}
				
				private JobMetadata buildJobMetadata(DynamicVO consolidadorDadosVO) {
					JobMetadata jmd = null;
					try {
						jmd = new JobMetadata(consolidadorDadosVO.asBigDecimal("CODCONSOLIDACAO").toString(), 
								0, schedulerRuntimeLocale);
						
						jmd.setDescription(consolidadorDadosVO.asString("DESCRICAO"));
						
						jmd.setTargetName("br.com.meldaria.modelcore.facades.ConsolidadorDadosScheduleAction");
						jmd.setTxType(0);
						jmd.setLoginData(null);
						
						// Interval triggers come from two columns: TIPINTERVALO "S" gives "sec",
						// "M" gives "min" and any other value "hour", joined to VLRINTERVALO with
						// a colon. Example: "M" with 15 gives "min:15", "H" with 2 gives "hour:2".
						// Other trigger types pass EXPGATILHO through.
						boolean isTimeInterval = "I".equals(consolidadorDadosVO.asString("TIPGATILHO"));
						if(isTimeInterval) {
							jmd.setTriggerType(1);
							
							String tipIntervalo = consolidadorDadosVO.asString("TIPINTERVALO");
							String prefix = "S".equals(tipIntervalo) ? "sec" : ("M".equals(tipIntervalo) ? "min" : "hour");
							jmd.setTriggerExp((prefix + ":" + consolidadorDadosVO.asInt("VLRINTERVALO")));
						}else {
							jmd.setTriggerType(0);
							jmd.setTriggerExp(consolidadorDadosVO.asString("EXPGATILHO"));
						}
						
						jmd.setJobAction((ScheduledAction) ClasspathUtils.getClassFromContextClassLoader(jmd.getTargetName()).newInstance());

						jmd.setDataSourceName(consolidadorDadosVO.asString("FONTEDADOS"));

						return jmd;
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00148", new IllegalStateException(e));						
					}
				}
			});
			srpInternal.setJmxName("Meldaria-W:type=Consolidador Dados Genérico");
			SchedulerRuntime.create(SchedulerNames.MELDARIA_CONSOLIDADOR_DADOS_SCHEDULER.getName(),
					srpInternal,
					schedulerRuntimeLocale,
					SchedulerNames.MELDARIA_CONSOLIDADOR_DADOS_SCHEDULER.getName());
		}catch(Exception e) {
			System.out.println("Erro ao iniciar scheduler do Consolidador de Dados");
			e.printStackTrace();
		}
	}
	
	/**
	 * Inicializando os scheduler do extrator de dados
	 * */
	private void initExtratorDadosScheduler() {
		// Same layout as the consolidator runtime, for ExtratorDados rows keyed by CODEXTRACAO and
		// running ExtratorDadosScheduleAction; no only/force filtering here either.
		SchedulerRuntime.Locale schedulerRuntimeLocale = SchedulerRuntime.Locale.PT_BR;
		
		try {
			final SchedulerRuntimeDelegation srpInternal = new SchedulerRuntimeDelegation();
			srpInternal.setCallbackClassLoader(Thread.currentThread().getContextClassLoader());
			srpInternal.setEnvironment(new DefaultSchedulerEnvironment() {
				@Override
				public JobMetadata loadJob(String jobUid) {
					JobMetadata jmd = null;
					JapeSession.SessionHandle hnd = null;
					
					try {
						hnd = JapeSession.open();
						
						DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().
								findEntityByPrimaryKeyAsVO("ExtratorDados", new BigDecimal(jobUid));
						
						if(vo.asBoolean("ATIVO")) {
							jmd = buildJobMetadata(vo);
							// The ASDXFev.TYPE.expdata authorisation type is set by the callers
							// rather than in buildJobMetadata, so both loading paths repeat it.
							jmd.setTypeAuthorization(ASDXFev.TYPE.expdata.name());
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00146", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					 
					return jmd;
				}
				
				@Override
				public Collection<JobMetadata> loadJobs(){
					JapeSession.SessionHandle hnd = null;
					Collection<JobMetadata> jobs = new ArrayList<JobMetadata>();
					
					try {
						hnd = JapeSession.open();
						
						Collection<DynamicVO> jobVOs = EntityFacadeFactory.getDWFFacade().
								findByDynamicFinderAsVO(new FinderWrapper("ExtratorDados", "this.ATIVO = 'S'"));
						
						for(DynamicVO jobVO : jobVOs) {
							JobMetadata jm = buildJobMetadata(jobVO);
							jm.setTypeAuthorization(ASDXFev.TYPE.expdata.name());
							jobs.add(jm);
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00147", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					
					return jobs;
				}
				
				private JobMetadata buildJobMetadata(DynamicVO extratorDadosVO) {
					JobMetadata jmd = null;
					try {
						jmd = new JobMetadata(extratorDadosVO.asBigDecimal("CODEXTRACAO").toString(), 
								0, schedulerRuntimeLocale);
						
						jmd.setDescription(extratorDadosVO.asString("DESCRICAO"));
						
						jmd.setTargetName("br.com.meldaria.modelcore.facades.ExtratorDadosScheduleAction");
						jmd.setTxType(0);
						jmd.setLoginData(null);
						
						// Built by the same rule as the consolidator's trigger: TIPINTERVALO "S"
						// with VLRINTERVALO 30 gives "sec:30".
						boolean isTimeInterval = "I".equals(extratorDadosVO.asString("TIPGATILHO"));
						if(isTimeInterval) {
							jmd.setTriggerType(1);
							
							String tipIntervalo = extratorDadosVO.asString("TIPINTERVALO");
							String prefix = "S".equals(tipIntervalo) ? "sec" : ("M".equals(tipIntervalo) ? "min" : "hour");
							jmd.setTriggerExp((prefix + ":" + extratorDadosVO.asInt("VLRINTERVALO")));
						}else {
							jmd.setTriggerType(0);
							jmd.setTriggerExp(extratorDadosVO.asString("EXPGATILHO"));
						}

						jmd.setJobAction((ScheduledAction) ClasspathUtils.getClassFromContextClassLoader(jmd.getTargetName()).newInstance());
						
						jmd.setDataSourceName(extratorDadosVO.asString("FONTEDADOS"));
						
						return jmd;
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00148", new IllegalStateException(e));						
					}
				}
			});
			srpInternal.setJmxName("Meldaria-W:type=Extrator de Dados");
			SchedulerRuntime.create(SchedulerNames.MELDARIA_EXTRATOR_DADOS_SCHEDULER.getName(),
					srpInternal,
					schedulerRuntimeLocale,
					SchedulerNames.MELDARIA_EXTRATOR_DADOS_SCHEDULER.getName());
		}catch(Exception e) {
			System.out.println("Erro ao iniciar scheduler do Extrator de Dados");
			e.printStackTrace();
		}
	}
	
	/**
	 * Runtime for ConfiguracaoJobEmpenho rows keyed by NUCONF, all running
	 * AnalisadorCrossdockingAction; its metadata sets neither description nor data source name.
	 */
	private void initAnalisadorCrossdockingScheduler() {
		SchedulerRuntime.Locale schedulerRuntimeLocale = SchedulerRuntime.Locale.PT_BR;
		
		try {
			final SchedulerRuntimeDelegation srpInternal = new SchedulerRuntimeDelegation();
			srpInternal.setCallbackClassLoader(Thread.currentThread().getContextClassLoader());
			srpInternal.setEnvironment(new DefaultSchedulerEnvironment() {
				@Override
				public JobMetadata loadJob(String jobUid) {
					JobMetadata jmd = null;
					JapeSession.SessionHandle hnd = null;
					
					try {
						hnd = JapeSession.open();
						
						DynamicVO vo = EntityFacadeFactory.getDWFFacade().
								findEntityByPrimaryKeyAsVO("ConfiguracaoJobEmpenho", new BigDecimal(jobUid));
						
						if(vo.asBoolean("ATIVO")) {
							jmd = buildJobMetadata(vo);
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00146", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					 
					return jmd;
				}
				
				@Override
				public Collection<JobMetadata> loadJobs(){
					JapeSession.SessionHandle hnd = null;
					Collection<JobMetadata> jobs = new ArrayList<JobMetadata>();
					
					try {
						hnd = JapeSession.open();
						
						Collection<DynamicVO> jobVOs = EntityFacadeFactory.getDWFFacade().
								findByDynamicFinderAsVO(new FinderWrapper("ConfiguracaoJobEmpenho", "this.ATIVO = 'S'"));
						
						for(DynamicVO jobVO : jobVOs) {
							jobs.add(buildJobMetadata(jobVO));
						}
						
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00147", new IllegalStateException(e));
					}finally {
						JapeSession.close(hnd);
					}
					
					return jobs;
				}
				
				private JobMetadata buildJobMetadata(DynamicVO configuracaoEmpenhoVO) {
					JobMetadata jmd = null;
					try {
						jmd = new JobMetadata(configuracaoEmpenhoVO.asBigDecimal("NUCONF").toString(), 
								0, schedulerRuntimeLocale);
						
						jmd.setTargetName("br.com.meldaria.modelcore.facades.AnalisadorCrossdockingAction");
						jmd.setTxType(0);
						jmd.setLoginData(null);
						
						// Same interval rule as the other entity runtimes; a null TIPINTERVALO
						// fails both comparisons and falls through to "hour".
						boolean isTimeInterval = "I".equals(configuracaoEmpenhoVO.asString("TIPGATILHO"));
						if(isTimeInterval) {
							jmd.setTriggerType(1);
							
							String tipIntervalo = configuracaoEmpenhoVO.asString("TIPINTERVALO");
							String prefix = "S".equals(tipIntervalo) ? "sec" : ("M".equals(tipIntervalo) ? "min" : "hour");
							jmd.setTriggerExp((prefix + ":" + configuracaoEmpenhoVO.asInt("VLRINTERVALO")));
						}else {
							jmd.setTriggerType(0);
							jmd.setTriggerExp(configuracaoEmpenhoVO.asString("EXPGATILHO"));
						}
						
						jmd.setJobAction((ScheduledAction) ClasspathUtils.getClassFromContextClassLoader(jmd.getTargetName()).newInstance());

						return jmd;
					}catch(Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00148", new IllegalStateException(e));						
					}
				}
			});
			srpInternal.setJmxName("Meldaria-W:type=Empenho Automático de Produto para Crossdocking");
			SchedulerRuntime.create(SchedulerNames.MELDARIA_ANALISADOR_CROSSDOCKING_SCHEDULER.getName(),
					srpInternal,
					schedulerRuntimeLocale,
					SchedulerNames.MELDARIA_ANALISADOR_CROSSDOCKING_SCHEDULER.getName());
		}catch(Exception e) {
			System.out.println("Erro ao iniciar scheduler do Empenho de Produto Automático");
			e.printStackTrace();
		}
	}
	
	/**
	 * No checker is attached, so the job starts whenever the filters admit it, with interval
	 * expression "sec:10".
	 */
	private static void addTokenProdutoJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.GERADOR_TOKEN_PROD_WMS.toString(),
				"Gerador de tokens",
				"Gera o dicionário tokenizado para a Consulta de Produtos.",
				"br.com.meldaria.modelcore.facades.TokenProdutoScheduledAction",
				"I",
				"sec:10",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		jobList.put(EmbeddedJobID.GERADOR_TOKEN_PROD_WMS, config);
	}
	
	private static void addTokenProdutoVRJob() {
	}
	
	/**
	 * Starts only when more than zero TGFREM rows have ATIVA = 'S'; the count runs on a JDBC
	 * session opened and closed inside canStart, at load time.
	 */
	private static void addAgendadorRemessaJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.AGENDADOR_REMESSA.toString(),
				"Gerador do arquivo de remessa bancário",
				"Gera o arquivo de remessa bancário",
				"br.com.meldaria.modelcore.facades.AgendadorRemessaScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		// The result set is closed in the inner finally and the statement and session in the outer
		// one, so all three are released on both the return and the exception path. Failures
		// become CORE_E00150 with the original exception as cause, which buildJobMetadata catches
		// and logs.
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				JdbcWrapper jdbc = null;
				NativeSql queStart = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					
					queStart = new NativeSql(jdbc);
					queStart.appendSql("SELECT COUNT(1) QTD FROM TGFREM WHERE ATIVA = 'S'");
					
					ResultSet rs = null;
					try {
						rs = queStart.executeQuery();
						
						// A COUNT without GROUP BY yields one row, so the else branch is reached
						// only when the driver returns no row at all.
						if(rs.next()) {
							return rs.getInt("QTD") > 0;
						}else {
							return false;
						}
					}finally {
						JdbcUtils.closeResultSet(rs);
					}
					
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150",
							new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}finally {
					NativeSql.releaseResources(queStart);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		};
		
		jobList.put(EmbeddedJobID.AGENDADOR_REMESSA, config);
	}
	
	/**
	 * Same checker shape as the remittance job, counting TGFRCB rows with ATIVO = 'S'; a count of
	 * 0 returns false and the job is left out.
	 */
	private static void addReguaCobrancaJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.REGUA_COBRANCA.toString(),
				"Execução da régua de cobrança",
				"Execução da régua de cobrança",
				"br.com.meldaria.mgefin.model.facades.ReguaCobrancaJob",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				JdbcWrapper jdbc = null;
				NativeSql queStart = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					
					queStart = new NativeSql(jdbc);
					queStart.appendSql("SELECT COUNT(1) QTD FROM TGFRCB WHERE ATIVO = 'S'");
					
					ResultSet rs = null;
					try {
						rs = queStart.executeQuery();
						
						if(rs.next()) {
							return rs.getInt("QTD") > 0;
						}else {
							return false;
						}
					}finally {
						JdbcUtils.closeResultSet(rs);
					}
					
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150",
							new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}finally {
					NativeSql.releaseResources(queStart);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		};
		
		jobList.put(EmbeddedJobID.REGUA_COBRANCA, config);
	}
	
	/**
	 * Same checker shape again, counting TGFRET rows with ATIVA = 'S'.
	 */
	private static void addAgendadorRetornoJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.AGENDADOR_RETORNO.toString(),
				"Processador do arquivo de retorno bancário",
				"Processa o arquivo de retorno bancário",
				"br.com.meldaria.modelcore.facades.AgendadorRetornoScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				JdbcWrapper jdbc = null;
				NativeSql queStart = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					
					queStart = new NativeSql(jdbc);
					queStart.appendSql("SELECT COUNT(1) QTD FROM TGFRET WHERE ATIVA = 'S'");
					
					ResultSet rs = null;
					try {
						rs = queStart.executeQuery();
						
						if(rs.next()) {
							return rs.getInt("QTD") > 0;
						}else {
							return false;
						}
					}finally {
						JdbcUtils.closeResultSet(rs);
					}

				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150",
							new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}finally {
					NativeSql.releaseResources(queStart);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		};
		
		jobList.put(EmbeddedJobID.AGENDADOR_RETORNO, config);
	}
	
	/**
	 * Startup follows ImportadorPtaxHelper.isImportacaoAtiva on a helper created for each check;
	 * its exceptions become CORE_E00150.
	 */
	private static void addImportadorPtaxJob(){
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.IMPORTACAO_PTAX.toString(),
				"Importador do arquivo PTAX",
				"Efetua o download e importação do arquivo PTAX",
				"br.com.meldaria.modelcore.facades.ImportadorPtaxScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					ImportadorPtaxHelper importador = new ImportadorPtaxHelper();
					return importador.isImportacaoAtiva();
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.IMPORTACAO_PTAX, config);
	}
	
	/**
	 * Starts only when FaturamentoGrandesVolumes.temFilaFaturamento returns true at the moment the
	 * job is loaded.
	 */
	private static void addFaturamentoGrandesVolumesJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.FATURAMENTO_GRANDES_VOLUMES.toString(),
				"Faturamento de Grandes Volumes",
				"Efetua o faturamento de grandes volumes de pedidos",
				"br.com.meldaria.modelcore.facades.FaturamentoScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					return FaturamentoGrandesVolumes.temFilaFaturamento();
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.FATURAMENTO_GRANDES_VOLUMES, config);
	}
	
	/**
	 * Uses the same temFilaFaturamento check as the large-volume billing job, so in a given state
	 * both are admitted or both are left out.
	 */
	private static void addGeradorPDFNotaJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.GERADOR_PDF_NOTA.toString(),
				"Gerador PDF nota",
				"Imprimi a NFe e salvar o PDF no repositório",
				"br.com.meldaria.modelcore.facades.GeradorPDFNotaScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					return FaturamentoGrandesVolumes.temFilaFaturamento();
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.GERADOR_PDF_NOTA, config);
	}
	
	private static void addEvoUserProfileAnalyserJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.EVO_USER_PROFILE_ANALYSER.toString(),
				"Analizador de Perfil de Usuários",
				"Analiza o perfil de cada usuário para sugerir e autorizar a visualização de determinados cartões inteligentes",
				"br.com.meldaria.modelcore.evo.job.EvoUserProfileAnalyzerJob",
				"I",
				"min:30",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		// Under JivaW the job always starts; otherwise br.com.meldaria.mge.habilitar.evo decides. A
		// null parameter fails the unboxing and surfaces as CORE_E00150.
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					return ApplicationProfileManager.getInstance().isJivaW() ? true
							: (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.evo");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.EVO_USER_PROFILE_ANALYSER, config);
	}
		

	/**
	 * Both parameters must be true; the && stops at a false habilitar.account value, so the
	 * password-sync parameter is read only when accounts are enabled. A null in either one fails
	 * unboxing and becomes CORE_E00150.
	 */
	private static void addSyncPasswordParamsAccountJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.SYNC_PARAMS_JOB.toString(),
				"Arremesso de parametros para o ID",
				"Arremessa para o meldariaID a parametrizao de todos os parceiros com o ID ligado",
				"br.com.meldaria.modelcore.evo.job.SyncParamsAccountJob",
				"I",
				"min:30",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					if(!((Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account") && 
						(Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.sync.param.pass")))
						return false;
					else
						return true;
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.SYNC_PARAMS_JOB, config);
	}
	
	private static void addAccountUnlinkJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.ACCOUNT_DESVINCULA_JOB.toString(),
				"Desvinculador de contas do Meldaria Account",
				"Detecta os usuários que foram desativados do sistema, informando ao account sobre isto para que seja realizado o desvínculo",
				"br.com.meldaria.modelcore.evo.job.AccountUnlinkJob",
				"I",
				"hour:12",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		// Starts only when br.com.meldaria.mge.habilitar.account is true.
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					// A null parameter fails the unboxing and is rethrown as CORE_E00150, which
					// buildJobMetadata catches, so the job is skipped.
					return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.ACCOUNT_DESVINCULA_JOB, config);
	}
	
	private static void addPortalCreditNoticeJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.PORTAL_CREDIT_NOTICE.toString(),
				"Lançador de notificação para acesso a tela portal de crédito",
				"Detecta os usuários que devem receber a notificação sobre a tela portal de crédito",
				"br.com.meldaria.modelcore.evo.job.PortalCreditNoticeJob",
				"I",
				"hour:12",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		// Starts only when br.com.meldaria.mge.portal.credit.notice is true.
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.portal.credit.notice");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.PORTAL_CREDIT_NOTICE, config);
	}
	
	@SuppressWarnings("unused")
	private static void addAccountRefreshJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.ACCOUNT_REFRESH_TOKEN_JOB.toString(),
				"Meldaria Account token refresher",
				"Detecta os usuários que tem token para vencer e os renova",
				"br.com.meldaria.modelcore.evo.job.AccountTokenRefresherJob",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					return ApplicationProfileManager.getInstance().isJivaW() ? true
							: (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.ACCOUNT_REFRESH_TOKEN_JOB, config);
	}
	
	private static void addAccountSyncInfoJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.ACCOUNT_SYNC_INFO.toString(),
				"Sincronizador de informacoes do MeldariaID",
				"Sincroniza informacoes com o MeldariaID",
				"br.com.meldaria.modelcore.evo.job.AccountSyncInfoJob",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		// Starts only when br.com.meldaria.mge.habilitar.account is true.
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.ACCOUNT_SYNC_INFO, config);
	}
	
	/**
	 * Reads the flag with getParameterAsBoolean instead of a cast, and reports failures under
	 * CORE_E07087 rather than CORE_E00150.
	 */
	private static void addImportadorTOPJob(){
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.IMPORTACAO_TOP.toString(),
				"Importador de modelos de TOP",
				"Efetua o download e importação dos modelos de TOP.",
				"br.com.meldaria.modelcore.facades.ImportadorTOPScheduleAction",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					return MGECoreParameter.getParameterAsBoolean("mgecom.usa.cadastro.simplificado.top");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E07087", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.IMPORTACAO_TOP, config);
	}
	
	/**
	 * Same rule as the profile analyser: always starts under the application profile check,
	 * otherwise follows the habilitar.evo parameter.
	 */
	private static void addAgendamentoAutomaticoConsolidacaoDadosJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.AGENDAMENTO_AUTOMATICO_CONSOLIDACAO_DADOS.toString(),
				"Agendamento Automático Consolidação de Dados",
				"Realiza o agendameneto automático da consolidação de dados para ser utilizado pelo Meldaria Om.",
				"br.com.meldaria.modelcore.evo.job.AgendamentoAutomaticoConsolidacaoDadosJob",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					return ApplicationProfileManager.getInstance().isJivaW() ? true
							: (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.evo");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.AGENDAMENTO_AUTOMATICO_CONSOLIDACAO_DADOS, config);
	}
	
	private static void addEvoProductsTrialJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.EVO_UPDATE_PRODUCTS_TRIAL.toString(),
				"Atualizador de Produtos Trial",
				"Verifica se há produtos em periodo trial válido ou expirado.",
				"br.com.meldaria.modelcore.evo.job.EvoUpdateProductsTrialJob",
				"I",
				"min:5",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {				    
					return ApplicationProfileManager.getInstance().isJivaW() ? true
							: (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.evo");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.EVO_UPDATE_PRODUCTS_TRIAL, config);
	}
	
	private static void addAccessDeadlineJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.ACCESS_DEADLINE.toString(),
				"Registra o acesso limite do usuario",
				"Verifica se o usuario tem um acesso limite ao sistema.",
				"br.com.meldaria.modelcore.evo.job.AccessDeadlineJob",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		// Starts only when br.com.meldaria.mge.habilitar.account is true.
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {				    
					((Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account")).booleanValue();
					return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account");
				}catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150", new IllegalArgumentException("Falha na inicializao do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.ACCESS_DEADLINE, config);
	}
	
	/**
	 * Counts process instances still open (DHCONCLUSAO IS NULL) whose process code and version
	 * match an active SLA rule in TWFRSLA; the job starts only when at least one exists. Each
	 * fragment carries leading and trailing spaces so the appended pieces stay separated.
	 */
	private static void addSLAProcessoNegocioJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.SLA_PROCESSO_NEGOCIO.toString(),
				"SLA Processos de Negócio JOB",
				"Execução do SLA Processos de Negócio",
				"br.com.meldaria.workflow.model.facades.SLAProcessoNegocioJob",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				JdbcWrapper jdbc = null;
				NativeSql queStart = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					
					queStart = new NativeSql(jdbc);
					queStart.appendSql(" SELECT ");
					queStart.appendSql(" \tCOUNT(1) QTD ");
					queStart.appendSql(" FROM ");
					queStart.appendSql("   TWFIPRN IPRN ");
					queStart.appendSql(" \tINNER JOIN TWFRSLA SLA ON SLA.CODPRN = IPRN.CODPRN AND SLA.VERSAO = IPRN.VERSAO ");
					queStart.appendSql(" WHERE ");
					queStart.appendSql(" \tSLA.ATIVO = 'S' ");
					queStart.appendSql(" \tAND IPRN.DHCONCLUSAO IS NULL ");
					
					ResultSet rs = null;
					try {
						rs = queStart.executeQuery();						
						if(rs.next()) {
							return rs.getInt("QTD") > 0;
						}else {
							return false;
						}
					}finally {
						JdbcUtils.closeResultSet(rs);
					}
					
				}catch(Exception ex) {
					// Reports under CORE_E07087, unlike the other count-based checkers, which use
					// CORE_E00150.
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E07087",
							new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				}finally {
					NativeSql.releaseResources(queStart);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		};
		
		jobList.put(EmbeddedJobID.SLA_PROCESSO_NEGOCIO, config);
	}
	
	
	/**
	 * The checker always returns true, which has the same effect as no checker: only the filters
	 * decide. Its name and description repeat those of AGENDADOR_REMESSA, so the uid printed next
	 * to the name in buildJobMetadata's error line tells them apart.
	 */
	private static void addAgendadorRemessaAPIJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.REMESSA_API_BANCO.toString(),
				"Gerador do arquivo de remessa bancário",
				"Gera o arquivo de remessa bancário",
				"br.com.meldaria.modelcore.facades.RemessaAPIScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return true;
			}
		};
		
		jobList.put(EmbeddedJobID.REMESSA_API_BANCO, config);
	}

	
	
	/**
	 * Always-true checker; starts whenever the filters admit it, on a "min:1" interval.
	 */
	private static void addAgendadorRemessaPixAPIJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.REMESSA_API_BANCO_PIX.toString(),
				"Atualizador de boletos híbridos com código do PIX",
				"Atualiza boletos híbridos com código do PIX que tiveram erro na emissão",
				"br.com.meldaria.modelcore.facades.RemessaPixAPIScheduledAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return true;
			}
			
		};
		
		jobList.put(EmbeddedJobID.REMESSA_API_BANCO_PIX, config);
	}
	
	/**
	 * Always-true checker, interval expression "min:5".
	 */
	private static void addAgendadorStatusAPIJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.STATUS_API_BANCO.toString(),
				"Gerador de status das contas na API de boletos",
				"Gera os status das contas na API",
				"br.com.meldaria.modelcore.facades.StatusAPIScheduledAction",
				"I",
				"min:5",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return true;
			}
		};
		
		jobList.put(EmbeddedJobID.STATUS_API_BANCO, config);
	}
	
	/**
	 * The test is inverted: it counts TDDPER grants of the boleto API access id whose ACESSO is
	 * not '0' for users other than CODUSU 0, and starts only when that count is 0. Example: one
	 * user holding that access gives TOTAL 1, so the job is left out.
	 */
	private static void addAgendadorLiberarTelaBoletoJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.LIBERAR_TELA_BOLETO.toString(),
				"Liberar tela de Boletos",
				"Liberar tela de Boletos",
				"br.com.meldaria.modelcore.facades.LiberarTelaBoletoScheduledAction",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				JdbcWrapper jdbc = null;
				NativeSql queStart = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					
					queStart = new NativeSql(jdbc);
					queStart.appendSql("SELECT COUNT(1) AS TOTAL FROM TDDPER PE WHERE PE.IDACESSO = 'br.com.meldaria.acompanhamento.boleto.api' AND PE.ACESSO != '0' AND PE.CODUSU != 0");
					
					ResultSet rs = null;
					try {
						rs = queStart.executeQuery();
						
						if (rs.next()) {
							return rs.getInt("TOTAL") == 0;
						} else {
							return false;
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
					
				} catch(Exception ex) {
					IllegalArgumentException error = SKError.registry(TSLevel.ERROR, "CORE_E00150",
							new IllegalArgumentException("Falha na inicialização do JOB: " + config.nome));
					error.initCause(ex);
					throw error;
				} finally {
					NativeSql.releaseResources(queStart);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		};
		
		jobList.put(EmbeddedJobID.LIBERAR_TELA_BOLETO, config);
	}
	
	/**
	 * No checker; starts whenever the filters admit it, on the same "sec:10" interval as the token
	 * generator.
	 */
	private static void addGeradorLoteNFEJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.GERADOR_LOTE_NFE.toString(),
				"Gerador lote NF-e",
				"Gera o lote para NF-e",
				"br.com.meldaria.mgecomercial.model.facades.GeradorLoteNFeAssincrono",
				"I",
				"sec:10",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		jobList.put(EmbeddedJobID.GERADOR_LOTE_NFE, config);
	}
	
	/**
	 * No checker, so only the filters decide whether it loads.
	 */
	private static void addAtualizadorStatusCarrinho() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.ATUALIZA_STATUS_CENTRAL_VENDA_RAPIDA.toString(),
				"Atualizador status carrinho CVR",
				"Atualiza status de carrinhos abertos e fechados na CVR",
				"br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.AtualizaStatusCVRScheduledAction",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		jobList.put(EmbeddedJobID.ATUALIZA_STATUS_CENTRAL_VENDA_RAPIDA, config);
	}
	
	/**
	 * No checker; its auto-transaction flag is "S", so its metadata gets tx type 0.
	 */
	private static void addPesquisaInteligenteScheduleAction() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.PESQUISA_INTELIGENTE_SCHEDULE_ACTION.toString(),
				"Reeavaliar integridade dos dados das tabelas gerenciadas pela Pesquisa Inteligente",
				"Reeavaliar integridade dos dados das tabelas gerenciadas pela Pesquisa Inteligente",
				"br.com.meldaria.modelcore.facades.PesquisaInteligenteScheduleAction",
				"I",
				"hour:24",
				"S",
				BigDecimal.ZERO,
				null,
				false);
		jobList.put(EmbeddedJobID.PESQUISA_INTELIGENTE_SCHEDULE_ACTION, config);
	}
	
	/**
	 * Always-true checker; equivalent to having none.
	 */
	private static void addAgendadorBaixaConciliacaoVendaMaisJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.AGENDADOR_BAIXA_CONCILIACAO_VENDAMAIS.toString(),
				"Efetua a baixa e conciliação automatica dos titulos venda mais",
				"Efetua a baixa e conciliação automatica dos titulos venda mais",
				"br.com.meldaria.modelcore.facades.AgendadorBaixaConciliacaoVendaMais",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return true;
			}
		};
		
		jobList.put(EmbeddedJobID.AGENDADOR_BAIXA_CONCILIACAO_VENDAMAIS, config);
	}
	
	/**
	 * Verificando se o scheduler do Quartz pode ser iniciado no servidor atual. Deve-se setar o parâmetro
	 * SERVERHOSTSCHED na tabela TSIPAR com o nome do servidor onde os Jobs poderão ser iniciados.
	 * Caso o parâmetro não esteja setado, todos os servidores poderão iniciar o scheduler.
	 * @return true se este servidor estiver configurado para ser o iniciador dos schedulers ou
	 * o parâmetro não estiver definido. Caso contrário retorna false.
	 * */
	private boolean checkSchedulerAlowed() {
		JdbcWrapper jdbc = null;
		NativeSql natSql = null;
		ResultSet rs = null;
		String nameOrIP = "";
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			natSql = new NativeSql(jdbc);
			natSql.addParameter("SERVERHOSTSCHED");
			rs = natSql.executeQuery("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ?");
			
			if(rs.next()) {
		        // Empty text counts as unset and allows this server. A value with a colon keeps
		        // only the part before the first colon, so "node1:8080" becomes "node1", which is
		        // compared without case to the local host name and then to the text form of each
		        // address on each network interface.
		        nameOrIP = StringUtils.getEmptyAsNull(rs.getString(1));
		        
		        if(nameOrIP == null) return true;
		        
		        if((nameOrIP != null) && (nameOrIP.indexOf(":") > -1))
		        	nameOrIP = nameOrIP.split(":")[0];
		        
	            if(nameOrIP.equalsIgnoreCase(InetAddress.getLocalHost().getHostName()))
	            	return true;
	            
	            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	            while(en.hasMoreElements()){
	                NetworkInterface elem = en.nextElement();
	                Enumeration<InetAddress> eIn = elem.getInetAddresses();
	                while(eIn.hasMoreElements()){
	                    InetAddress endereco = eIn.nextElement();
	                    if(nameOrIP.equalsIgnoreCase(endereco.getHostAddress()))
	                    	return true;
	                }
	            }
	            //nunca podendo rodar o scheduler neste servidor
	            return false;
			}else return //caso o parâmetro não esteja setado, então todos os schedulers podem ser atendidos
				true;
		}catch(Exception e) {
			// Any failure, such as a database error or an unresolvable local host name, ends at
			// the final false, which makes initQuartzBasedScheduler add its sentinel.
			System.out.println("Não foi possível ler o parâmetro SERVERHOSTSCHED.");
			e.printStackTrace();
		}finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(natSql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return false;
	}
	
	/**
	 * Replaces the REVISA_PIX_COB_COM_VENCIMENTO entry put earlier in the static initializer, with
	 * a different action class and a checker that admits the job only when
	 * PixComVencimentoHelper.temContaPix returns true. Exceptions from that helper are not wrapped
	 * here; buildJobMetadata catches them and skips the job.
	 */
	private static void addRevisaoPixJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.REVISA_PIX_COB_COM_VENCIMENTO.toString(),
				"Revisao/Cancelamento Pix",
				"Revisao ou cancelamento da cobranca PIX com vencimento ",
				"br.com.meldaria.modelcore.facades.RevisaoPixScheduleAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return PixComVencimentoHelper.temContaPix();
			}
		};
		
		jobList.put(EmbeddedJobID.REVISA_PIX_COB_COM_VENCIMENTO, config);
	}
	
	/**
	 * Same Pix-account check as the revision job, so the two are admitted or left out together.
	 */
	private static void addConsultaRecebimentoPixJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.CONSULTA_RECEBIMENTO_PIX_COM_VENCIMENTO.toString(),
				"Consulta recebimento pix",
				"Consulta na API Pix o recebimento das cobrancas com vencimento ",
				"br.com.meldaria.modelcore.facades.ConsultaRecebimentoPixScheduleAction",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return PixComVencimentoHelper.temContaPix();
			}
		};
		
		jobList.put(EmbeddedJobID.CONSULTA_RECEBIMENTO_PIX_COM_VENCIMENTO, config);
	}
	


	/**
	 * Cron-style "C" trigger passed through as text, with an always-true checker.
	 */
	private static void addAuditoriaEsocial() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.AUDITORIA_ESOCIAL.toString(),
				"Auditoria Esocial",
				"Exibe inconsistências de cadastros, regras e/ou precedências que precisam ser ajustadas antes da geração e envio dos eventos do eSocial",
				"br.com.meldaria.pes.model.schedules.AuditoriaEsocialScheduledAction",
				"C",
				"0 0 0 * * ?",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return true;
			}
		};
		
		jobList.put(EmbeddedJobID.AUDITORIA_ESOCIAL, config);
	}
	
	/**
	 * No checker; only the filters decide.
	 */
	private static void addAgendadorISSJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.AGENDADOR_ISS.toString(),
				"Gerador do livro de iss",
				"Gera o livro de iss",
				"br.com.meldaria.mgelivrosfiscais.model.facade.AgendadorISSJobBean",
				"I",
				"min:1",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		jobList.put(EmbeddedJobID.AGENDADOR_ISS, config);
	}
	
	/**
	 * Always-true checker, interval "min:30".
	 */
	private static void addRemoteParamControlJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.REMOTE_PARAM_CONTROL.toString(),
				"Controle de Parametro Remoto",
				"Controla remotamente parametros do sistema",
				"br.com.meldaria.modelcore.evo.job.RemoteParamControlJob",
				"I",
				"min:30",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {				
				return true;
			}
		};
		
		jobList.put(EmbeddedJobID.REMOTE_PARAM_CONTROL, config);
	}
	
	/**
	 * Always-true checker, interval "hour:24".
	 */
	private static void addEnviaContaToApiBoletosBancoJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.ENVIAR_CONTAS_API_BOLETOBANCO.toString(),
				"Envio de contas bancárias para API",
				"Envia as contas bancárias para o microserviço de boletosbancos",
				"br.com.meldaria.modelcore.facades.EnviaContaToApiBoletosBancoScheduledAction",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {				
				return true;
			}
		};
		
		jobList.put(EmbeddedJobID.ENVIAR_CONTAS_API_BOLETOBANCO, config);
	}
	
	/**
	 * Cron-style "C" trigger with an always-true checker.
	 */
	private static void addAtualizadorFormulasEventosScheduledAction() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.ATUALIZA_FORMULAS_EVENTOS.toString(),
				"Atualiza frmulas e eventos",
				"Atualizao de frmulas e eventos",
				"br.com.meldaria.pes.model.schedules.AtualizadorFormulasEventosScheduledAction",
				"C",
				"0 0 1 * * ?",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return true;
			}
		};
		
		jobList.put(EmbeddedJobID.ATUALIZA_FORMULAS_EVENTOS, config);
	}
	
	/**
	 * Always-true checker, interval "hour:24".
	 */
	private static void addImportarPacotesJob() {
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.IMPORTAR_PACOTE_JOB.toString(),
				"Importar Pacotes",
				"Importa todos os pacotes ativo da Loja de Solues",
				"br.com.meldaria.modelcore.facades.ImportaPacotesScheduled",
				"I",
				"hour:24",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				return true;
			}
		};
		
		jobList.put(EmbeddedJobID.IMPORTAR_PACOTE_JOB, config);
	}
	
	/**
	 * Requires the mgecom.habilita.ruptura.estoque parameter and a working day per
	 * RupturaEstoqueHelper.validaDiaUtil, both evaluated when the job is loaded. Unlike the other
	 * checkers, any exception, such as a null parameter failing to unbox, returns false instead of
	 * raising CORE_E00150.
	 */
	private static void addVerificaRupturaEstoqueJob(){
		EmbeddedJobConfig config = new EmbeddedJobConfig(EmbeddedJobID.VERIFICA_RUPTURA_ESTOQUE.toString(),
				"Verifica Ruptura Estoque",
				"Verifica se existe ruptura de estoque no produto informado",
				"br.com.meldaria.modelcore.comercial.analisedegiro.rupturaestoque.job.VerificaRupturaEstoqueJob",
				"C",
				"0 1 0 * * ?",
				"N",
				BigDecimal.ZERO,
				null,
				false);
		
		config.jobChecker = new JobStartupChecker() {
			@Override
			public boolean canStart() {
				try {
					boolean habilitaRuptura = (Boolean) MGECoreParameter.getParameter("mgecom.habilita.ruptura.estoque");
					return habilitaRuptura && RupturaEstoqueHelper.validaDiaUtil();
				}catch(Exception e) {
					return false;
				}
			}
		};
		
		jobList.put(EmbeddedJobID.VERIFICA_RUPTURA_ESTOQUE, config);
	}
	
	/**
	 * Holder for one embedded job's definition; the internal buildJobMetadata copies these fields
	 * into JobMetadata, and the outer class reads the private fields directly.
	 */
	static class EmbeddedJobConfig {
		/**
		 * Becomes the JobMetadata uid; static entries pass the EmbeddedJobID as text, module jobs
		 * pass nuAag or null.
		 */
		private String nuAag;
		private String nome;
		private String descricao;
		private String acao;
		/**
		 * "I" becomes trigger type 1 and any other value 0; expGatilho is passed through in either
		 * case.
		 */
		private String tipoGatilho;
		private String expGatilho;
		/**
		 * "S" becomes tx type 0 and any other value, null included, becomes 1.
		 */
		private String autoTran;
		/**
		 * Turned into text for the login data; every static entry passes BigDecimal.ZERO, giving
		 * "0", while null gives no login data.
		 */
		private BigDecimal codUsuLogin;
		private String fonteDados;
		/**
		 * The initializer value never survives construction: the constructor always overwrites it
		 * from a primitive boolean.
		 */
		private Boolean canFinalize = true;
		/**
		 * Optional; null means the job starts whenever the filters admit it. Assigned after
		 * construction by the add helpers and by convertModuleJobsConfigToEmbeddedJobs.
		 */
		private JobStartupChecker jobChecker;
		
		public EmbeddedJobConfig(String nuAag, String nome, String descricao, String acao, String tipoGatilho,
				String exp, String autoTransaction, BigDecimal codUsuLogin, String fonteDados, boolean canFinalize) {
			this.nuAag = nuAag;
			this.nome = nome;
			this.descricao = descricao;
			this.acao = acao;
			this.tipoGatilho = tipoGatilho;
			this.expGatilho = exp;
			this.autoTran = autoTransaction;
			this.codUsuLogin = codUsuLogin;
			this.fonteDados = fonteDados;
			this.canFinalize = canFinalize;
		}
	}
	
	/**
	 * Startup guard evaluated by the internal buildJobMetadata each time a job is loaded; false
	 * skips the job, and an exception is logged and skips it as well.
	 */
	interface JobStartupChecker {
		boolean canStart();
	}
}
