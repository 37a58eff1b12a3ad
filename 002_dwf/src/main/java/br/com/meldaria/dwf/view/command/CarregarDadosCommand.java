/*
 * Static helpers that turn one record into populate data. buildGridPrincipal shows a single
 * DynamicVO as the whole main grid of a control. buildRetornoPopulate fills the form and detail
 * grids from the TelaBean's current record. execute rejects every call with a CommandException, so
 * only the static helpers do work.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CarregarDadosCommand implements Command {


    /**
     * The collection holds exactly one VO, so the rebuilt grid shows just that record. buildGrid
     * must run before buildGridCommandRet, which reads the table built under the same
     * control-number key.
     */
    public static void buildGridPrincipal(DynamicVO dynamicVO, ControleTelaVO controleTelaVO, AbstractCommandResponse commandResponse) throws Exception {
        //crio um collection de DynamicVO's
        Collection data = new ArrayList();
        data.add(dynamicVO);
        
        GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
        grid.buildGrid(data, controleTelaVO.getNumero().toString());
        commandResponse.addData(grid.buildGridCommandRet(controleTelaVO.getNumero().toString()));
        
    }

    // popula o formulario e as grids da tela com o registro corrente do TelaBean
    public static void buildRetornoPopulate(AbstractCommandResponse commandResponse, TelaBean telaBean)  throws Exception {
        Map dataForm = null;
        DynamicVO dynamicVO = telaBean.getDynamicVO();
        BigDecimal codigoTela = telaBean.getCodigoTela();
        FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
        dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
        // The form map goes through StatusForm.setStatusAlterar before it is wrapped, so whatever
        // that call adds is part of the response.
        StatusForm.setStatusAlterar(dataForm, codigoTela);
        commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
        // Detail grids come from the same record and go in as a separate data entry, after the
        // form.
        commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
    }

    /**
     * Every call ends here with "Comando desativado."
     */
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        throw new CommandException("Comando desativado.");
    }

    /**
     * Logs the name and value of each ValorCampoTela; each element must be a ValorCampoTela, or
     * the cast fails.
     */
    private void print(Collection camposTela) {
        Iterator iter = camposTela.iterator();
        while(iter.hasNext()) {
            ValorCampoTela element = (ValorCampoTela) iter.next();
            DynamicLog.getLog().info("nome: " + element.getVo().getCampo().getNome() + " valor: " + element.getValue());
        }
    }

}
