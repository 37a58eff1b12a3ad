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
 * 
 * Classe de dispach para execução de comandos
 * 
 */
public class DWRController implements Serializable {

	/**
	 * Keys read from the request map and written to the return map.
	 */
	public interface NomePropriedades extends Serializable {

		public String ACAO = "acao";
		
		public String ID_TELA = "idTela";
		
		public String ID_DS = "nroDs";
		
		//Id para recuperar a última requisição executada.
		public String ID_COMMAND_CACHE = "commandCache";
		
		/**
		 * A value of exactly "true" makes execute push the return onto the screen's stack in the
		 * session.
		 */
		public String ID_EMPILHA_RETORNO_COMMAND = "empilhar";
		
		public String ID_PILHA_RETORNO_COMMAND = "stackCommand";

		public String ID_PRIMARYKEY = "primaryKey";
		
		public String DATA_WRAPPER = "dataWrapper";
		
		public String DATA_WRAPPER_SEM_CAMPO = "dataWrapperSemCampo";
		
		public String RENDER_FILTER = "RENDERFILTER";
		
		public String ID_POPULATE_CONDICIONAIS = "condicionais";
		
	}
	
	
	/**
	 * Verifica se o retorno de uma execução de comando deve armazenado na sessão, para permitir que aplicação, recupere os 
	 * últimos retornos de comandos.
	 * 
	 * @param dados
	 * 
	 * @return
	 * 		true se for necessário, false caso contrário.
	 * @throws Exception 
	 */
	public static boolean isEmpilhaCommandRet( Map dados ) throws Exception {
		String empilha = (String) dados.get( NomePropriedades.ID_EMPILHA_RETORNO_COMMAND );
		// Asking to stack without an idTela is rejected. This check runs in execute before the
		// command, so the command is never run in that case.
		if ( empilha != null && "true".equals(empilha) ) {
			String idTela = (String) dados.get( NomePropriedades.ID_TELA );
			if ( idTela == null || idTela.length() == 0 ) {
				throw new Exception( "Comando não pode ser cacheado, pois o ID da tela não foi informado." );
			}
			return true;
		}
		return false;
	}
	
