/*
 * Runs the filter actions of one screen: it lists, applies, saves, deletes and loads filters, and
 * it browses the tree of fields a filter can use. execute reads the screen id, the filter id and
 * an action code from the request map. It gets the screen's filter from its PopulateManager and
 * dispatches on the code, and most actions end by writing the current and available filters into
 * the response. Field browsing keeps its own state in the HTTP session, so INIT must run before
 * the other navigation codes.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.FiltroParamNaoInformadoException;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.filter.AbstractDWFFilter;
import br.com.meldaria.dwf.controller.filter.AvailableFieldsBean;
import br.com.meldaria.dwf.controller.filter.DWFFilterUtil;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.PopulateManager;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.filter.FilterDescriptor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class DWFFilterCommand implements Command
{

	/**
	 * Key in the request map for the action code, a numeric string that execute parses with
	 * Integer.parseInt.
	 */
	public static final String EXECUTE = "execute";

	/**
	 * Key for the filter id, read from the request and also written back in the carregaFiltro
	 * response map.
	 */
	public static final String ID_INDICE_FILTRO = "indFiltro";

	/**
	 * These action codes are final fields with constant initializers, so they count as
	 * compile-time constants and can serve as case labels in execute's switch.
	 */
	private final int CARREGAR_FILTRO = 6;

	private final int COMMAND_DELETAR = 3;

	public static final int COMMAND_APLICAR = 1;

	private final int COMMAND_DISPONIVEIS = 0;

	private final int COMMAND_SALVAR = 2;

	private final int COMMAND_SALVAR_APLICAR = 4;

	private final int NAVIGATE_FIELDS = 5;

	/**
	 * The filter id "-1" means no filter. verificaEdesativa clears the filter on it, and the
	 * delete action returns it as filtroCorrente.
	 */
	public static final String DESATIVAR_FILTRO = "-1";

	@Override
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException
	{
		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		String tela = (String) data.get("idTela");
		String idFiltro = (String) data.get(ID_INDICE_FILTRO);
		String acao = (String) data.get(EXECUTE);

		// A missing action is rejected before anything else, while a non-numeric one fails later
		// in parseInt and is wrapped in a CommandException.
		if (acao == null)
		{
			throw new IllegalArgumentException("tipo da ação inválido");
		}
		BigDecimal idTela = null;

		boolean filtroBuildIn;
		BigDecimal indexFilter;
		try
		{
			// A null or non-numeric idTela raises IllegalArgumentException here, not
			// CommandException.
			idTela = new BigDecimal(tela);
			// These defaults remain when no indFiltro is sent, so actions run with a non-built-in
			// flag and a null index.
			filtroBuildIn = false;
			indexFilter = null;
		} catch (Exception e)
		{
			throw new IllegalArgumentException("id de tela inválido");
		}

		try
		{
			if (idFiltro != null)
			{
				// extraiIndFiltro yields a built-in flag at [0] and an index at [1]; a failed cast
				// or parse lands in the catch below.
				Object[] partFil = DWFFilterUtil.extraiIndFiltro(idFiltro);
				filtroBuildIn = (Boolean) partFil[0];
				indexFilter = (BigDecimal) partFil[1];
				// An index of -1 is turned into null, so later calls see it the same as a missing
				// index.
				if (indexFilter !=null && indexFilter.equals(new BigDecimal(-1)))
					indexFilter = null;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			throw new CommandException("id da tela ou id do filtro não informado ou inválido.");
		}

		// The screen id is set on the filter before the switch, so every action works on the
		// filter of this screen.
		PopulateManager populateManager = DWFFilterUtil.getPopulateManager(idTela);
		AbstractDWFFilter filter = populateManager.getFilter();
		filter.setIdTela(idTela);
		try
		{
			// A code that matches no case falls through the switch and returns the empty response.
			switch (Integer.parseInt(acao))
			{
				case COMMAND_DISPONIVEIS:
					DWFFilterUtil.buildRetFiltros(commandResponse, filter.getFiltroCorrente(), filter
							.getFiltrosDisponiveis());
					break;
				case COMMAND_APLICAR:
					// The deactivation check runs before applying, so a "-1" id clears the current
					// filter instead of applying one.
					verificaEdesativa(idTela, idFiltro, filter);
					aplicarFiltro(ctx, data, idTela, indexFilter, filtroBuildIn, filter, commandResponse,
							populateManager);
					DWFFilterUtil.buildRetFiltros(commandResponse, filter.getFiltroCorrente(), filter
							.getFiltrosDisponiveis());
					break;

				case COMMAND_SALVAR:
					salvar(data, idTela, indexFilter, filtroBuildIn, filter, commandResponse);
					commandResponse.addInfo("Operação efetuada com sucesso.");
					break;

				case COMMAND_DELETAR:
					// The current filter is deactivated before the delete, and the response then
					// reports "-1" as the current filter.
					filter.desativarFiltro();
					filter.deletar(indexFilter, filtroBuildIn);
					DWFFilterUtil.buildRetFiltros(commandResponse, filter.getFiltroCorrente(), filter
							.getFiltrosDisponiveis());
					commandResponse.addData("filtroCorrente", DESATIVAR_FILTRO);
					commandResponse.addInfo("Filtro excluído com sucesso.");
					break;

				case COMMAND_SALVAR_APLICAR:
					verificaEdesativa(idTela, idFiltro, filter);
					// The filter is applied with the index that salvar returns rather than the
					// incoming one, so a filter saved with no index is applied by its new index.
					BigDecimal indFiltro = salvar(data, idTela, indexFilter, filtroBuildIn, filter, commandResponse);
					try
					{
						aplicarFiltro(ctx, data, idTela, indFiltro, filtroBuildIn, filter, commandResponse,
								populateManager);
					} catch (Exception e)
					{
						commandResponse.addErro("Erro ao aplicar o Filtro: "
								+ filter.getFilterDescriptor(indFiltro, filtroBuildIn).getName() + "\n" + e.getMessage());
					}
					DWFFilterUtil.buildRetFiltros(commandResponse, filter.getFiltroCorrente(), filter
							.getFiltrosDisponiveis());
					break;

				case NAVIGATE_FIELDS:
					// Field navigation uses only its own request keys and the session; it ignores
					// the screen and filter values parsed above.
					navigateFields(data, commandResponse);

					break;

				case CARREGAR_FILTRO:
					buildRetornoCarregarFiltro(commandResponse, idTela, indexFilter, filtroBuildIn, filter);
					break;
			}

			return commandResponse;
		} catch (Exception e)
		{
			// Every failure in an action is rethrown as a CommandException with no message and
			// with the original exception as its cause.
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}

	/**
	 * Executa a aplicação de um filtro na tela. 
	 * 
	 * Se algum parâmetro obrigatório do filtro não for informado, é lançada uma exceção específica;
	 * neste caso o contexto é sinalizado e o id da tela é devolvido em "telaParam".
	 * 
	 * @param ctx
	 * @param data
	 * @param idTela
	 * @param indexFilter
	 * @param filtroBuildIn
	 * @param filter
	 * @param commandResponse
	 * @param populateManager
	 * @throws CommandException
	 */
	private void aplicarFiltro(CommandContext ctx, Map data, BigDecimal idTela, BigDecimal indexFilter,
			boolean filtroBuildIn, AbstractDWFFilter filter, AbstractCommandResponse commandResponse,
			PopulateManager populateManager) throws CommandException
	{
		try
		{
			// The context is set to no-populate before the call; only a missing required parameter
			// switches it to populate.
			ctx.setPopularCommand(CommandContext.NAO_POPULA_NO_COMMAND);
			filter.aplicarFiltro(commandResponse, populateManager, indexFilter, data, filtroBuildIn);
		} catch (FiltroParamNaoInformadoException e)
		{
			// dá informação para o CommandManager executar a tela de popular.
			ctx.setPopularCommand(CommandContext.POPULA_NO_COMMAND);
			commandResponse.addData("telaParam", idTela.toString());
		} catch (Exception e)
		{
			// Any other failure keeps its message on the CommandException it is wrapped in.
			CommandException ce = new CommandException(e.getMessage());
			ce.initCause(e);
			throw ce;
		}
	}

	/**
	 * Adds {"carregaFiltro": {indFiltro, nome, expressao}} to the response for one saved filter;
	 * an unknown index throws "Filtro não encontrado.".
	 */
	private void buildRetornoCarregarFiltro(AbstractCommandResponse commandResponse, BigDecimal idTela,
			BigDecimal indFiltro, boolean filtroBuildIn, AbstractDWFFilter filter) throws Exception
	{
		// With no index, nothing is added and the response stays empty for this action.
		if (indFiltro == null)
			return;
		FilterDescriptor fd = filter.getFilterDescriptor(indFiltro, filtroBuildIn);
		if (fd == null)
			throw new Exception("Filtro não encontrado.");

		Map<String, Object> filtro = new HashMap<String, Object>();

		// The id is rebuilt from the descriptor's own index and the built-in flag, in the same
		// form that execute later parses.
		filtro.put(ID_INDICE_FILTRO, DWFFilterUtil.geraIdFiltro(fd.getIndex(), filtroBuildIn));
		filtro.put("nome", fd.getName());
		filtro.put("expressao", filter.getExpressao(fd));

		Map ret = new HashMap();
		ret.put("carregaFiltro", filtro);

		commandResponse.addData(ret);
	}

	private AvailableFieldsBean getAvailableFieldsBeanFromSession()
	{
		// Returns the bean that INIT stored; the result is null if INIT has not run in this
		// session.
		return (AvailableFieldsBean) ThreadLocalWrapper.getSession().getAttribute("beanAvailableFieldsFilter");
	}

	/**
	 * <p>
	 * Os tipos de comando envolvidos nesse método são:
	 * 
	 * <ol type="1">
	 * <li>INIT - Cria o bean de campos disponíveis a partir da árvore da sessão e carrega o topo da árvore;<br/><br/></li>
	 * 
	 * <li>LAST_PAGE - Carrega novamente a última página da árvore;<br/><br/></li>
	 * 
	 * <li>OPEN_PAGE - Abre a página de um tópico da árvore;<br/><br/></li>
	 * 
	 * <li>POSITION_ROW - Posiciona na linha indicada pela direção informada;<br/><br/></li>
	 * 
	 * <li>BUILD_ROOT_NODE - Constrói a raiz da árvore de campos disponíveis;<br/><br/></li>
	 * 
	 * <li>FIND_NODE_DESCRIPTION - Busca um tópico da árvore de campos disponíveis pelo critério informado;<br/><br/></li>
	 * </ol>
	 * </p>
	 * 
	 * @param data
	 * @param commandResponse
	 * @throws Exception
	 */
	private void navigateFields(Map data, AbstractCommandResponse commandResponse) throws Exception
	{
		// WARNING !!! Os comandos devem estar coerentes:
		// there is hardcode interaction between codes and their semantics !!!
		final int INIT = 0;
		final int LAST_PAGE = 1;
		final int OPEN_PAGE = 2;
		final int POSITION_ROW = 3;
		final int BUILD_ROOT_NODE = 4;
		final int FIND_NODE_DESCRIPTION = 5;

		// p must arrive as a BigDecimal. Any other type throws ClassCastException, which is
		// wrapped below.
		int p = ((BigDecimal) data.get("p")).intValue();
		String path = (String) data.get("path");
		String criteria = (String) data.get("criteria");
		String direction = (String) data.get("direction");

		AvailableFieldsBean availableFieldsBean = null;

		try
		{
			HttpSession session = ThreadLocalWrapper.getSession();

			switch (p)
			{
			case INIT:
				// INIT builds the bean from the tree in session attribute availableFieldsFilter
				// and stores it, so the other codes reuse its position.
				availableFieldsBean = new AvailableFieldsBean((EntityTreeNode) session
						.getAttribute("availableFieldsFilter"));
				session.setAttribute("beanAvailableFieldsFilter", availableFieldsBean);
				commandResponse.addData(availableFieldsBean.getDataToReturn());
				break;
			case LAST_PAGE:

				// This code and each one after it need the session bean that INIT creates, and
				// each throws if it is absent.
				if ((availableFieldsBean = getAvailableFieldsBeanFromSession()) == null)
					throw new CommandException("Bean de campos disponíveis não inicializado ao executar comando " + p
							+ "!");
				commandResponse.addData(availableFieldsBean.getLast());
				break;
			case OPEN_PAGE:

				if ((availableFieldsBean = getAvailableFieldsBeanFromSession()) == null)
					throw new CommandException("Bean de campos disponíveis não inicializado ao executar comando " + p
							+ "!");
				commandResponse.addData(availableFieldsBean.openPage(path));
				break;
			case POSITION_ROW:

				if ((availableFieldsBean = getAvailableFieldsBeanFromSession()) == null)
					throw new CommandException("Bean de campos disponíveis não inicializado ao executar comando " + p
							+ "!");
				commandResponse.addData(availableFieldsBean.positionRow(direction));
				break;
			case BUILD_ROOT_NODE:

				if ((availableFieldsBean = getAvailableFieldsBeanFromSession()) == null)
					throw new CommandException("Bean de campos disponíveis não inicializado ao executar comando " + p
							+ "!");
				commandResponse.addData(availableFieldsBean.buildRootNode());
				break;
			case FIND_NODE_DESCRIPTION:

				if ((availableFieldsBean = getAvailableFieldsBeanFromSession()) == null)
					throw new CommandException("Bean de campos disponíveis não inicializado ao executar comando " + p
							+ "!");
				commandResponse.addData(availableFieldsBean.find(criteria));
				break;
			default:
				throw new CommandException("Comando não identificado: \"" + p + "\"!");
			}

		} catch (Exception e)
		{
			// Each exception, including the CommandExceptions thrown above, is wrapped in a new
			// CommandException.
			throw new CommandException(e);
		}
	}

	private void popularForm(AbstractCommandResponse commandResponse, TelaBean telaBean) throws Exception
	{
		FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();

		BigDecimal codigoTela = telaBean.getCodigoTela();

		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		TableRenderer tableRenderer = grid.getTableRender(codigoTela.toString());
		DynamicVO dynamicVO = null;
		TableData tableData = tableRenderer.getTableData();
		if (tableData != null && tableData.size() > 0)
		{
			dynamicVO = (DynamicVO) tableData.getRowByIndex(0);
			telaBean.setDynamicVO(dynamicVO);
			Map dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
			commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
			commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
		} else
		{
			Map dataForm = formManagerImpl.buildCleanDataForm(codigoTela);
			commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
		}
	}

	private void recarregaFiltrosTelaBean(BigDecimal idTela) throws Exception
	{
		// Reloads the filters on the cached TelaBean for the screen so that it sees the filter
		// just saved.
		TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(idTela);
		telaBean.carregaFiltros();
	}

	private BigDecimal salvar(Map data, BigDecimal idTela, BigDecimal indexFilter, boolean filtroBuildIn,
			AbstractDWFFilter filter, AbstractCommandResponse commandResponse) throws Exception
	{

		// Saves the filter named nomeFiltro with the text in expressao, refreshes the filter lists
		// in the response, and returns the saved index, or null when filter.salvar returns null.
		String nomeF = (String) data.get("nomeFiltro");
		String expres = (String) data.get("expressao");

		FilterDescriptor fd = filter.salvar(indexFilter, nomeF, expres, filtroBuildIn);

		// The TelaBean reload runs only for a positive screen id, so an id of 0 or less skips it.
		if (idTela.intValue() > 0)
		{
			recarregaFiltrosTelaBean(idTela);
		}

		DWFFilterUtil.buildRetFiltros(commandResponse, filter.getFiltroCorrente(), filter.getFiltrosDisponiveis());

		BigDecimal indFiltro = null;
		// When there is no descriptor, filtroCorrente is not set and the null return is passed on
		// to the apply step.
		if (fd != null)
		{
			indFiltro = fd.getIndex();
			commandResponse.addData("filtroCorrente", DWFFilterUtil.geraIdFiltro(indFiltro, filtroBuildIn));
		}

		return indFiltro;

	}

	private void verificaEdesativa(BigDecimal idTela, String idFiltro, AbstractDWFFilter filter) throws Exception
	{
		// "-1" always clears the descriptor; desativarFiltro runs only when a filter is current as
		// well.
		if (DESATIVAR_FILTRO.equals(idFiltro))
		{
			filter.setDescriptor(null);
		}
		if (((idFiltro != null) && idFiltro.equals(DESATIVAR_FILTRO)) && (filter.getFiltroCorrente() != null))
		{
			filter.desativarFiltro();
		}
	}

}
