/*
 * Provides two static helpers that send a record to the client, while its own execute always fails
 * with "Comando desativado." buildGridPrincipal renders the main grid from a single record.
 * buildRetornoPopulate fills form fields and subgrids from the TelaBean's current record after
 * applying the change status to the form data.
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
   * The grid is built and read back under the same key, the control's number as a string, so the
   * response carries exactly the one-row grid just built.
   */
  public static void buildGridPrincipal(DynamicVO dynamicVO, ControleTelaVO controleTelaVO, AbstractCommandResponse commandResponse) throws Exception {
    Collection data = new ArrayList();
    data.add(dynamicVO);
    GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
    grid.buildGrid(data, controleTelaVO.getNumero().toString());
    commandResponse.addData(grid.buildGridCommandRet(controleTelaVO.getNumero().toString()));
  }
  
  /**
   * Works like CarregarPopularTelaCommand.processPopulate, but takes the record and screen code
   * from the TelaBean; setStatusAlterar runs on the form data before it is wrapped for the
   * response.
   */
  public static void buildRetornoPopulate(AbstractCommandResponse commandResponse, TelaBean telaBean) throws Exception {
    Map dataForm = null;
    DynamicVO dynamicVO = telaBean.getDynamicVO();
    BigDecimal codigoTela = telaBean.getCodigoTela();
    FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
    dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
    StatusForm.setStatusAlterar(dataForm, codigoTela);
    commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
    commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
  }
  
  public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
    throw new CommandException("Comando desativado.");
  }
  
  /**
   * Logs one info line per element with the field's name and value; every element must be a
   * ValorCampoTela or the cast throws.
   */
  private void print(Collection camposTela) {
    for (Iterator iter = camposTela.iterator(); iter.hasNext(); ) {
      ValorCampoTela element = (ValorCampoTela)iter.next();
      DynamicLog.getLog().info(new StringBuilder().append("nome: ").append(element.getVo().getCampo().getNome()).append(" valor: ").append(element.getValue()).toString());
    } 
  }
}