	public static void addRetornoMap( Map retornoDwr, AbstractCommandResponse commandResponseImpl ) {
		CommandViewFactory.addForward( retornoDwr, commandResponseImpl.getForward() );
		// A redirect is added only when the response is not a forward.
		if ( !commandResponseImpl.isForward() ) {
			CommandViewFactory.addRedirect( retornoDwr, commandResponseImpl.getRedirect() );
		}
		CommandViewFactory.addMessages( retornoDwr, commandResponseImpl );
		CommandViewFactory.addData( retornoDwr, commandResponseImpl );
	}
	
	
	public static Map buildRetornoPopulate(Map dadosForm) {
		return buildRetornoPopulate(dadosForm, "populate" );
	}
	
	
	/**
	 * Recebe uma lista de campos de uma popup para ser populado ou executado algum javaScript () na tela
	 * 
	 */
	public static Map buildRetornoPopulate(Map dadosForm, String idPopulate) {
		// Null or empty input gives null, not an empty map.
		if ( dadosForm == null || dadosForm.isEmpty() ) return null;
		Collection dadosRet = new ArrayList();
		Iterator iter = dadosForm.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry element = (Map.Entry) iter.next();
			// Every value must be a ComponenteViewBean, and one bad value rejects the whole map.
			// Keys are dropped; only the values go under idPopulate.
			if ( !(element.getValue() instanceof ComponenteViewBean) ) {
				throw new IllegalArgumentException("dado de populate inválido");
			}
			dadosRet.add( element.getValue() );
		}
		Map retorno = new HashMap();
		retorno.put( idPopulate, dadosRet );
		return retorno;
	}
	
	/**
	 * Trata o envio de uma data de requisição para o framework e decide qual componente
	 * deve ser processado
	 * 
	 * @param dados
	 *            dados recebidos do post
	 * 
	 * @return MAP -> seu conteúdo tem informações da tela para ser atualizada, ou o erro ocorrido no processamento.
	 * 
	 * @throws NumberFormatException
	 */
	public Map execute(Map dados) {
		// Thread locals are set first so code reached by the command sees this request.
		// clearCommands drops commands left on this thread by an earlier request.
		WebContext webContext = DWRController.setThreadLocalContext();
		DWFCommandReturn.clearCommands();
		DynamicLog.getLog().info("path: " + webContext.getHttpServletRequest().getServletPath() 
				+ " dwrPath: " + webContext.getHttpServletRequest().getPathInfo());
		Map ret = new HashMap();
		DynamicLog.getLog().info("dados recebidos: " + dados);
		// This runs outside the try. A non-numeric idTela throws NumberFormatException out of
		// execute instead of becoming an error return.
		BigDecimal idTela = getIdTelaRequest(dados);
		boolean empilhaCommandRet = false;
		try {
			empilhaCommandRet = isEmpilhaCommandRet(dados);
			validaPost(dados);
			long ini = System.currentTimeMillis();
			ret = buildCommand(webContext, dados);
			DynamicLog.getLog().info("fim do comando: " + (System.currentTimeMillis() - ini) );
			if ( idTela != null ) {
				ret.put( NomePropriedades.ID_TELA, idTela.toString() );
			}
			// The session keeps this same map object, so entries merged later by addCommandInList
			// also show in it. The pushed copy is taken first and lacks them.
			cacheCommandRet(ret);
			DynamicLog.getLog().info("empilhar: " + empilhaCommandRet);
			if ( empilhaCommandRet ) {
				DWRController.putCommandRetSession(ret, idTela);
			}
			addCommandInList(ret);
		} catch (Exception e) {
			// Failures become an error entry in ret. If the failure comes after buildCommand, ret
			// may already hold command data.
			e.printStackTrace();
			CommandViewFactory.buildError(ret, ExceptionNavigator.getLastNotEmptyMessage(e));
		}
		DynamicLog.getLog().info("retorno keys: " + ret.keySet());
		DynamicLog.getLog().info("retorno: " + ret.toString());
		return ret;
	}
	
	/**
	 * 
	 * Obtem o contexto dwr da thread atual e injeta no ThreadLoaclWrapper
	 * 
	 * @return
	 */
	public static WebContext setThreadLocalContext() {
		// Works only on a thread serving a DWR call, since the context comes from the current
		// call.
		WebContext webContext = WebContextFactory.get();
		ThreadLocalWrapper.setRequest(webContext.getHttpServletRequest());
		ThreadLocalWrapper.setResponse(webContext.getHttpServletResponse());
		ThreadLocalWrapper.setServletContext(webContext.getServletContext());
		return webContext;
	}
	
	private void addCommandInList(Map ret) {
		Map commandRet = DWFCommandReturn.getCommandReturn();
		// Queued commands are merged and then cleared, so each is returned once.
		if ( commandRet.size() > 0 ) {
			ret.putAll(commandRet);
			DynamicLog.getLog().info("comando na lista: " + commandRet.keySet() );
			DWFCommandReturn.clearCommands();
		}
	}
	
	public static void putCommandRetSession(Map ret, BigDecimal idTela) {
		CacheCommandReturn cacheCommandReturn = CacheCommandReturn.getSessionInstance(ThreadLocalWrapper.getSession());
		cacheCommandReturn.push(ret, idTela);
	}
	
	/**
	 * Executa um comando informado diretamente.
	 * 
	 * Os campos deverão ser recebidos desta forma: "campo1=valor1, ...".
	 * 
	 * @param idComand comando a ser executado
	 * 
	 * @param idTela código da tela
	 * 
	 * @param params campos de parâmetro do comando.
	 * 
	 * @return
	 */
	public String testeCmm(String idComand, String idTela, String params) {
		Map data = new HashMap();
		
		if ( StringUtils.getEmptyAsNull(idTela) == null ) {
			throw new IllegalArgumentException( "idTela de ser informado" );
		}
		
		if ( StringUtils.getEmptyAsNull(idComand) == null ) {
			throw new IllegalArgumentException( "comando de ser informado" );
		}
		
		// Tokens are not trimmed, and a part without exactly one "=" gets a null value. Example:
		// "x=1, y,a=b=c" gives {"x":"1", " y":null, "a":null}.
		if ( StringUtils.getEmptyAsNull(params) != null ) {
			StringTokenizer token = new StringTokenizer( params, ",");
			while ( token.hasMoreElements() ) {
				String nomeEvalor = (String) token.nextElement();
				String[] separados = nomeEvalor.split( "=" );
				if ( separados.length == 2 ) {
					data.put( separados[0], separados[1] );
				} else {
					data.put( separados[0], null );
				}
			}
		}
		
		// Put after the params, so they override any same-named param.
		data.put( NomePropriedades.ACAO, idComand );
		data.put( NomePropriedades.ID_TELA, idTela );
		
		Map ret = this.execute( data );
		
		// The whole map's toString is decoded as ISO-8859-1.
		try {
			return urlDecoder( ret.toString() );
		} catch (IllegalArgumentException e) {
			return ret.toString();
		}
	}
	
	public static String urlDecoder(String url) {
		if ( url == null ) return null;
		try {
			return URLDecoder.decode( url, "ISO-8859-1" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if the encoding is unsupported. Java requires ISO-8859-1 support.
		return "";
	}
	
	public static String urlEncoder(String url) {
		String ret = null;
		if ( url == null ) return null;
		try {
			ret = URLEncoder.encode( url, "ISO-8859-1" );
			// URLEncoder turns spaces into "+". Example: "a b" becomes "a%20b".
			ret = ret.replaceAll("\\+", "%20");
			return ret;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * If processPopulate throws, the error is printed, idTela is not restored, and a new
	 * DataWrapper is returned.
	 */
	private DataWrapper getDataWrapper(Map dados, boolean processaCamposSemControle) {
		FormManagerImpl formManagerImpl = null;
		DataWrapper dataWrapper = new DataWrapper();
		String idTela = (String) dados.get( NomePropriedades.ID_TELA );
		try {
			formManagerImpl = FormManagerImpl.getInstance();
			if ( processaCamposSemControle ) {
				dataWrapper = formManagerImpl.processPopulate( dados, false, true  );
			} else {
				dataWrapper = formManagerImpl.processPopulate( dados );
			}
			// restaura o id da tela original após o processamento dos campos.
			dados.put( NomePropriedades.ID_TELA, idTela);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataWrapper;
	}
	
	
	/**
	 * Verifica se é para recuperar o último comando executado na sessão.
	 * 
	 * @param dados parâmetros recebidos
	 * 
	 * @return true se a ação é pegar algum comando armazenado na sessão, false caso contrário
	 */
	private boolean isGetLastCommandRet(Map dados) {
		String acao = (String) dados.get( NomePropriedades.ACAO );
		// Relies on validaPost having run. A null ACAO value still fails here.
		if ( acao.equals(NomePropriedades.ID_COMMAND_CACHE) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Verifica se é para recuperar algum comando anterior da pilha.
	 * 
	 * @param dados
	 * 
	 * @return
	 */
	private boolean isGetReturnCommandStack(Map dados) {
		String acao = (String) dados.get( NomePropriedades.ACAO );
		if ( acao.equals(NomePropriedades.ID_PILHA_RETORNO_COMMAND) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Obtém o identificador de uma tela a partir da requisição do usuário.
	 * 
	 * @param dados
	 * 
	 * @return
	 */
	private BigDecimal getIdTelaRequest(Map dados) {
		String sIdTela = (String) dados.get( NomePropriedades.ID_TELA );
		if ( sIdTela != null && sIdTela.length() > 0 ) {
			return new BigDecimal(sIdTela);
		}
		return null;
	}
	
	/**
	 * Obtém o último comando armazenado na sessão.
	 * 
	 * @return último comando executado, ou null se não foi armazenado.
	 */
	private Map getLastRetCommand() {
		// The value is removed here, but execute caches whatever buildCommand returns. So this
		// value, or the error map built when it is null, goes straight back into the session.
		HttpSession session = WebContextFactory.get().getSession();
		Map ret = (Map) session.getAttribute( NomePropriedades.ID_COMMAND_CACHE );
		session.removeAttribute( NomePropriedades.ID_COMMAND_CACHE );
		return ret;
	}
	
	/**
	 * Recupera um comando armazenado na pilha de comando da sessão 
	 * 
	 * @param sIdTela identificador da tela
	 * @return comando armazenado
	 */
	private Map getReturnCommandStackSession( Object sIdTela ) {
		// The screen id must arrive as a numeric String.
		BigDecimal idTela = new BigDecimal( (String) sIdTela );
		HttpSession session = WebContextFactory.get().getSession();
		CacheCommandReturn cacheCommandReturn = CacheCommandReturn.getSessionInstance(session);
		return cacheCommandReturn.pop( idTela );
	}
	
	/**
	 * Obtém o resultado de um comando.
	 * 
	 * @param webContext
	 * @param dados
	 * 
	 * @return
	 * 
	 * @throws CommandException
	 */
	private Map buildCommand(WebContext webContext, Map dados) throws CommandException {
		Map retornoDwr = new HashMap();
		// Dispatches one of three paths: replay the last return, pop the screen's stack, or run
		// the command.
		if ( isGetLastCommandRet(dados) ) {
			retornoDwr = getLastRetCommand();
			if ( retornoDwr == null ) {
				retornoDwr = new HashMap();
				CommandViewFactory.buildError( retornoDwr, "Nenhum comando foi executado anteriormente." );
			}
		} else if ( isGetReturnCommandStack(dados) ) {
			retornoDwr = getReturnCommandStackSession( dados.get(NomePropriedades.ID_TELA) );
		} else {
			retornoDwr = executeCommand(dados, webContext);
		}
		return retornoDwr;
	}
	
	private void cacheCommandRet(Map ret) {
		HttpSession session = WebContextFactory.get().getSession();
		session.setAttribute( NomePropriedades.ID_COMMAND_CACHE, ret );
	}
	
	/**
	 * Executa o comando do usuário.
	 * 
	 * @param dados dados passados pela requisição
	 * @param webContext context dwr
	 * @return resultado do comando
	 * @throws CommandException
	 */
	private Map executeCommand(Map dados, WebContext webContext) throws CommandException {
		Map retornoDwr = new HashMap();
		// Two populate passes run. The first skips fields without control, and the second includes
		// them and already sees DATA_WRAPPER in dados. A validation error in either pass returns
		// "Validação de dados" with erroValidacao, and the command does not run.
		DataWrapper dataWrapper = getDataWrapper(dados, false );
		if (dataWrapper.isError()) {
			CommandViewFactory.buildError(retornoDwr, "Validação de dados");
			retornoDwr.put("erroValidacao", dataWrapper.getCollectionErrors());
			return retornoDwr;
		} 						
		dados.put( NomePropriedades.DATA_WRAPPER, dataWrapper );
		
		dataWrapper = getDataWrapper( dados, true );
		if (dataWrapper.isError()) {
			CommandViewFactory.buildError(retornoDwr, "Validação de dados");
			retornoDwr.put("erroValidacao", dataWrapper.getCollectionErrors());
			return retornoDwr;
		} 
		dados.put( NomePropriedades.DATA_WRAPPER_SEM_CAMPO, dataWrapper );
		//Processa o comando para gravação
		CommandManager commandManager = CommandManagerImpl.getCommandManager(webContext.getServletContext());
		CommandContext commandContext = new CommandContextImpl(webContext.getHttpServletRequest(), webContext.getHttpServletResponse(), webContext.getServletContext());
		long ini = System.currentTimeMillis();
		String acao = (String) dados.get(NomePropriedades.ACAO);
		AbstractCommandResponse commandResponseImpl = commandManager.executeCommand(acao, dados, commandContext);
		DynamicLog.getLog().info("tempo: " + (System.currentTimeMillis() - ini) );
		
		
		//Adiciona as mensagens de resposta
		DWRController.addRetornoMap( retornoDwr, commandResponseImpl );
		return retornoDwr;
	}
	
	private void validaPost(Map parametros) throws IllegalArgumentException {
		// Only checks that the key exists. Its value may still be null.
		if (!parametros.containsKey(NomePropriedades.ACAO)) {
			throw new IllegalArgumentException("Parâmetro de ação não informado.");
		}
	}

}
