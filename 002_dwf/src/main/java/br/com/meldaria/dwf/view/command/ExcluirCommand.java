/*
 * Deletes the record currently loaded on a screen and returns the updated view. Problems with acao
 * and idTela are reported as response errors rather than thrown. The record's primary key then
 * comes from the screen's cached TelaBean, the entity is removed through the session's CRUD
 * facade, and a success message, grid-row removal, tree-view data and form data are added to the
 * response. Any failure after validation is rethrown as a CommandException carrying the original
 * cause.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.Map;

public class ExcluirCommand implements Command {
    /* (non-Javadoc)
     * @see br.com.meldaria.dwf.controller.command.Command#execute(br.com.meldaria.dwf.controller.command.CommandContext, java.util.Map)
     */
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        String acao = (String)data.get("acao");
        String idTela = (String)data.get("idTela");
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        // A missing or empty idTela or acao returns an error response instead of throwing. acao is
        // only checked for presence and is never compared with any value.
        if(idTela==null || idTela.length()==0) { commandResponse.addErro("ID de tela não informado."); return commandResponse; }
        if(acao==null || acao.length()==0) { commandResponse.addErro("Nenhuma ação informada."); return commandResponse; }
        BigDecimal codigoTela = null;
        try {
            codigoTela = new BigDecimal(idTela);
        } catch(Exception e) {commandResponse.addErro("Número da tela não informado ou inválido."); return commandResponse; }
        DWFCRUDFacade crudEntityFacade = null;
        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        ControleTelaVO controleTelaVO = null;
        FormManagerImpl formManagerImpl = null;
        Map dataForm = null;
        TelaBean telaBean = null;
        
        try {
            // The TelaBean must already be cached for this screen, and its DynamicVO supplies the
            // primary key of the record to delete.
            telaBean = screenSessionCache.getTelaBean(codigoTela);
            controleTelaVO = telaBean.getEstruturaControle().getControlePrincipal();
            crudEntityFacade = Facade.getCrudEntityFacade(ctx.getRequest().getSession());
            DynamicVO dynamicVO = telaBean.getDynamicVO();
            
            // The entity is removed before any response data is built, so if removal fails, none
            // of the message, grid, tree-view or form updates are added.
            crudEntityFacade.removeEntity(codigoTela, (EntityPrimaryKey)dynamicVO.getPrimaryKey());
            
            formManagerImpl = FormManagerImpl.getInstance();
            commandResponse.addInfo("Registro excluído com sucesso");
            CommandUtil.removeLinhaGrid(commandResponse, codigoTela, telaBean);
            FormManagerImpl.buildPopulateTreeView(commandResponse, codigoTela);
            // The bean's DynamicVO is read again after CommandUtil.removeLinhaGrid. When it is
            // present the form is refilled from it; when it is null a blank form is built for the
            // main control's number.
            if(telaBean.getDynamicVO()!=null) {
                dataForm =formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(telaBean.getDynamicVO()));
            } else dataForm = formManagerImpl.buildCleanDataForm(controleTelaVO.getNumero());
            commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
        }
        catch(Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }
        return commandResponse;
    }
}
