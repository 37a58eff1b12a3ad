package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandManager;
import br.com.meldaria.dwf.controller.command.CommandManagerImpl;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.TableData;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ReabrirTelaCommand implements Command {
	private static final int RECARGA_TELA = 0;
	private static final int RECARGA_GRID = 1;
	private static final String GRID_VO_CORRENTE = "gridVoCorrente";
	private static final String GRID_DATA = "gridData";
	private static final String CONFIG_GRID = "configGrid";
	private static final String GRID_SELECTED_ROW = "gridSelectedRow";

	public ReabrirTelaCommand() {
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		String idTela = (String) data.get("idTela");
		int execute = ((BigDecimal) data.get("execute")).intValue();

		try {
			switch (execute) {
				case RECARGA_TELA:
					this.recargaTela(ctx, data, commandResponse, idTela);

					break;

				case RECARGA_GRID:
					this.recargaGrid(ctx, commandResponse, idTela);

					break;

				default:

					break;
			}

			return commandResponse;
		} catch (Exception e) {
			DynamicLog.getLog().info("erro fim da carga da tela: " + idTela);

			CommandException commandException = new CommandException();

			commandException.initCause(e);

			throw commandException;
		}
	}

	/**
	 * Efetua a chamada do comando de carregar popular tela.
	 *
	 * @param ctx Contexto do commando para carga dos objetos necessários.
	 * @param data Mapa com as informações da chamada.
	 * @param codigoTela Código da tela para a carga.
	 *
	 * @return Resposta do comando com os dados.
	 *
	 * @throws Exception Problemas na construção da tela ou execução do comando.
	 */
	private AbstractCommandResponse executeCarregarPopularTela(CommandContext ctx, Map data, BigDecimal codigoTela) throws Exception {
		CommandManager commandManager = null;

		commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());

		return commandManager.executeCommand("carregarPopular", data, ctx);
	}

	/**
	 * Método que recarrega um grid de uma tela para a sua posição corrente.
	 *
	 * @param ctx Contexto do commando para carga dos objetos necessários.
	 * @param commandResponse Respota do comando com os objetos recarregados.
	 * @param idTela Código da tela a ser relançada.
	 * @throws Exception Problemas para recarregar o grid ou inconsistencias com
	 * a verificação da posição corrente.
	 */
	private void recargaGrid(CommandContext ctx, AbstractCommandResponse commandResponse, String idTela) throws Exception {
		GridTableRender grid = GridTableRender.getInstance(ctx.getRequest().getSession());
		TableRenderer tableRenderer = grid.getTableRender(idTela);
		HttpSession session = ThreadLocalWrapper.getSession();
		Map configGrid = (Map) session.getAttribute(CONFIG_GRID + idTela);
		DynamicVO voGridCorrente = (DynamicVO) configGrid.get(GRID_VO_CORRENTE);
		int currentRow = ((BigDecimal) configGrid.get(GRID_SELECTED_ROW)).intValue();

		tableRenderer = grid.buildGrid((Collection) configGrid.get(GRID_DATA), idTela);

		// Seta novamente o vo core apresentando na tela.
		if (voGridCorrente != null) {
			TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(new BigDecimal(idTela));

			telaBean.setDynamicVO(voGridCorrente);
			tableRenderer.setCurrentRow(voGridCorrente.getPrimaryKey());
		}

		tableRenderer.setSelectedRow(currentRow);
		commandResponse.addData(grid.buildGridCommandRet(idTela));

		commandResponse.addData("posicionarLinha-Tela:" + idTela, "tela:" + idTela + "_" + currentRow);
		session.removeAttribute(CONFIG_GRID + idTela);
	}

	/**
	 * Recarrega uma tela para a sua posição corrente.
	 *
	 * @param ctx Contexto do commando para carga dos objetos necessários.
	 * @param data Mapa com as informações da chamada.
	 * @param commandResponse Respota do comando com os objetos recarregados.
	 * @param idTela Código da tela a ser relançada.
	 * @throws Exception Problemas para relançar a tela ou inconsistencias com
	 * a verificação da posição corrente.
	 */
	private void recargaTela(CommandContext ctx, Map data, AbstractCommandResponse commandResponse, String idTela) throws Exception {
		AbstractCommandResponse recargaTela = null;
		String gridMode = (String) data.get("gridMode");
		BigDecimal codigo = null;

		try {
			codigo = new BigDecimal(idTela);
		} catch (Exception e) {
			throw new CommandException("Código da tela inválido.");
		}

		GridTableRender grid = GridTableRender.getInstance(ctx.getRequest().getSession());
		TableRenderer tableRenderer = grid.getTableRender(idTela);
		TableData tableData = tableRenderer.getTableData();
		Map configGrid = new HashMap();
		StringBuffer executeScript = new StringBuffer();

		// Verifica se a linha corrente existe, caso exista então seta o vo
		// correspondente em uma posição.
		int currentRow = tableRenderer.getSelectedRow();

		if (currentRow > -1) {
			DynamicVO voCorrente = (DynamicVO) tableData.getRowByIndex(currentRow);

			configGrid.put(GRID_VO_CORRENTE, voCorrente);
		}

		configGrid.put(GRID_DATA, tableRenderer.getTableData().getData());
		configGrid.put(GRID_SELECTED_ROW, new BigDecimal(tableRenderer.getSelectedRow()));
		ThreadLocalWrapper.getSession().setAttribute(CONFIG_GRID + idTela, configGrid);
		recargaTela = executeCarregarPopularTela(ctx, data, codigo);
		executeScript.append(" recarregarGrid(" + idTela + ", " + "grid".equals(gridMode) + ");");
		recargaTela.addData("evalutionScript", executeScript.toString());
		DWRController.putCommandRetSession(recargaTela.getData(), codigo);
		commandResponse.addData("evalutionScript", "lancarTela('" + idTela + "', null, null, null, null, true);");
	}
}
