/*
 * Selects or unselects one row of a session grid renderer after a checkbox click on the client.
 * The row number comes from the end of the row id, and the renderer is found by screen code, or by
 * grid name when the code is negative.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

public class CheckBoxGridCommand implements Command {

	@Override
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		// idTela is expected here as a BigDecimal already, not as text.
		BigDecimal codigoTela = (BigDecimal) data.get("idTela");
		String nomeGrid = (String) data.get("nomeGrid");
		int idLinha = -1;
		String check = StringUtils.getEmptyAsNull((String) data.get("check"));
		try {
			idLinha = extraiLinha((String) data.get("idLinha"));
		} catch (Exception e) {
			throw new CommandException("Linha do grid inválido.");
		}

		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		try {
			GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());

			// A null or empty check leaves the grid unchanged and returns an empty response.
			if (check != null) {
				// Only "true", in any case, selects the row; any other text unselects it.
				Boolean chkLinha = new Boolean(check);
				String idTela = codigoTela.toString();
				// For negative screen codes with a grid name, the renderer is keyed by that name
				// instead of the code.
				if (codigoTela.signum() < 0 && nomeGrid != null) {
					idTela = nomeGrid;
				}
				if (chkLinha.booleanValue()) {
					grid.getTableRender(idTela).selectRow(idLinha);
				} else {
					grid.getTableRender(idTela).unselectRow(idLinha);
				}
			}
			return commandResponse;
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}

	/**
	 * Parses the number after the last underscore, so "tela:12_45" gives 45. Text without an
	 * underscore is parsed whole, and null or empty gives -1. Non-numeric text throws, which
	 * execute turns into an invalid-row error.
	 */
	private int extraiLinha(String linhaGrid) {
		int linha = -1;
		if (linhaGrid == null || linhaGrid.length() == 0)
			return linha;

		linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_") + 1);
		linha = Integer.parseInt(linhaGrid);
		return linha;
	}
}
