/*
 * Builds the panel for editing a field's default. The default is either a plain value typed into
 * an editor that suits the field's type, or an expression set through checkboxes and typed in a
 * text area beside a list of variables. render finds the field's FieldConfig in the session list.
 * It then configures the renderable's named composites and nests them; each helper configures one
 * composite from the same FieldConfig. A default strategy of 0 feeds the value editor, while a
 * strategy above 0 checks the expression box and fills the area. An onload script creates the
 * matching client-side ExpressionField.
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

public class ExpressionCampoRender implements WidgetRender {
	private static String LABEL_GRUPO = "Valor/Expressão padrão para o campo";

	/**
	 * The order of addChild calls sets the page order: values panel, then expression panel, which
	 * holds the checks, the variable list and the area in that order.
	 */
	public Element render(Renderable renderable) {
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
		String idTela = null;
		String fieldKey = null;
		// Inside a JSP the screen and field keys come from request parameters, otherwise from
		// renderable properties. fieldKey must be numeric text or null, since new BigDecimal
		// throws NumberFormatException on anything else.
		if (contexto != null) {
			HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
			idTela = request.getParameter("idTela");
			fieldKey = request.getParameter("fieldKey");
		} else {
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
		// A null or unmatched fieldKey makes getField fall back to the first configured field, so
		// field is null only when the session holds no field list.
		FieldConfig field = getField(renderable, fieldKey == null ? null : new BigDecimal(fieldKey), session);
		if ((field != null) && (!field.canDefault())) {
			fieldSetWidget.setProperty("label",
			        LABEL_GRUPO + ". Valor padrão do campo não pode ser alterado");
		}

		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		// A UtilRender handed down by the parent is reused; one is looked up by the parent control
		// number only when none was given, so the child widgets and the onload script share it.
		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		}
		// Every value placed in the script goes through escapeJs, so a quote in idTela, fieldKey
		// or the type cannot close the surrounding string literals.
		String jsIdTela = escapeJs(idTela);
		utilRender.addOnLoadAttribute("window['expressionField_" + jsIdTela + "'] = new Widget.ExpressionField('"
		        + jsIdTela + "','" + idField + "','" + escapeJs(fieldKey) + "',{fieldType: '"
		        + escapeJs(field != null ? field.getType() : null) + "'});");

		AbstractWidget panelValues = renderable.getComposite("panelValues");
		panelValues.setProperty("utilRender", utilRender);

		// buildField returns null when there is no field or its type code matches no branch, and
		// the values panel is then left empty.
		AbstractWidget fieldWidget = buildField(renderable, idField, utilRender, field, idTela, fieldKey);
		if (fieldWidget != null) {
			panelValues.addChild(fieldWidget);
		}

		FieldSetWidget fieldSetChecks = (FieldSetWidget) renderable.getComposite("fieldSetChecks");
		fieldSetChecks.setProperty("orientation", "H");
		fieldSetChecks.setProperty("id", "fildSetCheks");
		// Both checkboxes turn read-only together when the field cannot take a default.
		fieldSetChecks.addChild(buildCheckBoxFildFix(renderable, "chkFixed", field));
		fieldSetChecks.addChild(buildCheckBox(renderable, idChkbox, field));
		fieldSetChecks.setProperty("utilRender", utilRender);

		fieldSetWidget.addChild(panelValues);

		AbstractWidget panelExpression = renderable.getComposite("panelExpression");
		panelExpression.setProperty("orientation", "H");
		panelExpression.setProperty("utilRender", utilRender);

		panelExpression.addChild(fieldSetChecks);
		panelExpression.addChild(buildComboMacros(renderable, session));

		panelExpression.addChild(buildExpressionArea(renderable, field, utilRender));

		fieldSetWidget.addChild(panelExpression);

		panelRoot.addChild(fieldSetWidget);

		return panelRoot.doRender();
	}

	private static String escapeJs(String value) {
		String text = String.valueOf(value);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.'
			        || c == '-') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Looks in the session attribute ConfiguracaoCampos for the config whose control number equals
	 * fieldKey, comparing doubles so that 10 and 10.00 match. With a null key or no match it
	 * returns the first element; with a missing or empty list it returns null.
	 */
	private FieldConfig getField(Renderable renderable, BigDecimal fieldKey, HttpSession session) {
		Collection fields = (Collection) session.getAttribute("ConfiguracaoCampos");
		FieldConfig field = null;
		if ((fields != null) && (!fields.isEmpty())) {
			field = (FieldConfig) fields.iterator().next();
			Iterator ite = fields.iterator();
			while (ite.hasNext()) {
				FieldConfig fieldConfig = (FieldConfig) ite.next();
				if (fieldKey != null && fieldConfig.getNumeroControle().doubleValue() == fieldKey.doubleValue()) {
					return fieldConfig;
				}
			}
		}
		return field;
	}

	private AbstractWidget buildCheckBox(Renderable renderable, String id, FieldConfig field) {
		CheckEditWidget checkEditWidget = (CheckEditWidget) renderable.getComposite("chkBox");
		checkEditWidget.setProperty("label", "Usar expressão");
		checkEditWidget.setProperty("id", id);
		checkEditWidget.setProperty("type", "checkBox");

		// buildExpressionArea shows the default as expression text under this same strategy test,
		// so the box starts checked exactly when the area is filled.
		if ((field != null) && (field.getDefaultValue() != null) && (field.getDefaultValue().getStrategy() > 0)) {
			checkEditWidget.setProperty("checked", new Boolean("true"));
		}

		if ((field != null) && (!(field.canDefault()))) {
			checkEditWidget.setProperty("readonly", "readonly");
		}

		return checkEditWidget;
	}

	private AbstractWidget buildCheckBoxFildFix(Renderable renderable, String id, FieldConfig field) {
		CheckEditWidget checkEditWidget = (CheckEditWidget) renderable.getComposite("chkBoxFix");
		checkEditWidget.setProperty("label", "Fixar campo");
		checkEditWidget.setProperty("id", id);
		checkEditWidget.setProperty("type", "checkBox");
		if ((field != null) && (field.isFixed())) {
			checkEditWidget.setProperty("checked", new Boolean("true"));
		}

		if ((field != null) && (!(field.canDefault()))) {
			checkEditWidget.setProperty("readonly", "readonly");
		}

		return checkEditWidget;
	}

	/**
	 * Options take each item's key as value and its value as shown text; a missing
	 * macrosDisponiveis attribute is passed on as null.
	 */
	private AbstractWidget buildComboMacros(Renderable renderable, HttpSession session) {
		Collection macros = (Collection) session.getAttribute("macrosDisponiveis");

		ComboEditWidget combo = (ComboEditWidget) renderable.getComposite("comboMacros");
		combo.setProperty("id", "comboMacros");
		combo.setProperty("collection", macros);
		combo.setProperty("value", "key");
		combo.setProperty("display", "value");
		combo.setProperty("label", "Variáveis disponíveis");

		return combo;
	}

	private AbstractWidget buildExpressionArea(Renderable renderable, FieldConfig field, UtilRender utilRender) {
		TextAreaWidget areaWidget = (TextAreaWidget) renderable.getComposite("expressionArea");
		areaWidget.setProperty("id", "expressionArea");
		areaWidget.setProperty("label", "Expressão");
		areaWidget.setProperty("labelPosition", "north");
		areaWidget.setProperty("dimension", "620px;48px");
		areaWidget.setProperty("utilRender", utilRender);

		// buildField takes the default only when the strategy is exactly 0, so a default appears
		// in either this area or the value editor, never both.
		if ((field != null) && (field.getDefaultValue() != null) && (field.getDefaultValue().getStrategy() > 0)) {
			areaWidget.setProperty("value", field.getDefaultValue().getValue());
		}

		return areaWidget;
	}

	/**
	 * Chooses the editor from the field's type code and presets it with the default. Relationship
	 * metadata forces the search editor whatever the type. fieldWidget is non-null only when field
	 * is, because tpCampo is null without a field and no branch matches null; this keeps the
	 * closing canDefault call from seeing null.
	 */
	private AbstractWidget buildField(Renderable renderable, String id, UtilRender utilRender, FieldConfig field,
	        String idTela, String fieldKey) {
		String tpCampo = field != null ? field.getType() : null;
		RelationshipMetadata metadata = field != null ? field.getRelationshipMetadata() : null;
		if (metadata != null) {
			tpCampo = "E";
		}
		String label = field != null ? field.getDescription() : null;
		AbstractWidget fieldWidget = null;

		Object valorCampo = null;
		if ((field != null) && (field.getDefaultValue() != null) && (field.getDefaultValue().getStrategy() == 0)) {

			if (field.getDefaultValue() != null) {
				valorCampo = field.getDefaultValue().getValue();
			}
		}

		if ("S".equalsIgnoreCase(tpCampo)) {
			Collection opcoes = field != null ? field.getCampoVO().getOpcoes() : null;
			// With no options the text editor prefers the inputTextEdit composite over textEdit;
			// with options a combo takes its value and text from each option's valor and opcao,
			// and the default selects the option.
			if ((opcoes == null) || (opcoes.isEmpty())) {
				fieldWidget = renderable.getComposite("inputTextEdit");
				if (fieldWidget == null) {
					fieldWidget = renderable.getComposite("textEdit");
				}
				fieldWidget.setProperty("value", valorCampo != null ? valorCampo.toString() : null);
			} else {
				fieldWidget = renderable.getComposite("comboEdit");
				fieldWidget.setProperty("collection", opcoes);
				fieldWidget.setProperty("value", "valor");
				fieldWidget.setProperty("display", "opcao");
				fieldWidget.setProperty("valueOption", valorCampo != null ? valorCampo.toString() : null);
			}
		} else if ("I".equalsIgnoreCase(tpCampo)) {
			fieldWidget = renderable.getComposite("spinEdit");
			fieldWidget.setProperty("value", valorCampo != null ? valorCampo.toString() : null);
		} else if ("F".equalsIgnoreCase(tpCampo)) {
			fieldWidget = renderable.getComposite("calculatorEdit");
			fieldWidget.setProperty("value", valorCampo != null ? valorCampo.toString() : null);
		} else if ("D".equalsIgnoreCase(tpCampo)) {
			fieldWidget = renderable.getComposite("dateEdit");
			// SimpleDateFormat.format accepts a Date or Number here; any other default type makes
			// it throw IllegalArgumentException.
			if (valorCampo != null) {
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				fieldWidget.setProperty("value", df.format(valorCampo));
			}
		} else if ("T".equalsIgnoreCase(tpCampo)) {
			fieldWidget = renderable.getComposite("timeEdit");
			fieldWidget.setProperty("value", valorCampo != null ? valorCampo.toString() : null);
		} else if ("H".equalsIgnoreCase(tpCampo)) {
			fieldWidget = renderable.getComposite("dateTime");
			if (valorCampo != null) {
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
				fieldWidget.setProperty("valueDate", df.format(valorCampo));
				fieldWidget.setProperty("valueTime", dfTime.format(valorCampo));
			}
		} else if ("E".equalsIgnoreCase(tpCampo)) {
			fieldWidget = renderable.getComposite("searchEdit");
			fieldWidget.setProperty("idTela", idTela);
			fieldWidget.setProperty("showDisplay", new Boolean("true"));
			fieldWidget.setProperty("telaGfg", "true");
			fieldWidget.setProperty("fieldKey", fieldKey);
			// Describes the lookup for the search editor: a CampoTelaVO proxy carries the origin
			// and display field and instance from the metadata, both as numbers and as objects,
			// and becomes the sub-control of a ControleTelaVO of type CP.
			ControleTelaVO conVO = (ControleTelaVO) ValueObjectManager.getSingleton()
			        .getValueObjectProxy(ControleTelaVO.class);
			CampoTelaVO camTelVO = (CampoTelaVO) ValueObjectManager.getSingleton()
			        .getValueObjectProxy(CampoTelaVO.class);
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
		// The id is render's idField, the same id the onload script passes to ExpressionField.
		if (fieldWidget != null) {
			fieldWidget.setProperty("id", id);
			fieldWidget.setProperty("label", label);
			fieldWidget.setProperty("utilRender", utilRender);
			fieldWidget.setProperty("type", "text");
			if (!field.canDefault()) {
				fieldWidget.setProperty("readonly", "readonly");
			}
		}

		return fieldWidget;
	}
}
