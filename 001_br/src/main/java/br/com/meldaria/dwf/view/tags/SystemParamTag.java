/*
 * Renders an editable screen of system parameters for the module named by the "modulo" request
 * parameter. doStartTag opens a DocumentTag and then a vertical PanelTag whose parent is that
 * document, and buildFields adds one field per parameter descriptor from the facade, in the
 * collection's order. Every field gets the same label width, measured from the widest label.
 * Booleans become yes/no combos through criaCombo, and the other types come from DWFTagFactory.
 * Each field key is appended to ids, which becomes the argument of the onload script, and doEndTag
 * closes the panel before the document.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.Constants;
import br.com.meldaria.dwf.view.DWFTagFactory;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.parameter.client.ParameterDescriptor;
import br.com.meldaria.parameter.xml.ParameterElement;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TextMeasurer;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SystemParamTag extends BodyTagSupport {

  private DocumentTag document;

  private PanelTag fieldsPanel;

  /**
   * Holds a JavaScript array literal of quoted keys, such as ['A','B']. A length of 1 means only
   * "[" has been written so far, so the first key is added without a leading comma.
   */
  private StringBuffer ids;

  private UtilRender utilRender;

  private static final String EXIBICAO = "O";

  private static final String CONTROLE = "CP";

  private static final String BOOLEAN = "S";

  private static final String ITEM_COMBO = "IO";

  private static final String DATE = "H";

  private static final String INTEGER = "I";

  private static final String NUMBER = "F";

  private static final String STRING = "S";

  private static final String VALOR_SIM = "S";

  private static final String VALOR_NAO = "N";

  /**
   * These suffixes are appended to the parameter key to form the ids of the Sim and Não items.
   */
  private static final int KEY_ITEM_SIM = 1;

  private static final int KEY_ITEM_NAO = 2;

  /**
   * Starts the combo tag before the items are created, so each item can use it as its parent, and
   * ends it only after both items and the key are added. When valueField is exactly "true", Sim is
   * listed first. Any other value, including null, puts Não first, so the first option matches the
   * current value.
   */
  public AbstractTag criaCombo(ParameterElement parameter, String valueField, int biggestLabel) throws Throwable {
    AbstractTag combo = DWFTagFactory.getSingleton().getTag(EXIBICAO, CONTROLE, BOOLEAN);
    combo.putProperty("label.lenght", new Integer(biggestLabel));
    combo.setOnChange("parametroSistema.addModified(this);");
    combo.setLabel(parameter.getDescription() == null ? parameter.getName() : parameter.getDescription());
    combo.getOnChange();
    combo.setId(parameter.getKey());
    combo.setParent(fieldsPanel);
    combo.doStartTag();

    if ("true".equals(valueField)) {
      this.criaItemCombo(VALOR_SIM, "Sim", parameter.getKey() + KEY_ITEM_SIM, combo);
      this.criaItemCombo(VALOR_NAO, "Não", parameter.getKey() + KEY_ITEM_NAO, combo);
    } else {
      this.criaItemCombo(VALOR_NAO, "Não", parameter.getKey() + KEY_ITEM_NAO, combo);
      this.criaItemCombo(VALOR_SIM, "Sim", parameter.getKey() + KEY_ITEM_SIM, combo);
    }

    // The key is registered here because buildFields skips its own registration for type 4.
    if (ids.length() == 1) {
      ids.append("'").append(parameter.getKey()).append("'");
    } else {
      ids.append(",'").append(parameter.getKey()).append("'");
    }

    combo.doEndTag();
    return combo;
  }

  /**
   * Only doStartTag is called, which attaches the item to the given combo.
   */
  public void criaItemCombo(String value, String label, String chave, AbstractTag combo) throws Throwable {
    AbstractTag itemCombo = DWFTagFactory.getSingleton().getTag(ITEM_COMBO, CONTROLE, BOOLEAN);
    itemCombo.setOrientation("H");
    itemCombo.setId(chave);
    itemCombo.setValue(value);
    itemCombo.setLabel(label);
    itemCombo.setParent(combo);
    itemCombo.doStartTag();
  }

  @Override
  public int doEndTag() throws JspException {
    try {
      fieldsPanel.doEndTag();
      document.doEndTag();
    } catch (Exception e) {
      JspWriter writer = pageContext.getOut();

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      e.printStackTrace(new PrintWriter(writer));
      try {
        writer.write(new String(bout.toByteArray()));
        e.printStackTrace();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    }
    return EVAL_PAGE;
  }

  @Override
  public int doStartTag() throws JspException {
    document = new DocumentTag();
    document.setPageContext(pageContext);
    document.setShowBody(Boolean.TRUE);
    document.setIsChild(Boolean.TRUE);
    document.setIdentificador(Constants.ID_SYSTEM_PARAM);
    document.setTelaLogin(new Boolean(true));

    document.doStartTag();
    fieldsPanel = new PanelTag();
    fieldsPanel.setOrientation("V");
    fieldsPanel.setId("fieldPanel");
    fieldsPanel.setParent(document);
    fieldsPanel.doStartTag();
    try {
      this.buildFields();
      if (this.utilRender == null) {
        this.utilRender = UtilRender.getUtilRender(Constants.ID_SYSTEM_PARAM);
      }
      this.utilRender.addOnLoadAttribute("parametroSistema = new Widget.SysParamScreen(" + ids.toString() + ");");
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return EVAL_BODY_INCLUDE;
  }

  /**
   * Returns the larger of the given starting width and the pixel width of every label, each
   * measured with "WWW" appended as padding. A label is the description, or the name when the
   * description is null. Empty labels are skipped, so an empty collection returns the starting
   * value unchanged.
   */
  private int getBiggestLabel(int biggestLabel, Font font, Collection param) {
    Iterator iter = param.iterator();
    // Calculando o maior tamanho...
    while (iter.hasNext()) {
      ParameterDescriptor par = (ParameterDescriptor) iter.next();
      String text = StringUtils.getEmptyAsNull(par.getParameterElement().getDescription() == null ? par.getParameterElement().getName() : par.getParameterElement().getDescription());
      if (text != null) {
        int labelLenght = TextMeasurer.getTextLenght(text + "WWW", font);
        if (labelLenght > biggestLabel) {
          biggestLabel = labelLenght;
        }
      }
    }
    return biggestLabel;
  }

  /**
   * Turns "<" into "${lt}" and ">" into "${gt}", so "a<b" becomes "a${lt}b". It is applied only to
   * string-typed values.
   */
  private String getRealValue(String value) {
    StringBuffer buf = new StringBuffer(value);
    StringUtils.replaceString("<", "${lt}", buf, true);
    StringUtils.replaceString(">", "${gt}", buf, true);
    return buf.toString();
  }

  private void buildFields() throws Throwable {
    DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
    // Calculando maior label
    int biggestLabel = 0;
    Font font = new Font("SansSerif", Font.BOLD, 10);
    // Precisa do modulo
    String modulo = this.pageContext.getRequest().getParameter("modulo");
    // Missing or empty "modulo" aborts the whole build.
    if (modulo == null || "".equals(modulo)) {
      throw new Throwable("Parâmetro \"modulo\" deve ser informado ao request!");
    }
    Collection param = facade.getParameterDescriptors("mge.core", modulo);
    biggestLabel = this.getBiggestLabel(biggestLabel, font, param);
    this.ids = new StringBuffer("[");
    for (Iterator ite = param.iterator(); ite.hasNext();) {
      ParameterDescriptor parameterDescriptor = (ParameterDescriptor) ite.next();
      /** Monta um campo de acordo com o tipo **/
      ParameterElement parameter = parameterDescriptor.getParameterElement();
      AbstractTag field = null;
      String valueField = parameterDescriptor.getCurrentValue() != null ? parameterDescriptor.getCurrentValue().toString() : null;

      // Type codes 0 to 3 select the integer, number, string and date controls. When a UI type is
      // set, it is mapped through UI_TYPES to the factory's first argument, and otherwise the
      // two-argument lookup is used. An unknown type throws, which stops the fields that would
      // follow.
      switch (parameter.getType()) {
      case 0:
        if (parameter.getUIType() == null) {
          field = DWFTagFactory.getSingleton().getTag(CONTROLE, INTEGER);
        } else {
          field = DWFTagFactory.getSingleton().getTag((String) ParameterElement.UI_TYPES.get(parameter.getUIType()), CONTROLE, INTEGER);
        }
        break;
      case 1:
        if (parameter.getUIType() == null) {
          field = DWFTagFactory.getSingleton().getTag(CONTROLE, NUMBER);
        } else {
          field = DWFTagFactory.getSingleton().getTag((String) ParameterElement.UI_TYPES.get(parameter.getUIType()), CONTROLE, NUMBER);
        }
        break;
      case 2:
        if (parameter.getUIType() == null) {
          field = DWFTagFactory.getSingleton().getTag(CONTROLE, STRING);
        } else {
          field = DWFTagFactory.getSingleton().getTag((String) ParameterElement.UI_TYPES.get(parameter.getUIType()), CONTROLE, STRING);
        }
        break;
      case 3:
        if (parameter.getUIType() == null) {
          field = DWFTagFactory.getSingleton().getTag(CONTROLE, DATE);
        } else {
          field = DWFTagFactory.getSingleton().getTag((String) ParameterElement.UI_TYPES.get(parameter.getUIType()), CONTROLE, DATE);
        }
        break;
      case 4:
        field = this.criaCombo(parameter, valueField, biggestLabel);
        break;
      default:
        throw new Throwable("Tipo de parâmetro \"" + parameter.getType() + "\" não previsto!");
      }

      if (field == null) {
        throw new Throwable("Não foi possível criar o campo \"" + parameter.getName() + "\"!");
      }

      // Combos were already fully rendered and registered by criaCombo, so only the other types
      // are configured and rendered here.
      if (parameter.getType() != 4) {
        field.putProperty("label.lenght", new Integer(biggestLabel));
        field.setLabel(parameter.getDescription() == null ? parameter.getName() : parameter.getDescription());
        // Only string values (type 2) are escaped, and a null value is passed through unchanged.
        field.setValue(parameter.getType() == 2 && valueField != null ? this.getRealValue(valueField) : valueField);
        field.setId(parameter.getKey());
        field.setOnChange("parametroSistema.addModified(this);");

        if (this.ids.length() == 1) {
          this.ids.append("'").append(parameter.getKey()).append("'");
        } else {
          this.ids.append(",'").append(parameter.getKey()).append("'");
        }
        field.setParent(fieldsPanel);
        field.doStartTag();
        field.doEndTag();
      }
    }
    // An empty descriptor collection leaves ids as "[]".
    this.ids.append("]");
  }

}
