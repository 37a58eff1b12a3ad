/*
 * Gives the scheduler runtime what a job needs to run: a database connection per job, a way to run
 * its action with or without a transaction, login as the job's user, and an authorization check.
 * Both run methods follow the same order. They register the thread with the flight recorder under
 * a fresh call id, set the transaction timeout, open a Jape session, check authorization and then
 * run the action; the finally block undoes the registration and the session. A refused job does
 * not run its action. Instead, an administrator notice is queued asynchronously, unless one with
 * the same identifier already exists for the day.
 */
package br.com.meldaria.dwf.controller.servlet.module;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ThreadLocalProperty;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;

import org.cranberry.project.ASDXFev;
import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.ScheduledActionContext;
import org.cuckoo.core.SchedulerRuntimeDelegation;

public abstract class DefaultSchedulerEnvironment implements SchedulerRuntimeDelegation.Environment {

    /**
     * Returns a lazy holder. The first get opens a JDBC session on the job's named data source or
     * on the default facade's wrapper, and later calls reuse it. close releases the session and
     * resets the field, so the next get opens a fresh one.
     */
    public SchedulerRuntimeDelegation.ConnectionHolder getConnectionHolder(final JobMetadata jobMetadata) {
        return new SchedulerRuntimeDelegation.ConnectionHolder() {
            JdbcWrapper jdbc;

            @Override
            public void close() {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
            }

            @Override
            public Connection get() {
                try {
                    if (jdbc == null) {
                        if (jobMetadata.getDataSourceName() != null) {
                            EntityFacadeFactory.getDWFFacade();
                            jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(jobMetadata.getDataSourceName());
                        } else {
                            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        }
                        jdbc.openSession();
                    }
                } catch (Exception e) {
                    // Any failure while opening is wrapped in IllegalStateException, registered
                    // through SKError.registry with code CORE_E00151, and thrown.
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00151", new IllegalStateException(e));
                }

                return jdbc.getConnection();
            }
        };
    }

