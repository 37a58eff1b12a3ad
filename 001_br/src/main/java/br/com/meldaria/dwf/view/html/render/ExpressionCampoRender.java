/*
 * Builds the panel for editing a field's default value or default expression. The screen id and
 * field key come from request parameters or from renderable properties, and the field's
 * configuration is looked up in a session list. From that configuration the method builds a value
 * input of the matching type, two checkboxes, a macro combo and an expression text area, all
 * nested in panels under one fieldset. A client-side Widget.ExpressionField is created on load
 * with the escaped ids and the field type.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.CheckEditWidget;
import br.com.meldaria.dwf.view.widget.ComboEditWidget;
import br.com.meldaria.dwf.view.widget.FieldSetWidget;
import br.com.meldaria.dwf.view.widget.TextAreaWidget;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.RelationshipMetadata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class ExpressionCampoRender implements WidgetRender{

	/**
	 * Base caption of the fieldset; a notice is added to it when the field's default cannot be
	 * changed.
	 */
	private static String LABEL_GRUPO = "Valor/Expressão padrão para o campo";
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Element render(Renderable renderable) {
		String idTela = null;
		String fieldKey = null;
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
		// With a page context the ids come from the request; without one they come from properties
		// set by the caller.
		if(contexto != null){
	    	HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
	    	idTela = request.getParameter("idTela");
	    	fieldKey = request.getParameter("fieldKey");
		}else{
			idTela = (String) renderable.getProperty("idTela");
			fieldKey = (String) renderable.getProperty("fieldKey");
		}
		String idChkbox = "chkExpressao";
		String idField = "valueField";
		
    	AbstractWidget panelRoot = renderable.getComposite("panelRoot");
    	panelRoot.setProperty("orientation", "H");
		FieldSetWidget fieldSetWidget = (FieldSetWidget) renderable.getComposite("fieldSet");   	
		fieldSetWidget.setProperty("label", LABEL_GRUPO);
		fieldSetWidget.setProperty("orientation", "V");
		fieldSetWidget.setProperty("id", "fildSetExpressao");
		
		HttpSession session = ThreadLocalWrapper.getSession();				
		// A null key skips the lookup by key. A key that is not numeric makes the BigDecimal
		// constructor throw NumberFormatException.
		FieldConfig field = this.getField(renderable,fieldKey == null ? null : new BigDecimal(fieldKey),session);
		if(field != null && !field.canDefault()){
			fieldSetWidget.setProperty("label", LABEL_GRUPO+". Valor padrão do campo não pode ser alterado");
		}
		
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		if(utilRender == null){
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));	
		}
		
		
		// Both ids are escaped before they go into quoted JavaScript. A null key or a missing
		// field is written as the text null.
		String idTelaJs = escapeJs(idTela);
		utilRender.addOnLoadAttribute("window['expressionField_"+idTelaJs+"'] = new Widget.ExpressionField('" +
											idTelaJs + "','" +
											idField + "','" +
											escapeJs(fieldKey)+ "',{" +
											"fieldType: '" + (field != null ? field.getType() : null)+"'"+
											"});");	
		
		AbstractWidget panelValues = renderable.getComposite("panelValues");
		panelValues.setProperty("utilRender", utilRender);
		// No value input is made when the type has no matching branch, and then the values panel
		// stays empty.
		AbstractWidget fieldWidget = this.buildField(renderable, idField, utilRender, field,idTela,fieldKey);
		if(fieldWidget != null) panelValues.addChild(fieldWidget);
		
		FieldSetWidget fieldSetChecks = (FieldSetWidget) renderable.getComposite("fieldSetChecks"); 
		fieldSetChecks.setProperty("orientation", "H");
		fieldSetChecks.setProperty("id", "fildSetCheks");
		
		// The fix checkbox comes before the expression checkbox in the horizontal checks fieldset.
		fieldSetChecks.addChild(this.buildCheckBoxFildFix(renderable,"chkFixed",field));
		fieldSetChecks.addChild(this.buildCheckBox(renderable,idChkbox,field));	
		fieldSetChecks.setProperty("utilRender", utilRender);
		
		
		fieldSetWidget.addChild(panelValues);
		
		AbstractWidget panelExpression = renderable.getComposite("panelExpression");
		panelExpression.setProperty("orientation", "H");
		panelExpression.setProperty("utilRender", utilRender);
		panelExpression.addChild(fieldSetChecks);
		panelExpression.addChild(this.buildComboMacros(renderable, session));
		panelExpression.addChild(this.buildExpressionArea(renderable, field, utilRender));
		
		fieldSetWidget.addChild(panelExpression);
		
		panelRoot.addChild(fieldSetWidget);

		return  panelRoot.doRender();
	}

	private static String escapeJs(String value){
		if(value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for(char c : value.toCharArray()){
			if((c < 128 && Character.isLetterOrDigit(c)) || c == '_' || c == '-' || c == '.' || c == ' '){
				sb.append(c);
			}else{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Searches the session's ConfiguracaoCampos collection for the config whose control number
	 * equals the key, compared as doubles so that 5 and 5.00 match. If the key is null or nothing
	 * matches, the first config is returned; if the collection is missing or empty, the result is
	 * null.
	 */
	private FieldConfig getField(Renderable renderable,BigDecimal fieldKey,HttpSession session){
		Collection fields =	(Collection) session.getAttribute("ConfiguracaoCampos");
		FieldConfig field = null;
		if(fields == null || fields.isEmpty()) return field;
		field = (FieldConfig)fields.iterator().next();
		Iterator ite = fields.iterator();
		FieldConfig fieldConfig = null;
		while(ite.hasNext()){
			fieldConfig = (FieldConfig)ite.next();
			if(fieldKey != null && fieldConfig.getNumeroControle().doubleValue() == fieldKey.doubleValue()) return fieldConfig;
		}
		return field;
	}
	
	/**
	 * The expression checkbox starts checked when the default's strategy is above zero, which is
	 * the same condition under which the text area shows the default.
	 */
	private AbstractWidget buildCheckBox(Renderable renderable,String id,FieldConfig field){
		CheckEditWidget checkEditWidget = (CheckEditWidget) renderable.getComposite("chkBox");
		
		checkEditWidget.setProperty("label", "Usar expressão");
		checkEditWidget.setProperty("id", id);
		checkEditWidget.setProperty("type", "checkBox");
		
		if(field != null && field.getDefaultValue() != null &&  field.getDefaultValue().getStrategy() > 0){
			checkEditWidget.setProperty("checked", new Boolean("true"));
		}
		
		// Both checkboxes become read-only when the field forbids defaults; when there is no field
		// they stay editable.
		if(field != null && !field.canDefault()){
			checkEditWidget.setProperty("readonly", "readonly");
		}
		
		return checkEditWidget;
	}
	private AbstractWidget buildCheckBoxFildFix(Renderable renderable,String id,FieldConfig field){
		CheckEditWidget checkEditWidget = (CheckEditWidget) renderable.getComposite("chkBoxFix");
		
		checkEditWidget.setProperty("label", "Fixar campo");
		checkEditWidget.setProperty("id", id);
		checkEditWidget.setProperty("type", "checkBox");
		
		if(field != null && field.isFixed()){
			checkEditWidget.setProperty("checked", new Boolean("true"));
		}
		
		if(field != null && !field.canDefault()){
			checkEditWidget.setProperty("readonly", "readonly");
		}
		
		return checkEditWidget;
	}
	
	private AbstractWidget buildComboMacros(Renderable renderable,HttpSession session){
		
		
		// The macro list comes from the session's macrosDisponiveis attribute; each entry is shown
		// by its value property and submitted by its key.
		Collection macros = (Collection) session.getAttribute("macrosDisponiveis");
		ComboEditWidget combo = (ComboEditWidget) renderable.getComposite("comboMacros");
		combo.setProperty("id", "comboMacros");
		combo.setProperty("collection", macros);
		combo.setProperty("value", "key");
		combo.setProperty("display", "value");
		combo.setProperty("label", "Variáveis disponíveis");
		
		return combo;
	}
	
	private AbstractWidget buildExpressionArea(Renderable renderable,FieldConfig field,UtilRender utilRender){
		TextAreaWidget areaWidget = (TextAreaWidget) renderable.getComposite("expressionArea");
		
		areaWidget.setProperty("id", "expressionArea");
		areaWidget.setProperty("label", "Expressão");		
		areaWidget.setProperty("labelPosition", "north");
		areaWidget.setProperty("dimension", "620px;48px");
		areaWidget.setProperty("utilRender", utilRender);
		
		// A strategy of 0 puts the default in the value input instead (see buildField), so only
		// one of the two shows it.
		if(field != null && field.getDefaultValue() != null && field.getDefaultValue().getStrategy() > 0){
			areaWidget.setProperty("value", field.getDefaultValue().getValue());
		}
		return areaWidget;
	}
	
	private AbstractWidget buildField(Renderable renderable,String id,UtilRender utilRender,FieldConfig field,String idTela,String fieldKey){
		
		String tpCampo = field != null ? field.getType() : null;
		RelationshipMetadata metadata = field != null ? field.getRelationshipMetadata() : null;
		
		if(metadata != null) tpCampo = "E";
		String label = field != null ? field.getDescription() : null;
		
		AbstractWidget fieldWidget = null;
		
		Object valorCampo = null;
		
		// A default with strategy 0 is a literal value, and it is pre-filled here.
		if(field != null && field.getDefaultValue() != null && field.getDefaultValue().getStrategy() == 0){
			if(field != null && field.getDefaultValue() != null){
				valorCampo = field.getDefaultValue().getValue();
			}
		}
		if("S".equalsIgnoreCase(tpCampo)){
			Collection opcoes = field != null ? field.getCampoVO().getOpcoes() : null;
			if(opcoes != null && !opcoes.isEmpty()){
				fieldWidget = renderable.getComposite("comboEdit");
				fieldWidget.setProperty("collection", opcoes);
				fieldWidget.setProperty("value", "valor");
				fieldWidget.setProperty("display", "opcao");
				fieldWidget.setProperty("valueOption",valorCampo != null ? valorCampo.toString() : null);
			}else{
				// The inputTextEdit composite is preferred, and textEdit is used when the
				// renderable has no inputTextEdit composite.
				fieldWidget = renderable.getComposite("inputTextEdit");
				if(fieldWidget == null){
					fieldWidget = renderable.getComposite("textEdit");
				}
				
				fieldWidget.setProperty("value",valorCampo != null ? valorCampo.toString() : null);
			}
			
		}else if("I".equalsIgnoreCase(tpCampo)){
			fieldWidget = renderable.getComposite("spinEdit");
			fieldWidget.setProperty("value",valorCampo != null ? valorCampo.toString() : null);
		}else if("F".equalsIgnoreCase(tpCampo)){
			fieldWidget = renderable.getComposite("calculatorEdit");
			fieldWidget.setProperty("value",valorCampo != null ? valorCampo.toString() : null);
		}else if("D".equalsIgnoreCase(tpCampo)){
			fieldWidget = renderable.getComposite("dateEdit");
			if(valorCampo != null){
				// Dates are shown as day/month/four-digit year. format throws if the default is
				// neither a Date nor a Number.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				fieldWidget.setProperty("value",df.format(valorCampo));
			}
		}else if("T".equalsIgnoreCase(tpCampo)){
			fieldWidget = renderable.getComposite("timeEdit");
			fieldWidget.setProperty("value",valorCampo != null ? valorCampo.toString() : null);
		}else if("H".equalsIgnoreCase(tpCampo)){
			// The date-and-time case splits the default into valueDate and valueTime, the property
			// names DateTimeEditRender reads.
			fieldWidget = renderable.getComposite("dateTime");
			if(valorCampo != null){
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
				fieldWidget.setProperty("valueDate",df.format(valorCampo));
				fieldWidget.setProperty("valueTime",dfTime.format(valorCampo));
			}
		}else if("E".equalsIgnoreCase(tpCampo)){
			fieldWidget = renderable.getComposite("searchEdit");
			fieldWidget.setProperty("idTela", idTela);
			fieldWidget.setProperty("showDisplay", new Boolean("true"));
			fieldWidget.setProperty("telaGfg", "true");
			fieldWidget.setProperty("fieldKey", fieldKey);
			
			// For a search field, a proxy control of type CP is built. Its sub-control describes
			// the origin field and instance and the displayed field and instance, both by number
			// and as objects, and all of these are taken from the relationship metadata.
			ControleTelaVO conVO = (ControleTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(ControleTelaVO.class);
			CampoTelaVO camTelVO = (CampoTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoTelaVO.class);
			camTelVO.setChave("N");
			camTelVO.setNumeroCampo(metadata.getCampoOrigem().getNumero());
			camTelVO.setNumeroCampoApresentacao(metadata.getCampoApresentacao().getNumero());
			camTelVO.setNumeroInstancia(metadata.getInstOrigem().getNumero());
			camTelVO.setNumeroInstanciaApresentacao(metadata.getInstApresentacao().getNumero());
			camTelVO.setTipoExibicao("E");
			
			((DynamicVO) camTelVO).setProperty("campo", metadata.getCampoOrigem());
			((DynamicVO) camTelVO).setProperty("campoApresentacao", metadata.getCampoApresentacao());
			((DynamicVO) camTelVO).setProperty("instancia", metadata.getInstOrigem());
			((DynamicVO) camTelVO).setProperty("instanciaApresentacao", metadata.getInstApresentacao());
			
			conVO.setSubControle(camTelVO);
			conVO.setTipo("CP");
			
			fieldWidget.setProperty("controleVO", conVO);
			fieldWidget.setProperty("value", valorCampo != null ? valorCampo.toString() : null);
		}
		
		// The same id, label, helper, type and read-only settings go on whichever input was
		// chosen. A non-null widget means a field was found, so canDefault is called only when
		// there is a field.
		if(fieldWidget != null){	
			fieldWidget.setProperty("id", id);
			fieldWidget.setProperty("label", label);		
			fieldWidget.setProperty("utilRender", utilRender);
			fieldWidget.setProperty("type", "text");
			if(!field.canDefault()) fieldWidget.setProperty("readonly", "readonly");
		}
		return fieldWidget;
	}

}
