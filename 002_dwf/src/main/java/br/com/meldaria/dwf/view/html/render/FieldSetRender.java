/*
 * Renders a fieldset whose children each sit in a div carrying the fieldset's orientation class,
 * with an optional legend and a closing clearing br.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.widget.RadioEditWidget;

import java.util.Collection;
import java.util.Iterator;

public class FieldSetRender
        implements WidgetRender
{
    public Element render( Renderable component )
    {
        Element fieldSet = new Element( "fieldset" );
        String label = ( String ) component.getProperty( "label" );
        String orientation = ( String ) component.getProperty( "orientation" );
        Collection childs = component.getChilds();
        String id = ( String ) component.getProperty( "id" );

        // A missing orientation means horizontal; only V, in any case, gives vertical.
        if( Validator.isBlankOrNull( orientation ) )
        {
            orientation = "H";
        }

        if( !Validator.isBlankOrNull( id ) )
        {
            fieldSet.setAttribute( "id", "fieldSet-" + id );
        }

        String cssOrient = "";
        if( orientation.equalsIgnoreCase( "V" ) )
        {
            cssOrient = "vertical";
        }
        else
        {
            cssOrient = "horizontal";
        }

        fieldSet.setAttribute( "class", cssOrient );
        if( !Validator.isBlankOrNull( label ) )
        {
            Element legend = new Element( "legend" );
            legend.addContent( label );
            fieldSet.addContent( legend );
        }

        for( Iterator ite = childs.iterator(); ite.hasNext(); )
        {
            AbstractWidget widget = ( AbstractWidget ) ite.next();
            Element childBox = new Element( "div" );

            String cssClass = widget != null ? widget.getComponentType() + "Wrap" : null;

            // Radio children take the fieldset's id as their name, so all radios in one fieldset
            // form one group, and they share its controleVO.
            if( widget instanceof RadioEditWidget )
            {
                widget.setProperty( "name", ( String ) component.getProperty( "id" ) );
                widget.setProperty( "controleVO", component.getProperty( "controleVO" ) );
            }

            // Wrapper class is the child's component type plus Wrap, then the orientation; for
            // example a type x in a V fieldset gives "xWrap vertical". A null child leaves an
            // empty div.
            childBox.setAttribute( "class", cssClass + " " + cssOrient );

            if( widget != null )
            {
                childBox.addContent( widget.doRender() );
            }

            fieldSet.addContent( childBox );
        }

        Element brClear = ( Element ) new Element( "br" ).setAttribute( "class", "clear" );
        fieldSet.addContent( brClear );

        return fieldSet;
    }
}
