/*
 * Receives an AJAX request map through DWR and binds the request, response and servlet context to
 * the thread. It then routes the call by its "acao" entry: replay the last result cached in the
 * session, pop a per-screen stack of results, or validate the form data into wrappers and run a
 * command through the command manager. The result is stored in the session as the last result, and
 * is pushed onto the screen's stack when "empilhar" is "true". Any command returns registered
 * during the call are then merged in. Failures after the context is bound become an error map
 * instead of propagating. Static helpers build populate maps and URL-encode or decode text in
 * ISO-8859-1.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandContextImpl;
import br.com.meldaria.dwf.controller.command.CommandManager;
import br.com.meldaria.dwf.controller.command.CommandManagerImpl;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.util.DWFCommandReturn;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.view.CommandViewFactory;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import uk.ltd.getahead.dwr.WebContext;
import uk.ltd.getahead.dwr.WebContextFactory;

/**
 * @todo Class para controle de comandos com tratamento de exceção
 */
public class DWRController implements Serializable{
	/**
	 * Keys read from the request map, some also used as session attribute names. "commandCache"
	 * serves both as an acao value that asks for a replay and as the session key where the last
	 * result is kept.
	 */
	public static interface NomePropriedades extends Serializable{
		public static final String ACAO = "acao";
		public static final String ID_TELA = "idTela";
		public static final String ID_DS = "nroDs";
		public static final String ID_COMMAND_CACHE = "commandCache";
		public static final String ID_EMPILHA_RETORNO_COMMAND = "empilhar";
		public static final String ID_PILHA_RETORNO_COMMAND = "stackCommand";
		public static final String ID_PRIMARYKEY = "primaryKey";
		public static final String DATA_WRAPPER = "dataWrapper";
		public static final String DATA_WRAPPER_SEM_CAMPO = "dataWrapperSemCampo";
		public static final String RENDER_FILTER = "RENDERFILTER";
		public static final String ID_POPULATE_CONDICIONAIS = "condicionais";
	}

    /**
     * Returns true only when "empilhar" is exactly the string "true". In that case a non-empty
     * idTela is required, because the result will be pushed under that screen id; without one an
     * Exception is thrown, which execute turns into an error map.
     */
    public static boolean isEmpilhaCommandRet(Map dados) throws Exception{
        String empilha = (String) dados.get(NomePropriedades.ID_EMPILHA_RETORNO_COMMAND);
    	if(empilha != null && "true".equals(empilha)){
    		//verificar ID da tela
    		String idTela = (String) dados.get(NomePropriedades.ID_TELA);
    		if(idTela == null || idTela.length() == 0)
    			throw new Exception("Comando não pode ser cacheado, pois o ID da tela não foi informado.");
    		else
    			return true;
    	}
    	return false;
    }

    public static void addRetornoMap(final Map retornoDwr, AbstractCommandResponse commandResponseImpl) {
    	CommandViewFactory.addForward(retornoDwr, commandResponseImpl.getForward());
		// A redirect is added only when the response is not a forward, while forward, messages and
		// data are always copied.
		if ( !commandResponseImpl.isForward()  ) {
			CommandViewFactory.addRedirect(retornoDwr, commandResponseImpl.getRedirect());	
		}
		CommandViewFactory.addMessages(retornoDwr, commandResponseImpl);
    	CommandViewFactory.addData(retornoDwr, commandResponseImpl);
    }
        
    public static Map buildRetornoPopulate(final Map dadosForm) {
    	return buildRetornoPopulate(dadosForm, "populate");
    }
    
    /**
     * Constroi o map de retorno de um populate.
     * @param dadosForm
     * @param idPopulate
     * @return
     */
    public static Map buildRetornoPopulate(final Map dadosForm, String idPopulate) {
    	// Null or empty input yields null, not an empty map. Keys are dropped and only the values
    	// are kept, e.g. {a: bean1} with "populate" gives {"populate": [bean1]}. The first value
    	// that is not a ComponenteViewBean aborts the whole build.
    	if(null != dadosForm && !dadosForm.isEmpty()){
    		Collection dadosRet = new ArrayList();
    		for(Iterator iter = dadosForm.entrySet().iterator(); iter.hasNext(); ){
    			Map.Entry element = (Map.Entry) iter.next();
                if(!(element.getValue() instanceof ComponenteViewBean)){
                    throw new IllegalArgumentException("dado de populate inválido");
                }
                dadosRet.add(element.getValue());
    		}
            Map retorno = new HashMap();
    		retorno.put(idPopulate, dadosRet);
    		return retorno;
    	}
    	return null;	    	
    }
	
