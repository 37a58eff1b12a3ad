/*
 * Loads one record of a hierarchical screen by its numeric primary key and fills the screen with
 * it. execute parses the screen code and key; when either is invalid, it returns an error
 * response. When render is "true", the tree-view populate data is added before the record's data.
 * carregaDados loads the entity, stores the parent and level field names and values as transaction
 * properties on the session's CRUD facade, and sets the record on the cached TelaBean. It then
 * appends form and grid data and marks the current row. Failures after parsing are wrapped in a
 * CommandException.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.Map;

public class CarregarHierarquiaCommand implements Command {

    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {

        String idTela = (String) data.get("idTela");
        String pKey = (String) data.get("primaryKey");
        String campoPai = (String) data.get("campoPai");
        String campoGrau = (String) data.get("campoGrau");
        // Boolean.valueOf(String) is true only for "true" in any case; null or any other text
        // gives false.
        boolean renderizandoTela = Boolean.valueOf((String) data.get("render"));

        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        BigDecimal codigoTela = null;
        BigDecimal primaryKey = null;
        try {
            codigoTela = new BigDecimal(idTela);
            // A missing key makes the BigDecimal constructor throw, so it gets the same error
            // message as a non-numeric one.
            primaryKey = new BigDecimal(pKey);
        } catch (Exception e) {
            commandResponse.addErro("Código da tela ou chave inválida.");
            return commandResponse;
        }

        try {
            if(renderizandoTela) {
                // Tree-view data goes into the response before the record's data.
                FormManagerImpl.buildPopulateTreeView(commandResponse, codigoTela);
            }
            carregaDados(codigoTela, primaryKey, campoPai, campoGrau, commandResponse);
        } catch (Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }

        return commandResponse;

    }

    // carrega o registro pela chave, guarda os campos de hierarquia na transacao e popula a tela
    private void carregaDados(BigDecimal codigoTela, BigDecimal primaryKey, String campoPai, String campoGrau, AbstractCommandResponse commandResponse) throws Exception {
        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        TelaBean telaBean = screenSessionCache.getTelaBean(codigoTela);
        DWFCRUDFacade crudFacade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
        // The key has a single column, built from the one numeric value.
        EntityPrimaryKey pk = new EntityPrimaryKey(new Object[]{primaryKey});                
        // The entity is named by the number of the screen structure's root VO.
        DynamicVO dynamicVO = (DynamicVO) crudFacade.loadEntity(telaBean.getEstruturaControle().getInstRootVO().getNumero(), pk);  
        // The field names are stored under fixed keys, and the record's values under the names
        // themselves. For example, with campoPai "CODPAI" this gives CAMPOPAI="CODPAI" and
        // CODPAI=<record's CODPAI value>.
        crudFacade.setTXProperty("CAMPOPAI", campoPai);
        crudFacade.setTXProperty("CAMPOGRAU", campoGrau);
        crudFacade.setTXProperty(campoPai, dynamicVO.getProperty(campoPai));
        crudFacade.setTXProperty(campoGrau, dynamicVO.getProperty(campoGrau));
        // Set before processPopulate and marcaLinhaCorrente, so the bean they see holds the loaded
        // record.
        telaBean.setDynamicVO(dynamicVO);
        GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
        TableRenderer tableRenderer = grid.getTableRender(codigoTela.toString());
        int oldPage = tableRenderer.getCurrentPage();
        if(oldPage != tableRenderer.getCurrentPage()) {
            commandResponse.addData(grid.buildGridCommandRet(codigoTela.toString()));
        }
        processPopulate(commandResponse, dynamicVO, codigoTela);
        // Runs last, after the form and grid data have been added for the new record.
        CommandUtil.marcaLinhaCorrente(commandResponse, telaBean, tableRenderer);
    }
    
    
    /**
     * Fills the form from the record, applies StatusForm.setStatusAlterar, then appends the form
     * data and the detail-grid data, in that order.
     */
    public static void processPopulate(AbstractCommandResponse commandResponse, DynamicVO dynamicVO, BigDecimal codigoTela)
        throws Exception {
        FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
        Map dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
        StatusForm.setStatusAlterar(dataForm, codigoTela);
        commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
        commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
    }
}
