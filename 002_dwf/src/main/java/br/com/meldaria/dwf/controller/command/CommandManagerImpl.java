package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.controller.BshFacade;
import br.com.meldaria.dwf.controller.BshFacadeImpl;
import br.com.meldaria.dwf.controller.CommandBshBean;
import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.converter.ConverterException;
import br.com.meldaria.dwf.controller.converter.NumberConverter;
import br.com.meldaria.dwf.controller.converter.TimestampConverter;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.PopulateVO;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.view.command.StatusForm;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.ScriptVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Gerenciador de comandos.
 * 
 * @see #executeCommand(String, Map, CommandContext)
 */
public class CommandManagerImpl implements CommandManager {

	/**
	 * Set only by initListener during load. While null, executeCommand skips every manager hook.
	 */
	private CommandManagerListener commandManagerListener;
	
	// Cache de CommandListener instanciados
	private Map commandListenerCache;

	// Map com os comandos do mdulo
	private Map commands = new HashMap();

	// Armazena nome da classe do listener do CommandManager
	private String nameClassListener;

	// Nome do contexto web referente ao mdulo
	private String contextName;
	
	/**
	 * Values of the "tipCmdo" entry in the command data. Only "BS" runs a script; any other value,
	 * or none, runs a command declared in commands.xml.
	 */
	public static final String TIPO_COMANDO_JAVA = "JV";
	public static final String TIPO_COMANDO_BSH = "BS";

	/**
	 * Cria a instncia do gerenciador de comandos.
	 * 
	 * @param contextName
	 *            Nome do contexto
	 */
	public CommandManagerImpl(String contextName) {
		// Keyed by listener class name, so every screen naming the same class shares one instance.
		commandListenerCache = new HashMap();
		this.contextName = contextName;
	}

	/**
	 * Obtem o gerenciador de comandos do ServletContext.
	 * 
	 * @param context
	 *            ServletContext
	 * @return Instncia CommandManager
	 * @throws CommandException
	 *             Exceo na obteno do gerenciador
	 */
	public static CommandManager getCommandManager(ServletContext context) throws CommandException {
		// Callers never receive null: a missing "CommandManager" attribute becomes a
		// CommandException.
		CommandManager commandManager = null;
		try {
			// obtm o gerenciador de comandos no cache do sistema
			commandManager = (CommandManager) context.getAttribute("CommandManager");
		} catch (Exception e) {
			throw new CommandException("Erro obtendo gerenciador de comandos do cache.");
		}
		if (commandManager == null) {
			throw new CommandException("CommandManager n\u00e3o instanciado.");
		}

		return commandManager;
	}

	/**
	 * Processa a execuo de um comando.
	 * 
	 * @param commandId
	 *            Identificador do comando a ser executado
	 * @param data
	 *            Dados para execuo do comando
	 * @param ctx
	 *            Contexto do comando
	 * @return Resposta do comando
	 * @throws CommandException
	 *             Exceo ocorrida na execuo
	 */
	public AbstractCommandResponse executeCommand(String commandId, Map data, CommandContext ctx) throws CommandException {
		
		// Exterioriza o comando para o listener do manager.
		if (this.commandManagerListener != null) {
			// A false answer stops the call here, before the screen listener is built or anything
			// runs. beforeExecute is reached only after true.
			if (!this.commandManagerListener.processCommand(ctx)) {
				throw new CommandException("Comando n\u00e3o pode ser processado.");
			} else {
				this.commandManagerListener.beforeExecute(ctx);
			}
		}

		// The screen listener is looked up on every call; its before and after run only when
		// canHandle accepts this command id.
		CommandListenerContext commandListenerContext = new CommandListenerContext(commandId, data, ctx);
		CommandListener commandListener = buildCommandListener(commandListenerContext);

		boolean isHandleCommandListener = false;

		if ((commandListener != null) && (commandListener.canHandle(commandListenerContext.getCommandId()))) {
			isHandleCommandListener = true;

			// Chama o CommandListener da tela
			commandListener.before(commandListenerContext);

		}

		// Chooses between a BeanShell script, read by command id, and a declared Command class.
		String tipoCommando = (String) data.get("tipCmdo");
		Command cmd = null;
		AbstractCommandResponse commandResponse = null;
		if (TIPO_COMANDO_BSH.equals(tipoCommando)) {
			commandResponse = buildAndExecuteBsh(commandId, data, ctx);
		} else {
			cmd = this.buildCommand(commandId, data);
			// buildCommand returns null when the bean has no class or instantiation failed.
			if (cmd == null) {
				throw new CommandException("Comando inv\u00e1lido.");
			}
			commandResponse = cmd.execute(ctx, data);
		}
		
		// Exterioriza o comando executado para o listener do manager.
		if (this.commandManagerListener != null) {
			// Runs only when execution did not throw; there is no finally block.
			this.commandManagerListener.afeterExecute(ctx);
		}

		// after receives the response already produced, so it can inspect or add to it.
		if ((commandListener != null) && (isHandleCommandListener)) {
			commandListenerContext.setResponse(commandResponse);

			// Chama o CommandListener da tela
			commandListener.after(commandListenerContext);
		}

		// Value 0 fills form and grid from the first grid row; 2 fills the grid only. Any other
		// value returns the response untouched.
		if ((ctx.getPopularCommand() == CommandContext.NAO_POPULA_NO_COMMAND) 
				|| (ctx.getPopularCommand() == CommandContext.NAO_POPULA_NO_COMMAND_CAMPOS)) {

			buildRetornoPopulate(ctx, data, commandResponse);
		}

		return commandResponse;
	}