    /**
     * Controle de post para inicio de comandos, processamento de ajax chamando por metodos javascript do dwr.
     * 
     * @param dados
     * @return Map
     * @todo Post for controle de command
     */
    public Map execute(Map dados){
    	// Runs outside the try, so a failure while binding the context reaches the DWR caller
    	// instead of becoming an error map. Pending command returns are cleared first so that
    	// addCommandInList merges only what this call registers.
    	WebContext webContext = setThreadLocalContext();
    	DWFCommandReturn.clearCommands();
        DynamicLog.getLog().info("path: " + webContext.getHttpServletRequest().getServletPath() +" dwrPath: "+webContext.getHttpServletRequest().getPathInfo());
    	Map ret = new HashMap();
        DynamicLog.getLog().info("dados recebidos: " + dados);
    	boolean empilhaCommandRet = false;
    	try{    
    		// This is called inside the try block, so a non-numeric idTela becomes an error map.
    		BigDecimal idTela = getIdTelaRequest( dados );
    		empilhaCommandRet = isEmpilhaCommandRet(dados);
    		// Guarantees an acao key before buildCommand routes on its value. It runs after the
    		// idTela and empilhar checks, so those errors are reported first.
    		validaPost(dados);		
    		long ini = System.currentTimeMillis();
    		ret = buildCommand(webContext, dados);
            DynamicLog.getLog().info("fim do comando: " + (System.currentTimeMillis() - ini));
    		// Echoes the parsed id back as canonical text, e.g. "0012" becomes "12".
    		if(idTela != null){
    			ret.put(NomePropriedades.ID_TELA, idTela.toString());
    		}
    		// Every result that reaches here, including replays and validation error maps, becomes
    		// the new "last result". A commandCache call therefore stores again what it just read
    		// and removed.
    		cacheCommandRet(ret);
            DynamicLog.getLog().info("empilhar: "+empilhaCommandRet);
    		// Pushed only after caching; idTela is non-null here because isEmpilhaCommandRet
    		// demanded it.
    		if(empilhaCommandRet){
    			putCommandRetSession(ret, idTela);
    		}
    		addCommandInList(ret);
    	}catch (Exception e) {
    		e.printStackTrace();
    		// If the failure happened before buildCommand returned, ret is still the fresh empty
    		// map. Later failures add the error into the command's own result.
    		CommandViewFactory.buildError(ret, ExceptionNavigator.getLastNotEmptyMessage(e));
    	}

        DynamicLog.getLog().info("retorno keys: " + ret.keySet());
        DynamicLog.getLog().info("retorno: " + ret.toString());
    	return ret;
    }
    
	/**
	 * Must run before anything that reads the session or request through ThreadLocalWrapper, such
	 * as putCommandRetSession.
	 */
	public static WebContext setThreadLocalContext() {
		WebContext webContext = WebContextFactory.get();
    	ThreadLocalWrapper.setRequest(webContext.getHttpServletRequest());
    	ThreadLocalWrapper.setResponse(webContext.getHttpServletResponse());
    	ThreadLocalWrapper.setServletContext(webContext.getServletContext());
		return webContext;
	}

    /**
     * Adiciona comando indicado na lista de comandos.
     * 
     * @param ret
     */
	private void addCommandInList(Map ret) {
		
		Map commandRet = DWFCommandReturn.getCommandReturn();
		// Extra returns collected during the command are merged over ret, so same-named keys are
		// replaced. The list is then cleared so the entries do not reach a later call.
		if(commandRet.size() > 0 ){
			ret.putAll(commandRet);
            DynamicLog.getLog().info("comando na lista: " + commandRet.keySet());
			DWFCommandReturn.clearCommands();
		}
	}

    /**
     * Empilha o retorno do comando no cache da sessão.
     * @param ret
     * @param idTela
     */
	public static void putCommandRetSession(Map ret, BigDecimal idTela) {
		// The stack lives in the session obtained through ThreadLocalWrapper, so
		// setThreadLocalContext must already have run.
		CacheCommandReturn cacheCommandReturn = CacheCommandReturn.getSessionInstance( ThreadLocalWrapper.getSession() );
		cacheCommandReturn.push(ret, idTela);
	}
	
