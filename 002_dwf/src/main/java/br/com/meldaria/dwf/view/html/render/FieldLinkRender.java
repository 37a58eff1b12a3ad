/*
 * Renders a field as a link and registers a client-side FieldLink widget for it. The href and the
 * valueAsLabel flag come from the screen control's properties when present, with the href
 * otherwise taken from the renderable. When valueAsLabel holds, the caption is rendered as a
 * separate label and aligned beside the link; otherwise the link carries the caption itself.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.LabelWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

public class FieldLinkRender
        implements WidgetRender
{
    public Element render( Renderable renderable )
    {
        boolean valueAsLabel = true;
        String href = null;

        // valueAsLabel defaults to true and is parsed with Boolean.valueOf, so any stored text
        // other than true in any case gives false.
        ControleTelaVO telaVO = ( ControleTelaVO ) renderable.getProperty( "controleVO" );
        if( telaVO != null )
        {
            href = ( telaVO.getPropriedades( "href" ) != null ) ? telaVO.getPropriedades( "href" ).getValor() : null;
            valueAsLabel = ( telaVO.getPropriedades( "valueAsLabel" ) == null ) ? true : Boolean.valueOf(
                    telaVO.getPropriedades( "valueAsLabel" ).getValor() ).booleanValue();
        }

        if( href == null )
        {
            href = ( String ) renderable.getProperty( "href" );
        }

        String id = ( String ) renderable.getProperty( "id" );

        UtilRender utilRender = ( UtilRender ) renderable.getProperty( "utilRender" );
        if( utilRender == null )
        {
            utilRender = UtilRender.getUtilRender( UtilRender.getNumControlePai( renderable ) );
        }

        AbstractWidget link = renderable.getComposite( "link" );
        link.setProperty( "id", id );
        Element linkElement = null;

        // The link's own label is cleared here so the caption is not shown twice. The label
        // position defaults to west.
        if( valueAsLabel )
        {
            Element label = createLabelComposite( renderable, id );

            String labelPosition = ( String ) renderable.getProperty( "labelPosition" );
            if( Validator.isBlankOrNull( labelPosition ) )
            {
                labelPosition = "west";
            }

            AlignDecorator decorator = new AlignDecorator( id );
            decorator.setLabel( label, labelPosition );

            link.setProperty( "label", null );
            decorator.addElement( link.doRender(), "link" );
            linkElement = decorator.wrap();
        }
        else
        {
            link.setProperty( "label", renderable.getProperty( "label" ) );
            linkElement = link.doRender();
        }

        // href is concatenated unescaped into the script, and a null href is written as the text
        // null inside the quotes.
        utilRender.addOnLoadAttribute(
                "new Widget.FieldLink('" + id + "',{href:\"" + href + "\",valueAsLabel:" + valueAsLabel + "});" );

        return linkElement;
    }

    /**
     * Returns null when no caption is set. Otherwise it renders a label with id label-<id>,
     * targeting the link's id, right-aligned unless labelAlign says otherwise.
     */
    private Element createLabelComposite( Renderable renderable, String id )
    {
        String caption = ( String ) renderable.getProperty( "label" );
        if( caption == null )
        {
            return null;
        }

        LabelWidget labelWidget = ( LabelWidget ) renderable.getComposite( "label" );

        String labelAlign = ( String ) renderable.getProperty( "labelAlign" );
        String labelPosition = ( String ) renderable.getProperty( "labelPosition" );
        if( Validator.isBlankOrNull( labelAlign ) )
        {
            labelAlign = "right";
        }

        if( Validator.isBlankOrNull( labelPosition ) )
        {
            labelPosition = "west";
        }

        labelWidget.setProperty( "caption", caption );
        labelWidget.setProperty( "required", ( Boolean ) renderable.getProperty( "required" ) );
        labelWidget.setProperty( "id", "label-" + id );
        labelWidget.setProperty( "target", id );
        labelWidget.setProperty( "align", labelAlign );

        return labelWidget.doRender();
    }
}
