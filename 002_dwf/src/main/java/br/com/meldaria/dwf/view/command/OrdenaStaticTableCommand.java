/*
 * Sorts a static table by a column and returns the table's grid data. The renderer is looked up by
 * the "tabela" name and given the ordering column, then passed with that same name to buildGrid.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.TableRenderManager;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.mge.table.client.TableRenderer;

import java.util.Map;

public class OrdenaStaticTableCommand implements Command {

    /* (non-Javadoc)
     * @see br.com.meldaria.dwf.controller.command.Command#execute(br.com.meldaria.dwf.controller.command.CommandContext, java.util.Map)
     */
    public AbstractCommandResponse execute(CommandContext ctx,Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();

        String nomeColuna = (String)data.get("coluna");
        String nomeTabela = (String)data.get("tabela");
        
        // The column is checked before the table, so a request missing both reports only the
        // column error.
        if (nomeColuna == null || nomeColuna.length() == 0) {
            commandResponse.addErro("Nome da coluna a ser ordenada não foi informado.");
        } else if(nomeTabela == null || nomeTabela.length() == 0){
            commandResponse.addErro("A tabela deve ser informada.");
        } else {
        	
            try {
                TableRenderer tableRenderer = TableRenderManager.getTableRenderer(nomeTabela);
                tableRenderer.setOrderingColumn(nomeColuna);
                commandResponse.addData(TableRenderManager.buildGrid(nomeTabela, tableRenderer));
            } catch (Exception e) {
                commandResponse.addErro(e.getMessage());
                e.printStackTrace();
            }
        }
        return commandResponse;
    }

}
