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

/**
 * Objeto que implementa um controle de wizard para ser utilizado nas mensagens
 * de retorno entre o servidor e o cliente.
 * 
 */

public class Wizard implements Serializable {
	
	/**
	 * Steps in display order. stepsSize always equals steps.size(), because addStep is the only
	 * place that changes either of them.
	 */
	private List steps;
	
	/**
	 * Holds the last result of PropertyUtils.describe on the bean. It starts empty, so field
	 * lookups fail until setBean succeeds.
	 */
	private Map beanProperties;
	/**
	 * Only the keys matter here; the values stay null.
	 */
	private Map camposBean;
	private Map commandViewExecute;
	private Map retCommandViewAdicional;
	private Object bean;
	private String name;
	private String title;
	private WizardBeanConverter wizardBeanConverter;
	private WizardFinishTask wizardFinishTask;
	private WizardStep currentStep;
	private WizardStep stepSuccess;
	/**
	 * Records the direction of the last move. buildMapCommandResponse reads prev to decide whether
	 * to skip an invisible step.
	 */
	private boolean next;
	private boolean prev;
	
	private int posStep;

	private int stepsSize;

	/**
	 *
	 * @param name O nome unico do wizard que sera colocado no escopo de session do servidor
	 * @param title O titulo do wizard
	 * @param wizardFinish A tarefa de finalizacao do wizard que sera configurado no servidor
	 * @param stepSuccess O passo que sera exibida a tela de status do wizard
	 */
	public Wizard(String name, String title, WizardFinishTask wizardFinish, WizardStep stepSuccess) {
		// Both checks run before anything is stored or put in the session.
		if (wizardFinish == null) {
			throw new IllegalArgumentException("Tarefa de finalização inválida.");
		}
		if (stepSuccess == null) {
			throw new IllegalArgumentException("Passo de tela final deve ser informado.");
		}
		this.steps = new ArrayList();		
		this.name = name;
		this.title = title;
		this.wizardFinishTask = wizardFinish;
		this.stepSuccess = stepSuccess;
		// Only the success step is bound to this wizard here; steps passed to addStep are not.
		this.stepSuccess.setWizard(this);
		// This changes the shared BeanUtils converters for Timestamp and BigDecimal, not only this
		// wizard's.
		registerConverters();
		// Needs a session bound to the current thread. The wizard is stored under the name given
		// here, before the maps below are created.
		setWizardSession();
		posStep = 0;
		beanProperties = new HashMap();
		commandViewExecute = new HashMap();
		camposBean = new HashMap(); 
		retCommandViewAdicional = new HashMap();
	}
	
	/**
	 *
	 * @return O mapa com as chaves dos comandos a serem executados pelo cliente
	 */
	public Map getAndClearCommandViewExecute() {
		Map ret = null;
		// Always returns a new map, never null. Pending commands are sent once and then dropped.
		if (commandViewExecute.size() > 0) {
			ret = new HashMap(commandViewExecute);
			commandViewExecute.clear();
		} else {
			ret = new HashMap();
		}
		return ret;
	}
	