	/**
	 * @see CommandManager#load(InputStream)
	 */
	public void load(InputStream in) throws CommandException {
		// The module's stream is parsed first and the defaults second. A default with the same id
		// replaces the module's entry. initListener uses the listener attribute of the last file
		// parsed.
		ClassLoader cl = this.getClass().getClassLoader();
		InputStream inComandosPadroes = cl.getResourceAsStream("br/com/meldaria/dwf/resources/commands.xml");

		try {
			// Preenche dados dos comandos declarados.
			parseCommandXml(in);

			// Lendo comandos padres.
			parseCommandXml(inComandosPadroes);

			// Inicializa o CommandManagerListener.
			initListener(this.nameClassListener);
		} catch (Exception e) {
			// Failures are only printed; load never throws. Commands parsed before the failure
			// stay registered and the listener stays unset.
			e.printStackTrace();
		} finally {
			closeStream(inComandosPadroes);
			closeStream(in);
		}
	}

	private static void closeStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Contrindo o comando BSH.
	 * 
	 * @param commandId
	 *            Essa informao dever ser no campo NOMEINST da tela.
	 * @param data
	 *            Dados que sero enviados.
	 * @param ctx
	 *            Contexto do comando.
	 * @return Response do Comando.
	 * @throws CommandException
	 *             Exeo ocorrida no momento da execuo.
	 */
	private AbstractCommandResponse buildAndExecuteBsh(String commandId, Map data, CommandContext ctx) throws CommandException {
		DWFUtilsFacade utilsFacade = null;
		ScriptVO scriptVO = null;
		BshFacade bshFacade = null;
		BigDecimal codigoTela = null;
		try {
			utilsFacade = Facade.getUtilsFacade();
			scriptVO = utilsFacade.getScript(commandId, TIPO_COMANDO_BSH);
			bshFacade = new BshFacadeImpl();
			// idTela must be a numeric String here. Anything else becomes a CommandException
			// before the script runs.
			codigoTela = new BigDecimal((String) data.get("idTela"));
		} catch (Exception e) {
			throw new CommandException(e);
		}
		
		Interpreter interpreter = new Interpreter();
		CommandResponseImpl resp = new CommandResponseImpl();

		try {
			interpreter.set("ctx_data", data);
			interpreter.set("ctx_scriptName", commandId);
			interpreter.set("ctx_ctx", ctx);
			interpreter.set("ctx_facade", bshFacade);
			interpreter.set("ctx_codigoTela", codigoTela);
			// The data map must carry a "dataWrapper"; each screen field is exposed to the script
			// as instance name, trimmed, plus "_" plus field name. For example "A " and "B" give
			// "A_B".
			DataWrapper dataw = (DataWrapper) data.get("dataWrapper");
			Iterator iter = dataw.getCamposTela().iterator();
			while (iter.hasNext()) {
				ValorCampoTela element = (ValorCampoTela) iter.next();
				String inst = element.getVo().getInstancia().getNome();
				String nomeCampo = element.getVo().getCampo().getNome();
				interpreter.set(inst.trim() + "_" + nomeCampo, element.getValue());
			}

			Object ret = interpreter.eval(scriptVO.getConteudo());

			// A DynamicVO result fills the form, a String becomes an info message, and a
			// CommandBshBean becomes data. Any other result, null included, gives an empty
			// response.
			if (ret instanceof DynamicVO) {
				FormManagerImpl formManagerImpl = bshFacade.getFormManager();
				Map dadosRetForm;
				if (ret instanceof PopulateVO) {
					dadosRetForm = formManagerImpl.processPopulateForm(codigoTela, (PopulateVO) ret);
				} else {
					dadosRetForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource((DynamicVO) ret));
				}

				dadosRetForm.remove(StatusForm.buildStatus(codigoTela));
				resp.addData(DWRController.buildRetornoPopulate(dadosRetForm));
			}
			// Se for String, retorna informao para o cliente.
			else if (ret instanceof String) {
				resp.addInfo((String) ret);
			}
			// Retorna o bean gerado pelo CommandBshBean.
			else if (ret instanceof CommandBshBean) {
				resp.addData(((CommandBshBean) ret).buildCommand());
			}

			return resp;
		} catch (TargetError te) {
			CommandException ce = new CommandException(te.getTarget().getMessage());
			ce.initCause(te.getTarget());
			throw ce;
		} catch (EvalError e) {
			CommandException ce = new CommandException("Erro na execu\u00e7\u00e3o do script");
			ce.initCause(e);
			throw ce;
		} catch (Exception e) {
			CommandException ce = new CommandException(e.getMessage());
			ce.initCause(e);
			throw ce;
		}
	}

	/**
	 * Cria o comando a ser executado. <br>
	 * 
	 * @param id
	 *            codigo do comando
	 * @param data
	 *            parametros do comando
	 * @return Command - comando a ser executado ou null caso falhe a criao da instncia
	 * @throws CommandException
	 *             Exoo ocorrida na criao do comando.
	 */
	private Command buildCommand(String id, Map data) throws CommandException {
		// obtm o comando do mapa de comandos
		CommandBean commandBean = (CommandBean) this.commands.get(id);

		// Local commands take precedence. Only when the id is absent here are public commands of
		// other contexts searched.
		if (commandBean == null) {
			// Procura o comando na lista de comandos pblicos.
			commandBean = PublicCommandList.getSingleton().getCommand(id);

			if (commandBean == null) {
				throw new CommandException("Comando n\u00e3o existe: \"" + id + "\"!");
			}
		}

		// instancia do comando (pode j ter sido criado antes)
		Command commandRet = commandBean.getInstanciaComando();

		// Runs on every call, even when the instance is cached, and rewrites converted values into
		// data before the command sees them.
		validateAndConvertParameter(data, commandBean.getParametros());

		// One instance is created per bean and reused by every later call, including calls from
		// other contexts when the command is public.
		if (commandRet == null) {
			String clazz = commandBean.getClasseComando();
			if (clazz == null) {
				return null;
			}
			try {
				Class classe = ClasspathUtils.getClassFromContextClassLoader(clazz);
				commandRet = (Command) classe.newInstance();

				// armazena instancia do comando criado
				commandBean.setInstanciaComando(commandRet);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return commandRet;
	}

	/**
	 * Obtm o CommandListener configurado na propriedade "listener" da tela.
	 * 
	 * @param commandListenerContext
	 *            Contexto do listener.
	 * @return CommandListener da tela ou null se no houver.
	 * @throws CommandException
	 *             Exceo ocorrida na criao do listener.
	 */
	private CommandListener buildCommandListener(CommandListenerContext commandListenerContext) throws CommandException {
		// Obtm o id da tela
		Object objTela = commandListenerContext.getDataCommand("idTela");
		String idTela = null;
		BigDecimal codigoTela = null;

		// Determina o id e cdigo da tela.
		if (objTela instanceof String) {
			idTela = (String) objTela;

			try {
				codigoTela = new BigDecimal(idTela);
			} catch (Exception e) {
				return null;
			}
		} else if (objTela instanceof BigDecimal) {
			idTela = objTela.toString();
			codigoTela = (BigDecimal) objTela;
		}

		CommandListener commandListener = null;

		try {
			// Obtm os dados da tela.
			ControleTelaVO controleTelaVO = null;

			try {
				// A failure loading the screen also means no listener.
				controleTelaVO = Facade.getTelaFacade(ThreadLocalWrapper.getSession()).getTela(codigoTela);
			} catch (Exception e) {
				return null;
			}

			// Obtm a propriedade referente ao CommandListener
			PropriedadeControleVO prop = controleTelaVO.getPropriedades("listener");

			if (prop != null) {
				// Obtm o nome da classe caso exista
				String nomeClasse = StringUtils.getEmptyAsNull(prop.getValor());

				if (nomeClasse != null) {
					// Obtm o CommandListener no cache
					synchronized (commandListenerCache) {
						commandListener = (CommandListener) commandListenerCache.get(nomeClasse);

						// Verifica se existe no cache
						if (commandListener == null) {
							// Cria a instncia do CommandListener
							Class classe = ClasspathUtils.getClassFromContextClassLoader(nomeClasse);
							commandListener = (CommandListener) classe.newInstance();
							commandListenerCache.put(nomeClasse, commandListener);
						}
					}
				}
			}

			// Reached only when the screen loaded, so later listener calls can rely on the code.
			commandListenerContext.setCodigoTela(codigoTela);

			return commandListener;
		} catch (Exception e) {
			CommandException ce = new CommandException(e.getMessage());
			ce.initCause(e);
			throw ce;
		}
	}

	/**
	 * Preenche o resultado do comando com os registros da grua.
	 * 
	 * @param ctx
	 *            Contexto do comando.
	 * @param data
	 *            Dados do comando, contendo o cdigo da tela.
	 * @param commandResponse
	 *            Resultado do comando.
	 * @throws CommandException
	 *             Exoo ocorrida ao povoar o resultado.
	 */
	private void buildRetornoPopulate(CommandContext ctx, Map data, AbstractCommandResponse commandResponse) throws CommandException {
		// obtm o id da tela
		Object objTela = data.get("idTela");
		String idTela = null;
		BigDecimal codigoTela = null;

		// Unlike the listener lookup, a non-numeric idTela is an error here.
		if (objTela instanceof String) {
			idTela = (String) objTela;

			try {
				codigoTela = new BigDecimal(idTela);
			} catch (Exception e) {
				throw new CommandException("Id de tela inv\u00e1lido ou n\u00e3o informado.");
			}
		} else if (objTela instanceof BigDecimal) {
			idTela = objTela.toString();
			codigoTela = (BigDecimal) objTela;
		}

		// A missing or negative screen code skips populating without error.
		if ((codigoTela != null) && (codigoTela.signum() != -1)) {
			TelaBean telaBean = null;

			try {
				telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);

				FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
				GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
				DynamicVO dynamicVO = null;
				TableData tableData = grid.getTableRender(codigoTela.toString()).getTableData();

				// With no rows the form is cleared, unless grid-only mode is set, and the grid is
				// rendered with a null VO.
				if (tableData.getData().size() <= 0) {
					// Limpa o formulrio caso o comando no tenha retornado nenhum registro
					if (ctx.getPopularCommand() != CommandContext.NAO_POPULA_NO_COMMAND_CAMPOS) {
						Map dataForm = formManagerImpl.buildCleanDataForm(codigoTela);
						commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
					}
					commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
					return;
				} else {
					// Only the first row is used; it becomes the screen's current VO below.
					dynamicVO = (DynamicVO) tableData.getRowByIndex(0);
				}
				
				// Seta o VO na propriedade referente ao VO da tela.
				telaBean.setDynamicVO(dynamicVO);

				Map dataForm = new HashMap();
				
				// Comando normal
				if (ctx.getPopularCommand() != CommandContext.NAO_POPULA_NO_COMMAND_CAMPOS) {
					dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
					commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
				}

				commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
			} catch (Exception e) {
				CommandException ce = new CommandException(e.getMessage());
				ce.initCause(e);
				throw ce;
			}
		}
	}

	/**
	 * Inicializa a classe listener do Command Manager.
	 * 
	 * @param classListener
	 * @throws Exception
	 */
	private void initListener(String classListener) throws Exception {
		// Null or empty means the manager runs without a listener.
		if ((classListener == null) || (classListener.length() == 0)) {
			// Nenhum listener foi definido
			return;
		}

		Class clazz = ClasspathUtils.getClassFromContextClassLoader(classListener);
		// The class must implement CommandManagerListener or this cast throws, aborting load.
		CommandManagerListener listener = (CommandManagerListener) clazz.newInstance();

		this.commandManagerListener = listener;
	}
	
	/**
	 * parse do commands.xml
	 * 
	 * @param in
	 *            InputStream referente ao arquivo commands.xml
	 * @throws JDOMException
	 * @throws IOException
	 */
	private void parseCommandXml(InputStream in) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		// Impede a resoluo de entidades externas
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document = builder.build(in);
		Element root = document.getRootElement();
		List listCommand = root.getChildren("command");
		// The root must carry a listener attribute; an empty value means no listener.
		this.nameClassListener = root.getAttribute("listener").getValue();

		Iterator it = listCommand.iterator();
		while (it.hasNext()) {
			Element com = (Element) it.next();
			List params = com.getChildren("parameter");

			String commandId = com.getAttribute("id").getValue();
			// Only "true", in any case, makes the command public; absent or other values keep it
			// local.
			boolean publicEscope = Boolean.valueOf(com.getAttributeValue("public")).booleanValue();
			String commandClass = com.getAttribute("class").getValue();

			CommandBean commandBean = new CommandBean(commandId, commandClass);
			commandBean.setOwnerContext(this.contextName);

			Iterator parIte = params.iterator();
			while (parIte.hasNext()) {
				Element param = (Element) parIte.next();
				String parameterName = param.getAttribute("name").getValue();
				Attribute verificaParametroRequerido = param.getAttribute("required");
				// A missing required attribute means optional; name and type must be present.
				String parameterRequired = (verificaParametroRequerido == null) ? "false" : verificaParametroRequerido.getValue();
				String parameterType = param.getAttribute("type").getValue();

				ParametroBean parBean = new ParametroBean(parameterName, parameterRequired, parameterType);

				// Define o convertor do parmetro.
				Attribute converterAttr = param.getAttribute("converter");

				if (converterAttr != null) {
					// The proxy defers loading the converter class until a value is first
					// converted.
					parBean.setConverter(new CommandParameterConverterProxy(converterAttr.getValue()));
				}

				commandBean.addParametro(parBean);
			}

			// A repeated id in the same file replaces the earlier entry.
			this.commands.put(commandId, commandBean);

			if (publicEscope) {
				PublicCommandList.getSingleton().registry(commandBean);
			}
		}
	}
	
	private void validateAndConvertParameter(Map data, Map parametros) throws CommandException {
		Iterator ite = parametros.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			ParametroBean parametro = (ParametroBean) entry.getValue();
			String parameterName = parametro.getName().trim();

			// Every declared parameter needs a non-blank name, whether or not it was sent.
			if (StringUtils.getEmptyAsNull(parameterName) == null) {
				throw new CommandException("Nome de par\u00e2metro inv\u00e1lido.");
			}

			Object objParam = data.get(parameterName);
			String parameterRequired = parametro.getRequired().trim();

			// Compared exactly after trimming, so "TRUE" does not make a parameter required.
			if (parameterRequired.equals("true")) {
				boolean paramNaoInformado = false;
				if ((objParam instanceof String) && (StringUtils.getEmptyAsNull((String) objParam) == null)) {
					paramNaoInformado = true;
				} else if (objParam == null) {
					paramNaoInformado = true;
				}
				if (paramNaoInformado) {
					throw new CommandException("Par\u00e2metro obrigat\u00f3rio: " + parameterName);
				}
			}
			
			// Only String values are converted; values already of another type are left as they
			// are.
			if (objParam instanceof String) {
				String valorParam = (String) objParam;
				String parameterType = parametro.getType().trim();

				if ("timestamp|number|string|decimaltime".indexOf(parameterType) < 0) {
					throw new CommandException("Tipo de par\u00e2metro inv\u00e1lido: " + parameterType);
				} else {
					try {
						// A declared converter takes precedence over the built-in type conversion.
						// Type "string" without a converter keeps the raw text.
						if (parametro.getConverter() == null) {
							// valida tipo do parmetro
							if ("number".equals(parameterType) || "decimaltime".equals(parameterType)) {
								BigDecimal number = NumberConverter.toNumber(valorParam);
								data.put(parameterName, number);
							} else if ("timestamp".equals(parameterType)) {
								Timestamp timestamp = TimestampConverter.toTimestamp(valorParam);
								data.put(parameterName, timestamp);
							}
						} else {
							// Exceptions other than ConverterException, such as the proxy's
							// IllegalArgumentException, propagate unwrapped.
							data.put(parameterName, parametro.getConverter().convert(parameterName, valorParam, data));
						}
					} catch (ConverterException e) {
						CommandException cmm = new CommandException(e.getMessage());
						cmm.initCause(e);
						throw cmm;
					}
				}
			}
		}
	}
	
	/**
	 * Componente de converso, utiliza lazy initialize.
	 * 
	 */
	private class CommandParameterConverterProxy implements CommandParameterConverter {
		CommandParameterConverter delegate;
		String className;

		CommandParameterConverterProxy(String className) {
			this.className = className;		
		}

		public Object convert(String parName, String parValue, Map parList) {
			// A failed load leaves delegate null, so the next call tries again.
			if (this.delegate == null) {
				try {
					Class clazz = ClasspathUtils.getClassFromContextClassLoader(this.className);
					this.delegate = (CommandParameterConverter) clazz.newInstance();
				} catch (Exception e) {
					IllegalArgumentException error = new IllegalArgumentException("Erro ao instanciar CommandParameterConverter '"
							+ this.className + "'");
					error.initCause(e);
					throw error;
				}
			}
			return this.delegate.convert(parName, parValue, parList);
		}
	}
	
}
