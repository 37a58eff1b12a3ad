/*
 * A TextEditTag with a TimeEditWidget; inherited getSize and setSize use TextEditTag's size, not
 * these private fields.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.TimeEditWidget;

public class TimeEditTag extends TextEditTag
{
	private Integer size = new Integer(5);
	private String style = null;

    protected AbstractWidget getDefaultWidGet() {
        return new TimeEditWidget();
    }


}
