/*
 * Builds the HTML tree for the filter configuration screen from request parameters and from the
 * renderable's properties and composite widgets. render reads idTela and identification from the
 * request behind the page context and obtains a UtilRender. It queues a Widget.Filter script for
 * page load, then nests the title, description, available-fields and facilitator sections under
 * one div, which it returns. Along the way it stores the filter's available fields in the HTTP
 * session, either as a static filter keyed by the instance name or as dynamic fields keyed by the
 * screen id. buildComboAvaliableFilter supplies the saved-filter combo and buildOperatorCombo the
 * operator select.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.filter.DWFFilterUtil;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.ComboEditWidget;
import br.com.meldaria.dwf.view.widget.TextEditWidget;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class FilterScreenRender implements WidgetRender {

	@Override
	public Element render(Renderable renderable)
	{
		// The renderable must carry a PageContext under "pageContext". The request, the session
		// and every parameter come from it, so without it the next line throws
		// NullPointerException.
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
		HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
		HttpSession session = contexto.getSession();
		String idTela = request.getParameter("idTela");
		String identification = request.getParameter("identification");
                
		// Both parameters are mandatory: a request missing either stops rendering with
		// IllegalStateException before any element is built.
		if(idTela == null || identification == null) {
			throw new IllegalStateException("O id da tela e o identificador s\u00e3o requeridos para a configura\u00e7\u00e3o de filtros");
		}
		// Parsing through BigDecimal rejects a non-numeric id with NumberFormatException before
		// idTela is concatenated into the Widget.Filter script and the combo onchange. It also
		// rewrites exponent forms as plain digits, so "1E+2" becomes "100".
		idTela = new BigDecimal(idTela).toPlainString();
                
		final String indFiltro = request.getParameter("indFiltro");
		// A UtilRender passed in by the caller is used first; otherwise one is fetched by the
		// identification parameter, which must also parse as a BigDecimal.
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		if(utilRender == null) {
			utilRender = UtilRender.getUtilRender(new BigDecimal(identification));
		}
                
		if(indFiltro != null && !indFiltro.equals("-1")) {
		}
                
		// This is queued before setOnLoad runs at the end of render; with idTela "100" the queued
		// script is new Widget.Filter(100);.
		utilRender.addOnLoadAttribute("new Widget.Filter("+idTela+");");
		Element filterScreen = new Element("div");
		filterScreen.setAttribute("id", "filterScreen");
		// Titulo
		Element actived = new Element("div");
		actived.setAttribute("id", "actived");
		actived.addContent(new Element("b").addContent("Filtro Ativo: "));
		actived.addContent("Nenhum");
		Element action = new Element("div");
		action.setAttribute("class", "action");
		Element title = new Element("div");
		title.setAttribute("id", "title");
		title.addContent(actived);
		title.addContent(action);
		
		// Corpo
		Element workspace = new Element("div");
		workspace.setAttribute("class", "filterScreenWorkspace");
		Element description = new Element("div");
		description.setAttribute("class", "description");
		// The description block holds the saved-filter combo first and the description text field
		// after it.
		description.addContent(this.buildComboAvaliableFilter(renderable, idTela));
		// The composite under "descriptionField" must be a TextEditWidget or the cast throws
		// ClassCastException. Its label comes from the "description" property and its id from the
		// "name" property.
		TextEditWidget descriptionTextEditWidget = (TextEditWidget) renderable.getComposite("descriptionField");
		descriptionTextEditWidget.setProperty("label", renderable.getProperty("description"));
		descriptionTextEditWidget.setProperty("id", renderable.getProperty("name"));
		descriptionTextEditWidget.setProperty("type", "text");
		description.addContent(descriptionTextEditWidget.doRender());
		workspace.addContent(description);
		
		filterScreen.addContent(workspace);
                
		// Campos disponiveis
		Element availableFields = new Element("div");
		availableFields.setAttribute("class", "availableFields");
		Element fieldsetAvailableFields = new Element("fieldset");
		fieldsetAvailableFields.setAttribute("id", "fieldsetAvailableFieldsFilter");
		Element legendAvailableFields = new Element("legend");
		legendAvailableFields.addContent("Campos Disponíveis");
		fieldsetAvailableFields.addContent(legendAvailableFields);
                
                // Saving the available fields to the session is best-effort: any exception is
                // logged at WARNING and the rest of the screen still renders.
                try
                {
                    // Boolean.valueOf treats a missing parameter, or any text other than "true"
                    // (case ignored), as false, so the dynamic branch is the default.
                    boolean staticFilter = Boolean.valueOf(request.getParameter("staticFilter")).booleanValue();
                    String nomeTela = request.getParameter("nomeInstancia");
                    // Static filters are saved under the nomeInstancia parameter; dynamic fields
                    // are saved under the normalized numeric idTela.
                    if(staticFilter) {
                        DWFFilterUtil.saveSessionStaticFilter(nomeTela, session);
                    } else {
                        DynamicUtil.saveSessionAvailableFieldsFilter(new BigDecimal(idTela), session);
                    }
                } catch (Exception e)
                {
                    Logger.getLogger(FilterScreenRender.class.getName()).log(Level.WARNING,
                            "Falha ao salvar os campos dispon\u00edveis do filtro na sess\u00e3o", e);
                }//fim do catch
                
		availableFields.addContent(fieldsetAvailableFields);
		workspace.addContent(availableFields);
		
		// Facilitador
		Element facilitador = new Element("div");
		facilitador.setAttribute("class", "facilitador");
		Element fieldsetFacilitador = new Element("fieldset");
		Element legendFacilitador = new Element("legend");
		legendFacilitador.addContent("Facilitador");
		fieldsetFacilitador.addContent(legendFacilitador);
		Element chosenField = new Element("div");
		chosenField.setAttribute("class", "chosenField");
		chosenField.addContent("Campo Escolhido:");
		fieldsetFacilitador.addContent(chosenField);
		Element operator = new Element("div");
		operator.setAttribute("class", "operator");
		operator.addContent("Operador:");
		fieldsetFacilitador.addContent(operator);
		Element chosenFieldInput = new Element("input");
		chosenFieldInput.setAttribute("id", "chosenField");
		chosenFieldInput.setAttribute("type", "text");
		chosenFieldInput.setAttribute("class", "text");
		fieldsetFacilitador.addContent(chosenFieldInput);
		// The operator select follows the chosen-field input inside the facilitator fieldset.
		fieldsetFacilitador.addContent(this.buildOperatorCombo());
                
		Element lineValue = new Element("div");
		lineValue.setAttribute("id", "lineValue");
		Element variavel = new Element("div");
		variavel.setAttribute("id", "logicVariavel");
		// The checkbox, both value controls and the operator combo all call the same changeValue()
		// handler.
		Element variable = new Element("input");
		variable.setAttribute("type", "checkbox");
		variable.setAttribute("name", "inputLogicVariavel");
		variable.setAttribute("id", "inputLogicVariavel");
		variable.setAttribute("value", "true");
		variable.setAttribute("onclick", "javascript:changeValue()");
		variavel.addContent(variable);
		Element variavelSpan = new Element("span");
		variavelSpan.addContent("Variável?");
		variavel.addContent(variavelSpan);
		lineValue.addContent(variavel);
		Element value = new Element("div");
		value.setAttribute("id", "opcaoValueArea");
		value.setAttribute("style", "visibility: hidden");
		value.setAttribute("style", "display: block");
		value.setAttribute("style", "margin-top: 5px;");
		Element valor = new Element("span");
		valor.setAttribute("style", "float:left");
		valor.addContent("Valor:");
		value.addContent(valor);
		// Two value areas are emitted side by side in lineValue: opcaoValueArea holds a select and
		// inputValueArea holds a free-text input.
		Element valueField = new Element("select");
		valueField.setAttribute("type", "text");
		valueField.setAttribute("name", "opcaoValue");
		valueField.setAttribute("id", "opcaoValue");
		valueField.setAttribute("style", "float:left");
		valueField.setAttribute("onclick", "javascript:changeValue()");
		value.addContent(valueField);
		Element valueInput = new Element("div");
		valueInput.setAttribute("id", "inputValueArea");
		valueInput.setAttribute("style", "visibility: hidden");
		valueInput.setAttribute("style", "display: none");
		Element valorInput = new Element("span");
		valorInput.setAttribute("style", "float:left");
		valorInput.addContent("Valor:");
		valueInput.addContent(valorInput);
		Element inputField = new Element("input");
		inputField.setAttribute("type", "text");
		inputField.setAttribute("name", "inputValue");
		inputField.setAttribute("id", "inputValue");
		inputField.setAttribute("style", "float:left");
		inputField.setAttribute("onclick", "javascript:changeValue()");
		valueInput.addContent(inputField);
		lineValue.addContent(value);
		lineValue.addContent(valueInput);
                
		Element logic = new Element("div");
		logic.setAttribute("id", "inputLogic");
		// Both radios share the name "logico", so the browser lets only one of the values .E. and
		// .OU. be checked.
		Element eInput = new Element("input");
		eInput.setAttribute("name", "logico");
		eInput.setAttribute("id", "e");
		eInput.setAttribute("type", "radio");
		eInput.setAttribute("style", "float:left");
		eInput.setAttribute("value", ".E.");
		logic.addContent(eInput);
		Element eSpan = new Element("span");
		eSpan.setAttribute("style", "float:left");
		eSpan.addContent("E");
		logic.addContent(eSpan);
		Element ouInput = new Element("input");
		ouInput.setAttribute("name", "logico");
		ouInput.setAttribute("id", "ou");
		ouInput.setAttribute("type", "radio");
		ouInput.setAttribute("style", "float:left");
		ouInput.setAttribute("value", ".OU.");
		logic.addContent(ouInput);
		Element ouSpan = new Element("span");
		ouSpan.setAttribute("style", "float:left");
		ouSpan.addContent("OU");
		logic.addContent(ouSpan);
		lineValue.addContent(logic);
		fieldsetFacilitador.addContent(lineValue);
		
		Element actionForm = new Element("div");
		actionForm.setAttribute("id", "actionForm");
		Element line = new Element("div");
		line.setAttribute("id", "line");
		line.setExpandWhenEmpty(true);
		Element buttons = new Element("div");
		buttons.setAttribute("id", "buttons");
		actionForm.addContent(line);
		actionForm.addContent(buttons);
		fieldsetFacilitador.addContent(actionForm);
		Element expression = new Element("div");
		expression.setAttribute("class", "expression");
		Element expressionSpan = new Element("span");
		expressionSpan.setAttribute("style", "float:left");
		expressionSpan.addContent("Expressão:");
		expression.addContent(expressionSpan);
		Element textAreaExpression = new Element("textarea");
		textAreaExpression.setAttribute("id", "expression");
		textAreaExpression.setExpandWhenEmpty(true);
		expression.addContent(textAreaExpression);
		fieldsetFacilitador.addContent(expression);
		facilitador.addContent(fieldsetFacilitador);
		workspace.addContent(facilitador);
		
		// The bottom action bar goes into the facilitator div after its fieldset, not into the
		// workspace.
		Element actionBottom = new Element("div");
		actionBottom.setAttribute("class", "action");
		actionBottom.setAttribute("id", "filterActionButtons");		
		facilitador.addContent(actionBottom);
		
		// This runs after every addOnLoadAttribute call in this method, so the Widget.Filter call
		// is already registered on utilRender.
		utilRender.setOnLoad();
                
		// Only filterScreen is returned; every section reaches it through workspace, which was
		// attached before its later children were appended.
		return filterScreen;
	}
	
	/**
	 * Configures the composite under "avaliableFilters", which must be a ComboEditWidget, as the
	 * filtrosScreen combo. On change it calls editarFiltro with the normalized idTela quoted as a
	 * string, for example editarFiltro('dwfFilter', '100', null);.
	 */
	private Element buildComboAvaliableFilter(Renderable renderable, String idTela) {
		ComboEditWidget comboEditWidget = (ComboEditWidget) renderable.getComposite("avaliableFilters");
		comboEditWidget.setProperty("label", renderable.getProperty("labelAvaliableFilters"));
		comboEditWidget.setProperty("id", "filtrosScreen");
		comboEditWidget.setProperty("name", "filtrosScreen");
		comboEditWidget.setProperty("onchange", "editarFiltro('dwfFilter', '" + idTela + "', null);");
		return comboEditWidget.doRender();
	}
	
	/**
	 * Builds a new select on each call; option values are the operator tokens submitted with the
	 * form. The leading option has an empty label and value -1, so an untouched combo submits -1.
	 */
	private Element buildOperatorCombo() {
		Element operatorSelect = new Element("select");
		operatorSelect.setAttribute("name", "operator");
		operatorSelect.setAttribute("id", "operator");
		operatorSelect.setAttribute("class", "text");
		operatorSelect.setAttribute("onchange", "javascript:changeValue()");
		Element firstOption = new Element("option");
		firstOption.setAttribute("value", "-1");
		firstOption.addContent("");
		operatorSelect.addContent(firstOption);
		Element maiorIgual = new Element("option");
		maiorIgual.setAttribute("value", ">=");
		maiorIgual.addContent("Maior-Igual (>=)");
		operatorSelect.addContent(maiorIgual);
		Element maior = new Element("option");
		maior.setAttribute("value", ">");
		maior.addContent("Maior (>)");
		operatorSelect.addContent(maior);
		Element menorIgual = new Element("option");
		menorIgual.setAttribute("value", "<=");
		menorIgual.addContent("Menor-Igual (<=)");
		operatorSelect.addContent(menorIgual);
		Element menor = new Element("option");
		menor.setAttribute("value", "<");
		menor.addContent("Menor (<)");
		operatorSelect.addContent(menor);
		Element igual = new Element("option");
		igual.setAttribute("value", "=");
		igual.addContent("Igual (=)");
		operatorSelect.addContent(igual);
		Element diferente = new Element("option");
		diferente.setAttribute("value", "<>");
		diferente.addContent("Diferente (<>)");
		operatorSelect.addContent(diferente);
		Element contidoEm = new Element("option");
		contidoEm.setAttribute("value", "IN");
		contidoEm.addContent("Contido em (IN)");
		operatorSelect.addContent(contidoEm);
		Element contendo = new Element("option");
		contendo.setAttribute("value", "LIKE");
		contendo.addContent("Contendo (LIKE)");
		operatorSelect.addContent(contendo);
		Element iniciandoCom = new Element("option");
		// The position of ? in these two values mirrors the ?% and %? hints shown in their labels.
		iniciandoCom.setAttribute("value", "?LIKE");
		iniciandoCom.addContent("Iniciando com (?%)");
		operatorSelect.addContent(iniciandoCom);
		Element terminandoCom = new Element("option");
		terminandoCom.setAttribute("value", "LIKE?");
		terminandoCom.addContent("Terminando com (%?)");
		operatorSelect.addContent(terminandoCom);
		Element naoVazio = new Element("option");
		naoVazio.setAttribute("value", "NOT NULL");
		naoVazio.addContent("Não vazio (NOT NULL)");
		operatorSelect.addContent(naoVazio);
		Element vazio = new Element("option");
		vazio.setAttribute("value", "NULL");
		vazio.addContent("Vazio (NULL)");
		operatorSelect.addContent(vazio);
		return operatorSelect;
	}
	
}
