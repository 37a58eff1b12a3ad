/*
 * Loads one record into a screen. execute parses the screen code and row id, makes sure the screen
 * is loaded through executeCarregarTela, then calls carregaDados. carregaDados takes the record
 * from the session's grid table or from the search table and stores it on the cached TelaBean. It
 * sends form and subgrid data, plus a one-row main grid for searches on non-tree screens. When the
 * grid has no row at the index, it sends a cleared form and empty grids and drops the TelaBean's
 * record.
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

public class CarregarPopularTelaCommand implements Command {
  /**
   * pesq picks the record source; vo is read only for its ISTREEVIEW property, so it must not be
   * null when a record is found.
   */
  public static void carregaDados(String strCodigoTela, int idLinha, AbstractCommandResponse commandResponse, boolean pesq, ControleTelaVO vo) throws Exception {
    GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
    DynamicVO dynamicVO = null;
    BigDecimal codigoTela = new BigDecimal(strCodigoTela);
    TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
    if (!pesq) {
      TableRenderer tableRenderer = grid.getTableRender(strCodigoTela);
      Collection dadosGrid = tableRenderer.getTableData().getData();
      // With 3 rows, idLinha 3 or -1 takes this branch; the search branch below has no such range
      // check.
      if (dadosGrid.size() == 0 || idLinha >= dadosGrid.size() || idLinha < 0) {
        FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
        commandResponse.addData(DWRController.buildRetornoPopulate(formManagerImpl.buildCleanDataForm(codigoTela)));
        commandResponse.addData(formManagerImpl.processPopulateEmptyGrid(telaBean.getCodigoTela()));
        // Clearing the record keeps later commands from working on a row that is no longer
        // selected.
        telaBean.setDynamicVO(null);
        return;
      } 
      dynamicVO = grid.getVoFromTableData(codigoTela, idLinha);
    } else {
      PesquisaTableManager pesquisaTableManager = PesquisaTableManager.getInstance(ThreadLocalWrapper.getSession());
      dynamicVO = (DynamicVO)pesquisaTableManager.getTableRender().getTableData().getRowByIndex(idLinha);
    } 
    telaBean.setDynamicVO(dynamicVO);
    processPopulate(commandResponse, dynamicVO, codigoTela);
    PropriedadeControleVO propTreeView = vo.getPropriedades("ISTREEVIEW");
    // Boolean.valueOf(String) is true only for "true" in any case; a missing property yields null
    // and therefore false.
    boolean ehTelaEstruturada = Boolean.valueOf((propTreeView == null) ? null : propTreeView.getValor());
    if (pesq && !ehTelaEstruturada)
      CarregarDadosCommand.buildGridPrincipal(dynamicVO, telaBean.getEstruturaControle().getControlePrincipal(), commandResponse); 
  }
  
  public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
    String idTela = (String)data.get("idTela");
    String idPesq = StringUtils.getEmptyAsNull((String)data.get("pesq"));
    int idLinha = 0;
    String linhaGrid = (String)data.get("idLinha");
    AbstractCommandResponse commandResponse = new CommandResponseImpl();
    ControleTelaVO controleVO = null;
    // Unlike CamposCondicionaisCommand, where a missing row means -1, a row is mandatory here.
    if (linhaGrid == null || linhaGrid.length() == 0)
      throw new CommandException("A linha deve ser informada."); 
    linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_") + 1);
    BigDecimal codigoTela = null;
    try {
      idLinha = Integer.parseInt(linhaGrid);
      codigoTela = new BigDecimal(idTela);
      controleVO = Facade.getTelaFacade(ctx.getRequest().getSession()).getTela(codigoTela);
    } catch (Exception e) {
      // Parse or facade failures are reported as an error on the response rather than thrown.
      commandResponse.addErro("Código da tela ou id da linha inválido.");
      return commandResponse;
    } 
    boolean pesq = "true".equals(idPesq);
    try {
      // The screen must be loaded first because carregaDados reads the TelaBean straight from the
      // cache.
      executeCarregarTela(ctx, data, codigoTela);
      carregaDados(idTela, idLinha, commandResponse, pesq, controleVO);
      return commandResponse;
    } catch (Exception e) {
      CommandException commandException = new CommandException();
      commandException.initCause(e);
      throw commandException;
    } 
  }
  
  /**
   * On a cache hit it only sets ListScreenTag's control to the screen's main control. If the
   * lookup throws, it runs the "carregarTela" command with "naoIniGrid" set to "s", so
   * CarregarTelaCommand skips sending the main grid. It writes that key into the caller's data
   * map.
   */
  public static void executeCarregarTela(CommandContext ctx, Map data, BigDecimal codigoTela) throws Exception {
    DynamicLog.getLog().info(new StringBuilder().append("carregando tela: ").append(codigoTela).toString());
    try {
      TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
      ListScreenTag.getInstance().setControleTelaVO(telaBean.getEstruturaControle().getControlePrincipal());
    } catch (Exception e) {
      DynamicLog.getLog().info("tela nao carregada...");
      CommandManager commandManager = null;
      commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());
      data.put("naoIniGrid", "s");
      commandManager.executeCommand("carregarTela", data, ctx);
    } 
  }
  
  public static void processPopulate(AbstractCommandResponse commandResponse, DynamicVO dynamicVO, BigDecimal codigoTela) throws Exception {
    FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
    Map dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
    StatusForm.setStatusAlterar(dataForm, codigoTela);
    commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
    commandResponse.addData(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
  }
  
  /**
   * Decides by ApplicationConext.isInitializedScreen instead of a cache lookup, and puts "iniGrid"
   * rather than "naoIniGrid" before running "carregarTela".
   */
  private void executeCarregarTelaAnt(CommandContext ctx, Map data, BigDecimal codigoTela) throws Exception {
    DynamicLog.getLog().info(new StringBuilder().append("carregando tela: ").append(codigoTela).toString());
    ApplicationConext appContext = ApplicationConext.getInstance();
    if (appContext.isInitializedScreen(codigoTela)) {
      DynamicLog.getLog().info("tela ja carregada...");
      TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
      ListScreenTag.getInstance().setControleTelaVO(telaBean.getEstruturaControle().getControlePrincipal());
      return;
    } 
    CommandManager commandManager = null;
    commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());
    data.put("iniGrid", "s");
    commandManager.executeCommand("carregarTela", data, ctx);
  }
}
