/*
 * Keeps per-job scheduler statistics in a shared cache of "EstatisticasJob" value objects, and a
 * background daemon thread writes that cache to the database about once a minute. The scheduler
 * calls onStatisticChanged for each event. It loads the job's value object from the cache or by
 * primary key, or builds a new record when none exists and metadata is present. It then sets
 * fields by statistic type and puts the object back in the cache. Setting the system property
 * jobs.statistics.disable to true stops both the listener work and the start of the writer thread.
 */
package br.com.meldaria.dwf.controller.servlet.module;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstaticasJobCache;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.SchedulerRuntime;
import org.cuckoo.core.SchedulerRuntimeDelegation;

public class DefaultJobStatistics implements SchedulerRuntimeDelegation.StatisticListener {

    /**
     * Read once at class load through Boolean.getBoolean, so it is true only when the property
     * equals "true", ignoring case; later changes to the property have no effect.
     */
    private static Boolean disableStatistics = Boolean.getBoolean("jobs.statistics.disable");

    /**
     * Building a listener starts the shared writer thread. Later constructions find threadStarted
     * set and do not start a second thread.
     */
    DefaultJobStatistics() {
        if (!disableStatistics)
            JobStatisticsWriterInstance.getInstance().startSyncService();
    }

    /**
     * Lazily created holder for the one writer thread; getInstance creates it on first call and
     * returns the same object afterwards.
     */
    private static class JobStatisticsWriterInstance {
        private static JobStatisticsWriterInstance instance;

        private Thread syncService;

        /**
         * Set only after start() so that repeated startSyncService calls return early.
         */
        private Boolean threadStarted = false;

        public static JobStatisticsWriterInstance getInstance() {
            if (instance == null) {
                instance = new JobStatisticsWriterInstance();
            }
            return instance;
        }

        public void startSyncService() {

            if (threadStarted)
                return;

            syncService = new Thread(new MetadataStatisticsWriterService());
            // Daemon status keeps the endless writer loop from holding the JVM open at shutdown.
            syncService.setDaemon(true);
            syncService.setName("JobEstTask.Writer");
            syncService.start();

            threadStarted = true;
        }
    }

