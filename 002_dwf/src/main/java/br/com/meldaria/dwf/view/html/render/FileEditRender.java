/*
 * Renders the textEdit composite with its inner input set to type file, so the usual text editor
 * markup is reused as a file chooser.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TextEditWidget;

public class FileEditRender implements WidgetRender
{
    public Element render( Renderable renderable)
    {
        TextEditWidget textEditWidget = (TextEditWidget)renderable.getComposite("textEdit");

        String id = (String)renderable.getProperty("id");

        AbstractWidget textBox = textEditWidget.getComposite("input");
        textBox.setProperty("type","file");

        UtilRender utilRender = UtilRender.getUtilRender( (UtilRender.getNumControlePai(renderable) ));
        return textEditWidget.doRender( );
    }
}
