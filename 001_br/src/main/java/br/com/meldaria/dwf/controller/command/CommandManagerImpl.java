/*
 * Loads command definitions from XML and dispatches requests either to Java Command classes or to
 * BeanShell scripts fetched through the utils facade. load parses the caller's stream and then a
 * bundled commands.xml into the commands map, registers public commands in PublicCommandList, and
 * creates the optional manager listener named on the root element. executeCommand checks and
 * notifies that manager listener, and finds a per-screen CommandListener from the screen's
 * "listener" property. It then runs the command and calls the after hooks; in two populate modes
 * of the context it also appends form and grid data taken from the first row of the screen's grid.
 * Command instances, listeners and converters are created by reflection on first use and then
 * reused.
 */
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

public class CommandManagerImpl implements CommandManager {

    /**
     * Optional global hook built by initListener; when it is null, executeCommand skips the veto
     * check and both callbacks.
     */
    private CommandManagerListener commandManagerListener;
    /**
     * Per-screen listeners keyed by class name, holding one shared instance per class; access is
     * guarded by synchronizing on this map.
     */
    private Map commandListenerCache;
    /**
     * Command definitions keyed by id and filled by parseCommandXml; a later parse replaces an
     * entry with the same id.
     */
    private Map commands = new HashMap();
    /**
     * Overwritten from the root "listener" attribute on every parse, so the value from the last
     * parsed file is the one initListener receives.
     */
    private String nameClassListener;
    private String contextName;

    public static final String TIPO_COMANDO_JAVA = "JV";
    public static final String TIPO_COMANDO_BSH = "BS";

    /**
     * The context name is stamped on each CommandBean this instance parses as its owner context.
     */
    public CommandManagerImpl(String contextName) {
        this.commandListenerCache = new HashMap();
        this.contextName = contextName;
    }

    /**
     * Reads the instance stored under the servlet context attribute "CommandManager"; both a
     * lookup error and a missing attribute become CommandException.
     */
    public static CommandManager getCommandManager(ServletContext context) throws CommandException {

        CommandManager commandManager = null;
        try {
            commandManager = (CommandManager) context.getAttribute("CommandManager");
        } catch (Exception e) {
            throw new CommandException("Erro obtendo gerenciador de comandos do cache.");
        }

        if (commandManager == null) {
            throw new CommandException("CommandManager não instanciado.");
        } else {
            return commandManager;
        }
    }

    /**
     * Steps run in this order: manager veto and beforeExecute, the screen listener's before,
     * execution, afeterExecute, the screen listener's after with the response, then optional
     * populate data. An exception at any step skips all later steps, including the after hooks.
     */
    public AbstractCommandResponse executeCommand(String commandId, Map data, CommandContext ctx) throws CommandException {
        if (commandManagerListener != null && !commandManagerListener.processCommand(ctx))
            throw new CommandException("Comando não pode ser processado.");

        if (commandManagerListener != null)
            commandManagerListener.beforeExecute(ctx);

        CommandListenerContext commandListenerContext = new CommandListenerContext(commandId, data, ctx);
        // Verifica se possui um listener atrelado a essa tela do comando
        CommandListener commandListener = buildCommandListener(commandListenerContext);

        boolean isHandleCommandListener = false;
        // The canHandle result is recorded once, so the screen listener's after runs exactly when
        // its before ran.
        if (commandListener != null && commandListener.canHandle(commandListenerContext.getCommandId())) {
            isHandleCommandListener = true;
            commandListener.before(commandListenerContext);
        }

        // Verifica o tipo de comando para saber se é um comando java ou um script bsh
        String tipoCommando = (String) data.get("tipCmdo");

        Command cmd = null;
        AbstractCommandResponse commandResponse = null;

        // Only the value "BS" under the key tipCmdo selects a script; any other value, including a
        // missing key, takes the Java command path.
        if (TIPO_COMANDO_BSH.equals(tipoCommando)) {
            commandResponse = buildAndExecuteBsh(commandId, data, ctx);
        } else {

            // buildCommand also validates the declared parameters and converts them in place in
            // data, before the command runs.
            cmd = buildCommand(commandId, data);
            // Null here means the definition has no class, or its class could not be instantiated.
            if (cmd == null)
                throw new CommandException("Comando inválido.");
            commandResponse = cmd.execute(ctx, data);
        }

        if (commandManagerListener != null)
            commandManagerListener.afeterExecute(ctx);

        if (commandListener != null && isHandleCommandListener) {
            commandListenerContext.setResponse(commandResponse);
            commandListener.after(commandListenerContext);
        }

        // Populate runs only for the two NAO_POPULA modes; the _CAMPOS variant adds grid data but
        // leaves out the form field data.
        if (ctx.getPopularCommand() == CommandContext.NAO_POPULA_NO_COMMAND || ctx.getPopularCommand() == CommandContext.NAO_POPULA_NO_COMMAND_CAMPOS)
            buildRetornoPopulate(ctx, data, commandResponse);

        return commandResponse;
    }