    /**
     * Runs in its own Jape session and transaction; exceptions are printed and not rethrown, so a
     * statistics failure does not reach the scheduler.
     */
    @Override
    public void onStatisticChanged(final JobMetadata jmd, final String jobId, final SchedulerRuntime.JobStatistics jobStatistic, final SchedulerRuntimeDelegation.StatisticType statisticType) {

        if (disableStatistics)
            return;

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    // The record key is the metadata uid when metadata is given, else the jobId
                    // argument.
                    String idJob = jmd != null ? jmd.getUid() : jobId;
                    Boolean createNewRecord = false;

                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    PersistentLocalEntity jobEstEntity = null;
                    DynamicVO jobVo = null;

                    try {
                        // The cache is checked first; the database is read only on a cache miss,
                        // and a missing row surfaces as ObjectNotFoundException.
                        jobVo = EstaticasJobCache.getJobEstatisticsCache().get(idJob);

                        if (jobVo == null) {
                            jobEstEntity = dwfEntityFacade.findEntityByPrimaryKey("EstatisticasJob", new Object[] {jmd != null ? jmd.getUid() : jobId});
                            jobVo = jobEstEntity.getValueObject();
                        }

                    } catch (ObjectNotFoundException e) {
                        // Caso a entidade não existe e o metadata não está disponível aborta a operação
                        if (jmd == null)
                            return;

                        // A new record starts from default values with ID set to the uid and
                        // TIPJOB "I" for internal jobs or "U" otherwise; createNewRecord marks it
                        // for insertion below.
                        jobVo = dwfEntityFacade.getDefaultValueObjectInstance("EstatisticasJob");
                        jobVo.setProperty("ID", jmd.getUid());
                        jobVo.setProperty("TIPJOB", jmd.isInternal() ? "I" : "U");
                        createNewRecord = true;
                    }

                    // With metadata, fields follow the event type; without metadata only PAUSED
                    // and RESUMED change anything.
                    if (jmd != null) {
                        jobVo.setProperty("DESCRICAO", jmd.getDescription());
                    
                        // STARTED marks the job running ("R"), stamps the current time and stores
                        // the total execution count.
                        if (statisticType == SchedulerRuntimeDelegation.StatisticType.STARTED) {
                            jobVo.setProperty("DHEXEC", new Timestamp(new Date().getTime()));
                            jobVo.setProperty("QTDEXECS", new BigDecimal(jobStatistic.getTotalExecutions()));
                            jobVo.setProperty("STATUSEXEC", "R");
                        }
                        // FINISEHD stores the duration figures. STATUSEXEC becomes "W" and the
                        // error fields are cleared only when the execution status is
                        // STATUS_NORMAL; otherwise the status is left as it was.
                        if (statisticType == SchedulerRuntimeDelegation.StatisticType.FINISEHD) {
                            jobVo.setProperty("TEMPOULIMAEXEC", new BigDecimal(jobStatistic.getLastExecDuration()));
                            jobVo.setProperty("TEMPOEXEC", new BigDecimal(jobStatistic.getTotalDuration()));
                            jobVo.setProperty("TEMPOMAXEXEC", new BigDecimal(jobStatistic.getMaxTimeExec()));
                            jobVo.setProperty("TEMPOMINEXEC", new BigDecimal(jobStatistic.getMinTimeExec()));
                            jobVo.setProperty("MEDIAEXEC", new BigDecimal(jobStatistic.getAverageExecDuration()));
    
                            if (jobStatistic.getStatus() == SchedulerRuntimeDelegation.ExecutionInfo.STATUS_NORMAL) {
                                jobVo.setProperty("MSGERRO", "");
                                jobVo.setProperty("ERROTRACE", "");
                                
                                if (statisticType == SchedulerRuntimeDelegation.StatisticType.FINISEHD) {                                
                                    jobVo.setProperty("STATUSEXEC", "W");
                                }
                            }
                        }
                        // ERROR sets "E" and the failure count. When there is no exception, or it
                        // has no message, a fixed text is stored instead.
                        if (statisticType == SchedulerRuntimeDelegation.StatisticType.ERROR) {
                            jobVo.setProperty("STATUSEXEC", "E");
                            jobVo.setProperty("QTDFALHAS", new BigDecimal(jobStatistic.gettoTalErrors()));
                            if (jobStatistic.getErrorTrace() != null) {
                                Throwable ex = jobStatistic.getErrorTrace();
                                jobVo.setProperty("MSGERRO", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Sem menssagem de erro.");
                                String trace = ExceptionUtils.getStackTrace(ex);
                                // The stack trace is cut with substr(trace, 0, 3999) before it is
                                // stored.
                                jobVo.setProperty("ERROTRACE", StringUtils.substr(trace, 0, 3999));
                            } else {
                                jobVo.setProperty("MSGERRO", "Sem mensagem de erro.");
                                jobVo.setProperty("ERROTRACE", "");
                            }
                        }

                        // Stores the next run time, or null when the scheduler reports none.
                        jobVo.setProperty("DHPROXEXEC", (jobStatistic.getNextExecution() != null ? new Timestamp(jobStatistic.getNextExecution().getTime()) : null));
                    } else {
                        // PAUSED clears the next run time; RESUMED sets it to now and returns the
                        // status to "W".
                        if (statisticType == SchedulerRuntimeDelegation.StatisticType.PAUSED) {
                            jobVo.setProperty("STATUSEXEC", "P");
                            jobVo.setProperty("DHPROXEXEC", null);
                        }
                        if (statisticType == SchedulerRuntimeDelegation.StatisticType.RESUMED) {
                            jobVo.setProperty("DHPROXEXEC", new Timestamp(new Date().getTime()));
                            jobVo.setProperty("STATUSEXEC", "W");
                        }
                    }

                    // Registro novo é criado na hora; as alterações são gravadas depois pela thread de escrita
                    if (jobEstEntity == null && !EstaticasJobCache.getJobEstatisticsCache().containsKey(idJob) && createNewRecord) {
                        // The insert happens only when all three conditions hold: no entity was
                        // loaded, the key is absent from the cache, and the object was built as
                        // new.
                        dwfEntityFacade.createEntity("EstatisticasJob", (EntityVO) jobVo);
                    }
                    // Stored under the jobId argument, while the lookups above use idJob, which is
                    // the metadata uid when metadata is given.
                    EstaticasJobCache.getJobEstatisticsCache().put(jobId, jobVo);
                    
                }
            });
        } catch (Exception e) {
            // Failures go to stdout with the job id and stack trace; the scheduler continues
            // unaffected.
            System.out.println("Erro ao gravar estatisticas do JOB " + jobId + ": " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The session is closed whether the transaction succeeded or failed.
            JapeSession.close(hnd);
        }
    }

    /**
     * Every minute, snapshots the cache, saves each entry in one transaction, then removes the
     * saved entries from the cache.
     */
    private static class MetadataStatisticsWriterService implements Runnable {

        @Override
        public void run() {
            // The loop ends only when the interrupted flag is found set at the top of an
            // iteration.
            while (!Thread.currentThread().isInterrupted()) {

                JapeSession.SessionHandle hnd = null;
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                
                try {

                    // A snapshot is taken before the transaction, so listeners can keep adding
                    // entries while it saves. The copy holds the same value object references as
                    // the cache.
                    final Map<String, DynamicVO> localCopy = new HashMap<String, DynamicVO>(EstaticasJobCache.getJobEstatisticsCache());
                    hnd = JapeSession.open();
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {

                            Iterator<Map.Entry<String, DynamicVO>> iterator = localCopy.entrySet().iterator();

                            while (iterator.hasNext()) {
                                Map.Entry<String, DynamicVO> entry = iterator.next();
                                try {
                                    // Each entry is saved separately inside the one transaction. A
                                    // failure for one job is printed and the loop moves on to the
                                    // rest.
                                    dwfEntityFacade.saveEntity("EstatisticasJob", (EntityVO) entry.getValue());
                                } catch (Exception e) {
                                    System.out.println("Erro ao gravar estatisticas do JOB " + entry.getKey() + ": " + e.getMessage());
                                }
                            }

                            for (Map.Entry<String, DynamicVO> saved : localCopy.entrySet()) {
                                // Compares object identity: a key is removed only if the cache
                                // still holds the exact object that was snapshotted. A different
                                // object put for that key during the save stays for the next
                                // cycle.
                                if (EstaticasJobCache.getJobEstatisticsCache().get(saved.getKey()) == saved.getValue()) {
                                    EstaticasJobCache.getJobEstatisticsCache().remove(saved.getKey());
                                }
                            }
                        }
                    });

                } catch (Exception ignored) {
                    // A failed cycle is printed, and the loop carries on after the sleep.
                    ignored.printStackTrace();
                } finally {
                    JapeSession.close(hnd);
                }

                try {
                    // Pauses 60 * 1000 ms = 60 s after each cycle ends, so cycles start a minute
                    // plus the save time apart.
                    Thread.sleep(60 * 1000);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }
        }
    }
}
