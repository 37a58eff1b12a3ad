/*
 * Deletes one row from a screen's grid and refreshes the grid shown to the client. execute
 * validates the screen, master screen and row ids, then finds the row's DynamicVO in the session's
 * GridTableRender. It makes sure the screen's TelaBean is cached, loading it through the
 * carregarTela command if needed, and removes the entity. Finally it either drops the row from the
 * master grid or reloads the detail grid and marks its current row. Failures after the id parsing
 * come back as a CommandException wrapping the cause.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandManager;
import br.com.meldaria.dwf.controller.command.CommandManagerImpl;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ExcluirGridCommand implements Command {
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        String idTela = (String) data.get("idTela");
        String master = (String) data.get("master");
        AbstractCommandResponse commandResponse = new CommandResponseImpl();

        String linhaGrid = (String) data.get("idLinha");
        // Empty or missing idTela or master return an error response, while values that cannot be
        // parsed, checked below, throw instead.
        if (idTela == null || idTela.length() == 0) {
            commandResponse.addErro("ID de tela não informado.");
            return commandResponse;
        }
        if(master == null || master.length() == 0) {
            commandResponse.addErro("ID de tela master não informado.");
            return commandResponse;
        }
        BigDecimal codigoTela = null;
        BigDecimal codigoMaster = null;
        int idLinha = -1;
        try {
            codigoTela = new BigDecimal(idTela);
            codigoMaster = new BigDecimal(master);
        } catch(Exception e) { throw new CommandException("Código da tela não informado ou inválido."); }
        try {
            // The row index is the text after the last underscore: "tela:122_3" gives 3, and an id
            // with no underscore is parsed whole because lastIndexOf returns -1. A null idLinha or
            // a non-numeric suffix throws and becomes "ID da linha deve ser informado."
            linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_") + 1);
                idLinha = Integer.parseInt(linhaGrid);
        } catch(Exception e) {throw new CommandException("ID da linha deve ser informado.");}

        HttpSession session = ctx.getRequest().getSession();
        DWFCRUDFacade crudEntityFacade = null;
        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        // The context's populate mode is set to NAO_POPULA_NO_COMMAND_CAMPOS before the try, so it
        // stays set even when the deletion below fails.
        ctx.setPopularCommand(CommandContext.NAO_POPULA_NO_COMMAND_CAMPOS);
        try {
            
            // recuperando a grid atual 
            GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
            // The grid is looked up by the idTela string. An empty data collection is reported as
            // a grid never started; that CommandException is caught below and becomes the cause of
            // a new one.
            Collection dados = grid.getTableRender(idTela).getDataCollection();
            if(dados.size()==0) {
                throw new CommandException("Nenhum dado a ser excluído foi encontrado. Grid pode não ter sido iniciado.");
            }
            // The VO is taken from the rendered grid at position idLinha, and its primary key
            // identifies the entity that is removed.
            DynamicVO dynamicVO = grid.getVoFromTableData(codigoTela, idLinha);
            TelaBean telaBean = carregaTela(ctx, codigoTela, screenSessionCache);
            
            crudEntityFacade = Facade.getCrudEntityFacade(session);

            crudEntityFacade.removeEntity(codigoTela, (EntityPrimaryKey)dynamicVO.getPrimaryKey());
            // When the grid belongs to the master screen itself, the row is just removed from it.
            // For a detail grid, the rows are reloaded under the master and the current-row marker
            // is set again on the screen's grid.
            if(codigoTela.equals(codigoMaster)){
                CommandUtil.removeLinhaGrid(commandResponse, codigoMaster, telaBean);
            } else {
                RecarregarGridCommand.carregarGrid(commandResponse, codigoMaster, codigoTela, crudEntityFacade);
                CommandUtil.marcaLinhaCorrente(commandResponse, telaBean, grid.getTableRender(codigoTela.toString()));
            }
            commandResponse.addInfo("Registro excluído com sucesso");
        } catch(Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }
        return commandResponse;
    }
    
    
    /**
     * Returns the cached TelaBean. If the cache lookup throws, it runs the carregarTela command
     * with this screen's id through the CommandManager and reads the cache again. A second failure
     * propagates to the caller.
     */
    private TelaBean carregaTela(CommandContext ctx, BigDecimal codigoTela, ScreenSessionCache screenSessionCache) throws Exception {
        TelaBean telaBean = null;
        try {
            telaBean = screenSessionCache.getTelaBean(codigoTela);
        } catch(Exception e) {
            CommandManager commandManager = null;
            commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());
            Map data = new HashMap();
            data.put("idTela", codigoTela.toString());
            commandManager.executeCommand("carregarTela", data, ctx);
            telaBean = screenSessionCache.getTelaBean(codigoTela);
        }
        return telaBean;
    }

    /**
     * Reloads the master screen's record by the primary key of its cached DynamicVO, using the
     * root instance number of the screen's control structure. It stores the fresh VO back in the
     * TelaBean and adds the master screen's populate output to the response. It requires the
     * master TelaBean to be cached with a non-null DynamicVO.
     */
    private void carregarDados(AbstractCommandResponse commandResponse, BigDecimal codigoMaster, ScreenSessionCache screenSessionCache, DWFCRUDFacade crudEntityFacade) throws Exception {
        TelaBean telaBean = screenSessionCache.getTelaBean(codigoMaster);
        DynamicVO dynamicVO = telaBean.getDynamicVO();
        EntityPrimaryKey entityPrimaryKey = (EntityPrimaryKey)dynamicVO.getPrimaryKey();
        dynamicVO = (DynamicVO)crudEntityFacade.loadEntity(telaBean.getEstruturaControle().getInstRootVO().getNumero(), entityPrimaryKey);
        telaBean.setDynamicVO(dynamicVO);
        CarregarPopularTelaCommand.processPopulate(commandResponse, dynamicVO, codigoMaster);
    }

    /**
     * Removes row idLinha from the master grid's TableData, rebuilds that grid from its data
     * collection, and adds the rebuilt grid's command map to the response.
     */
    private void removeLinhaGrid(BigDecimal codigoMaster, AbstractCommandResponse commandResponse, GridTableRender grid, int idLinha) throws Exception {
        TableData tableData = grid.getTableRender(codigoMaster.toString()).getTableData();
        tableData.removeByIndex(idLinha);
        Collection dados = grid.getTableRender(codigoMaster.toString()).getDataCollection();
        grid.buildGrid(dados, codigoMaster.toString());
        commandResponse.addData(grid.buildGridCommandRet(codigoMaster.toString()));
    }
}
