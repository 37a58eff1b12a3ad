/*
 * Serves one fragment of a screen's grid for incremental loading. Given the screen id and a row
 * index, it gets the fragment from the grid renderer kept in the current session's
 * GridTableRender. The response holds the rendered output, the fragment's start index in the
 * dataset and the total row count.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.mge.table.client.TableFragment;
import br.com.meldaria.mge.table.client.TableRenderer;

import java.util.Map;

public class LiveGridCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String idTela = (String)data.get("idTela");
		String idLinha = (String)data.get("idLinha");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		int linha = 0;
		if((idTela == null) || (idTela.length() == 0)){
			throw new CommandException("ID de tela não informado.");
		}
		try{
			// idLinha is required: parseInt rejects a null or non-numeric value, and either case
			// gives 'Indice da linha inválido.'.
			linha = Integer.parseInt(idLinha);
		}catch(Exception e){
			throw new CommandException("Indice da linha inválido.");
		}
		
		try{
			GridTableRender gridTable = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
			TableRenderer tableRenderer = gridTable.getTableRender(idTela);
			
			TableFragment fragment = tableRenderer.getTableFragment(linha);
			commandResponse.addData("data", fragment.getOutput());
			// Both numbers are sent as strings. numRows counts every row held in the table data,
			// not just the rows in this fragment.
			commandResponse.addData("firstLine", String.valueOf(fragment.getDatasetStartIndex()));
			commandResponse.addData("numRows", String.valueOf(tableRenderer.getTableData().getData().size()));
		}catch(Exception e){
			e.printStackTrace();
			throw new CommandException("Erro ao obter dados da grade: " + e.getMessage());
		}
		return commandResponse;
	}
}
