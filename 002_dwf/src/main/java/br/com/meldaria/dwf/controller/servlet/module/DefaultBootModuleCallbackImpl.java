/*
 * Starts and stops a module context. The map-based initModule reads the context and optional job
 * settings from params, runs the string-based start-up, then initializes JobManager and starts any
 * configured jobs. The string-based start-up registers the thread's class loader, fires a MODIFIED
 * event, initializes listeners and Jape, and loads parameter managers from the context's
 * descriptors. Its failures are only printed. stopStop tears down the same pieces one by one.
 */
package br.com.meldaria.dwf.controller.servlet.module;

import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.module.DefaultBootModuleCallback;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.parameter.mbean.ParameterManagerImpl;

import com.meldaria.util.ClasspathUtils;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DefaultBootModuleCallbackImpl implements DefaultBootModuleCallback
{
    @SuppressWarnings("unchecked")
    @Override
    public void initModule( Map<String, Object> params )
    {
        // The context may be null; createParameterManager then reads META-INF/param-cfg.xml.
        String ctx = (String) params.get( "module.ctx" );

        // This dispatches to any subclass override, so add-on registration happens before
        // JobManager.init.
        initModule( ctx );

        JobManager.init( ctx );

        // Job settings are optional; without module.jobs, only JobManager.init runs.
        Map<Integer, Map<String, Object>> jobsConfig = (Map<Integer, Map<String, Object>>) params.get( "module.jobs" );
        if( jobsConfig != null )
        {
            JobManager.startModuleJobs( ctx, jobsConfig );
        }
    }

    @Override
    public void initModule( String ctx )
    {
        try
        {
            log( "moduloBootLoaderContext " + ctx );

            // The class loader is registered before createParameterManager reads resources through
            // ClasspathUtils.
            ClasspathUtils.registryLoockupClassloader( Thread.currentThread().getContextClassLoader() );

            EventBroadcaster.getSingleton().fireEvent( "MODIFIED", null );

            ExternalListernerManager.init( ctx );
            Jape.init( ctx );
            createParameterManager( ctx );
        }
        catch( Exception e )
        {
            // A failure skips the remaining start-up steps and is only printed; callers are not
            // told.
            e.printStackTrace();
        }
    }

    @Override
    public void stopStop( String ctx )
    {
        // Each step has its own try, so one failure does not stop the later ones from running.
        try
        {
            try
            {
                ClasspathUtils.unregistryLoockupClassloader( Thread.currentThread().getContextClassLoader() );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            try
            {
                ExternalListernerManager.stop( ctx );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            try
            {
                Jape.stop( ctx );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            try
            {
                JobManager.stopJobsByModule( ctx );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            try
            {
                JobManager.stopModuleJobs( ctx );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Responsável por inicializar a máquina de Parameter Manager para uso com os Parameters.
     */
    private void createParameterManager( String ctx ) throws Exception
    {
        ParameterManagerFactory parameterFactory = ParameterManagerFactory.getInstanceWithoutInitialization();

        String paramCfgFileName = "META-INF/param-cfg.xml";

        if( ctx != null )
        {
            paramCfgFileName = String.format( "META-INF/%s-param-cfg.xml", ctx );
        }

        List<InputStream> resourceInputStream = ClasspathUtils.getResourceInputStream( paramCfgFileName );

        for(  InputStream inputStream : resourceInputStream )
        {
            log( String.format( "Lendo descritor de '%s'", paramCfgFileName ) );
            SAXBuilder saxBuilder = new SAXBuilder();
            Document japeCfg = saxBuilder.build( inputStream );
            // The descriptor stream is closed right after parsing, before its group files are
            // opened.
            inputStream.close();
            List groupList = japeCfg.getRootElement().getChildren( "group" );
            Iterator ite = groupList.iterator();
            while( ite.hasNext() )
            {
                Element elem = (Element) ite.next();
                String location = elem.getAttributeValue( "location" );

                log( "Param location = " + location );
                InputStream in = ClasspathUtils.getFirtResourceInputStream( location );
                parameterFactory.addParameterManager( in, ParameterManagerImpl.class );
                // The group stream is closed only after the factory has consumed it.
                in.close();
            }
        }
    }

    private void log( String message )
    {
        // All boot messages go to standard output with this prefix.
        System.out.println( "[BootModuleServlet-CORE] " + message );
    }
}
