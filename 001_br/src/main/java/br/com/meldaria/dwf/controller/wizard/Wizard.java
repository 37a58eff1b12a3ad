/*
 * Runs a step-by-step form flow that is kept in the HTTP session under its name. It holds an
 * ordered list of steps with a cursor (posStep and currentStep) and a bean that collects the
 * entered values. A typical request cycle is setDataWizardBean to check the current step's
 * required fields and copy the matching values into the bean, then next, previos or finish to move
 * the cursor, then buildMapCommandResponse to produce the view data. Finishing runs the
 * WizardFinishTask and moves the cursor to the success step. Queued view commands and extra return
 * entries are handed out once and then cleared.
 */
package br.com.meldaria.dwf.controller.wizard;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.converter.DataHoraToTimestampConverter;
import br.com.meldaria.dwf.controller.converter.NumberConverter;
import br.com.meldaria.dwf.controller.converter.TimestampConverter;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.PropertyUtils;

public class Wizard implements Serializable {

	/**
	 * Steps in display order. posStep indexes into this list, and stepsSize is kept equal to its
	 * size by addStep.
	 */
	private List steps;
	/**
	 * beanProperties is the last PropertyUtils.describe snapshot of the bean. camposBean holds, as
	 * keys only, the properties left out of beanToView. The other two maps queue entries that are
	 * drained once.
	 */
	private Map beanProperties, camposBean, commandViewExecute, retCommandViewAdicional;
	private Object bean;

	private String name, title;

	private WizardBeanConverter wizardBeanConverter;
	private WizardFinishTask wizardFinishTask;
	private WizardStep currentStep, stepSuccess;

	/**
	 * Direction of the last move. When prev is true, buildMapCommandResponse shows the current
	 * step even if it is hidden.
	 */
	private boolean next, prev;

	private int posStep, stepsSize;

	/**
	 * name must be set before setWizardSession, because the wizard is stored in the session under
	 * getName(). A session must also be available through ThreadLocalWrapper.
	 */
	public Wizard(String name, String title, WizardFinishTask wizardFinish, WizardStep stepSuccess) {

		if (wizardFinish == null) {
			throw new IllegalArgumentException("Tarefa de finalização inválida.");
		}

		if (stepSuccess == null) {
			throw new IllegalArgumentException("Passo de tela final deve ser informado.");
		}

		steps = new ArrayList();

		this.name = name;
		this.title = title;
		this.wizardFinishTask = wizardFinish;
		this.stepSuccess = stepSuccess;

		// Links the success step back to this wizard, since finish can make it the current step
		// without it ever being added to steps.
		stepSuccess.setWizard(this);

		registerConverters();

		setWizardSession();

		posStep = 0;

		beanProperties = new HashMap();
		commandViewExecute = new HashMap();
		camposBean = new HashMap();
		retCommandViewAdicional = new HashMap();

	}

	/**
	 * Returns a copy and clears the queue, so each queued command is delivered once. The result is
	 * never null.
	 */
	public Map getAndClearCommandViewExecute() {
		Map ret = null;
		if (commandViewExecute.size() > 0) {
			ret = new HashMap(commandViewExecute);
			commandViewExecute.clear();
		} else {
			ret = new HashMap();
		}
		return ret;
	}

