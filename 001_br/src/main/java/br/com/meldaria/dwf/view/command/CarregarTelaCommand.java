/*
 * Loads a screen's structure into the session cache and builds its initial response. Unless
 * "noLoad" is "true" and the screen is already cached, it loads the datasource through
 * FormManagerImpl and resets the cached TelaBean. It then sends the main grid (virtual or empty,
 * unless told not to), the filters and filter field values, the conditional field states and the
 * insert status, and applies the screen's default filter.
 * CarregarPopularTelaCommand.executeCarregarTela runs the "carregarTela" command with "naoIniGrid"
 * set to "s".
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.filter.DWFFilterUtil;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.view.tags.ListScreenTag;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CarregarTelaCommand implements Command {
  /**
   * Data key that, with the exact value "s", skips sending the main grid.
   */
  public static final String ID_NAO_INICIA_GRID = "naoIniGrid";
  
  public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
    String codigoTela = (String)data.get("idTela");
    String naoInciaGrid = (String)data.get("naoIniGrid");
    DWFFacade telaFacade = null;
    BigDecimal codigo = null;
    DynamicLog.getLog().info(new StringBuilder().append("carregarTela: ").append(codigoTela).toString());
    AbstractCommandResponse commandResponse = new CommandResponseImpl();
    try {
      codigo = new BigDecimal(codigoTela);
    } catch (Exception e) {
      throw new CommandException("Código da tela inválido.");
    } 
    // Fast path: if the screen is cached, it only sets ListScreenTag's control and returns an
    // empty response; an exception here is ignored, so a full load follows.
    if ("true".equals(data.get("noLoad")))
      try {
        TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigo);
        ListScreenTag.getInstance().setControleTelaVO(telaBean.getEstruturaControle().getControlePrincipal());
        return commandResponse;
      } catch (Exception e) {} 
    try {
      telaFacade = Facade.getTelaFacade(ctx.getRequest().getSession());
      FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
      // carregaDS must come first, since the lookup below reads the TelaBean it leaves in the
      // cache.
      formManagerImpl.carregaDS(codigo, ctx.getRequest(), telaFacade);
      ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
      TelaBean telaBean = screenSessionCache.getTelaBean(codigo);
      // A reload starts with no grid data and no selected record, so rows from an earlier visit
      // are not reused.
      telaBean.clearGridData();
      telaBean.setDynamicVO(null);
      ControleTelaVO controleTelaVO = telaBean.getEstruturaControle().getControlePrincipal();
      if (!"s".equals(naoInciaGrid))
        if (DynamicUtil.ehGridVirtual(telaBean.getEstruturaControle().getControlePrincipal())) {
          commandResponse.addData(GridTelaPrincipal.carregaGridVirtual(telaBean));
        } else {
          commandResponse.addData(GridTelaPrincipal.carregaGridVazio(controleTelaVO));
        }  
      DWFFilterUtil.buildRetFiltros(commandResponse, telaBean);
      Map camposFiltro = formManagerImpl.processPopulateFiltro(telaBean);
      if (camposFiltro != null && camposFiltro.size() > 0)
        commandResponse.addData(DWRController.buildRetornoPopulate(camposFiltro, "populate_filtros")); 
      // For each virtual grid, getVirtualDatasourceRows is called with the grid's number and its
      // result is discarded; only the log line records it.
      if (telaBean.temGridVirtual()) {
        DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
        for (Iterator iter = telaBean.getGridsVirtuais().entrySet().iterator(); iter.hasNext(); ) {
          Map.Entry entry = (Map.Entry)iter.next();
          ControleTelaVO conVOGrid = (ControleTelaVO)entry.getValue();
          facade.getVirtualDatasourceRows(conVOGrid.getNumero());
          DynamicLog.getLog().info(new StringBuilder().append("iniciando grid virtual: ").append(conVOGrid.getNumero()).toString());
        } 
      } 
      // Two "condicionais" entries are added: the conditional field states, then the insert status
      // from setStatusIncluir.
      CamposCondicionaisCommand.putCamposCondicionais(codigo, commandResponse);
      Map retDados = new HashMap();
      StatusForm.setStatusIncluir(retDados, codigo);
      commandResponse.addData(DWRController.buildRetornoPopulate(retDados, "condicionais"));
      // Any value under "isRecoverScreen", even an empty one, skips the default filter.
      if (data.get("isRecoverScreen") == null)
        buildFiltroPadrao(codigoTela, commandResponse, ctx); 
      DynamicLog.getLog().info(new StringBuilder().append("fim da carga da tela: ").append(codigoTela).toString());
      return commandResponse;
    } catch (Exception e) {
      DynamicLog.getLog().info(new StringBuilder().append("erro fim da carga da tela: ").append(codigoTela).toString());
      CommandException commandException = new CommandException();
      commandException.initCause(e);
      throw commandException;
    } 
  }
  
  /**
   * Reads the saved form state and applies the default filter when "aplicaFiltro" is missing or
   * "S" and staticBody is not true. A missing default becomes "-1". Any exception is only printed,
   * so the screen load still succeeds without the filter.
   */
  private void buildFiltroPadrao(String idTela, AbstractCommandResponse resp, CommandContext ctx) {
    try {
      DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
      ControleTelaVO controleTelaVO = FormManagerImpl.getInstance().carregaControleVO(new BigDecimal(idTela), facade);
      Map propTela = facade.getFormState(idTela);
      PropriedadeControleVO prop = controleTelaVO.getPropriedades("staticBody");
      boolean staticBody = (prop == null) ? false : Boolean.valueOf(prop.getValor()).booleanValue();
      if (propTela != null) {
        boolean aplicaFiltro = (propTela.get("aplicaFiltro") == null) ? true : "S".equals(propTela.get("aplicaFiltro"));
        if (aplicaFiltro && !staticBody) {
          String filtroPadrao = (String)propTela.get("filtroPadrao");
          filtroPadrao = (filtroPadrao == null) ? "-1" : filtroPadrao;
          Map filtros = (Map)resp.getData("filtros");
          // filtroPadrao "3" applies only if buildRetFiltros put key "3" in filtros, and otherwise
          // nothing changes; "-1" always applies, creating filtros if absent.
          if ((filtros != null && filtros.containsKey(filtroPadrao)) || 
            "-1".equals(filtroPadrao)) {
            if (filtros == null) {
              filtros = new HashMap();
              resp.addData("filtros", filtros);
            } 
            filtros.put("filtroCorrente", filtroPadrao);
            resp.addData("aplicarFiltro", idTela);
          } 
        } 
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
}