    /**
     * Executa um comando para teste e retorna o resultado como texto.
     * @param idComand
     * @param idTela
     * @param params id=1, id2=2
     * @return
     */
    public String testeCmm(String idComand, String idTela, String params) {
    	Map data = new HashMap();
		if(StringUtils.getEmptyAsNull(idTela) == null || StringUtils.getEmptyAsNull(idTela) == null)
			throw new IllegalArgumentException("idTela de ser informado");
		
		if(StringUtils.getEmptyAsNull(idComand) == null)
			throw new IllegalArgumentException("comando de ser informado");
		
		// Pairs are split on commas, then on "=". Tokens are not trimmed, so "id=1, id2=2" yields
		// keys "id" and " id2". A token without exactly one "=" stores its first part with a null
		// value, e.g. "flag" gives flag=null and "a=b=c" gives a=null.
		if(StringUtils.getEmptyAsNull(params) != null){
			StringTokenizer token = new StringTokenizer(params, ",");
			while(token.hasMoreElements()){
				String nomeEvalor = (String) token.nextElement();
				String[] separados = nomeEvalor.split("=");
				if(separados.length == 2)
					data.put(separados[0], separados[1]);
				else
					data.put(separados[0], null);
			}
		}
		// Set after the parsed params, so these override any acao or idTela given in params.
		data.put(NomePropriedades.ACAO, idComand);
		data.put(NomePropriedades.ID_TELA, idTela);
        Map ret = execute(data);
        // URLDecoder throws IllegalArgumentException on a malformed "%" sequence; the undecoded
        // text is returned instead.
        try {
            return urlDecoder(ret.toString());
        } catch (IllegalArgumentException e) {
            return ret.toString();
        }
    }
    
