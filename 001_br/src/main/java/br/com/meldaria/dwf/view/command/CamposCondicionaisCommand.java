/*
 * Answers a request for one screen and, optionally, one grid row. It gets the screen's TelaBean
 * from the session cache, loading the screen first if the lookup throws. It points the TelaBean at
 * the selected row's record, repopulates the grid-mode fields and subgrids from that record,
 * records the current row and returns each conditional field's status. setControleVo must run
 * before populateCamposGrid, because the latter reads the DynamicVO that the former stores on the
 * cached TelaBean; putCamposCondicionais is static and CarregarTelaCommand also calls it while
 * loading a screen.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.controller.form.FormField;
import br.com.meldaria.dwf.controller.form.FormFieldImpl;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CamposCondicionaisCommand implements Command {
  public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
    // getEmptyAsNull turns an empty idTela into null, so a missing id and an empty one both end in
    // the "not informed" error.
    String idTela = StringUtils.getEmptyAsNull((String) data.get("idTela"));
    // -1 stands for "no row selected"; setControleVo skips the row lookup for it.
    int idLinha = -1;
    if (idTela == null) {
      throw new CommandException("ID de tela não informado.");
    }
    BigDecimal codigoTela = null;
    try {
      // A bad row suffix (e.g. "grid_abc" fails parseInt) and a bad screen code both end in the
      // same CommandException.
      idLinha = extraiLinha((String)data.get("idLinha"));
      codigoTela = new BigDecimal(idTela);
    } catch (Exception e) {
      throw new CommandException("id da tela ou linha inválido.");
    } 
    AbstractCommandResponse commandResponse = new CommandResponseImpl();
    TelaBean telaBean = null;
    try {
      // A lookup that throws is taken to mean the screen is not loaded yet.
      telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
    } catch (Exception e) {
      try {
        CarregarPopularTelaCommand.executeCarregarTela(ctx, data, codigoTela);
        // the screen was not in the cache; fetch it again now that it is loaded
        telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
      } catch (Exception e2) {
        // The original failure is kept as the cause so the caller can still see why loading
        // failed.
        CommandException commandException = new CommandException();
        commandException.initCause(e2);
        throw commandException;
      } 
    } 
    try {
      // The record must be on the TelaBean before the populate step, which reads it from there.
      setControleVo(codigoTela, idLinha);
      populateCamposGrid(commandResponse, telaBean);
      DynamicUtil.setLinhaCorrenteGrid(codigoTela.toString(), idLinha);
      putCamposCondicionais(codigoTela, commandResponse);
      return commandResponse;
    } catch (Exception e) {
      CommandException commandException = new CommandException();
      commandException.initCause(e);
      throw commandException;
    } 
  }
  
  /**
   * Maps each conditional field's condition to a status: null keeps STATUS_NAO_ALTERAR, "S" gives
   * STATUS_HABILITADO and any other value (e.g. "N") gives STATUS_DESABILITADO. The result is
   * added to the response under "condicionais" only when at least one field exists, so an empty
   * map adds nothing.
   */
  public static void putCamposCondicionais(BigDecimal codigoTela, AbstractCommandResponse commandResponse) throws Exception {
    Map dadosCondicionais = FormManagerImpl.getInstance().buildCamposCondicionais(codigoTela);
    Map retDados = new HashMap();
    for (Iterator iter = dadosCondicionais.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry cond = (Map.Entry)iter.next();
      int statusCampo = ComponenteViewBean.STATUS_NAO_ALTERAR;
      String condicaoCampo = (String)cond.getValue();
      if (condicaoCampo != null)
        statusCampo = "S".equals(condicaoCampo) ? ComponenteViewBean.STATUS_HABILITADO : ComponenteViewBean.STATUS_DESABILITADO; 
      retDados.put(cond.getKey(), new ComponenteViewBean((String)cond.getKey(), null, false, false, statusCampo));
    } 
    if (retDados.size() > 0)
      commandResponse.addData(DWRController.buildRetornoPopulate(retDados, "condicionais")); 
  }
  
  private void setControleVo(BigDecimal codigoTela, int idLinha) throws Exception {
    // Without an explicit row the TelaBean keeps whatever DynamicVO it already holds.
    if (idLinha != -1) {
      GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
      DynamicVO dynamicVO = grid.getVoFromTableData(codigoTela, idLinha);
      TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
      telaBean.setDynamicVO(dynamicVO);
    } 
  }
  
  /**
   * Takes the digits after the last underscore: "grid_12" gives 12. With no underscore lastIndexOf
   * returns -1, so "7" is parsed whole. Null or empty gives -1, and a non-numeric suffix throws
   * NumberFormatException, which execute turns into a CommandException.
   */
  private int extraiLinha(String linhaGrid) {
    int linha = -1;
    if (linhaGrid == null || linhaGrid.length() == 0)
      return linha; 
    linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_") + 1);
    linha = Integer.parseInt(linhaGrid);
    return linha;
  }
  
  /**
   * Splits the grid-mode controls. Type "GR" subgrids are populated into the grids map through
   * processPopulateOneGrid, and every other control becomes a FormField filled in one batch from
   * the TelaBean's record. The form data and the grids map are then both added to the response.
   */
  private void populateCamposGrid(AbstractCommandResponse commandResponse, TelaBean telaBean) throws Exception {
    Collection fields = new ArrayList();
    Map camposGrid = telaBean.getEstruturaControle().getGridModeControls();
    FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
    Map grids = new HashMap();
    // Returns before anything is added, so a screen without grid-mode controls contributes no form
    // or grid data.
    if (camposGrid.isEmpty())
      return; 
    for (Iterator iter = camposGrid.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      ControleTelaVO vo = (ControleTelaVO)entry.getValue();
      if (vo.getTipo().equals("GR")) {
        GridTelaVO gridTelaVO = (GridTelaVO)vo.getSubControle();
        formManagerImpl.processPopulateOneGrid(telaBean.getDynamicVO(), grids, gridTelaVO, telaBean.getCodigoTela());
        continue;
      } 
      FormField formField = new FormFieldImpl(vo, telaBean.getCodigoTela());
      fields.add(formField);
    } 
    Map dados = formManagerImpl.processPopulateForm(telaBean.getCodigoTela(), new VOPopulateDatasource(telaBean.getDynamicVO()), fields);
    commandResponse.addData(DWRController.buildRetornoPopulate(dados));
    commandResponse.addData(grids);
  }
}