	/**
	 * If describe fails, the error is only printed and beanProperties keeps its earlier snapshot.
	 * addCamposBean checks against that snapshot, so setBean must come before addCamposBean.
	 */
	public void setBean(Object bean) {
		this.bean = bean;
		try {

			beanProperties = PropertyUtils.describe(bean);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object getBean() {
		return this.bean;
	}

	public String getContent() {
		return currentStep.getContent();
	}

	/**
	 * Only String keys that are bean properties, other than "class", are copied. For example, data
	 * {nome, x} on a bean that has only nome populates just nome. Conversion uses the converters
	 * from registerConverters.
	 */
	public void setDataWizardBean(Map data) throws WizardException {

		if(stepsSize == 0)
			throw new WizardException("Ao menos um passo deve ser adicionado ao wizard");
		
		testRequeredFields(data);
		try {
			Map propriedades = PropertyUtils.describe(bean);
			Map dadosBean = new HashMap();
			for (Iterator iter = data.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object chave = entry.getKey();
				if (chave instanceof String && !"class".equals(chave) && propriedades.containsKey(chave)) {
					dadosBean.put(chave, entry.getValue());
				}
			}
			BeanUtils.populate(bean, dadosBean);
		} catch (Exception e) {
			WizardException we = new WizardException(e.getMessage());
			we.initCause(e);
			throw we;
		}

	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNext(boolean next) {
		this.next = next;
	}

	public boolean isNext() {
		return next;
	}

	public void setPrev(boolean prev) {
		this.prev = prev;
	}

	public boolean isPrev() {
		return prev;
	}

	/**
	 * Linear search by name. The first match wins, and a missing name throws instead of returning
	 * null.
	 */
	public WizardStep getStepByName(String nomeStep) throws WizardException {

		for (Iterator iter = steps.iterator(); iter.hasNext();) {
			WizardStep step = (WizardStep) iter.next();
			if (step.getName().equals(nomeStep))
				return step;
		}
		throw new WizardException("Passo não encontrado no wizard.");
	}

	public void setStepSuccess(WizardStep stepsSuccess) {
		this.stepSuccess = stepsSuccess;
	}

	public WizardStep getStepSuccess() {
		return this.stepSuccess;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setWizardBeanConverter(WizardBeanConverter wizardBeanConverter) {
		this.wizardBeanConverter = wizardBeanConverter;
	}

	public WizardBeanConverter getWizardBeanConverter() {
		return this.wizardBeanConverter;
	}

	public void setWizardFinishTask(WizardFinishTask wizardFinishTask) {
		this.wizardFinishTask = wizardFinishTask;
	}

	public WizardFinishTask getWizardFinishTask() {
		return this.wizardFinishTask;
	}

	/**
	 * A wizard with the same name replaces any earlier one in the session.
	 */
	public void setWizardSession() {
		HttpSession session = ThreadLocalWrapper.getSession();
		session.setAttribute(getName(), this);
	}

	/**
	 * Fails unless the field exists in the snapshot taken by setBean.
	 */
	public void addCamposBean(String nomeCampo) throws Exception {
		if (beanProperties.containsKey(nomeCampo)) {
			camposBean.put(nomeCampo, null);
		} else {
			throw new Exception("Campo não existe no bean: " + nomeCampo);
		}
	}

	public void addCommandViewExecute(String commandName, Object commandParam) {
		commandViewExecute.put(commandName, commandParam);
	}

	public void addRetCommandViewAdicinal(String commandRetName, String commandRet) {
		retCommandViewAdicional.put(commandRetName, commandRet);
	}

	/**
	 * The first step added becomes current. This matches posStep's initial value of 0.
	 */
	public void addStep(WizardStep step) {
		steps.add(step);
		if (currentStep == null) {
			currentStep = step;
		}
		stepsSize++;
	}

	/**
	 * Refreshes the property snapshot and builds one view entry per property, skipping camposBean
	 * keys and "class". A custom converter, if set, decides the text. Without one, non-Strings use
	 * toString and null stays null. The beforPopulate hook then sees the full map.
	 */
	public Map beanToView() throws WizardException {

		Map viewComponentes = new HashMap();

		try {

			beanProperties = PropertyUtils.describe(bean);

			for (Iterator iter = beanProperties.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();

				String nome = (String) entry.getKey();

				if (!camposBean.containsKey(nome) && !"class".equals(nome)) {
					Object valor = entry.getValue();
					String stringView = null;
					if (wizardBeanConverter != null) {
						stringView = wizardBeanConverter.toText(nome, valor);
					} else {
						if (valor != null) {
							if (!(valor instanceof String)) {
								stringView = valor.toString();
							} else {
								stringView = (String) valor;
							}
						}
					}
					viewComponentes.put(nome, new ComponenteViewBean(nome, stringView, true, false, 0));
				}
			}
		} catch (Exception e) {
			WizardException we = new WizardException(e.getMessage());
			we.initCause(e);
			throw we;
		}

		if (wizardBeanConverter != null) {
			wizardBeanConverter.beforPopulate(viewComponentes, bean);
		}

		return viewComponentes;
	}

	public Map buildMapCommandResponse() throws WizardException {

		Map ret = new HashMap();

		// A hidden current step reached by moving forward is skipped by calling next() once. That
		// call may also run finish and switch to the success step.
		if (prev || currentStep.isVisible()) {
			ret.put("viewWizard", getContent());
		} else {
			next();
			ret.put("viewWizard", getContent());
		}

		// Finishing is offered either when the step allows it or when no step index follows.
		ret.put("canFinish", Boolean.toString(canFinishDelegate() || !hasNext()));

		ret.put("canNext", Boolean.toString(hasNext()));

		// isLast is only added when true. Absence means false.
		if (currentStep.isLast()) {
			ret.put("isLast", "true");
		}

		ret.put("nextLabel", currentStep.getLabelNextButton());

		if (bean != null) {
			ret.putAll(DWRController.buildRetornoPopulate(beanToView()));
		}

		ret.put("descri", currentStep.getDescription());

		ret.put("requeridos", currentStep.getRequeridFields());

		// Going back from the success screen is never offered.
		if (currentStep == stepSuccess) {
			ret.put("canPrev", "false");
		} else {
			ret.put("canPrev", Boolean.toString(hasPrevious()));
		}

		// Extra entries are merged into the response once, then cleared.
		if (retCommandViewAdicional.size() > 0) {
			ret.putAll(new HashMap(retCommandViewAdicional));
			retCommandViewAdicional.clear();
		}

		return ret;
	}

	public boolean canFinishDelegate() throws WizardException {
		return currentStep.canFinish();
	}

	public boolean canNextDelegate() throws WizardException {
		return currentStep.canNext();
	}

	public void finiliar() {
		HttpSession session = ThreadLocalWrapper.getSession();
		session.removeAttribute(getName());
	}

	/**
	 * Does nothing when the current step refuses to finish. On success, currentStep becomes
	 * stepSuccess while posStep keeps its old value.
	 */
	public void finish() throws WizardException {
		if (currentStep.canFinish()) {
			try {
				wizardFinishTask.doFinish(this);
				this.currentStep = stepSuccess;
			} catch (WizardFinishException e) {
				WizardException we = new WizardException("Erro na tarefa de finalização: " + e.getMessage());
				we.initCause(e);
				throw we;
			}
		}
	}

	public void next() throws WizardException {
		if (currentStep.canNext()) {
			if (hasNext()) {
				prev = false;
				next = true;
				int posAnterior = posStep;
				WizardStep stepAnterior = currentStep;
				// Takes the first visible step after posStep. posStep changes only when one is
				// found.
				for (int i = posStep + 1; i < stepsSize; i++) {
					currentStep = (WizardStep) steps.get(i);
					if (currentStep.isVisible()) {
						posStep = i;
						break;
					}
				}
				// Nenhum passo visível adiante: finaliza o wizard
				if (posAnterior == posStep) {
					try {
						finish();
					} finally {
						if (currentStep != stepSuccess) {
							currentStep = stepAnterior;
						}
					}
				}
			} else {
				// At the last index, moving forward means finishing, if the step allows it.
				if (canFinishDelegate()) {
					finish();
				}
			}
		}
	}

	/**
	 * Setting prev stops buildMapCommandResponse from skipping forward past the step landed on.
	 */
	public void previos() throws WizardException {
		if (hasPrevious()) {
			prev = true;
			next = false;
			for (int i = posStep - 1; i >= 0; i--) {
				currentStep = (WizardStep) steps.get(i);
				if (currentStep.isVisible()) {
					posStep = i;
					break;
				}
			}
		}
	}

	/**
	 * Compares indexes only and ignores visibility. With three steps and posStep 1, the result is
	 * true even if step 2 is hidden.
	 */
	private boolean hasNext() {
		if (posStep < stepsSize - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Also needs the current step to allow going back.
	 */
	private boolean hasPrevious() throws WizardException {
		if ((posStep > 0) && currentStep.canPrevious()) {
			return true;
		}
		return false;
	}

	/**
	 * ConvertUtils holds a static registry, so these converters also affect other BeanUtils
	 * conversions of Timestamp and BigDecimal. Comparing class names avoids registering them again
	 * for each new Wizard.
	 */
	private void registerConverters() {

		Converter con = ConvertUtils.lookup(Timestamp.class);
		if (!con.getClass().getName().equals(Wizard.TimeStampConverterWizard.class.getName())) {
			ConvertUtils.register(new TimeStampConverterWizard(), Timestamp.class);
		}

		con = ConvertUtils.lookup(BigDecimal.class);
		if (!con.getClass().getName().equals(Wizard.BigDecimalConverterWizard.class.getName())) {
			ConvertUtils.register(new BigDecimalConverterWizard(), BigDecimal.class);
		}

	}

	/**
	 * The step lists required fields as comma-separated names, trimmed. A field missing from data
	 * or empty counts as absent. For "nome, cpf" with only nome filled, the message is "Campo
	 * obrigatório não informado: cpf".
	 */
	private void testRequeredFields(Map data) throws WizardException {

		if (currentStep.getRequeridFields() == null)
			return;

		StringTokenizer token = new StringTokenizer(currentStep.getRequeridFields(), ",");
		Collection campos = new ArrayList();

		while (token.hasMoreElements()) {
			String campo = token.nextToken();
			if (campo != null) {
				campo = campo.trim();
			}
			if (StringUtils.getEmptyAsNull((String) data.get(campo)) == null) {
				campos.add(campo);
			}
		}
		if (campos.size() > 0) {
			String msg = null;
			if (campos.size() > 1) {
				msg = "Campos obrigatórios não informados: ";
			} else {
				msg = "Campo obrigatório não informado: ";
			}
			Iterator iter = campos.iterator();
			while (iter.hasNext()) {
				String element = (String) iter.next();
				msg += element + ", ";
			}
			// Removes the trailing ", " added after the last field name.
			throw new WizardException(msg.substring(0, msg.length() - 2));
		}
	}

	/**
	 * Turns null or empty text into null rather than a number. Parse errors become
	 * IllegalArgumentException with the input appended, which setDataWizardBean wraps in a
	 * WizardException.
	 */
	private static class BigDecimalConverterWizard implements Converter {

		public Object convert(Class classe, Object objConv) {

			Object ret = null;
			String num = (String) objConv;
			if (num != null && num.length() > 0) {
				try {
					ret = NumberConverter.toNumber(num);
				} catch (Exception e) {
					throw new IllegalArgumentException(e.getMessage() + ": " + objConv);
				}
			}

			return ret;
		}

	}

	private static class TimeStampConverterWizard implements Converter {

		public Object convert(Class classe, Object objData) {

			Object ret = null;
			String data = (String) objData;
			if (data != null && data.length() > 0) {
				try {
					// Textos maiores que uma data simples incluem hora
					if (data.length() > 10) {
						ret = DataHoraToTimestampConverter.toTimestamp(data);
					} else {
						ret = TimestampConverter.toTimestamp((String) objData);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new IllegalArgumentException(e.getMessage() + ": " + objData);
				}
			}

			return ret;

		}
	}

}