    public static String urlDecoder(String url){
    	String ret = null;
    	// Null gives null; an unsupported encoding gives "".
    	if(url == null)
    		return null;
		try {
			ret = URLDecoder.decode(url,"ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}    		
		return ret;
    }
    
    public static String urlEncoder(String url){
    	String ret = null;
    	if(url == null)
    		return null;
		try {
			ret = URLEncoder.encode(url, "ISO-8859-1");
			// URLEncoder turns spaces into "+", which is replaced by "%20", e.g. "a b" becomes
			// "a%20b". A literal "+" in the input was already encoded as "%2B", so it is
			// unaffected.
			ret = ret.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		return ret;
    }
    
    /**
     * Validar e popular dataWrapper
     * @param dados
     * @return
     */
	private DataWrapper getDataWrapper(Map dados, boolean processaCamposSemControle) {
		FormManagerImpl formManagerImpl = null;
		DataWrapper dataWrapper = new DataWrapper();		
    	// idTela is saved first and put back after processPopulate, so the routing and stacking
    	// steps still find the original value. Exceptions are only printed; if processPopulate
    	// throws, the fresh empty DataWrapper is returned.
    	String idTela = (String) dados.get(NomePropriedades.ID_TELA);
        try {
            formManagerImpl = FormManagerImpl.getInstance();
            if(processaCamposSemControle){
            	dataWrapper = formManagerImpl.processPopulate(dados, false, true);
            }
            else{
            	dataWrapper = formManagerImpl.processPopulate(dados);	            	
            }
			dados.put(NomePropriedades.ID_TELA, idTela);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataWrapper;
	}

    private boolean isGetLastCommandRet(Map dados){
        String acao = (String)dados.get(NomePropriedades.ACAO);
    	// An acao of "commandCache" replays the last cached result instead of running a command.
    	if(acao.equals(NomePropriedades.ID_COMMAND_CACHE))//getLastCommandRet
    		return true;
    	return false;
    }
    
    private boolean isGetReturnCommandStack(Map dados){
        String acao = (String)dados.get(NomePropriedades.ACAO);
    	// An acao of "stackCommand" pops the result stored for the screen.
    	if(acao.equals(NomePropriedades.ID_PILHA_RETORNO_COMMAND))//getReturnCommandStack
    		return true;
    	return false;    	
    }

    private BigDecimal getIdTelaRequest(Map dados){
        String sIdTela = (String)dados.get(NomePropriedades.ID_TELA);
    	// Missing or empty gives null. A non-numeric value throws NumberFormatException, which
    	// execute catches.
    	if(sIdTela != null && sIdTela.length() > 0)
    		return new BigDecimal(sIdTela);
    	return null;
    }

    private Map getLastRetCommand(){
        HttpSession session =  WebContextFactory.get().getSession();
        // The result is read and then removed, so it is null if nothing was cached. execute
        // re-caches whatever is returned.
        Map ret = (Map)session.getAttribute(NomePropriedades.ID_COMMAND_CACHE);
    	session.removeAttribute(NomePropriedades.ID_COMMAND_CACHE);//remove cahce
    	return ret;
    }
    
	/**
	 * Desempilha o retorno de comando guardado na sessão para a tela.
	 * @param sIdTela
	 * @return
	 */
    private Map getReturnCommandStackSession(Object sIdTela){
    	// The screen id arrives as a string from the request map and must be numeric to key the
    	// stack.
    	BigDecimal idTela = new BigDecimal((String)sIdTela);
        HttpSession session =  WebContextFactory.get().getSession();
    	CacheCommandReturn commandReturn = CacheCommandReturn.getSessionInstance( session );
    	return commandReturn.pop(idTela);
    }

    /**
     * Cria tela de erro caso não exista comando anterior em cache, senão retornar o comando deste cache
     * Recupera comando anterior executado do cache.
     * 
     * @param webContext
     * @param dados
     * @return
     * @throws CommandException 
     */
	private Map buildCommand(WebContext webContext, Map dados) throws CommandException {
		Map retornoDwr = new HashMap();
		// Routes on acao: replay, stack pop, or a normal command. A replay with nothing cached
		// yields an error map instead of null.
		if(isGetLastCommandRet(dados)){
			retornoDwr = getLastRetCommand();
			if(retornoDwr == null){
				retornoDwr = new HashMap();
				CommandViewFactory.buildError(retornoDwr, "Nenhum comando foi executado anteriormente.");
			}
		}
		else if(isGetReturnCommandStack(dados)){
			retornoDwr = getReturnCommandStackSession(dados.get(NomePropriedades.ID_TELA));
		}
		else{
			retornoDwr = executeCommand(dados, webContext);
		}
		return retornoDwr;
	}

    /**
     * @param ret
     */
	private void cacheCommandRet(Map ret) {
		HttpSession session =  WebContextFactory.get().getSession();
		// Overwrites any previous result; only one last result is kept per session.
		session.setAttribute(NomePropriedades.ID_COMMAND_CACHE, ret);
	}
	
	/**
	 * Executa comando solicitado pela tela
	 * 
	 * @param dados
	 * @param webContext
	 * @return
	 * @throws CommandException
	 */
	private Map executeCommand(Map dados, WebContext webContext) throws CommandException{		
		Map retornoDwr = new HashMap();
		// The first pass validates controlled fields and stores the wrapper in dados before the
		// second pass, which also processes fields without control. If either pass reports errors,
		// only the validation error map with "erroValidacao" is returned and the command is not
		// run.
		DataWrapper dataWrapper = getDataWrapper(dados, false);
		if(dataWrapper.isError()){
			CommandViewFactory.buildError(retornoDwr, "Validação de dados");
			retornoDwr.put("erroValidacao", dataWrapper.getCollectionErrors());
			return retornoDwr;//a qui retorna sem executar o comando que vai tentar persistir no dados
		} 
		else{
			dados.put(NomePropriedades.DATA_WRAPPER, dataWrapper);		
		}
		dataWrapper = getDataWrapper(dados, true);
		if(dataWrapper.isError()){
			CommandViewFactory.buildError(retornoDwr, "Validação de dados");
			retornoDwr.put("erroValidacao", dataWrapper.getCollectionErrors());
			return retornoDwr;//a qui retorna sem executar o comando que vai tentar persistir no dados
		}
		dados.put(NomePropriedades.DATA_WRAPPER_SEM_CAMPO, dataWrapper);
				
		// The command receives the full dados map, including both wrappers, plus a context built
		// from the current request, response and servlet context.
		CommandManager commandManager = CommandManagerImpl.getCommandManager(webContext.getServletContext());
		CommandContext commandContext = new CommandContextImpl(webContext.getHttpServletRequest(),
                											webContext.getHttpServletResponse(),
                											webContext.getServletContext());
		long ini = System.currentTimeMillis();
        String acao = (String)dados.get(NomePropriedades.ACAO);
        AbstractCommandResponse commandResponseImpl = commandManager.executeCommand( acao , dados, commandContext);
        DynamicLog.getLog().info("tempo: "+(System.currentTimeMillis() - ini));
        addRetornoMap(retornoDwr, commandResponseImpl);		
		return retornoDwr;
	}

    /**
     * Valida conteudo recebido, se o parâmetro de ação foi informado.
     * 
     * @param parametros
     */
	private void validaPost(Map parametros) throws IllegalArgumentException{
		// Only the presence of the key is checked; a key mapped to null passes.
		if (!parametros.containsKey(NomePropriedades.ACAO)) {
			throw new IllegalArgumentException("Parâmetro de ação não informado.");
		}
	}
}
