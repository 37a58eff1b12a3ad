/*
 * Answers a grid-configuration request by returning the logged-in user's column setup for a screen
 * or a named static grid. execute validates the screen id, gets the session's GridTableRender and
 * passes it to getColumnSetup. getColumnSetup turns each ColumnSetup into a map of string values
 * plus a sequence number, then sorts the list. The sorted list goes back to the client under
 * "confGrid". Any failure after validation is rethrown as a CommandException whose cause is the
 * original exception.
 */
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ConfigGridCommand  implements Command {

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {

		String idTela = (String) data.get("idTela");
		String nameStaticGrid = StringUtils.getEmptyAsNull((String) data
				.get("nameStaticGrid"));

		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		DynamicLog.getLog().info("executando configurador de grid...");

		// A blank or missing idTela is rejected here, before the try block, so this exception
		// reaches the caller unwrapped.
		idTela = StringUtils.getEmptyAsNull(idTela);
		if (idTela == null) {
			throw new CommandException("ID de tela não informado.");
		}

		HttpSession session = ctx.getRequest().getSession();
		GridTableRender gridTableRender = null;
		try {
			gridTableRender = GridTableRender.getInstance(session);

			Collection conf = getColumnSetup(gridTableRender, idTela,
					nameStaticGrid);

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

	private Collection getColumnSetup(GridTableRender gridTableRender,
			String idTela, String nameStaticGrid) throws Exception {
		ColumnSetup columnSetup = null;
		Collection gridColumns = new ArrayList();
		Collection columns = null;
		int sequence = 0;
		// The per-screen setup is used only when nameStaticGrid is the literal text "null"; every
		// other value, a null reference included, goes to the static-grid lookup.
		if ("null".equals(nameStaticGrid)) {
			columns = gridTableRender.getColumnSetup(idTela, DynamicUtil
					.getUsuarioLogado().getUserID().intValue());
		} else {
			columns = gridTableRender.getColumnSetupStaticGrid(nameStaticGrid,
					DynamicUtil.getUsuarioLogado().getUserID().intValue());
		}

		Iterator iter = columns.iterator();
		while (iter.hasNext()) {
			columnSetup = (ColumnSetup) iter.next();

			Map gridColumn = new HashMap();
			gridColumn.put("display", columnSetup.getDisplay());
			gridColumn.put("name", columnSetup.getName());
			gridColumn.put("defaultWidht", Integer.toString(columnSetup
					.getDefaultWidht()));
			gridColumn.put("minimalWidth", Integer.toString(columnSetup
					.getMinimalWidth()));
			gridColumn.put("width", Integer.toString(columnSetup.getWidth()));
			gridColumn.put("selected", columnSetup.isSelected() ? "true"
					: "false");

			// seq records each column's position in the list from GridTableRender (0, 1, 2, ...),
			// so the sort below can keep selected columns in that order; it stays in each map sent
			// to the client.
			gridColumn.put("seq", new Integer(sequence++));

			DynamicLog.getLog().info("coluna: " + gridColumn);
			gridColumns.add(gridColumn);
		}

		// selected columns first, in their original order; the rest by display name
		Collections.sort((List) gridColumns, new Comparator() {

			// Example: A(seq 0, unselected, "Zeta"), B(seq 1, selected), C(seq 2, unselected,
			// "alpha") and D(seq 3, selected) sort to B, D, C, A. Collections.sort is stable, so
			// unselected columns whose display names differ only in case keep their original
			// order.
			public int compare(Object o1, Object o2) {
				Map m1 = (Map) o1;
				Map m2 = (Map) o2;
				int seq1 = ((Integer) m1.get("seq")).intValue();
				int seq2 = ((Integer) m2.get("seq")).intValue();

				boolean isSelected1 = ((String) m1.get("selected"))
						.equals("true");
				boolean isSelected2 = ((String) m2.get("selected"))
						.equals("true");

				String disp1 = (String) m1.get("display");
				String disp2 = (String) m2.get("display");

				if (isSelected1) {
					if (isSelected2) {
						return seq1 - seq2;
					}
					return -1;
				} else {
					if (isSelected2) {
						return 1;
					}

					return disp1.compareToIgnoreCase(disp2);
				}
			}
		});
		return gridColumns;
	}
	
}
