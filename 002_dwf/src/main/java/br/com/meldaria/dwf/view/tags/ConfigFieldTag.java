/*
 * Tag with no attributes of its own that supplies ConfigFieldWidget and leaves all other behaviour
 * to AbstractTag.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ConfigFieldWidget;

public class ConfigFieldTag extends AbstractTag {

    @Override
    protected AbstractWidget getDefaultWidGet() {
        return new ConfigFieldWidget();
    }

}
