/*
 * Reopens a screen while keeping its grid state across the reload, in two passes chosen by the
 * numeric "execute" entry. With 0 it saves the current grid into a session map named "configGrid"
 * plus the screen id: the grid's rows, the selected row index and, when a row is selected, that
 * row's value object. It then runs the "carregarPopular" command, stores that command's data with
 * a script that calls recarregarGrid, and answers with a script that calls lancarTela. With 1 it
 * reads that map back, rebuilds the grid from the saved rows, restores the current and selected
 * row, and removes the map. Pass 1 therefore depends on an earlier pass 0 for the same screen in
 * the same session.
 */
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

public class ReabrirTelaCommand implements Command{
	/**
	 * Values of the "execute" request entry; any other value returns an empty response.
	 */
	private final static int RECARGA_TELA = 0;
	private final static int RECARGA_GRID = 1;

	/**
	 * Keys inside the per-screen snapshot map. CONFIG_GRID is a prefix, so screen 15 is stored
	 * under the session attribute "configGrid15".
	 */
	private static final String GRID_VO_CORRENTE = "gridVoCorrente";
	private static final String GRID_DATA = "gridData";
	private static final String CONFIG_GRID = "configGrid";
	private static final String GRID_SELECTED_ROW = "gridSelectedRow";

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {

		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		String idTela =  (String) data.get("idTela");

		// "execute" must be a BigDecimal. intValue truncates, so 1.7 selects RECARGA_GRID.
		int execute =  ((BigDecimal) data.get("execute")).intValue();

		try {
			switch (execute) {
			case RECARGA_TELA:
				recargaTela(ctx, data, commandResponse, idTela);
				break;
			case RECARGA_GRID:
				recargaGrid(ctx, commandResponse, idTela);
				break;

			default:
				break;
			}

			return commandResponse;
		} catch (Exception e) {
			DynamicLog.getLog().info("erro fim da carga da tela: "
					+ idTela);
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}

	}

	/**
	 * Gets the command manager for this context and runs "carregarPopular" with the same request
	 * data and context. It returns that response so recargaTela can add its script to it.
	 */
	private AbstractCommandResponse executeCarregarPopularTela(CommandContext ctx,
			Map data, BigDecimal codigoTela) throws Exception {
		CommandManager commandManager = null;

		commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());
		return commandManager.executeCommand("carregarPopular", data, ctx);
	}

	private void recargaGrid(CommandContext ctx,
			AbstractCommandResponse commandResponse, String idTela)
			throws Exception {
		GridTableRender grid = GridTableRender.getInstance(ctx.getRequest()
				.getSession());
		TableRenderer tableRenderer = grid.getTableRender(idTela);

		// The snapshot is read through the thread's session wrapper, while the renderer comes from
		// the request session; both must be the same session for the map to be found.
		HttpSession session = ThreadLocalWrapper.getSession();
		// Expects the map that recargaTela stored for this same screen id.
		Map configGrid = (Map) session.getAttribute(CONFIG_GRID + idTela);

		// Absent when no row was selected at snapshot time, that is when the selected index was
		// -1.
		DynamicVO voGridCorrente = (DynamicVO) configGrid.get(ReabrirTelaCommand.GRID_VO_CORRENTE); 

		int currentRow = ((BigDecimal) configGrid.get(ReabrirTelaCommand.GRID_SELECTED_ROW)).intValue();
		
		// Replaces the renderer fetched above with one rebuilt from the saved rows.
		tableRenderer = grid.buildGrid((Collection)configGrid.get(ReabrirTelaCommand.GRID_DATA), idTela);

		// Makes the saved record the screen's current value object again and points the grid's
		// current row at its primary key.
		if (voGridCorrente != null) {
			TelaBean telaBean;
			telaBean = ScreenSessionCache.getInstance().getTelaBean(
					new BigDecimal(idTela));
			telaBean.setDynamicVO(voGridCorrente);
			tableRenderer.setCurrentRow(voGridCorrente.getPrimaryKey());
		}

		tableRenderer.setSelectedRow(currentRow);
		
		commandResponse.addData(grid.buildGridCommandRet(idTela));
		// Tells the client which line to position on. For screen 15 with row 3 selected, the key
		// is "posicionarLinha-Tela:15" and the value is "tela:15_3".
		commandResponse.addData(new StringBuilder("posicionarLinha-Tela:")
				.append(idTela).toString(), new StringBuilder("tela:").append(
				idTela).append("_").append(currentRow).toString());
		// The snapshot is used once and then dropped from the session.
		session.removeAttribute(CONFIG_GRID + idTela);
	}


	private void recargaTela(CommandContext ctx, Map data,
			AbstractCommandResponse commandResponse, String idTela)
			throws Exception {
		AbstractCommandResponse recargaTela = null;
		String gridMode = (String) data.get("gridMode");

		BigDecimal codigo = null;

		try {
			// A non-numeric id fails here with a readable message, before any session state is
			// written.
			codigo = new BigDecimal(idTela);
		} catch (Exception e) {
			throw new CommandException("Código da tela inválido.");
		}

		GridTableRender grid = GridTableRender.getInstance(ctx.getRequest()
				.getSession());
		TableRenderer tableRenderer = grid.getTableRender(idTela);

		TableData tableData = tableRenderer.getTableData();

		Map configGrid = new HashMap();
		StringBuffer executeScript = new StringBuffer();
		// -1 means no row is selected; in that case only the rows and the index are saved.
		int currentRow = tableRenderer.getSelectedRow();

		if (currentRow > -1) {
			DynamicVO voCorrente = (DynamicVO) tableData
					.getRowByIndex(currentRow);

			configGrid.put(ReabrirTelaCommand.GRID_VO_CORRENTE, voCorrente);
		}
		
		configGrid.put(ReabrirTelaCommand.GRID_DATA, tableRenderer.getTableData().getData());
		// Stored as a BigDecimal because recargaGrid reads it back with that cast.
		configGrid.put(ReabrirTelaCommand.GRID_SELECTED_ROW, new BigDecimal(tableRenderer.getSelectedRow()));

		// Saved before carregarPopular runs, so a later RECARGA_GRID call for this screen can
		// restore it.
		ThreadLocalWrapper.getSession()
				.setAttribute(ReabrirTelaCommand.CONFIG_GRID + idTela,
						configGrid);

		
		recargaTela = executeCarregarPopularTela(ctx, data, codigo);

		// Builds, for example, " recarregarGrid(15, true);" when gridMode is "grid", and false for
		// any other or missing mode.
		executeScript
				.append(" recarregarGrid(")
				.append(idTela)
				.append(", ")
				.append("grid".equals(gridMode))
				.append(");");

		// The script travels with the reload response, which DWRController keeps in the session
		// under the screen code instead of returning it here.
		recargaTela.addData("evalutionScript", executeScript.toString());
		DWRController.putCommandRetSession(recargaTela.getData(), codigo);
		// The caller gets only a script that calls lancarTela with the screen id, four nulls and
		// true.
		commandResponse
				.addData("evalutionScript", new StringBuilder("lancarTela('")
						.append(idTela).append("', null, null, null, null, true);").toString());
	}
}
