/*
 * Loads a screen for the client. It parses the screen code, fills the session's screen cache
 * through the form manager, and then builds one response. That response carries the main grid,
 * filter lists, populated filter fields, conditional fields, the insert status and, unless the
 * screen is being recovered, the default filter. When the caller asks for no load and the screen
 * bean is already cached, a shortcut skips all of this. Failures after the code is parsed reach
 * the caller as a CommandException carrying the original cause, except errors in the default
 * filter step, which are printed and ignored.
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
	 * Request key whose value "s" stops execute from adding main grid data; any other value, or no
	 * value, lets the grid load.
	 */
	public final static String ID_NAO_INICIA_GRID = "naoIniGrid";

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String codigoTela = (String) data.get("idTela");
		String naoInciaGrid = (String) data.get(ID_NAO_INICIA_GRID);
		DWFFacade telaFacade = null;
		BigDecimal codigo = null;
		DynamicLog.getLog().info("carregarTela: " + codigoTela);

		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		try {
			// Any text that is not a decimal number, including a missing idTela, ends the command
			// here before any cache is touched.
			codigo = new BigDecimal(codigoTela);
		} catch (Exception e) {
			throw new CommandException("Código da tela inválido.");
		}

		if ("true".equals(data.get("noLoad"))) {
			// Shortcut for noLoad "true": reuse the cached bean and only point the list tag at its
			// main control. If the bean is not cached or any step throws, the empty catch lets the
			// full load below run instead.
			try {
				TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigo);
				ListScreenTag.getInstance().setControleTelaVO(telaBean.getEstruturaControle().getControlePrincipal());
				return commandResponse;
			} catch (Exception e) {

			}
		}
		try {
			telaFacade = Facade.getTelaFacade(ctx.getRequest().getSession());
			FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
			// The bean is read from the screen cache only after this call, on the following lines.
			formManagerImpl.carregaDS(codigo, ctx.getRequest(), telaFacade);
			ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
			TelaBean telaBean = screenSessionCache.getTelaBean(codigo);
			// Drops grid rows and the current record left from an earlier load, so the screen
			// starts with no selected record.
			telaBean.clearGridData();
			telaBean.setDynamicVO(null);
			ControleTelaVO controleTelaVO = telaBean.getEstruturaControle().getControlePrincipal();
			// Grid data is added only when naoIniGrid is not "s": a virtual main control gets its
			// virtual grid, any other gets an empty grid built from the main control.
			if (!"s".equals(naoInciaGrid)) {
				if (DynamicUtil.ehGridVirtual(telaBean.getEstruturaControle().getControlePrincipal())) {
					commandResponse.addData(GridTelaPrincipal.carregaGridVirtual(telaBean));
				} else {

					commandResponse.addData(GridTelaPrincipal.carregaGridVazio(controleTelaVO));
				}
			}
			DWFFilterUtil.buildRetFiltros(commandResponse, telaBean);
			Map camposFiltro = formManagerImpl.processPopulateFiltro(telaBean);

			// Populated filter values are sent under "populate_filtros" only when the map has at
			// least one entry; a null or empty map adds nothing.
			if (camposFiltro != null && camposFiltro.size() > 0) {
				commandResponse.addData(DWRController.buildRetornoPopulate(camposFiltro, "populate_filtros"));
			}

			if (telaBean.temGridVirtual()) {
				// Each virtual grid's rows are requested from the CRUD facade by control number;
				// the returned value is not added to the response.
				DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
				Iterator iter = telaBean.getGridsVirtuais().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					ControleTelaVO conVOGrid = (ControleTelaVO) entry.getValue();
					facade.getVirtualDatasourceRows(conVOGrid.getNumero());
					DynamicLog.getLog().info("iniciando grid virtual: " + conVOGrid.getNumero());
				}
			}
			CamposCondicionaisCommand.putCamposCondicionais(codigo, commandResponse);

			Map retDados = new HashMap();
			StatusForm.setStatusIncluir(retDados, codigo);
			commandResponse.addData(DWRController.buildRetornoPopulate(retDados, "condicionais"));
			// The default filter is handled only on a fresh load; any non-null isRecoverScreen
			// value skips it.
			if (data.get("isRecoverScreen") == null) {
				buildFiltroPadrao(codigoTela, commandResponse, ctx);
			}
			DynamicLog.getLog().info("fim da carga da tela: " + codigoTela);
			return commandResponse;
		} catch (Exception e) {
			DynamicLog.getLog().info("erro fim da carga da tela: " + codigoTela);

			// Wraps any failure with the original exception as its cause, so the caller sees a
			// single CommandException type.
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}

	/**
	 * Marks the screen's default filter as current in the response. The stored form state must
	 * exist, aplicaFiltro must be absent or "S", and the control must not have staticBody "true".
	 * The stored default, or "-1" when none is stored, is used only if the response's filtros map
	 * has that key or the value is "-1"; for "-1" a filtros map is created if missing. Example:
	 * filtroPadrao "7" with filtros holding key "7" sets filtroCorrente=7 and
	 * aplicarFiltro=idTela, while without key "7" nothing changes.
	 */
	private void buildFiltroPadrao(String idTela, AbstractCommandResponse resp, CommandContext ctx) {
		try {
			DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
			ControleTelaVO controleTelaVO = FormManagerImpl.getInstance().carregaControleVO(new BigDecimal(idTela), facade);

			Map propTela = facade.getFormState(idTela);
			PropriedadeControleVO prop = controleTelaVO.getPropriedades("staticBody");
			// An absent property means false; Boolean.valueOf accepts "true" in any case and
			// treats anything else as false.
			boolean staticBody = prop == null ? false : Boolean.valueOf(prop.getValor()).booleanValue();

			if (propTela != null) {
				boolean aplicaFiltro = propTela.get("aplicaFiltro") == null ? true : "S".equals(propTela.get("aplicaFiltro"));

				if (aplicaFiltro && !staticBody) {
					String filtroPadrao = (String) propTela.get("filtroPadrao");
					filtroPadrao = filtroPadrao == null ? "-1" : filtroPadrao;
					Map filtros = (Map) resp.getData("filtros");
					if ((filtros != null && filtros.containsKey(filtroPadrao)) || "-1".equals(filtroPadrao)) {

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
			// Failures are printed and swallowed, so the screen still loads without a default
			// filter.
			e.printStackTrace();
		}
	}
}