    /**
     * Runs the action inside a Jape transaction. Any exception, an authorization refusal included,
     * is wrapped and rethrown as registered error CORE_E00152.
     */
    public void runWithTransaction(JobMetadata jobMetadata, final Runnable action) {

        JapeSession.SessionHandle hnd = null;
        try {
            String callID = UIDGenerator.getNextID();
            SnkFlightRecorder fr = SnkFlightRecorder.getSingleton();
            fr.registryThread(callID, "job");
            // The call id goes into the thread-local "jape"/"CALLID" property only when it is
            // non-null; finally removes it so it does not remain on the thread after the job.
            if (callID != null)
                ThreadLocalProperty.setProperty("jape", "CALLID", callID);
            fr
                            .addOperationProperty(new Object[] {"@op.description", jobMetadata.getDescription() + " {" + jobMetadata.getUid() + "}"});

            // Called before execWithTX starts the transaction, so the configured timeout is in
            // place for it.
            configTXTimeout();

            hnd = JapeSession.open();

            // Checked after the session opens and before execWithTX, so a refused job never
            // reaches its action.
            validActionAuthorization(jobMetadata);

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    action.run();
                }
            });

        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00152", new IllegalStateException(e));
        } finally {
            SnkFlightRecorder.getSingleton().unregistryThread();
            ThreadLocalProperty.removeProperty("jape", "CALLID");
            JapeSession.close(hnd);
        }
    }

    /**
     * Only a positive configured timeout is applied; a failure while setting it is ignored and the
     * existing timeout stays.
     */
    private void configTXTimeout() {

        int txTimeout = SessionManager.Timeout.getInstance().getTransactionTimeout();
        if (txTimeout > 0) {
            try {
                TXManagerUtil.lookup().setTransactionTimeout(txTimeout);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Same sequence without a transaction, and the Jape session is opened only when the metadata
     * asks for one. Exceptions from the action propagate unwrapped, unlike runWithTransaction.
     */
    public void runWithoutTransaction(JobMetadata jobMetadata, Runnable action) {
        JapeSession.SessionHandle hnd = null;
        try {
            String callID = UIDGenerator.getNextID();
            SnkFlightRecorder fr = SnkFlightRecorder.getSingleton();
            fr.registryThread(callID, "job");
            if (callID != null)
                ThreadLocalProperty.setProperty("jape", "CALLID", callID);
            fr
                            .addOperationProperty(new Object[] {"@op.description", jobMetadata.getDescription() + " {" + jobMetadata.getUid() + "}"});


            configTXTimeout();

            if (jobMetadata.isOpenJapeSession()) {
                hnd = JapeSession.open();
            }

            validActionAuthorization(jobMetadata);

            action.run();
        } finally {
            // Cleanup errors are printed and swallowed, so they cannot replace an exception
            // already thrown by the action.
            try {

                SnkFlightRecorder.getSingleton().unregistryThread();
                ThreadLocalProperty.removeProperty("jape", "CALLID");
                if (jobMetadata.isOpenJapeSession()) {
                    JapeSession.close(hnd);
                }
            } catch (Exception e) {
                System.out.println("[DefaultSchedulerEnvironment] Erro ao fechar sessao jape.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the user whose key is the job's login data and makes an AuthenticationInfo current
     * with the user's name, code and group. Its id is the hashCode of the string
     * "millis:CODUSU:voHash".
     */
    public void login(JobMetadata jmd) {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            StringBuffer authID = new StringBuffer();
            DynamicVO usuVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new BigDecimal(jmd.getLoginData()));
            authID.append(System.currentTimeMillis()).append(':').append(usuVO.asInt("CODUSU")).append(':').append(usuVO.hashCode());
            AuthenticationInfo auth = new AuthenticationInfo(usuVO.asString("NOMEUSU"), usuVO.asBigDecimal("CODUSU"), usuVO.asBigDecimal("CODGRUPO"), new Integer(authID.toString().hashCode()));
            auth.makeCurrent();
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00153", new IllegalStateException(e));
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void logout(JobMetadata jmd) {
        // Only clears the current authentication; no session is needed.
        AuthenticationInfo.unregistry();
    }

    /**
     * Returns at once when ASDXFev.isOn() is false or the job has no authorization type. Otherwise
     * it opens its own Jape and JDBC sessions to build the script domain and asks ASDXFev whether
     * the uid is allowed. On refusal it tells the action context, queues a notice and throws
     * SafeException, which the catch wraps in IllegalStateException.
     */
    private void validActionAuthorization(JobMetadata jm) throws IllegalStateException {
        if (!ASDXFev.isOn() || jm.getTypeAuthorization() == null)
            return;

        ScheduledActionContext ctx = ScheduledActionContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            String domain = jdbc.buildScriptDomain();
            // An authorization type that does not match any ASDXFev.TYPE constant makes valueOf
            // throw, and that is wrapped the same way.
            ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.valueOf(jm.getTypeAuthorization()), domain);
            String uid = jm.getUid();
            if (!auth.is(uid)) {
                String msg = "Esta ação agendada exige autorização pelo administrador do sistema! " + "\n\n Ação agendada: " + uid + " \n Base: " + domain;
                if (ctx != null)
                    ctx.info(msg);
                notifyUsers(jm, domain);
                throw new SafeException(msg);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            // The JDBC session is closed before the Jape session, the reverse of the order they
            // were opened in.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    private void notifyUsers(final JobMetadata jm, final String domain) throws Exception {
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask(domain, true, true);
        task.setTaskBody(new Runnable() {

            @Override
            public void run() {
                try {

                    String id = jm.getUid();

                    // The identifier joins domain, authorization type and uid, for example
                    // "ACAO_AGENDADA_base1:job:J1", so notices are told apart per job, type and
                    // base.
                    String idAviso = String.format("ACAO_AGENDADA_%s:%s:%s", domain, jm.getTypeAuthorization(), id);
                    String tipo = "S";
                    // The time is cleared to the start of the day, so the count below matches any
                    // notice created that day.
                    java.sql.Timestamp dhCriacao = TimeUtils.clearTime(TimeUtils.getNow());

                    // Counts today's notices of type "S" with this identifier; one or more means a
                    // notice already exists and none is created.
                    BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TSIAVI", "truncDate(DHCRIACAO) = ? AND TIPO = ? AND IDENTIFICADOR = ?", new Object[] {dhCriacao, tipo, idAviso});

                    if (BigDecimalUtil.getValueOrZero(count).intValue() > 0) {
                        return;
                    }

                    StringBuilder descricaoHtml = new StringBuilder();
                    descricaoHtml.append("A ação exige autorização pelo administrador do sistema!");
                    descricaoHtml.append("<br><br> Código: " + id);
                    // The label is "Ação agendada" when the type equals ASDXFev.TYPE.job's name,
                    // otherwise "Extrator de Dados".
                    descricaoHtml.append("<br> Tipo: " + (ASDXFev.TYPE.job.name().equals(jm.getTypeAuthorization()) ? "Ação agendada" : "Extrator de Dados"));
                    descricaoHtml.append("<br> Base: " + domain);

                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    DynamicVO avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");

                    avisoVO.setProperty("TITULO", "Ação agendada falhou.");
                    avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
                    avisoVO.setProperty("TIPO", tipo);
                    avisoVO.setProperty("IDENTIFICADOR", idAviso);
                    avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.ALTA.getValue());
                    avisoVO.setProperty("DHCRIACAO", dhCriacao);

                    dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
                } catch (Exception ignored) {
                    // Runs asynchronously after the job has already been refused, so a failure
                    // here is only printed.
                    ignored.printStackTrace();
                }
            }
        });
        AsyncAction.addTask("DefaultSchedulerEnvironment", task);
    }
}
