/*
 * Reloads the record currently shown on a screen and returns fresh form and grid populate data for
 * it. The screen's TelaBean is looked up in ScreenSessionCache. If it holds no VO, the work is
 * handed to NovoRegistroCommand. Otherwise the VO is reloaded through DWFCRUDFacade by its primary
 * key, and the fresh VO replaces its row in the session grid's TableData before processPopulate
 * builds the response. When asked, the tree view is rebuilt and the "dwfFilter" command is run
 * again.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandManager;
import br.com.meldaria.dwf.controller.command.CommandManagerImpl;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ApplicationConext;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.Map;

public class RefreshEntityCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx,
			Map data) throws CommandException {
		// refreshTreeView is later compared to "true" ignoring case, so a missing or other value
		// skips the tree view refresh.
		String idTela = (String) data.get("idTela");
		String refreshTreeView = (String)data.get("refreshTreeView");
		
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		BigDecimal codigoTela = null;

		// A non-numeric id such as "12a", or a missing one (the BigDecimal constructor throws on
		// null), returns a response with an error message instead of throwing.
		try {
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			commandResponse.addErro("Código da tela inválido.");
			return commandResponse;
		}

		try {
			DWFCRUDFacade crudEntityFacade = Facade
					.getCrudEntityFacade(ctx.getRequest().getSession());
			ScreenSessionCache screenSessionCache = ScreenSessionCache
					.getInstance();
			TelaBean telaBean = screenSessionCache.getTelaBean(codigoTela);
			DynamicVO oldVO = telaBean.getDynamicVO();

			// No VO means no record is loaded, so the refresh acts as a new-record command, and
			// that command's response replaces the one created above.
			if (oldVO == null) {
				NovoRegistroCommand novoCommand = new NovoRegistroCommand();
				commandResponse = novoCommand.execute(ctx, data);
			} else {
				// The fresh VO is loaded with the primary key of the VO the screen already holds,
				// so the same record is reread.
				DynamicVO newVO = (DynamicVO) crudEntityFacade
						.loadFormEntity(codigoTela,
								(EntityPrimaryKey) oldVO.getPrimaryKey());
				GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());

				TableData tableData = grid.getTableRender(
						codigoTela.toString()).getTableData();

				// An empty table is reported as an IllegalStateException, which the catch below
				// wraps in a CommandException.
				if (tableData.isEmpty()) {
					throw new IllegalStateException(
							"Não há nenhum registro para ser recarregado!");
				}
				tableData.updateRow(newVO);
				processPopulate(commandResponse, newVO, codigoTela);
				ControleTelaVO telaVO = ApplicationConext.getScreenStatic(codigoTela).getControleTelaVO();
				// The tree view is rebuilt only when the request asks for it and the screen's
				// control carries an ISTREEVIEW property.
				if ("true".equalsIgnoreCase(refreshTreeView) && telaVO != null && telaVO.getPropriedades("ISTREEVIEW") != null){
					FormManagerImpl.buildPopulateTreeView(commandResponse, codigoTela);
					executeAplicarFiltro(commandResponse, ctx, data);
				}
			}

		} catch (Exception e) {
			// Every failure is rethrown as a CommandException with no message; the original
			// exception is kept only as its cause.
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}

		return commandResponse;
	}

	/**
	 * Public and static so other commands can reuse it. The form map is filled from the VO and
	 * marked with the alter status. Two data entries are then added in this order: the form
	 * populate and then the grid populate.
	 */
	@SuppressWarnings("unchecked")
	public static void processPopulate(AbstractCommandResponse commandResponse,
			DynamicVO dynamicVO, BigDecimal codigoTela) throws Exception {

		FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();

		Map dataForm = formManagerImpl.processPopulateForm(codigoTela,
				new VOPopulateDatasource(dynamicVO));
		StatusForm.setStatusAlterar(dataForm, codigoTela);

		commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
		commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela,
				dynamicVO));
	}

	/**
	 * Writes indFiltro "-1" and execute "1" into the caller's own data map, so the caller sees
	 * these changes. It then runs the "dwfFilter" command with the same context and appends that
	 * command's data to the response.
	 */
	@SuppressWarnings("unchecked")
	private void executeAplicarFiltro(AbstractCommandResponse response,
			CommandContext ctx, Map data) throws Exception {
		AbstractCommandResponse carregarResponse;

		data.put("indFiltro", "-1");
		data.put("execute", String.valueOf(1));

		CommandManager commandManager = CommandManagerImpl
				.getCommandManager(ctx.getContext());
		carregarResponse = commandManager.executeCommand("dwfFilter", data,
				ctx);
		response.addData(carregarResponse.getData());
	}

}