    /**
     * The caller's stream is parsed before the bundled commands.xml, so bundled definitions
     * replace caller definitions with the same id, and the bundled root decides the manager
     * listener. Exceptions are printed and not rethrown; if the first parse fails, the bundled
     * file and the listener setup are skipped. Only the bundled stream is closed here, and closing
     * in is left to the caller.
     */
    public void load(InputStream in) throws CommandException {
        ClassLoader cl = this.getClass().getClassLoader();
        InputStream inComandosPadroes = cl.getResourceAsStream("br/com/meldaria/dwf/resources/commands.xml");

        try {
            parseCommandXml(in);
            parseCommandXml(inComandosPadroes);

            initListener(nameClassListener);

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (inComandosPadroes != null) {
                try {
                    inComandosPadroes.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Runs the script registered for the command id with type BS. Context objects and each screen
     * field value are bound as interpreter variables, and the script's return value decides what
     * goes into the response.
     */
    private AbstractCommandResponse buildAndExecuteBsh(String commandId, Map data, CommandContext ctx) throws CommandException {

        DWFUtilsFacade utilsFacade = null;
        ScriptVO scriptVO = null;
        BshFacade bshFacade = null;
        BigDecimal codigoTela = null;

        try {

            utilsFacade = Facade.getUtilsFacade();
            scriptVO = utilsFacade.getScript(commandId, CommandManagerImpl.TIPO_COMANDO_BSH);
            bshFacade = new BshFacadeImpl();

            //Recupera código da tela atual
            codigoTela = new BigDecimal((String) data.get("idTela"));


        } catch (Exception e1) {
            throw new CommandException(e1);
        }

        Interpreter interpreter = new Interpreter();
        CommandResponseImpl resp = new CommandResponseImpl();

        try {

            interpreter.set("ctx_data", data);
            interpreter.set("ctx_scriptName", commandId);
            interpreter.set("ctx_ctx", ctx);
            interpreter.set("ctx_facade", bshFacade);
            interpreter.set("ctx_codigoTela", codigoTela);

            ValorCampoTela element;
            // data must hold a DataWrapper under "dataWrapper"; if it is missing, the failure
            // surfaces as CommandException through the generic catch below.
            DataWrapper dataw = (DataWrapper) data.get("dataWrapper");
            for (Iterator iter = dataw.getCamposTela().iterator(); iter.hasNext(); ) {
                element = (ValorCampoTela) iter.next();
                String inst = element.getVo().getInstancia().getNome();
                String nomeCampo = element.getVo().getCampo().getNome();
                // The instance name is trimmed but the field name is not; for example, instance
                // "CAB " and field TOTAL give the variable CAB_TOTAL.
                interpreter.set(inst.trim() + "_" + nomeCampo, element.getValue());
            }

            Object ret = interpreter.eval(scriptVO.getConteudo());
            // A PopulateVO is passed to the form manager as is, and any other DynamicVO is wrapped
            // in VOPopulateDatasource. A String becomes an info message, and a CommandBshBean
            // supplies data through buildCommand. Any other result, including null, yields an
            // empty response.
            if (ret instanceof DynamicVO) {

                FormManagerImpl formManagerImpl = bshFacade.getFormManager();

                Map dadosRetForm;
                if (ret instanceof PopulateVO) {
                    dadosRetForm = formManagerImpl.processPopulateForm(codigoTela, (PopulateVO) ret);
                } else {
                    dadosRetForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource((DynamicVO) ret));
                }

                // The screen's status entry is removed from the form data before that data goes
                // into the response.
                dadosRetForm.remove(StatusForm.buildStatus(codigoTela));

                resp.addData(DWRController.buildRetornoPopulate(dadosRetForm));

            } else if (ret instanceof String) {
                resp.addInfo((String) ret);
            } else if (ret instanceof CommandBshBean) {
                resp.addData(((CommandBshBean) ret).buildCommand());
            }
            return resp;
        } catch (TargetError te) {

            CommandException ce = new CommandException(te.getTarget().getMessage());
            ce.initCause(te.getTarget());
            throw ce;
        } catch (EvalError e) {

            CommandException ce = new CommandException("Erro na execução do script");
            ce.initCause(e);
            throw ce;
        } catch (Exception e1) {

            CommandException ce = new CommandException(e1.getMessage());
            ce.initCause(e1);
            throw ce;
        }

    }

    /**
     * Looks up the id in this manager's map first, then in the public list; an unknown id throws.
     * Parameters are validated before instantiation, so bad data fails even for commands with no
     * class. The created instance is stored on the CommandBean, so later calls for that id share
     * one instance.
     */
    private Command buildCommand(String id, Map data) throws CommandException {
        CommandBean commandBean = (CommandBean) commands.get(id);
        if (commandBean == null) {
            commandBean = PublicCommandList.getSingleton().getCommand(id);

            if (commandBean == null) {
                throw new CommandException("Comando não existe: \"" + id + "\"!");
            }
        }

        Command commandRet = commandBean.getInstanciaComando();

        validateAndConvertParameter(data, commandBean.getParametros());

        if (commandRet == null) {
            String clazz = commandBean.getClasseComando();
            if (clazz == null) // Este comando não é implementado por uma classe
                return null;

            Class classe;
            try {

                classe = ClasspathUtils.getClassFromContextClassLoader(clazz);
                commandRet = (Command) classe.newInstance();
                commandBean.setInstanciaComando(commandRet);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return commandRet;
    }

    /**
     * idTela may be a String or a BigDecimal. An unparsable string or a failed screen lookup
     * yields no listener rather than an error. Later failures, such as a listener class that
     * cannot be loaded or cast, become CommandException.
     */
    private CommandListener buildCommandListener(CommandListenerContext commandListenerContext) throws CommandException {
        Object objTela = commandListenerContext.getDataCommand("idTela");
        String idTela = null;
        BigDecimal codigoTela = null;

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
            ControleTelaVO controleTelaVO = null;

            try {

                controleTelaVO = Facade.getTelaFacade(ThreadLocalWrapper.getSession()).getTela(codigoTela);
            } catch (Exception e) {

                return null;
            }

            PropriedadeControleVO prop = controleTelaVO.getPropriedades("listener");

            if (prop != null) {
                String nomeClasse = StringUtils.getEmptyAsNull(prop.getValor());

                if (nomeClasse != null) {
                    // Synchronizing on the cache makes the lookup and the creation one atomic
                    // step, so concurrent requests for one listener class share a single instance.
                    synchronized (commandListenerCache) {
                        commandListener = (CommandListener) commandListenerCache.get(nomeClasse);

                        if (commandListener == null) {

                            Class classe = ClasspathUtils.getClassFromContextClassLoader(nomeClasse);
                            commandListener = (CommandListener) classe.newInstance();
                            commandListenerCache.put(nomeClasse, commandListener);
                        }
                    }
                }
            }

            // The screen code is set on the context only when every earlier step has succeeded.
            commandListenerContext.setCodigoTela(codigoTela);

            return commandListener;
        } catch (Exception e) {
            CommandException ce = new CommandException(e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    /**
     * If the screen's grid has rows, sets the first row on the session-cached TelaBean and adds
     * form data built from that row plus grid data. With no rows, it adds a cleaned form plus grid
     * data for a null row. NAO_POPULA_NO_COMMAND_CAMPOS suppresses the form part in both cases.
     */
    private void buildRetornoPopulate(CommandContext ctx, Map data, AbstractCommandResponse commandResponse) throws CommandException {

        Object objTela = data.get("idTela");
        String idTela = null;
        BigDecimal codigoTela = null;

        if (objTela instanceof String) {
            idTela = (String) objTela;
            try {

                codigoTela = new BigDecimal(idTela);

            } catch (Exception e) {
                throw new CommandException("Id de tela inválido ou não informado.");
            }
        } else if (objTela instanceof BigDecimal) {
            idTela = objTela.toString();
            codigoTela = (BigDecimal) objTela;
        }

        // A missing or negative code adds nothing; for example, idTela "-1" parses to signum -1
        // and returns. A non-numeric string has already thrown above.
        if (codigoTela == null || codigoTela.signum() == -1)
            return;

        TelaBean telaBean = null;

        try {

            telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);

            FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();

            GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());

            DynamicVO dynamicVO = null;

            TableData tableData = grid.getTableRender(codigoTela.toString()).getTableData();

            if (tableData.getData().size() <= 0) {
                if (ctx.getPopularCommand() != CommandContext.NAO_POPULA_NO_COMMAND_CAMPOS) {
                    Map dataForm = formManagerImpl.buildCleanDataForm(codigoTela);
                    commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
                }
                // dynamicVO is still null on this path, so processPopulateGrid receives null.
                commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));

                return;
            }

            // Only row 0 is read, and it is stored on the TelaBean obtained from
            // ScreenSessionCache before the form data is built.
            dynamicVO = (DynamicVO) tableData.getRowByIndex(0);
            telaBean.setDynamicVO(dynamicVO);

            Map dataForm = new HashMap();

            if (ctx.getPopularCommand() != CommandContext.NAO_POPULA_NO_COMMAND_CAMPOS) {
                dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
                commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
            }

            commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
        } catch (Exception e1) {
            CommandException ce = new CommandException(e1.getMessage());
            ce.initCause(e1);
            throw ce;
        }

    }

    /*
     * Inicializa a classe Listener informada; se o nome da classe não estiver preenchido nenhum listener é criado.
     * Esta classe é executada antes e depois da execução do comandos(não importando o tipo de comandos).
     */
    private void initListener(String classListener) throws Exception {

        // A null or empty name means no manager listener. Otherwise the class needs a no-argument
        // constructor and must implement CommandManagerListener, or the error propagates to load,
        // which prints it.
        if (classListener == null || classListener.length() == 0) {
            return;
        }

        Class clazz = ClasspathUtils.getClassFromContextClassLoader(classListener);
        CommandManagerListener listener = (CommandManagerListener) clazz.newInstance();
        commandManagerListener = listener;
    }

    /*
     * Fazer parser do arquivo XML(commands.xml).
     */
    private void parseCommandXml(InputStream in) throws JDOMException, IOException {

        // External general and parameter entities are disabled, so the parser does not fetch
        // outside content that the document references.
        SAXBuilder builder = new SAXBuilder();
        // Não resolve entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = builder.build(in);
        Element root = document.getRootElement();

        List listCommand = root.getChildren("command");
        // The root must carry a listener attribute, each command an id and a class, and each
        // parameter a name and a type. A missing one makes getAttribute return null and throws,
        // aborting the rest of the parse.
        nameClassListener = root.getAttribute("listener").getValue();

        Iterator it = listCommand.iterator();

        while (it.hasNext()) {
            Element commandElement = (Element) it.next();
            List params = commandElement.getChildren("parameter");
            String commandId = commandElement.getAttribute("id").getValue();
            // The public attribute is optional; Boolean.valueOf treats a missing value, or
            // anything other than true ignoring case, as false.
            boolean publicEscope = Boolean.valueOf(commandElement.getAttributeValue("public")).booleanValue();
            String commandClass = commandElement.getAttribute("class").getValue();

            CommandBean commandBean = new CommandBean(commandId, commandClass);
            commandBean.setOwnerContext(this.contextName);

            Iterator parIte = params.iterator();
            while (parIte.hasNext()) {
                Element param = (Element) parIte.next();

                String parameterName = param.getAttribute("name").getValue();
                Attribute verificaParametroRequerido = param.getAttribute("required");
                // required defaults to the string "false" when absent; it stays a string and is
                // compared after trimming during validation.
                String parameterRequired = verificaParametroRequerido == null ? "false" : verificaParametroRequerido.getValue();
                String parameterType = param.getAttribute("type").getValue();

                ParametroBean parBean = new ParametroBean(parameterName, parameterRequired, parameterType);

                Attribute converterAttr = param.getAttribute("converter");
                if (converterAttr != null) {
                    // The converter class is only named here; the proxy loads it on the first
                    // conversion.
                    parBean.setConverter(new CommandParameterConverterProxy(converterAttr.getValue()));
                }

                commandBean.addParametro(parBean);
            }
            // Public commands go both into this manager's map and into the shared
            // PublicCommandList, where any manager's buildCommand can find them.
            commands.put(commandId, commandBean);
            if (publicEscope) {
                PublicCommandList.getSingleton().registry(commandBean);
            }
        }
    }

    /**
     * A required parameter must be present and not an empty string. Only String values are then
     * converted, so values already typed, such as a BigDecimal, pass unchanged. A custom converter
     * takes precedence; otherwise number and decimaltime become BigDecimal, timestamp becomes
     * Timestamp, and string stays as is. Converted values replace the originals in data.
     */
    private void validateAndConvertParameter(Map data, Map parametros) throws CommandException {
        Iterator ite = parametros.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            ParametroBean parametro = (ParametroBean) entry.getValue();
            String parameterName = parametro.getName().trim();

            if (StringUtils.getEmptyAsNull(parameterName) == null) {
                throw new CommandException("Nome de parâmetro inválido.");
            }

            Object objParam = data.get(parameterName);
            String parameterRequired = parametro.getRequired().trim();

            // Only the exact text "true", after trimming, makes a parameter required.
            if (parameterRequired.equals("true")) {
                boolean paramNaoInformado = false;
                if ((objParam instanceof String) && StringUtils.getEmptyAsNull((String) objParam) == null) {
                    paramNaoInformado = true;
                } else if (objParam == null) {
                    paramNaoInformado = true;
                }
                if (paramNaoInformado) {
                    throw new CommandException("Parâmetro obrigatório: " + parameterName);
                }
            }

            if (!(objParam instanceof String)) {
                continue;
            }

            String valorParam = (String) objParam;
            String parameterType = parametro.getType().trim();
            // The declared type is checked only for String values, because non-String values
            // skipped the rest of the loop above.
            if ("timestamp|number|string|decimaltime".indexOf(parameterType) < 0) {
                throw new CommandException("Tipo de parâmetro inválido: " + parameterType);
            }

            try {
                if (parametro.getConverter() == null) {
                    if ("number".equals(parameterType) || "decimaltime".equals(parameterType)) {
                        BigDecimal number = NumberConverter.toNumber(valorParam);
                        data.put(parameterName, number);
                    } else if ("timestamp".equals(parameterType)) {
                        Timestamp timestamp = TimestampConverter.toTimestamp(valorParam);
                        data.put(parameterName, timestamp);
                    }
                } else {
                    data.put(parameterName, parametro.getConverter().convert(parameterName, valorParam, data));
                }
            } catch (ConverterException e) {
                CommandException cmm = new CommandException(e.getMessage());
                cmm.initCause(e);
                throw cmm;
            }
        }
    }

    /**
     * Loads the named converter class on the first convert call and keeps the instance for later
     * calls. If loading fails, each call throws IllegalArgumentException until a load succeeds.
     */
    private class CommandParameterConverterProxy implements CommandParameterConverter {
        CommandParameterConverter delegate;
        String className;

        CommandParameterConverterProxy(String className) {
            this.className = className;
        }

        public Object convert(String parName, String parValue, Map parList) {
            if (delegate == null) {
                try {
                    delegate = (CommandParameterConverter) ClasspathUtils.getClassFromContextClassLoader(className).newInstance();
                } catch (Exception e) {
                    IllegalArgumentException error = new IllegalArgumentException("Erro ao instanciar CommandParameterConverter '" + className + "'");
                    error.initCause(e);
                    throw error;
                }
            }
            return (delegate.convert(parName, parValue, parList));
        }
    }
}
