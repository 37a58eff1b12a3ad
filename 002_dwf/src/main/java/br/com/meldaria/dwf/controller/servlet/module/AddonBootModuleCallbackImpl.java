/*
 * Extends the default module boot callback so that an add-on context is registered with
 * ExternalModules before the shared start-up runs, and unregistered only after the shared stop has
 * finished.
 */
package br.com.meldaria.dwf.controller.servlet.module;

import br.com.meldaria.dwf.controller.util.DictionaryUtils;
import br.com.meldaria.ws.modules.ExternalModules;

public class AddonBootModuleCallbackImpl extends DefaultBootModuleCallbackImpl
{
    @Override
    public void initModule( String ctx )
    {
        try
        {
            ExternalModules.registryExtension( ctx );
            super.initModule( ctx );

            // Native tables are restarted only after the base start-up has returned.
            DictionaryUtils.restartNativeTables();
        }
        catch( Exception e )
        {
            // Any start-up failure is rethrown unchecked, so the add-on boot fails instead of
            // continuing.
            throw new RuntimeException( e );
        }
    }

    @Override
    public void stopStop( String ctx )
    {
        super.stopStop( ctx );
        ExternalModules.unregistryExtension( ctx );
    }
}
