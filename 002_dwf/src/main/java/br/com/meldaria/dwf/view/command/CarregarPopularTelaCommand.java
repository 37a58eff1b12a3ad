/*
 * Loads a record chosen from a screen's grid or from the session's search results and fills the
 * screen's components with it. execute takes the row number after the last underscore of idLinha,
 * parses the screen code and fetches the screen's ControleTelaVO. It then calls
 * executeCarregarTela, which loads the screen through the "carregarTela" command when the session
 * cache lacks it. carregaDados then picks the record, stores it on the TelaBean and appends form
 * and grid populate data. For a search pick on a screen without ISTREEVIEW, the main grid is
 * rebuilt to show only that record. executeCarregarTela and processPopulate are static so other
 * commands can call them, as CamposCondicionaisCommand does.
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
import br.com.meldaria.dwf.controller.form.PesquisaTableManager;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.view.tags.ListScreenTag;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 
 * Carrega o registro de uma linha da grid ou da pesquisa e popula os componentes da tela
 *
 */
public class CarregarPopularTelaCommand implements Command {

    /**
     * With pesq false, the record is row idLinha of the screen's grid; with pesq true, it comes
     * from the session's search table. When the grid is empty, or idLinha is negative or not
     * below the row count, the form and detail grids are cleared instead.
     */
    public static void carregaDados(String strCodigoTela, int idLinha, AbstractCommandResponse commandResponse, boolean pesq, ControleTelaVO vo) throws Exception {
        GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
        DynamicVO dynamicVO = null;
        BigDecimal codigoTela = new BigDecimal(strCodigoTela);
        // The bean must already be cached; execute makes sure of this by calling
        // executeCarregarTela first.
        TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
        if (pesq == false) {
            TableRenderer tableRenderer = grid.getTableRender(strCodigoTela);                
            Collection dadosGrid = tableRenderer.getTableData().getData();
            // With 3 rows, idLinha 3 or -1 clears the screen, and idLinha 2 loads the last row.
            if(dadosGrid.size() == 0 || idLinha >= dadosGrid.size() || idLinha < 0) {
                // zero a tela
                FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
                commandResponse.addData(DWRController.buildRetornoPopulate(formManagerImpl.buildCleanDataForm(codigoTela)));
                commandResponse.addData(formManagerImpl.processPopulateEmptyGrid(telaBean.getCodigoTela()));
                // Clearing the current record keeps later commands from acting on a row that is no
                // longer shown.
                telaBean.setDynamicVO(null);              
                return ;
            }
            dynamicVO = grid.getVoFromTableData(codigoTela, idLinha);
        } else {
            PesquisaTableManager pesquisaTableManager = PesquisaTableManager.getInstance(ThreadLocalWrapper.getSession());
            // In search mode the row comes by index from the search table's data, not from the
            // screen grid.
            dynamicVO = (DynamicVO) pesquisaTableManager.getTableRender().getTableData().getRowByIndex(idLinha); 
        }
        telaBean.setDynamicVO(dynamicVO);   
        processPopulate(commandResponse, dynamicVO, codigoTela);
        PropriedadeControleVO propTreeView = vo.getPropriedades("ISTREEVIEW");
        // Boolean.valueOf(null) is false, so a screen without the ISTREEVIEW property is treated
        // as not structured; "true" in any case makes it structured.
        boolean ehTelaEstruturada = Boolean.valueOf(propTreeView == null ? null : propTreeView.getValor());
        // Picks from the screen's own grid leave the grid as it is; only search picks replace it
        // with the single chosen record.
        if(pesq == true && !ehTelaEstruturada) {
            CarregarDadosCommand.buildGridPrincipal(dynamicVO, telaBean.getEstruturaControle().getControlePrincipal(), commandResponse);
        } 

    }
    
    
    
    
    public AbstractCommandResponse execute(CommandContext ctx, Map data)    throws CommandException {
        
        String idTela = (String) data.get("idTela");
        String idPesq = StringUtils.getEmptyAsNull((String) data.get("pesq"));
        int idLinha = 0;
        
        
        String linhaGrid = (String) data.get("idLinha");
        
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        
        ControleTelaVO controleVO = null;
        // A missing row throws, while a bad row or screen number only returns an error response.
        if(linhaGrid == null || linhaGrid.length() == 0) {
            throw new CommandException("A linha deve ser informada.");
        }
        
        // Drops everything up to the last underscore, so "linha_4" becomes "4"; text without an
        // underscore is kept whole.
        linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_") + 1);
        BigDecimal codigoTela = null;
        try {
            idLinha = Integer.parseInt(linhaGrid);
            codigoTela = new BigDecimal(idTela);
            // The screen lookup shares the try with the parses, so a facade failure is also
            // reported as an invalid code or row.
            controleVO = Facade.getTelaFacade(ctx.getRequest().getSession()).getTela(codigoTela);
        } catch (Exception e) {
            commandResponse.addErro("Código da tela ou id da linha inválido.");
            return commandResponse;
        }
        
           
        // Only the exact lowercase text "true" selects search mode.
        boolean pesq = "true".equals(idPesq);
        try {
            // Ensures the screen is in the session cache before carregaDados reads it.
            executeCarregarTela(ctx, data, codigoTela);
            carregaDados(idTela, idLinha, commandResponse, pesq, controleVO);
            
        } catch (Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }
        
        return commandResponse;
    
    }

