/*
 * Renders a select list from a widget's properties, optionally with its label. The onchange
 * handler and required flag come from the screen-control object when one is present, and event
 * attributes and inline style are applied through UtilRender. Options come from one of three
 * sources, in order of priority: a collection of objects, a map, or the widget's child widgets.
 * When label text is given, the select is placed in an AlignDecorator together with the rendered
 * label, and that decorator is returned instead of the bare select.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.RenderPropert;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.LabelWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ComboEditRender implements WidgetRender {
  public static final String NAME_PROP_COLLECTION = "collection";
  public static final String NAME_PROP_VALUE = "value";
  public static final String NAME_PROP_DISPLAY = "display";

  public ComboEditRender() {
  }

  public Element render(Renderable wc) {
    Element select = new Element("select");
    select.setExpandWhenEmpty(true);
    String id = (String)wc.getProperty("id");
    select.setAttribute("id", id);
    String onchangeString;
    boolean required;
    ControleTelaVO telaVO = (ControleTelaVO)wc.getProperty("controleVO");
    UtilRender utilRender = (UtilRender)wc.getProperty("utilRender");
    // required is only read from the screen-control object; without one it stays false, and the
    // label is passed false as its required flag.
    required = false;
    if (telaVO != null) {
      onchangeString = telaVO.getPropriedades("onchange") != null ? telaVO.getPropriedades("onchange").getValor() : null;
      required = telaVO.getPropriedades("required") != null ? Boolean.valueOf(telaVO.getPropriedades("required").getValor()).booleanValue() : false;
    } else {
      onchangeString = (String)wc.getProperty("onchange");
    }

    if(onchangeString != null){
      select.setAttribute("onchange", onchangeString);
    }
    if(utilRender == null){
      utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(wc));
    }
    utilRender.addEventos(telaVO, wc, select);
    UtilRender.setInlineStyle(select, telaVO);

    // The defaults put the label right-aligned and west of the field. Since "west" contains
    // neither "south" nor "east", AlignDecorator places such a label before the select.
    String align = "right";
    String position = "west";
    String strLabel = (String)wc.getProperty("label");
    LabelWidget labelWidget = (LabelWidget)wc.getComposite("label");
    labelWidget.setProperty("id", "label-"+id);
    labelWidget.setProperty("caption", strLabel);
    labelWidget.setProperty("required",required);

    String labelAlign = (String)wc.getProperty("labelAlign");
    String labelPosition = (String)wc.getProperty("labelPosition");
    if (Validator.isBlankOrNull(labelAlign)) {
      labelAlign = align;
    }

    if (Validator.isBlankOrNull(labelPosition)) {
      labelPosition = position;
    }

    labelWidget.setProperty("align", labelAlign);
    String value = (String)wc.getProperty("value");
    String display = (String)wc.getProperty("display");
    boolean multiple = wc.getProperty("multiple") != null ? ((Boolean)wc.getProperty("multiple")).booleanValue() : false;
    String size = (String)wc.getProperty("size");
    select.setAttribute("class", (String)wc.getProperty("cssClass"));
    if(multiple){
      select.setAttribute("multiple", "true");
    }
    
    if(size != null){
      select.setAttribute("size", size);
    }
    
    if((String)wc.getProperty("name") == null)
      select.setAttribute("name", (String)wc.getProperty("id"));
    else
      select.setAttribute("name", (String)wc.getProperty("name"));

      // Here "value" and "display" are property names read from each collection object, not the
      // selected value, which comes from "valueOption". Both names are required with a collection,
      // otherwise an IllegalArgumentException is thrown.
      Collection collection = (Collection)wc.getProperty(NAME_PROP_COLLECTION);
      Map mapChilds = (Map)wc.getProperty("mapChilds");
      if(collection != null){
          RenderPropert rp = RenderPropert.getInstance();
          Element option = null;
          if ((Validator.isBlankOrNull(value) || Validator.isBlankOrNull(display)) )
              throw new IllegalArgumentException("Para utilizar uma coleção na tag ComboEdit os parametros value e display são necessários.");
          String valueOption = (String)wc.getProperty("valueOption");
          String valueField;
          for (Iterator i = collection.iterator(); i.hasNext(); ) {
              Object object = i.next();
              // For example, with value "code" and an object whose code property is 7, the option
              // value is "7", and the option is selected when valueOption is the String "7".
              valueField = rp.getPropertValue(object, value).toString();
              option = new Element("option");
              option.setExpandWhenEmpty(true);
              option.setAttribute("value", valueField);
              if(valueField.indexOf(":req") > -1){
                  option.setAttribute("class", "optionRequired");
              }
              Object displayObject = rp.getPropertValue(object, display);
              String displayValue = displayObject != null ? displayObject.toString() : "";
              StringBuffer buf = new StringBuffer(displayValue);
              // The angle brackets in the display text are handed to StringUtils.replaceString
              // with the ${lt} and ${gt} tokens before the text becomes the option's content.
              StringUtils.replaceString("<", "${lt} ", buf, true );
              StringUtils.replaceString(">", " ${gt}", buf, true );
              option.addContent(buf.toString());
              if(valueField.equals(valueOption)){
                  option.setAttribute("selected", "true");
              }
              select.addContent(option);
          }
      } else if(mapChilds != null){
          Element element;

          Map.Entry entry;
          for (Iterator ite = mapChilds.entrySet().iterator(); ite.hasNext(); select.addContent(element)) {
              entry = (Map.Entry) ite.next();
              element = new Element("option");
              element.setExpandWhenEmpty(true);
              element.setAttribute("value", entry.getKey().toString());
              element.addContent(entry.getValue().toString());
          }
      } else {
          Element option;
          // With neither a collection nor a map, each child widget renders its own option element.
          for (Iterator childs = wc.getChilds().iterator(); childs.hasNext(); select.addContent(option)) {
              AbstractWidget wg = (AbstractWidget)childs.next();
              option = wg.doRender();
          }
      }

    AlignDecorator decorator;
      // The label widget is rendered even when no label text is set, but its output is only used
      // inside the decorator.
      Element label = labelWidget.doRender();
      decorator = new AlignDecorator(id);
      if (strLabel != null) {
          // An Integer "label.lenght" property sets a pixel width on the label's li.
          Integer labelLenght = (Integer)wc.getProperty("label.lenght");
          if (labelLenght != null) {
              decorator.setLabelLenght(labelLenght.intValue());
          }
          decorator.setLabel(label, labelPosition);
          // A select that carries a readonly attribute is also marked disabled before it is
          // wrapped.
          if(select.getAttribute("readonly") != null){
              select.setAttribute("disabled", "true");
          }
          decorator.addElement(select, "input");
          select = decorator.wrap();
      }
      return select;
  }
}
