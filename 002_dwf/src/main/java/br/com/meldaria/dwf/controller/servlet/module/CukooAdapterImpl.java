/*
 * Reads scheduled job definitions from classpath XML descriptors, selected per context filter, and
 * turns each ejb-job element into JobMetadata keyed by job name. It then creates a named scheduler
 * runtime whose environment serves those jobs from jobsMetadata and whose listener wraps each
 * execution with the adapter's listener. buildSchedulerName must run before the runtime is
 * created, because create reads the stored name.
 */
package br.com.meldaria.dwf.controller.servlet.module;

import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.mgeschedule.CukooAdapter;
import br.com.meldaria.mgeschedule.MGESchedule;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ClasspathUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.SchedulerRuntime;
import org.cuckoo.core.SchedulerRuntimeDelegation;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class CukooAdapterImpl extends CukooAdapter
{
	@Override
	public Map<String, JobMetadata> loadJobsByClassPath() throws Exception
	{

		String jobFileName = "META-INF/mgeschedule-cfg.xml";

		if( this.getCtxFilter() != null )
		{
			// For example, a filter "abc" reads META-INF/abc-mgeschedule-cfg.xml from every
			// classpath entry that has it.
			jobFileName = String.format( "META-INF/%s-mgeschedule-cfg.xml", this.getCtxFilter() );
		}

		List<InputStream> resourceInputStream = ClasspathUtils.getResourceInputStream( jobFileName );
		// A job name repeated in a later element or file replaces the earlier entry.
		Map<String, JobMetadata> allJobs = new HashMap<String, JobMetadata>();

		SAXBuilder saxBuilder = new SAXBuilder();
		String ejbName = "";
		try
		{
		for( InputStream in : resourceInputStream )
		{
			Document scheduleCfg = saxBuilder.build( in );

			List ejbJobs = scheduleCfg.getRootElement().getChildren( "ejb-job" );
			for( Iterator ite = ejbJobs.iterator(); ite.hasNext(); )
			{
				// Each element has its own try, so one bad job is logged and skipped while the
				// rest still load.
				try
				{
					Element ejbJobElement = (Element) ite.next();
					ejbName = ejbJobElement.getAttributeValue( "name" );
					String schedule = ejbJobElement.getAttributeValue( "schedule" );
					// Only the exact value "true" makes a job user-level; a missing or other value
					// marks it internal.
					boolean isUserLevel = "true".equals( ejbJobElement.getAttributeValue( "userlevel" ) );
					boolean isOpenJapeSession = false;

					if( ejbJobElement.getAttributeValue( "openJapeSession" ) != null )
					{
						isOpenJapeSession = "true".equals( ejbJobElement.getAttributeValue( "openJapeSession" ) );
					}

					// Inicializa objeto do job
					EjbJob ejbJob = initalizeEjbJob( ejbName );

					JobMetadata jmd = new JobMetadata( ejbName, 0, SchedulerRuntime.Locale.PT_BR );
					jmd.setIsInternal( !isUserLevel );

					if( schedule == null )
					{
						// Without a schedule attribute, the job object supplies its schedule
						// through getScheduleConfig.
						schedule = (String) ejbJob.invokeMethod( "getScheduleConfig" );
					}

					if( schedule == null )
					{
						log( "Não foi possiver resolver triggerExp do Job " + ejbName + " scheduleExp está null." );
						// A job with no schedule from either source is left out of the result.
						continue;
					}

					if( schedule.startsWith( "&" ) )
					{
						// "&" schedules become interval triggers, for example "&0015000" becomes
						// "sec:15".
						jmd.setTriggerType( 1 );
						jmd.setTriggerExp( parseCron( schedule ) );
					}
					else
					{
						if( expressionIsDefault( schedule ) )
						{
							// An expression made only of "*" fields is replaced by a one-minute
							// trigger.
							jmd.setTriggerType( 1 );
							// se for scheduleExp default
							// seta um trigger genérico
							jmd.setTriggerExp( "min:1" );
						}
						else
						{
							// Any other expression is treated as a cron trigger and normalized by
							// parseCron.
							jmd.setTriggerType( 0 );
							jmd.setTriggerExp( parseCron( schedule ) );
						}
					}

					jmd.setTargetName( ejbJob.getClass().getCanonicalName() );
					String jobDescription = ejbJobElement.getAttributeValue( "description" );

					if( jobDescription == null )
					{
						// The description defaults to the job name.
						jobDescription = ejbName;
					}
					jmd.setDescription( jobDescription );
					jmd.setTxType( 1 );
					jmd.setLoginData( null );
					jmd.setOpenJapeSession( isOpenJapeSession );
					jmd.setJobAction( ejbJob );
					allJobs.put( ejbName, jmd );
				}
				catch( Throwable e )
				{
					log( "Job " + ejbName + " não será adicionado, motivo: " + e.getLocalizedMessage() );
					e.printStackTrace();
				}
			}
			in.close();
		}
		}
		finally
		{
			// Streams are closed again here, so files not reached when build throws are closed
			// too; close errors are ignored.
			for( InputStream stream : resourceInputStream )
			{
				try
				{
					stream.close();
				}
				catch( Exception ignored )
				{
				}
			}
		}
		return allJobs;
	}

	/**
	 * Constructs the job object, turning any construction failure into an error registered as
	 * CORE_E06433.
	 */
	public EjbJob initalizeEjbJob( String name ) throws Exception
	{
		log( "Inicializando EjbJob para [" + name + "]" );
		EjbJob ejbJob = null;
		try
		{
			ejbJob = new EjbJob( name );
		}
		catch( Exception e )
		{
			throw SKError.registry( TSLevel.ERROR, "CORE_E06433", new Exception( "Erro ao inicializar o EjbJob [" + name + "] " + e.getLocalizedMessage(), e ) );
		}
		return ejbJob;
	}

	@Override
	public String getAdapterIndentier()
	{
		return this.getClass().getName();
	}

	@Override
	public void setupCukooEnvironment() throws Exception
	{
		// The environment and listener below read jobsMetadata and listener at call time, not at
		// setup.
		try
		{
			buildSchedulerName();
			SchedulerRuntime.Locale schedulerRuntimeLocale = SchedulerRuntime.Locale.PT_BR;
			final SchedulerRuntimeDelegation srp = new SchedulerRuntimeDelegation();
			srp.setCallbackClassLoader( Thread.currentThread().getContextClassLoader() );

			srp.setEnvironment( new DefaultSchedulerEnvironment()
			{
				public Collection<JobMetadata> loadJobs()
				{
					if( jobsMetadata != null )
					{
						return jobsMetadata.values();
					}
					// When no jobs are loaded, an empty collection is returned rather than null.
					return new ArrayList<JobMetadata>();
				}

				public JobMetadata loadJob( String jobId )
				{
					if( jobsMetadata != null )
					{
						return jobsMetadata.get( jobId );
					}
					return null;
				}
			} );
			srp.setJobListener( new SchedulerRuntimeDelegation.JobListener()
			{
				public void beforeExecution( JobMetadata jmd, SchedulerRuntimeDelegation.ExecutionInfo info )
				{
					if( listener != null )
					{
						listener.beforeRun();
						// While the thread carries the job's uid as its name, beforeRun is
						// invoked; the original name is restored afterwards.
						String bkpName = Thread.currentThread().getName();
						Thread.currentThread().setName( jmd.getUid() );
						listener.beforeRun();
						Thread.currentThread().setName( bkpName );
					}
				}

				public void afterExecution( JobMetadata jmd, SchedulerRuntimeDelegation.ExecutionInfo info )
				{
					// afterRun is called only for listeners that implement
					// MGESchedule.JobListenerAfter.
					if( listener instanceof MGESchedule.JobListenerAfter && listener != null )
					{
						( (MGESchedule.JobListenerAfter) listener ).afterRun();
					}
				}
			} );

			SchedulerRuntime.create( getSchedumeName(), srp, schedulerRuntimeLocale, SchedulerNames.MELDARIA_DEFAULT_SCHEDULER.getName() );
		}
		catch( Exception e )
		{
			throw SKError.registry( TSLevel.ERROR, "CORE_E06434", new Exception( "Erro ao configurar CukooEnvironment " + e.getLocalizedMessage(), e ) );
		}
	}

	public String buildSchedulerName()
	{
		String scheduleName = SchedulerNames.MELDARIA_MGE_SCHEDULE_ADAPTER.getName();
		if( this.getCtxFilter() != null )
		{
			// For example, a filter "abc" appends ".abc" to the base adapter name.
			scheduleName = scheduleName + "." + this.getCtxFilter();
		}
		this.setSchedumeName( scheduleName );
		return scheduleName;
	}

	/**
	 * Returns true when every space-separated token is "*". "* * * * *" gives true and "0 * * * *"
	 * gives false; a string with no tokens also gives true.
	 */
	private boolean expressionIsDefault( String exp )
	{
		StringTokenizer tok = new StringTokenizer( exp, " " );
		Boolean todosCuringa = true;

		while( tok.hasMoreTokens() )
		{
			String field = tok.nextToken();
			if( !"*".equals( field ) )
			{
				todosCuringa = false;
				break;
			}
		}
		return todosCuringa;
	}

	private String parseCron( String cron ) throws Exception
	{
		if( cron == null )
		{
			// A null expression yields an empty string.
			return "";
		}

		// Se começar com & o valor é a intervalo programado em milisegundos
		// Ex: &0015000
		if( cron.startsWith( "&" ) )
		{
			String strMs = cron.substring( 1 );
			try
			{
				Integer intMs = Integer.parseInt( strMs );
				// Integer division truncates, so "&1500" gives "sec:1" and "&0000500" gives
				// "sec:0".
				Integer seconds = intMs / 1000;
				return "sec:" + seconds.toString();
			}
			catch( Exception e )
			{
				// Non-numeric text after "&" is reported as a registered CORE_E06435 error.
				throw SKError.registry( TSLevel.ERROR, "CORE_E06435", new Exception( "Erro ao parsear cron: " + cron ) );
			}
		}

		if( cron.split( " " ).length == 5 )
		{
			// Five-field cron gets a leading seconds field. For example, "30 2 * * *" becomes "0
			// 30 2 * * ?", since a "*" in the sixth field is replaced by "?".
			cron = "0 " + cron; // adicionar o seg do cron no inicio se nao existe
			String parsedCron = "";

			String[] fields = cron.split( " " );

			if( fields[5].equals( "*" ) )
			{
				fields[5] = "?";
			}

			for( int i = 0; i < fields.length; i++ )
			{
				if( i > 0 )
				{
					parsedCron += " ";
				}
				parsedCron += fields[i];
			}

			return parsedCron;
		}
		else
		{
			// Expressions of any other field count pass through unchanged.
			return cron;
		}
	}
}