	public void setBean(Object bean) {
		this.bean = bean;
		try {
			// On failure the error is only printed, and the previous property map stays in use.
			beanProperties = PropertyUtils.describe(bean);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *
	 * @return O bean associado a este wizard
	 */
	public Object getBean() {
		return this.bean;
	}

	/**
	 * Adiciona um campo do bean que nao sera exibido na tela.
	 * 
	 * @param nomeCampo O nome do campo do bean
	 * @throws Exception Caso o campo nao exista no bean.
	 */
	public void addCamposBean(String nomeCampo) throws Exception {
		// Names are checked against a successful setBean. Before that, every name is rejected.
		if(! beanProperties.containsKey(nomeCampo)){
			throw new Exception ("Campo não existe no bean: " + nomeCampo);
		}
		camposBean.put(nomeCampo, null);
	}
	
	/**
	 * 
	 * @param commandName O nome do comando que sera executado 
	 * @param commandParam O parametro do comando 
	 */
	public void addCommandViewExecute(String commandName, Object commandParam){
		commandViewExecute.put(commandName, commandParam);
	}
	
	/**
	 * Empilha uma chave ao retorno que servira para o cliente executar o comando
	 * 
	 * @param commandRetName Nome do comando
	 * @param commandRet O retorno do comando
	 */	
	public void addRetCommandViewAdicinal(String commandRetName, String commandRet){
		retCommandViewAdicional.put(commandRetName, commandRet);
	}
	
	/**
	 * Adiciona um novo passo no wizard. A tela do wizard seguira a mesma ordem de adição.
	 * 
	 * @param step O novo passo que esta sendo criado.
	 */
	public void addStep(WizardStep step){
		steps.add(step);
		// The first step added becomes current; later additions do not move it.
		if (currentStep == null){
			currentStep = step;
		}
		stepsSize++;
	}
	
	/**
	 * Assinala os valores do bean na view para serem exibidos na tela
	 * 
	 * @return um map com o nome do componente e seu valor a ser substituido na view
	 * @throws WizardException
	 */
	public Map beanToView() throws WizardException{
		Map viewComponentes = new HashMap();
		try {
			// The bean is described again so the view gets its current values, not those from
			// setBean.
			beanProperties = PropertyUtils.describe(bean);
			Iterator iter = beanProperties.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String nome = (String) entry.getKey();
				// describe includes getClass as "class". That property and hidden fields are never
				// sent.
				if (!camposBean .containsKey(nome) && !"class".equals(nome)) {

					Object valor = entry.getValue();
					String stringView = null;
					if (wizardBeanConverter != null) {
						// When a converter is set it handles every value, including null.
						// Otherwise null stays null.
						stringView = wizardBeanConverter.toText(nome, valor);
					} else if (valor != null) {
						if (!(valor instanceof String)) {
							stringView = valor.toString();
						} else {
							stringView = (String) valor;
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
	
	/**
	 * Assinala a resposta que sera enviada ao cliente. Deve ser chamado a cada transicao desta tela pra outra.
	 * Caso o passo atual nao esteja visivel e nao se esteja voltando, avanca para o proximo passo.  
	 * 
	 * @return O mapa de resposta do cliente.
	 * @throws WizardException 
	 */
	public Map buildMapCommandResponse() throws WizardException{
		Map ret = new HashMap();
		// An invisible step is skipped forward unless the user is going back, so a step hidden on
		// entry is never shown when advancing.
		if((prev || currentStep.isVisible())){ 
			ret.put("viewWizard",getContent());
		}else{
			next();
			ret.put("viewWizard",getContent());
		}
		// Finish is offered on the last index even if the step's canFinish says no.
		ret.put("canFinish",Boolean.toString(canFinishDelegate() || (! hasNext())));
		ret.put("canNext",Boolean.toString(currentStep != stepSuccess && hasNext()));
		// isLast is sent only when true, so clients must treat its absence as false.
		if(currentStep.isLast()){
			ret.put("isLast", "true");
		}
		ret.put("nextLabel",currentStep.getLabelNextButton());
		if (bean != null) {
			ret.putAll(DWRController.buildRetornoPopulate(beanToView()));
		}

		ret.put("descri",currentStep.getDescription());
		ret.put("requeridos",currentStep.getRequeridFields());
		// The success screen never offers going back.
		if(currentStep == stepSuccess){
			ret.put("canPrev","false");
		}else{
			ret.put("canPrev",Boolean.toString(hasPrevious()));
		}
		// One-shot entries: they go out with this response only and may overwrite keys set above.
		if(retCommandViewAdicional.size() > 0){ 
			ret.putAll(new HashMap(retCommandViewAdicional));
			retCommandViewAdicional.clear();
		}
		return ret;
	}

	/**
	 * Retorna o conteudo do passo atual a ser substituido no cliente
	 *
	 */
	public String getContent() {
		// Requires at least one step, since currentStep is null until addStep. After finish, this
		// is the success step.
		return currentStep.getContent();
	}
	
	/**
	 * Valida os campos obrigatorios do passo atual e preenche o bean com os dados informados.
	 * @param data Mapa com os valores dos campos
	 * @throws WizardException
	 */
	public void setDataWizardBean(Map data) throws WizardException {
		// Required fields are checked before populating, so a missing field leaves the bean
		// unchanged.
		if (stepsSize == 0) {
			throw new WizardException("Ao menos um passo deve ser adicionado ao wizard");
		}
		testRequeredFields(data);
		try {
			BeanUtils.populate(bean, filtrarPropriedadesBean(data));
		} catch (Exception e) {
			// Conversion errors from the converters below surface here, with the original kept as
			// the cause.
			WizardException we = new WizardException(e.getMessage());
			we.initCause(e);
			throw we;
		}
	}
	
	/**
	 * Delega a verificacao final se o wizard esta pronto para ser finalizado. 
	 * @return Verdadeiro caso esteja tudo ok, false caso contrario.
	 * @throws WizardException
	 */
	public boolean canFinishDelegate() throws WizardException {
		return currentStep.canFinish();
	}

	/**
	 * Delega a verificacao se o wizard pode ir para o proximo passo. 
	 * @return Verdadeiro caso possa ir para o proximo passo, false caso contrario.
	 * @throws WizardException
	 */
	public boolean canNextDelegate() throws WizardException {
		return currentStep.canNext();
	}
	
	/**
	 * Finaliza o wizard e tambem o remove do cliente.
	 */
	public void finiliar() {
		HttpSession session = ThreadLocalWrapper.getSession();
		// Removes the attribute under the current name. setWizardSession stored it under the name
		// it had at that time.
		session.removeAttribute(getName());
	}
	
	public void setName(String name) {
		// The session attribute keeps its old key; renaming does not move it.
		this.name = name;
	}
	
	/**
	 * Retorna o nome do wizard. Por padrao e o elemento chave do wizard na sessao.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Seta a opcao para que o passo atual va para o seguinte.
	 */
	public void setNext(boolean next){
		this.next = next;
	}

	/**
	 * Retorna a opcao de ir para o proximo passo.
	 */
	public boolean isNext(){
		return next;
	}

	/**
	 * seta a opcao de ir para a tela anterior.
	 */
	public void setPrev(boolean prev){
		this.prev = prev;
	}
	
	/**
	 * Retorna a opcao se deve ir para o passo anterior
	 */
	public boolean isPrev(){
		return prev;
	}
	
	/**
	 * Retorna um passo do wizard de acordo com o nome da passo.
	 * @param  nomeStep O nome do passo
	 * @return O passo encontrado
	 */
	public WizardStep getStepByName(String nomeStep) throws WizardException{
		Iterator iter = steps.iterator();
		while (iter.hasNext()) {
			WizardStep step = (WizardStep)iter.next();
			// Never returns null; an unknown name throws instead.
			if(step.getName().equals(nomeStep)) 
				return step;				
		}
		throw new WizardException("Passo não encontrado no wizard.");
	}
	/**
	 * Seta o passo que sera utilizado como o passo para a tela de status, apos a finalizacao do wizard.
	 * @param stepsSuccess, O objeto WizardStep que sera utilizado como a tela de status.
	 */
	public void setStepSuccess(WizardStep stepsSuccess){
		// Unlike the constructor, this neither checks for null nor binds the step to this wizard.
		this.stepSuccess = stepsSuccess;
	}
	
	/**
	 * Retorna o passo que sera utilizado como o passo de status.
	 * @return WizardStep
	 */
	public WizardStep getStepSuccess(){
		return stepSuccess;
	}
	
	/**
	 * Atribui um titulo para ser exibido na tela de progresso de wizard.
	 * @param title
	 */
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return title;
	}
	
	/**
	 * Seta um converter customizado para substituir os nomes dos componentes pelos valores do bean.
	 * @param wizardBeanConverter A instancia do converter que sera usado para substituir os componentes da tela.
	 */
	public void setWizardBeanConverter(WizardBeanConverter wizardBeanConverter) {
		this.wizardBeanConverter = wizardBeanConverter;
	}

	public WizardBeanConverter getWizardBeanConverter() {
		return wizardBeanConverter;
	}
	
	/**
	 * Atribui o executor de finalizacao do wizard, que executara a tarefa propriamente dita.
	 * @param wizardFinishTask Objeto que serah executado
	 */
	public void setWizardFinishTask(WizardFinishTask wizardFinishTask) {
		this.wizardFinishTask = wizardFinishTask;
	}

	public WizardFinishTask getWizardFinishTask() {
		return wizardFinishTask;
	}
	
	/*
	 * Coloca o wizard na sessao cliente.
	 */
	public void setWizardSession(){
		HttpSession session = ThreadLocalWrapper.getSession();
		session.setAttribute(getName(),this); 
	}
	
	/**
	 * Delega a tarefa de finalizacao do wizard
	 * @throws WizardException
	 */
	public void finish() throws WizardException {
		// When canFinish is false, nothing happens and no error is raised.
		if(currentStep.canFinish()){
			// Chamada do componente de finalizacao.
			try {
				this.wizardFinishTask.doFinish(this);
				// The wizard moves to the status step only after doFinish returns. On failure, the
				// current step stays.
				currentStep = stepSuccess;
			} catch (WizardFinishException e) {
				WizardException we = new WizardException("Erro na tarefa de finalização: " + e.getMessage());
				we.initCause(e);
				throw we;
			}
		}
	}
	
	/**
	 * Funcao que eh chamada se a funcao next for invocada a partir do cliente
	 * @throws WizardException
	 */
	public void next() throws WizardException {
		// A step that refuses canNext silently blocks both moving and finishing.
		if(currentStep.canNext()){
			if (hasNext()) {
				prev = false;
				next = true;
				int posAnterior = posStep;
				WizardStep stepAnterior = currentStep;
				// Skips invisible steps. Example: with four steps at index 1, index 2 invisible
				// and index 3 visible, posStep becomes 3.
				for (int i = posStep + 1; i < stepsSize; i++) {
					currentStep = (WizardStep) steps.get(i);
					if (currentStep.isVisible()) {
						posStep = i;
						break;
					}
				}
				// An unchanged posStep means no visible step follows, so the wizard goes straight
				// to finish. By then, currentStep is the last step scanned; it is put back unless
				// finish reaches stepSuccess.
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
				// On the last index the wizard finishes only when the step agrees, and finish()
				// asks canFinish again.
				if (canFinishDelegate()) {
					finish();
				}
			}
		}
	}
	
	/**
	 * Funcao que eh chamada se a funcao previos for invocada a partir do cliente
	 * @throws WizardException
	 */
	public void previos() throws WizardException {
		// Moves to the nearest visible earlier step. Setting prev keeps buildMapCommandResponse
		// from skipping forward again.
		if (hasPrevious()) {
			prev = true;
			next = false;
			for (int i = posStep - 1; i >= 0; i--) {
				WizardStep step = (WizardStep) steps.get(i);
				if (step.isVisible()) {
					currentStep = step;
					posStep = i;
					return;
				}
			}
		}
	}
	
	private boolean hasNext() {
		// Counts by index and ignores visibility. With 3 steps, index 2 has no next; with no
		// steps, this is always false.
		return posStep < stepsSize - 1;
	}
	
	private boolean hasPrevious() throws WizardException {
		// Also blocked when the current step refuses canPrevious.
		return (posStep > 0 && currentStep.canPrevious());
	}
	
	/*
	 * Registra um conversor fixo para que os campos BigDecimal e Timestamp sejam convertidos adequadamente para os objetos adequados. 
	 */
	private void registerConverters(){
		Converter con = null;
		con = ConvertUtils.lookup(Timestamp.class);
		// Compared by class name, so repeated construction registers only once. Any other
		// converter registered for the type is replaced.
		if (!con.getClass().getName().equals(TimeStampConverterWizard.class.getName())){
			ConvertUtils.register(new TimeStampConverterWizard(), Timestamp.class);
		}
		con = ConvertUtils.lookup(BigDecimal.class);		
		if (!con.getClass().getName().equals(BigDecimalConverterWizard.class.getName())){
			ConvertUtils.register(new BigDecimalConverterWizard(), BigDecimal.class);
		}		
	}
	
	private static class TimeStampConverterWizard implements Converter {
		public Object convert(Class classe, Object objData) {
			Object ret = null;
			String data = (String)objData;
			// Null or empty input converts to null instead of failing.
			if(data != null && data.length() > 0){
				try {
					// More than 10 characters is read as date with time; anything shorter is read
					// as date only.
					if(data.length() > 10){
						ret = DataHoraToTimestampConverter.toTimestamp(data);
					}else{
						ret = TimestampConverter.toTimestamp((String)objData);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Surfaces through BeanUtils.populate, whose failures setDataWizardBean wraps
					// in a WizardException.
					throw new IllegalArgumentException(e.getMessage() + ": " + objData);
				}
			}
			return ret;

		}

	}

	private static class BigDecimalConverterWizard implements Converter {
		public Object convert(Class classe, Object objConv) {
			Object ret = null;
			String num = (String)objConv;
			// Null or empty input gives null rather than zero.
			if(num != null && num.length() > 0){
				try {
					ret = NumberConverter.toNumber(num);
				} catch (Exception e) {
					throw new IllegalArgumentException(e.getMessage() + ": "+objConv);
				}
			}
			
			return ret;
		}
	}
	
	/*
	 * Mantem apenas as entradas que correspondem a propriedades simples do bean.
	 */
	private Map filtrarPropriedadesBean(Map data) {
		Map dadosBean = new HashMap();
		// Null data populates nothing.
		if (data == null) {
			return dadosBean;
		}
		Iterator iter = data.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object chave = entry.getKey();
			// Keeps only String keys that name a described bean property other than "class". Other
			// entries are dropped silently.
			if (chave instanceof String && !"class".equals(chave) && beanProperties != null && beanProperties.containsKey(chave)) {
				dadosBean.put(chave, entry.getValue());
			}
		}
		return dadosBean;
	}
	
	private void testRequeredFields(Map data) throws WizardException {
		// Null means the step has no required fields.
		if (currentStep.getRequeridFields() == null) {
			return;
		}
		// Names are comma-separated and trimmed. StringTokenizer skips empty tokens, so "a,,b"
		// checks only a and b.
		StringTokenizer token = new StringTokenizer(currentStep.getRequeridFields(), ",");
		Collection campos = new ArrayList();
		while (token.hasMoreElements()) {
			String campo = token.nextToken();
			if(campo != null){
				campo = campo.trim();
			}
			// Absent keys count as missing, and values must be Strings.
			if (StringUtils.getEmptyAsNull((String) data.get(campo)) == null) {
				campos.add(campo);
			}
		}
		if(campos.size() > 0){
			String msg = null;
			if(campos.size() > 1){
				msg = "Campos obrigatórios não informados: ";				
			}else{
				msg = "Campo obrigatório não informado: ";
			}
			Iterator iter = campos.iterator();
			while (iter.hasNext()) {
				String element = (String) iter.next();
				msg = (msg + element) + ", ";
			}
			// Drops the trailing ", ". Example: with a and b missing, the message is "Campos
			// obrigatórios não informados: a, b".
			throw new WizardException(msg.substring(0, msg.length()-2));
		}
	}

}
