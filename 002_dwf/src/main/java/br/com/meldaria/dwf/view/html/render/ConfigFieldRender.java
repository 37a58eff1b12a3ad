/*
 * Builds the field configuration screen for one screen id. The screen's fields are fetched, sorted
 * and split into option lists that feed either a two-sided visible/invisible select or a plain
 * multi-select. A default-value expression editor and a button row follow, all added to the root
 * panel before it renders. The field list and the available macros are also written to the HTTP
 * session under ConfiguracaoCampos and macrosDisponiveis. buildFieldsArea must run before
 * buildDefaulValueArea, because it sets the firstFieldConfig field that the expression editor is
 * keyed on.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.OptionBuilder;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.util.FieldConfig;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ConfigFieldRender implements WidgetRender{
	
	/**
	 * First field of the sorted list seen by buildFieldsArea. It is set only while still null, so
	 * an instance used for several renders keeps the value from its first one.
	 */
	private FieldConfig firstFieldConfig;

	public Element render(Renderable renderable) {

		String idTela = (String) renderable.getProperty("idTela");

		BigDecimal nuControle = null;
		Element resultElement = null;
		try {
			// A missing or non-numeric idTela property makes the BigDecimal constructor throw,
			// including NullPointerException for null, and that becomes IllegalStateException.
			nuControle = new BigDecimal(idTela);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("O id da tela é requerido para a configuração de campos.");
		}

		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		if (utilRender == null) {
			// Without a UtilRender handed in, one is obtained for this screen number, and
			// whichever instance is used is also set on the root panel.
			utilRender = UtilRender.getUtilRender(nuControle);
		}

		AbstractWidget panelWidget = renderable.getComposite("panelRoot");
		panelWidget.setProperty("utilRender", utilRender);

		// Any failure after this point is printed and rethrown, so no onLoad script is
		// registered.
		try {
			this.buildExpressionMacros();
			
			panelWidget.addChild(this.buildFieldsArea(renderable, nuControle, utilRender));
			// Arguments are evaluated only after buildFieldsArea has returned, so firstFieldConfig
			// is already set here.
			panelWidget.addChild(this.buildDefaulValueArea(renderable, nuControle, utilRender, this.firstFieldConfig));
			panelWidget.addChild(this.buildButtonArea(renderable, nuControle, utilRender));
			
			resultElement = panelWidget.doRender();
			
			// This is added only after doRender succeeds. The script gets the parsed number, e.g.
			// idTela "15" gives new Widget.ConfigField(15);
			utilRender.addOnLoadAttribute("new Widget.ConfigField(" + nuControle + ");");

		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Falha ao renderizar a configuração de campos.", e);
		}
		return resultElement;
	}

	private AbstractWidget buildFieldsArea(Renderable renderable, BigDecimal idTela, UtilRender utilRender) throws Exception {

		DWFFacade dwfFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		Collection campos = dwfFacade.getConfiguracaoCampos(idTela);
		// Works on a sorted copy: visible fields come first by form index, then invisible ones by
		// description, ignoring case.
		campos = this.buildRetornoConf(campos);
		/* Collection de campos para o select duplo */
		Collection camposVisiveis = new ArrayList();
		Collection camposInvisiveis = new ArrayList();
		Collection camposInvisiveisRequeridos = new ArrayList();
		Collection allFieldsCanDefault = new ArrayList();
		Collection allFieldsSession = new ArrayList();
		boolean canPersonalize = false;

		Iterator ite = campos.iterator();
		while (ite.hasNext()) {
			FieldConfig fieldConfig = (FieldConfig) ite.next();

			if(this.firstFieldConfig == null){
				this.firstFieldConfig = fieldConfig;
			}

			// Default-capable fields go into the plain-select options and into the list stored in
			// the session for the plain case, whether or not they can be personalized.
			if (fieldConfig.canDefault()) {
				allFieldsCanDefault.add(new OptionBuilder(fieldConfig.getNumeroControle().toString(), fieldConfig.getDescription(), fieldConfig.isRequired()));
				allFieldsSession.add(fieldConfig);
			}

			// One personalizable field is enough to switch the whole screen to the double select.
			// Visible fields go to the chosen side, invisible required ones to a separate list,
			// and other invisible ones to the available side.
			if (fieldConfig.canPersonalize()) {
				canPersonalize = true;
				if (fieldConfig.isVisible()) {
					camposVisiveis.add(new OptionBuilder(fieldConfig.getNumeroControle().toString(), fieldConfig.getDescription(), fieldConfig.isRequired()));
				} else if (fieldConfig.isRequired()) {
					camposInvisiveisRequeridos.add(new OptionBuilder(fieldConfig.getNumeroControle().toString(), fieldConfig.getDescription(), fieldConfig.isRequired()));
				} else {
					camposInvisiveis.add(new OptionBuilder(fieldConfig.getNumeroControle().toString(), fieldConfig.getDescription(), fieldConfig.isRequired()));
				}
			}
		}

		// Required invisible fields are shown on the Visíveis side after the visible ones, so they
		// never appear in the Invisíveis list.
		camposVisiveis.addAll(camposInvisiveisRequeridos);

		AbstractWidget panelFields = renderable.getComposite("panelFields");

		AbstractWidget fieldSet = renderable.getComposite("fildsScreen");
		fieldSet.setProperty("label", "Campos");
		
		if (canPersonalize) {

			// In the double-select case the session gets every sorted field, not only the
			// personalizable ones.
			ThreadLocalWrapper.getSession().setAttribute("ConfiguracaoCampos", campos);

			AbstractWidget selectDouble = renderable.getComposite("fildsDouble");
			selectDouble.setProperty("idTela", idTela.toString());
			selectDouble.setProperty("utilRender", utilRender);
			selectDouble.setProperty("labelAvailable", "Invisíveis");
			selectDouble.setProperty("collecDisp", camposInvisiveis);
			selectDouble.setProperty("valueDisponivel", "value");
			selectDouble.setProperty("displayDisponivel", "display");
			selectDouble.setProperty("labelChosen", "Visíveis");
			selectDouble.setProperty("collecEscol", camposVisiveis);
			selectDouble.setProperty("valueEscolhido", "value");
			selectDouble.setProperty("displayEscolhido", "display");
			// Built from the full screen number with its sign, so -3 gives selectDuplo_-3.
			selectDouble.setProperty("nomeReferencia", "selectDuplo_" + idTela);
			selectDouble.setProperty("id", "selectDuploField");
			
			fieldSet.addChild(selectDouble);

		} else {

			// Here only the default-capable fields are stored, matching the options of the plain
			// select.
			ThreadLocalWrapper.getSession().setAttribute("ConfiguracaoCampos", allFieldsSession);
			
			AbstractWidget selectSimple = renderable.getComposite("fildsSimple");
			selectSimple.setProperty("collection", allFieldsCanDefault);
			selectSimple.setProperty("value", "value");
			selectSimple.setProperty("display", "display");
			selectSimple.setProperty("multiple", new Boolean("true"));
			selectSimple.setProperty("utilRender", utilRender);
			selectSimple.setProperty("id", "selectTela");
			selectSimple.setProperty("cssClass", "selectFields");
			
			fieldSet.addChild(selectSimple);
		}
		
		panelFields.addChild(fieldSet);

		return panelFields;
	}

	private AbstractWidget buildDefaulValueArea(Renderable renderable, BigDecimal idTela, UtilRender utilRender, FieldConfig fieldConfig) {

		AbstractWidget expressionField = renderable.getComposite("expressionField");
		expressionField.setProperty("idTela", idTela.toString());
		expressionField.setProperty("utilRender", utilRender);
		// The expression editor opens on the first sorted field. fieldConfig is dereferenced here,
		// so buildFieldsArea must have seen at least one field.
		expressionField.setProperty("fieldKey", fieldConfig.getNumeroControle().toString());

		AbstractWidget panelDefaultValue = renderable.getComposite("panelDefaultValue");
		panelDefaultValue.setProperty("id", "expressionAreaScreen");
		panelDefaultValue.addChild(expressionField);

		return panelDefaultValue;
	}

	private AbstractWidget buildButtonArea(Renderable renderable, BigDecimal idTela, UtilRender utilRender) {

		AbstractWidget panelBotoes = renderable.getComposite("panelButtons");
		panelBotoes.setProperty("id", "panelButtons_config_fields");
		panelBotoes.setProperty("orientation", "H");

		AbstractWidget btnSalvar = renderable.getComposite("btnSalvar");
		btnSalvar.setProperty("value", "Salvar");
		btnSalvar.setProperty("id", "configFieldSalvar");

		AbstractWidget btnFechar = renderable.getComposite("btnFechar");
		btnFechar.setProperty("value", "Fechar");
		btnFechar.setProperty("id", "configFieldFechar");
		
		AbstractWidget btnApp = renderable.getComposite("btnApp");
		btnApp.setProperty("value", "Salvar e Aplicar");
		btnApp.setProperty("id", "configFieldSalvareFechar");

		// Children are added as Fechar, Salvar, Salvar e Aplicar, which differs from the order
		// they are fetched in.
		panelBotoes.addChild(btnFechar);
		panelBotoes.addChild(btnSalvar);
		panelBotoes.addChild(btnApp);

		return panelBotoes;
	}
	
	private Collection buildRetornoConf(Collection campos) {

		Collection ret = new ArrayList(campos);
		// The cast is valid because ret is an ArrayList. Example: visible fields with form index 3
		// and 1 plus invisible ones described zeta and Alpha sort as index 1, index 3, Alpha,
		// zeta.
		Collections.sort((List) ret, new Comparator() {
					public int compare(Object a, Object b) {
						FieldConfig cfgA = (FieldConfig) a;
						FieldConfig cfgB = (FieldConfig) b;
						int result = 0;

						if (cfgA.isVisible()) {
							if (cfgB.isVisible())
								result = cfgA.getFormIndex() - cfgB.getFormIndex();
							else
								result = -1;
						} else {
							if (!cfgB.isVisible())
								result = cfgA.getDescription().compareToIgnoreCase(cfgB.getDescription());
							else
								result = 1;
						}

						return result;
					}
				});
		return ret;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void buildExpressionMacros(){
		
		// Any failure while loading or sorting the macros is only printed. Rendering continues,
		// and the session attribute is left as it was.
		try {
			HttpSession session = ThreadLocalWrapper.getSession();
			Map mapMacros = Facade.getUtilsFacade().getMacrosDisponiveis();
			Collection macros = new ArrayList();
			Iterator ite = mapMacros.entrySet().iterator();
			while(ite.hasNext()){
				// Each entry becomes a Map.Entry proxy whose handler takes the key and value at
				// this moment, so the list no longer reads through the facade's map entries.
				Map.Entry entry = (Map.Entry)Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class[] { Map.Entry.class }, new MapEntryWrapper((Map.Entry)ite.next()));
				macros.add(entry);
			}
			// Sorted by value text with case-sensitive compareTo. Values are cast to String, so
			// each one must be a String.
			Collections.sort((List)macros, new Comparator(){
				public int compare(Object obj1, Object obj2)
		        {
		            String s1 = (String)((Map.Entry)obj1).getValue();
		            String s2 = (String)((Map.Entry)obj2).getValue();
		            return s1.compareTo(s2);
		        }

			});
			
			session.setAttribute("macrosDisponiveis", macros);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	/**
	 * Acts as both handler and target: invoke runs the called Map.Entry method on this wrapper
	 * itself. It is Serializable so the proxy holding it can be serialized with the session
	 * attribute.
	 */
	private static class MapEntryWrapper implements Map.Entry, InvocationHandler, Serializable {

		private Object key;
		private Object value;

		public MapEntryWrapper(Map.Entry delegate) {
			key = delegate.getKey();
			value = delegate.getValue();
		}

		public Object getKey() {
			return key;
		}

		public Object setValue(Object newValue) {
			Object old = this.value;
			this.value = newValue;
			return old;
		}

		public Object getValue() {
			return value;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			return method.invoke(this, args);
		}
	};
}
