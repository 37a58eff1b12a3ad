/*
 * Renders one module's system parameters as an editable form. The module comes from the request
 * parameter "modulo". doStartTag opens a child DocumentTag and a vertical PainelTag inside it.
 * buildFields then fetches the parameter descriptors, measures the widest label and creates one
 * field tag per parameter under that panel, with boolean parameters going through criaCombo. Every
 * field key is appended to ids, which becomes a JavaScript array passed to Widget.SysParamScreen
 * in an onload script. doEndTag closes the panel before the document.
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
import javax.servlet.jsp.tagext.Tag;

public class SystemParamTag extends BodyTagSupport
{
	/**
	 * Both are created anew in each doStartTag; fieldsPanel is nested inside document.
	 */
	private DocumentTag document;
	private PainelTag fieldsPanel;
	/**
	 * Starts as "[" in buildFields and is filled by both buildFields and criaCombo, so criaCombo
	 * may only run after buildFields has reset it.
	 */
	private StringBuffer ids;
	/**
	 * Obtained once and reused if this tag instance handles later requests.
	 */
	private UtilRender utilRender;
	
	//Tipos de campo
	private static final String EXIBICAO = "O";
	private static final String CONTROLE = "CP";
	
	/**
	 * Data-type codes passed as the last argument to the tag factory.
	 */
	private static final String BOOLEAN = "S";
	private static final String ITEM_COMBO = "IO";
	private static final String DATE = "H";
	private static final String INTEGER = "I";
	private static final String NUMBER = "F";
	private static final String STRING = "S";
	
	//Valores booleanos
	private static final String VALOR_SIM = BOOLEAN;
	/**
	 * Values submitted by the two boolean combo items.
	 */
	private static final String VALOR_NAO = "N";
	
	//Códigos dos itens do combo
	private static final int KEY_ITEM_SIM = 1;
	/**
	 * Appended to the parameter key to form item ids: key "X" gives "X1" for Sim and "X2" for Não.
	 */
	private static final int KEY_ITEM_NAO = 2;
	
	/**
	 * Renders a boolean parameter as a combo. The item matching the current value is added first:
	 * "true" puts Sim first, and any other value, or null, puts Não first.
	 */
	public AbstractTag criaCombo(ParameterElement parameter, String valueField, int biggestLabel) throws Throwable 
	{
		AbstractTag combo = DWFTagFactory.getSingleton().getTag(EXIBICAO, CONTROLE, BOOLEAN);
		combo.putProperty("label.lenght", new Integer(biggestLabel));
		combo.setOnChange("parametroSistema.addModified(this);");
		combo.setLabel((parameter.getDescription() == null) ? parameter.getName() : parameter.getDescription());
		combo.getOnChange();
		combo.setId(parameter.getKey());
		combo.setParent(fieldsPanel);
		// The combo is started before its items so they attach to an open combo, and it is ended
		// only after its key is recorded.
		combo.doStartTag();
		if ("true".equals(valueField)) 
		{
			criaItemCombo(VALOR_SIM, "Sim", parameter.getKey()+KEY_ITEM_SIM, combo);
			criaItemCombo(VALOR_NAO, "Não", parameter.getKey()+KEY_ITEM_NAO, combo);
		}
		else
		{
			criaItemCombo(VALOR_NAO, "Não", parameter.getKey()+KEY_ITEM_NAO, combo);
			criaItemCombo(VALOR_SIM, "Sim", parameter.getKey()+KEY_ITEM_SIM, combo);
		}
		
		// A length of 1 means ids holds only "[", so the first key gets no leading comma: keys A
		// then B give "['A','B'".
		if (ids.length() == 1) 
		{
			ids.append("'").append(parameter.getKey()).append("'");	
		} 
		else 
		{
			ids.append(",'").append(parameter.getKey()).append("'");	
		}
		combo.doEndTag();
		return combo;
	}
	
	/**
	 * Creates one option under the given combo and only starts it; the combo itself is ended in
	 * criaCombo.
	 */
	public void criaItemCombo(String value, String label, String chave, AbstractTag combo) throws Throwable 
	{
		AbstractTag itemCombo = DWFTagFactory.getSingleton().getTag(ITEM_COMBO, CONTROLE, BOOLEAN);
		itemCombo.setOrientation("H");
		itemCombo.setId(chave);
		itemCombo.setValue(value);
		itemCombo.setLabel(label);
		itemCombo.setParent(combo);
		itemCombo.doStartTag();
	}
	
	@Override
	public int doEndTag() throws JspException 
	{
		try
		{
			// The panel is inner to the document, so it must close first.
			fieldsPanel.doEndTag();
			document.doEndTag();
		}
		catch (Exception ex)
		{
			// The stack trace goes to the page output and to standard error, and the page still
			// continues with EVAL_PAGE.
			JspWriter writer = pageContext.getOut();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ex.printStackTrace(new PrintWriter(writer));
			try 
			{
				writer.write(new String(bout.toByteArray()));
				ex.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return Tag.EVAL_PAGE;
	}

	@Override
	public int doStartTag() throws JspException
	{
		document = new DocumentTag();
		document.setPageContext(pageContext);
		document.setShowBody(Boolean.TRUE);
		document.setIsChild(Boolean.TRUE);
		document.setIdentificador(Constants.ID_SYSTEM_PARAM);
		document.setTelaLogin(new Boolean(true));
		document.doStartTag();
		
		fieldsPanel = new PainelTag();
		fieldsPanel.setOrientation("V");
		fieldsPanel.setId("fieldPanel");
		fieldsPanel.setParent(document);
		fieldsPanel.doStartTag();
		
		//Cria os campos de cada parâmetro
		try
		{
			// buildFields must run before the onload line because it builds ids; any Throwable,
			// such as a missing "modulo", is only printed and the body is still included.
			buildFields();
			if (utilRender == null)
				utilRender = UtilRender.getUtilRender(Constants.ID_SYSTEM_PARAM);

			// Example: keys A and B give "parametroSistema = new
			// Widget.SysParamScreen(['A','B']);".
			utilRender.addOnLoadAttribute("parametroSistema = new Widget.SysParamScreen(" + ids.toString() + ");");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return Tag.EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Returns the largest measured label width, starting from the given value; labels that come
	 * back null are skipped.
	 */
	private int getBiggestLabel(int biggestLabel, Font font, Collection param) 
	{
		Iterator iter = param.iterator();

		while(iter.hasNext()) 
		{
			ParameterDescriptor par = (ParameterDescriptor)iter.next();

			String text = StringUtils.getEmptyAsNull(par.getParameterElement().getDescription() == null ? par.getParameterElement().getName() : par.getParameterElement().getDescription());

			if(text == null) {
				continue;
			}

			// Three "W" characters are added as padding, so the result is wider than the text
			// alone.
			int labelLenght = TextMeasurer.getTextLenght(text + "WWW", font);

			if (labelLenght > biggestLabel)
				biggestLabel = labelLenght;
		}
		return biggestLabel;
	}
	
	/**
	 * Replaces each "<" and ">" with the ${lt} and ${gt} placeholders; used only for text
	 * parameters with a value.
	 */
	private String getRealValue(String value) 
	{
		StringBuffer buf = new StringBuffer(value);
		
	    StringUtils.replaceString("<", "${lt}", buf, true);
	    StringUtils.replaceString(">", "${gt}", buf, true);
	    
		return buf.toString();
	}
	
	private void buildFields() throws Throwable 
	{
		DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());

		int biggestLabel = 0;
		Font font = new Font("SansSerif", Font.BOLD, 10);
		String modulo = pageContext.getRequest().getParameter("modulo");
		
		// Without a module there is nothing to list, so the whole build stops here.
		if (modulo == null || "".equals(modulo)) 
		{
			throw new Throwable("Parâmetro \"modulo\" deve ser informado ao request!");
		}
		
		// The collection is iterated twice, first for the label width and then to build the
		// fields, so it must allow repeated iteration.
		Collection param = facade.getParameterDescriptors("mge.core", modulo);
		biggestLabel = getBiggestLabel(biggestLabel, font, param);

		ids = new StringBuffer("[");
		
		for (Iterator ite = param.iterator(); ite.hasNext();)
		{
			ParameterDescriptor parameterDescriptor = (ParameterDescriptor)ite.next();
			ParameterElement parameter = parameterDescriptor.getParameterElement();
			AbstractTag field = null;

			// A null current value stays null, so an unset parameter gets no value, and a boolean
			// gets Não first.
			String valueField = parameterDescriptor.getCurrentValue() == null ? null : parameterDescriptor.getCurrentValue().toString();

			// Types 0 to 3 use the factory directly, with the UI_TYPES lookup as the first
			// argument when a UI type is set; type 4 is fully built and closed in criaCombo.
			switch (parameter.getType())
			{
				case 0: //inteiro
					if (parameter.getUIType() == null)
						field = DWFTagFactory.getSingleton().getTag(CONTROLE, INTEGER);
					else
						field = DWFTagFactory.getSingleton().getTag((String) ParameterElement.UI_TYPES.get(parameter.getUIType()), CONTROLE, INTEGER);
					break;
				case 1: //número
					if (parameter.getUIType() == null)
						field = DWFTagFactory.getSingleton().getTag(CONTROLE, NUMBER);
					else
						field = DWFTagFactory.getSingleton().getTag((String) ParameterElement.UI_TYPES.get(parameter.getUIType()), CONTROLE, NUMBER);
					break;
				case 2: //texto
					if (parameter.getUIType() == null)
						field = DWFTagFactory.getSingleton().getTag(CONTROLE, STRING);
					else
						field = DWFTagFactory.getSingleton().getTag((String) ParameterElement.UI_TYPES.get(parameter.getUIType()), CONTROLE, STRING);
					break;
				case 3: //data
					if (parameter.getUIType() == null)
						field = DWFTagFactory.getSingleton().getTag(CONTROLE, DATE);
					else
						field = DWFTagFactory.getSingleton().getTag((String) ParameterElement.UI_TYPES.get(parameter.getUIType()), CONTROLE, DATE);
					break;
				case 4: //lógico
					field = criaCombo(parameter, valueField, biggestLabel);
					break;
				default:
					throw new Throwable("Tipo de parâmetro \"" + parameter.getType() + "\" não previsto!");
			}

			if (field == null)
				throw new Throwable("Não foi possível criar o campo \"" + parameter.getName() + "\"!");
			// Boolean fields already got their label, id, onChange and ids entry inside criaCombo.
			if (parameter.getType() != 4)
			{
				field.putProperty("label.lenght", new Integer(biggestLabel));
				field.setLabel((parameter.getDescription() == null) ? parameter.getName() : parameter.getDescription());
				field.setValue((parameter.getType() == 2 && valueField != null) ? getRealValue(valueField) : valueField);
				field.setId(parameter.getKey());
				field.setOnChange("parametroSistema.addModified(this);");
				if (ids.length() == 1) 
				{
					ids.append("'").append(parameter.getKey()).append("'");	
				} 
				else 
				{
					ids.append(",'").append(parameter.getKey()).append("'");	
				}
				
				field.setParent(fieldsPanel);
				field.doStartTag();
				field.doEndTag();
			}
		}
		// Closes the array literal, so ids is "[]" when there are no parameters.
		ids.append("]");
	}
}