    /**
     * On a cache hit, sets the main control of the screen structure on ListScreenTag. Any
     * exception from the lookup is taken to mean the screen is not loaded. "carregarTela" then
     * runs with the same data and context, with naoIniGrid set so the grid is not initialised.
     */
    public static void executeCarregarTela(CommandContext ctx, Map data, BigDecimal codigoTela) throws Exception {
        DynamicLog.getLog().info("carregando tela: " + codigoTela);
        try {
            TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
            ListScreenTag.getInstance().setControleTelaVO(telaBean.getEstruturaControle().getControlePrincipal());            
        } catch (Exception e) {
            // tela ausente do cache da sessao: executa o comando carregarTela sem inicializar a grid
            DynamicLog.getLog().info("tela nao carregada...");
            CommandManager commandManager = null;
            commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());
            // This writes into the caller's map, so the flag stays in data for anything that reads
            // it later.
            data.put("naoIniGrid", "s");
                
            commandManager.executeCommand("carregarTela", data, ctx);            
        }
    }
    
    /**
     * Same steps as CarregarHierarquiaCommand.processPopulate: the form data is status-marked and
     * appended, then the detail grids built from the same record.
     */
    public static void processPopulate(AbstractCommandResponse commandResponse, DynamicVO dynamicVO, BigDecimal codigoTela)
        throws Exception {
        FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
        Map dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
        StatusForm.setStatusAlterar(dataForm, codigoTela);
        commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
        commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
    }
    
    /**
     * Decides whether the screen is loaded through ApplicationConext.isInitializedScreen instead
     * of a failed cache lookup. When it is not loaded, the flag sent to "carregarTela" is iniGrid
     * rather than naoIniGrid.
     */
    private void executeCarregarTelaAnt(CommandContext ctx, Map data, BigDecimal codigoTela) throws Exception {
        DynamicLog.getLog().info("carregando tela: " + codigoTela);
        ApplicationConext appContext = ApplicationConext.getInstance();
            if(appContext.isInitializedScreen(codigoTela)) {
                DynamicLog.getLog().info("tela ja carregada...");
                TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
                ListScreenTag.getInstance().setControleTelaVO(telaBean.getEstruturaControle().getControlePrincipal());
                return;
            } else {
                CommandManager commandManager = null;
                commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());
                data.put("iniGrid", "s");
                    
                commandManager.executeCommand("carregarTela", data, ctx);
            }
    }

    

}
