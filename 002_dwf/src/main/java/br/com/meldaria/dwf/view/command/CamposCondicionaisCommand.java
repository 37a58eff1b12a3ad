/*
 * Refreshes a screen's grid-mode fields and conditional fields for a chosen grid row. execute
 * checks the screen and row ids and gets the TelaBean from ScreenSessionCache, loading the screen
 * through CarregarPopularTelaCommand.executeCarregarTela if the lookup fails. It then stores the
 * row's record on the bean, fills the grid-mode fields and sub-grids, records the current row and
 * appends a status for each conditional field. setControleVo must run before populateCamposGrid,
 * because the latter reads the bean's DynamicVO. Every failure after the id checks reaches the
 * caller as a CommandException with the original cause attached.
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

		String idTela = StringUtils.getEmptyAsNull((String) data.get("idTela"));
		// -1 means no row was given, and setControleVo then leaves the bean's current record
		// unchanged.
		int idLinha = -1;
		if(idTela == null) {
			throw new CommandException("ID de tela não informado.");
		}
		BigDecimal codigoTela = null;
		try {
			// Both parses share one try, so a bad row suffix and a bad screen code give the same
			// message.
			idLinha = extraiLinha((String) data.get("idLinha"));
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			throw new CommandException("id da tela ou linha inválido.");
		}
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		TelaBean telaBean = null;

		try {
			// A failed lookup counts as the screen not being loaded in this session; the screen is
			// loaded and the lookup repeated once, and a second failure is wrapped and thrown.
			telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
		} catch (Exception e) {
			try {
				CarregarPopularTelaCommand.executeCarregarTela(ctx, data, codigoTela);
				telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
			} catch (Exception e1) {
				CommandException commandException = new CommandException();
				commandException.initCause(e1);
				throw commandException;
			}
		}

		try {
			// The row's record must be on the bean before populateCamposGrid reads
			// telaBean.getDynamicVO().
			setControleVo(codigoTela, idLinha);
			populateCamposGrid(commandResponse, telaBean);

			// The row is recorded even when it is -1, after the field data has been built.
			DynamicUtil.setLinhaCorrenteGrid(codigoTela.toString(), idLinha);
			putCamposCondicionais(codigoTela, commandResponse);
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}


		return commandResponse;
	}

	/**
	 * Turns each entry of buildCamposCondicionais into a ComponenteViewBean keyed by field name:
	 * "S" gives STATUS_HABILITADO, any other non-null text gives STATUS_DESABILITADO, and null
	 * gives STATUS_NAO_ALTERAR. For example {A="S", B="N", C=null} gives enabled, disabled and
	 * unchanged. It is public static, so it needs only the screen code and a response.
	 */
	public static void putCamposCondicionais(BigDecimal codigoTela, AbstractCommandResponse commandResponse) throws Exception {

		Map dadosCondicionais = FormManagerImpl.getInstance().buildCamposCondicionais(codigoTela);

		Map retDados = new HashMap();
		Iterator iter = dadosCondicionais.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry cond = (Map.Entry) iter.next();
			int statusCampo = ComponenteViewBean.STATUS_NAO_ALTERAR;
			String condicaoCampo = (String) cond.getValue();
			if(condicaoCampo != null) {
				statusCampo = "S".equals(condicaoCampo) ? ComponenteViewBean.STATUS_HABILITADO : ComponenteViewBean.STATUS_DESABILITADO;
			}
			// Only the status carries information here; the value is null and both flags are
			// false.
			retDados.put(cond.getKey(), new ComponenteViewBean((String)cond.getKey(), null, false, false, statusCampo));
		}

		// When the screen has no conditional fields, nothing is added under "condicionais".
		if(retDados.size() > 0) {
			commandResponse.addData(DWRController.buildRetornoPopulate(retDados, "condicionais"));
		}

	}

	/**
	 * Reads row idLinha of the session grid for this screen and stores it as the cached bean's
	 * current record; -1 skips the step.
	 */
	private void setControleVo(BigDecimal codigoTela, int idLinha) throws Exception {
		if(idLinha != -1)
		{
			GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
			DynamicVO dynamicVO = grid.getVoFromTableData(codigoTela, idLinha);
			TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
			telaBean.setDynamicVO(dynamicVO);
		}

	}

	/**
	 * Keeps the text after the last underscore: "grid_12_3" gives 3, and "7" (lastIndexOf returns
	 * -1, so substring(0)) gives 7. Null or empty input gives -1, and non-numeric text throws
	 * NumberFormatException, which execute catches.
	 */
	private int extraiLinha(String linhaGrid) {
		int linha = -1;
		if(linhaGrid == null || linhaGrid.length() == 0) {
			return linha;
		}
		linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_") + 1);
		linha = Integer.parseInt(linhaGrid);
		return linha;
	}

	/**
	 * Splits the grid-mode controls by type: "GR" controls are populated as sub-grids into the
	 * grids map, and the rest become FormFieldImpl fields. When there are no grid-mode controls,
	 * nothing is added to the response.
	 */
	@SuppressWarnings("unchecked")
	private void populateCamposGrid(AbstractCommandResponse commandResponse, TelaBean telaBean) throws Exception {

		//pegando parametros e estruturas da tela
		Collection fields = new ArrayList();
		Map camposGrid = telaBean.getEstruturaControle().getGridModeControls();
		FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
		Map grids = new HashMap();
		if(!camposGrid.isEmpty()) {
			//montando todos os itens individualmente

			Iterator iter = camposGrid.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				ControleTelaVO vo = (ControleTelaVO) entry.getValue();
				if(vo.getTipo().equals("GR")) {
					//processa populate recursivo das grids
					GridTelaVO gridTelaVO = (GridTelaVO) vo.getSubControle();
					// processPopulateOneGrid adds this sub-grid's data to the shared grids map,
					// filled from the bean's current record.
					formManagerImpl.processPopulateOneGrid(telaBean.getDynamicVO(), grids, gridTelaVO, telaBean.getCodigoTela());
				} else {
					FormField formField = new FormFieldImpl(vo, telaBean.getCodigoTela());
					fields.add(formField);
				}
			}

			// processa o formulario apenas com os campos coletados
			Map dados = formManagerImpl.processPopulateForm(telaBean.getCodigoTela(), new VOPopulateDatasource(telaBean.getDynamicVO()), fields);
			commandResponse.addData(DWRController.buildRetornoPopulate(dados));
			// The grids map is added even when no "GR" control was found.
			commandResponse.addData(grids);
		}


	}

}
