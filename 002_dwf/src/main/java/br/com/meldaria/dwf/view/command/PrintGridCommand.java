package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.mge.table.client.ColumnSetup;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Classe que implemeta o comando de um grid.
 *
 */

public class PrintGridCommand implements Command {
	public PrintGridCommand() {
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String idTela = (String) data.get("idTela");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		DynamicLog.getLog().info("executando print de grid...");

		idTela = StringUtils.getEmptyAsNull(idTela);

		if (idTela == null) {
			throw new CommandException("ID de tela não informado.");
		}

		HttpSession session = ctx.getRequest().getSession();
		GridTableRender gridTableRender = null;

		try {
			gridTableRender = GridTableRender.getInstance(session);

			Collection conf = this.getColumnSetup(gridTableRender, idTela);
			Map ret = new HashMap();

			ret.put("confGrid", conf);

			commandResponse.addData(ret);

			return commandResponse;
		} catch (Exception e) {
			CommandException commandException = new CommandException();

			commandException.initCause(e);

			throw commandException;
		}
	}

	/**
	 * Metodo que retorna uma coleção com as configurações atuais das colunas da grid.
	 *
	 * @param gridTableRender Classe para a construção dinamica de grids
	 * @param idTela Identificação da tela dona do grid (codigo)
	 *
	 * @return Coleção de mapas com as configurações atuais das colunas da grid.
	 *
	 * @throws Exception Problemas na construção da grid ou no comando ou carga da
	 *  grid.
	 */
	private Collection getColumnSetup(GridTableRender gridTableRender, String idTela) throws Exception {
		ColumnSetup columnSetup = null;
		Collection gridColumns = new ArrayList();
		Collection columns = gridTableRender.getColumnSetup(idTela, DynamicUtil.getUsuarioLogado().getUserID()
				.intValue());
		Iterator iter = columns.iterator();

		while (iter.hasNext()) {
			columnSetup = (ColumnSetup) iter.next();

			Map gridColumn = new HashMap();

			gridColumn.put("display", columnSetup.getDisplay());
			gridColumn.put("name", columnSetup.getName());
			gridColumn.put("defaultWidht", Integer.toString(columnSetup.getDefaultWidht()));
			gridColumn.put("minimalWidth", Integer.toString(columnSetup.getMinimalWidth()));
			gridColumn.put("width", Integer.toString(columnSetup.getWidth()));
			gridColumn.put("selected", columnSetup.isSelected() ? "true" : "false");
			DynamicLog.getLog().info("coluna: " + gridColumn);
			gridColumns.add(gridColumn);
		}

		return gridColumns;
	}
}
