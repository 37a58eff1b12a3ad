/*
 * Saves a screen's form. For status "incluir" it creates an entity and appends it to the screen's
 * grid; for "alterar" it updates the current record and refreshes its grid row when a row id was
 * sent. Screen state comes from ScreenSessionCache TelaBeans keyed by screen code. When a master
 * screen is given, its record must have a complete primary key, and its dependency values feed the
 * creation. The master's record is reloaded and its grid row refreshed after the save. The
 * response then gets the tree-view populate data and CarregarDadosCommand's form populate data.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class IncluirCommand implements Command {
	/**
	 * Returns the master TelaBean's dependency values for the detail screen's instance number, or
	 * an empty map when there is no master. Both screens must be cached, since getNumInstancia
	 * throws otherwise. numInstanciaOrig is only logged.
	 */
	public static Map getDep(BigDecimal codigoMaster, ControleTelaVO controleTelaVO, ScreenSessionCache screenSessionCache) throws Exception {
		if (codigoMaster == null) {
			return new HashMap();
		}

		DynamicLog.getLog().info(
				new StringBuilder("dependencias... master: ").append(codigoMaster).append(" detalhe: ").append(
						controleTelaVO.getNumero()).toString());

		BigDecimal numInstanciaOrig = getNumInstancia(codigoMaster);
		BigDecimal numInstanciaDest = getNumInstancia(controleTelaVO.getNumero());
		DynamicLog.getLog().info(
				new StringBuilder("instMaster: ").append(numInstanciaOrig).append(" isntFilho: ")
						.append(numInstanciaDest).toString());
		TelaBean telaMaster = screenSessionCache.getTelaBean(codigoMaster);
		Map deps = telaMaster.getDepValue(numInstanciaDest);
		DynamicLog.getLog().info(new StringBuilder("dep..> ").append(deps).toString());
		DynamicLog.getLog().info(new StringBuilder("dep2..> ").append(telaMaster.getDependencias()).toString());
		return deps;
	}

	public static BigDecimal getNumInstancia(BigDecimal codTela) throws Exception {
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		TelaBean telaBean = screenSessionCache.getTelaBean(codTela);
		if (telaBean == null) {
			 throw new Exception("Tela não encontrada em cache.");
		}
		// The instance number is the number of the root instance VO in the screen's control
		// structure.
		return telaBean.getEstruturaControle().getInstRootVO().getNumero();
	}
	
	
	/**
	 * Requires idTela, acao equal to "salvar", and a status entry keyed by
	 * StatusForm.buildStatus(codigoTela) equal to "incluir" or "alterar". Otherwise a
	 * CommandException is thrown before any cache access.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String master = (String) data.get("master");
		String acao = (String) data.get("acao");
		String idTela = (String) data.get("idTela");
		String linhaGrid = (String)data.get("idLinha");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		
		
		DynamicLog.getLog().info(new StringBuilder("parametros: ").append(data.keySet()).toString());
		
		
		if ((idTela == null) || (idTela.length() == 0)) {
			throw new CommandException("ID de tela não informado.");
		}

		if ((acao == null) || (acao.length() == 0)) {
			throw new CommandException("Nenhuma ação informada.");
		}

		if (!acao.equals("salvar")) {
			throw new CommandException("Parâmetro inválido.");
		}
		BigDecimal codigoMaster = null;
		BigDecimal codigoTela = null;
		int idLinha = -1;
		try {
			codigoTela = new BigDecimal(idTela);
			if ((master != null) && (master.length() > 0))
				codigoMaster = new BigDecimal(master);
			
			if (linhaGrid != null){
				// Only the text after the last underscore is parsed, so "tela:5_3" gives row 3.
				// Without an underscore, lastIndexOf returns -1 and the whole string is parsed. A
				// non-numeric suffix fails with the same message as a bad screen code.
				linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_")+1);
				idLinha = Integer.parseInt(linhaGrid);
			}
		} catch (Exception e) {
			throw new CommandException("Número do DS não informado ou inválido.");
		}

		String status = (String) data.get(StatusForm.buildStatus(codigoTela));
		
		DynamicLog.getLog().info(new StringBuilder("status: ").append(status).toString());
		if ((status == null) || ((!status.equals("incluir")) && (!status.equals("alterar")))) {
			throw new CommandException("Status do form inválido.");
		}
		DWFCRUDFacade crudEntityFacade = null;
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		ControleTelaVO controleTelaVO = null;
		Map dependencias = null;
		TelaBean telaBean = null;
		try {
			telaBean = screenSessionCache.getTelaBean(codigoTela);
			// Runs before getDep, so a master without a saved record stops the save with that
			// screen's message.
			verificaDependencia(codigoMaster, screenSessionCache);
			controleTelaVO = telaBean.getEstruturaControle().getControlePrincipal();
			
			// Any "readonly" property blocks the save, whatever its value.
			if (controleTelaVO.getPropriedades("readonly") != null){
				throw new IllegalStateException("Não é permitido alterar uma tela com a propriedade 'Somente Leitura' ativada");
			}
			
			dependencias = getDep(codigoMaster, controleTelaVO, screenSessionCache);
			DynamicLog.getLog().info(new StringBuilder("dep: ").append(dependencias).toString());
			DataWrapper dataWrapper = (DataWrapper) data.get("dataWrapper");
			crudEntityFacade = Facade.getCrudEntityFacade(ctx.getRequest().getSession());
			
			if (status.equals("incluir")) {
				DynamicVO dynamicVO = null;
				// The bean's old primary key is passed to createEntity together with the
				// dependency values and the main control's number.
				EntityPrimaryKey oldEntityPrimaryKey = telaBean.getOldEntityPrimaryKey();
				dynamicVO = (DynamicVO) crudEntityFacade.createEntity(dataWrapper.getCamposTela(), dependencias,
						controleTelaVO.getNumero(), oldEntityPrimaryKey);
				telaBean.setDynamicVO(dynamicVO);
				// The master is reloaded before the new row is appended to this screen's grid.
				recarregaMaster(codigoMaster, codigoTela, crudEntityFacade, commandResponse);
				atualizaGridPrincipal(dynamicVO, telaBean, codigoMaster, commandResponse,true);

			} else {
				DynamicVO dynamicVOAnt = telaBean.getDynamicVO();
				// An update needs a current record, because its primary key identifies the entity
				// passed to updateEntity.
				if (dynamicVOAnt == null){
					throw new CommandException("Antes de alterar o registro deve ser selecionado.");
				}
				DynamicVO dynamicVO = (DynamicVO) crudEntityFacade.updateEntity(dataWrapper.getCamposTela(),
						(EntityPrimaryKey) dynamicVOAnt.getPrimaryKey(), controleTelaVO.getNumero());
				
				recarregaMaster(codigoMaster, codigoTela, crudEntityFacade, commandResponse);
				telaBean.setDynamicVO(dynamicVO);
				
				// The grid row is refreshed only when "idLinha" was sent; otherwise idLinha stays
				// -1.
				if (idLinha >= 0){
					alteraLinhaGrid(commandResponse, telaBean, dynamicVO);
				}
			}
			
			FormManagerImpl.buildPopulateTreeView(commandResponse, codigoTela);
			CarregarDadosCommand.buildRetornoPopulate(commandResponse, telaBean);
			
			
			
			return commandResponse;
		} catch (Exception e) {
			// Every failure in this block, including the CommandException above, is printed and
			// rethrown as a new CommandException with the original as its cause.
			e.printStackTrace();
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}

	
	
	
	
	
	/**
	 * Returns silently when there is no master. Otherwise the master screen must be cached and
	 * have a current record with no null primary-key value. Each failure raises an Exception
	 * naming the screen, by code when it is uncached and by description otherwise.
	 */
	public static void verificaDependencia(BigDecimal codigoMaster, ScreenSessionCache screenSessionCache) throws Exception{
		DynamicLog.getLog().info(new StringBuilder("codigoMaster: ").append(codigoMaster).toString());
		if (codigoMaster == null){
			return;
		}
		TelaBean telaPai = screenSessionCache.getTelaBean(codigoMaster);
		
		if (telaPai == null){
			throw new Exception(new StringBuilder("Tela '").append(codigoMaster).append("' deve ser confirmada.").toString());
		}
		
		String msg = new StringBuilder("Tela '").append(telaPai.getEstruturaControle().getControlePrincipal().getDescricao()).append("' deve ser confirmada.").toString();
		
		DynamicVO voPai = telaPai.getDynamicVO();
		if (voPai == null){
			throw new Exception(msg);
		}
		EntityPrimaryKey ep = (EntityPrimaryKey)voPai.getPrimaryKey();
		Object values[] = ep.getValues();
		for(int i=0;i<values.length;i++){
			DynamicLog.getLog().info(new StringBuilder("valor").append(i).append(" = ").append(values[i]).toString());
			if (values[i] == null){
				throw new Exception(msg);
			}
		}
	}
	private void alteraLinhaGrid(AbstractCommandResponse commandResponse, TelaBean telaBean, DynamicVO dynamicVO) throws Exception{
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		String codigoTela = telaBean.getCodigoTela().toString();
		TableRenderer tableRenderer = grid.getTableRender(codigoTela);
		TableData tableData = tableRenderer.getTableData();
		// updateRow receives the saved VO. The grid command map and the current-row marking are
		// then added to the response.
		tableData.updateRow(dynamicVO);
		@SuppressWarnings("unchecked")
		Map retCommand = grid.buildGridCommandRet(codigoTela);
		commandResponse.addData(retCommand);
		CommandUtil.marcaLinhaCorrente(commandResponse, telaBean, tableRenderer);

	}

	@SuppressWarnings("unchecked")
	private void atualizaGridPrincipal(DynamicVO dynamicVO, TelaBean telaBean, BigDecimal codigoMaster,
			AbstractCommandResponse commandResponse, boolean addVo) throws Exception {
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		String codigoTela = telaBean.getCodigoTela().toString();
		TableRenderer tableRenderer = grid.getTableRender(codigoTela);
		TableData tableData = tableRenderer.getTableData();
		// The only caller passes true, so the created VO is appended to the grid's TableData.
		if (addVo) {
			tableData.addRow(dynamicVO);
		}

		Map retCommand = grid.buildGridCommandRet(codigoTela);
		commandResponse.addData(retCommand);
		CommandUtil.marcaLinhaCorrente(commandResponse, telaBean, tableRenderer);
	}
	

	private void recarregaMaster(BigDecimal codigoMaster, BigDecimal codigoTela, DWFCRUDFacade crudEntityFacade, AbstractCommandResponse commandResponse) throws Exception{
		if (codigoMaster != null) {
			TelaBean telaMaster = ScreenSessionCache.getInstance().getTelaBean(codigoMaster);
			DynamicVO dynamicVO = telaMaster.getDynamicVO();
			// A master with no current record is left unchanged and its grid is not touched.
			if (dynamicVO == null) {
				return;
			}
			// The master's record is reread from the CRUD facade by its primary key and replaces
			// the cached VO before its grid row is refreshed through alteraLinhaGrid.
			dynamicVO = (DynamicVO) crudEntityFacade.loadFormEntity(codigoMaster, (EntityPrimaryKey) dynamicVO
					.getPrimaryKey());
			telaMaster.setDynamicVO(dynamicVO);
			alteraLinhaGrid(commandResponse, telaMaster, dynamicVO);
		}
		
	}
}
