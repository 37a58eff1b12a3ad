/*
 * Saves a form screen's record: it creates one when the form status is 'incluir' and updates the
 * selected one when it is 'alterar', then rebuilds the grids, tree view and populate data in the
 * response. Screens are TelaBean objects fetched from ScreenSessionCache by screen code. A detail
 * screen may name a master screen, which must already hold a record with a complete primary key.
 * The master's dependency values feed the insert, and the master is reloaded and its grid row
 * refreshed after either save.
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
	 * Returns the dependency values the master screen keeps for this detail screen, keyed by the
	 * detail's root instance number. Without a master it returns an empty map, so an insert gets
	 * no dependencies.
	 */
	public static Map getDep(BigDecimal codigoMaster, ControleTelaVO controleTelaVO, ScreenSessionCache screenSessionCache) throws Exception {
		if(codigoMaster == null) {
			return new HashMap();
		}
		DynamicLog.getLog().info("dependencias... master: " + codigoMaster + " detalhe: " + controleTelaVO.getNumero());
		BigDecimal numInstanciaOrig = getNumInstancia(codigoMaster);
		BigDecimal numInstanciaDest = getNumInstancia(controleTelaVO.getNumero());
		DynamicLog.getLog().info("instMaster: " + numInstanciaOrig + " isntFilho: "+ numInstanciaDest);
		TelaBean telaMaster = screenSessionCache.getTelaBean(codigoMaster);
		Map deps = telaMaster.getDepValue(numInstanciaDest);
		DynamicLog.getLog().info("dep..> " + deps);
		DynamicLog.getLog().info("dep2..> " + telaMaster.getDependencias());
		return deps;
	}

	/**
	 * Maps a screen code to the number of its root instance. It throws when the screen is not in
	 * the cache.
	 */
	public static BigDecimal getNumInstancia(BigDecimal codTela) throws Exception {
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		TelaBean telaBean = screenSessionCache.getTelaBean(codTela);
		if(telaBean == null) {
			throw new Exception("Tela não encontrada em cache.");
		}
		return telaBean.getEstruturaControle().getInstRootVO().getNumero();
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String master = (String)data.get("master");
		String acao = (String)data.get("acao");
		String idTela = (String)data.get("idTela");
		String linhaGrid = (String) data.get("idLinha");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		DynamicLog.getLog().info("parametros: " + data.keySet());
		// The checks run in order: idTela and acao must be present, and 'salvar' is the only
		// action accepted.
		if((idTela == null) || (idTela.length() == 0)){
			throw new CommandException("ID de tela não informado.");
		}
		if((acao == null) || (acao.length() == 0)){
			throw new CommandException("Nenhuma ação informada.");
		}
		if(acao.equals("salvar") == false){
			throw new CommandException("Parâmetro inválido.");
		}
		BigDecimal codigoMaster = null;
		BigDecimal codigoTela = null;
		int idLinha = -1;
		try{
			codigoTela = new BigDecimal(idTela);
			// master is optional; a null or empty value leaves codigoMaster null and skips every
			// master step.
			if(master != null && master.length() > 0) {
				codigoMaster = new BigDecimal(master);
			}
			// Only the digits after the last underscore are parsed, e.g. 'linha_12' gives 12. With
			// no underscore, lastIndexOf gives -1, so the whole string is parsed. Without idLinha
			// the value stays -1 and an update refreshes no grid row.
			if (linhaGrid != null) {
				linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_") + 1);
				idLinha = Integer.parseInt(linhaGrid);
			}
		}catch(Exception e){
			// Any bad number in idTela, master or idLinha ends up here with the same message.
			throw new CommandException("Número do DS não informado ou inválido.");
		}
		
		// The status key is built per screen code by StatusForm.buildStatus. Any value other than
		// 'incluir' or 'alterar' is rejected.
		String status = (String)data.get(StatusForm.buildStatus(codigoTela));
		
		DynamicLog.getLog().info("status: " + status);
		if((status == null) || 
		  ((status.equals("incluir") || status.equals("alterar")) == false)){
			throw new CommandException("Status do form inválido."); 
		}
		
		DWFCRUDFacade crudEntityFacade = null;
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		ControleTelaVO controleTelaVO = null;
		Map dependencias = null;
		
		TelaBean telaBean = null;
		
		try {
			telaBean = screenSessionCache.getTelaBean(codigoTela);
			// This runs before any write. It rejects the save unless the master screen holds a
			// record with every key value set.
			verificaDependencia(codigoMaster, screenSessionCache);
			
			controleTelaVO = telaBean.getEstruturaControle().getControlePrincipal();
			// Any value of the 'readonly' property, whatever it is, blocks the save.
			if(controleTelaVO.getPropriedades("readonly") != null) {
				throw new IllegalStateException("Não é permitido alterar uma tela com a propriedade 'Somente Leitura' ativada");
			}
			dependencias = getDep(codigoMaster, controleTelaVO, screenSessionCache);
			DynamicLog.getLog().info("dep: " + dependencias);
			
			DataWrapper dataWrapper = (DataWrapper)data.get("dataWrapper");
			crudEntityFacade = Facade.getCrudEntityFacade(ctx.getRequest().getSession());
			
			if(status.equals("incluir")) {
				DynamicVO dynamicVO = null;
				// The insert receives the screen fields, the master dependencies, the screen
				// number and the screen's old primary key. The created record becomes the screen's
				// current record.
				EntityPrimaryKey oldEntityPrimaryKey = telaBean.getOldEntityPrimaryKey();
				dynamicVO = (DynamicVO)crudEntityFacade.createEntity(dataWrapper.getCamposTela(), dependencias, controleTelaVO.getNumero(), oldEntityPrimaryKey);
				telaBean.setDynamicVO(dynamicVO);
				// After an insert, the master is reloaded first; then the new record is appended
				// to this screen's grid and marked as the current row.
				recarregaMaster(codigoMaster, codigoTela, crudEntityFacade, commandResponse);
				atualizaGridPrincipal(dynamicVO, telaBean, codigoMaster, commandResponse, true);
				
			} else {
				// An update needs a previously selected record, whose primary key picks the entity
				// to change.
				DynamicVO dynamicVOAnt = telaBean.getDynamicVO();
				if(dynamicVOAnt == null) {
					throw new CommandException("Antes de alterar o registro deve ser selecionado.");
				}
				DynamicVO dynamicVO = (DynamicVO)crudEntityFacade.updateEntity(dataWrapper.getCamposTela(), (EntityPrimaryKey)dynamicVOAnt.getPrimaryKey(), controleTelaVO.getNumero());
				recarregaMaster(codigoMaster, codigoTela, crudEntityFacade, commandResponse);
				telaBean.setDynamicVO(dynamicVO);
				// The grid row is rewritten only when the request carried a parseable idLinha.
				if(idLinha >= 0) {
					alteraLinhaGrid(commandResponse, telaBean, dynamicVO);
				}
			}
			// Both branches end by adding the tree view and the populate data for this screen.
			FormManagerImpl.buildPopulateTreeView(commandResponse, codigoTela);
			CarregarDadosCommand.buildRetornoPopulate(commandResponse, telaBean);
		} catch (Exception e) {
			e.printStackTrace();
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
		return commandResponse;
	}
	
	/**
	 * Returns silently when there is no master. It throws when the master screen is not cached,
	 * has no record, or has a null key value.
	 */
	public static void verificaDependencia(BigDecimal codigoMaster, ScreenSessionCache screenSessionCache) throws Exception {
		DynamicLog.getLog().info("codigoMaster: " + codigoMaster);
		if(codigoMaster == null) {
			return;
		}
		TelaBean telaPai = screenSessionCache.getTelaBean(codigoMaster);
		if(telaPai == null) {
			throw new Exception("Tela '" + codigoMaster + "' deve ser confirmada.");
		}
		String msg = "Tela '" + telaPai.getEstruturaControle().getControlePrincipal().getDescricao() + "' deve ser confirmada.";
		DynamicVO voPai = telaPai.getDynamicVO();
		if(voPai == null) {
			throw new Exception(msg);
		}
		EntityPrimaryKey ep = (EntityPrimaryKey)voPai.getPrimaryKey();
		Object[] values = ep.getValues();
		// A composite key counts as unsaved if any part is null, e.g. values {10, null} throw on
		// the second part.
		for(int i=0;i < values.length;i++) {
			DynamicLog.getLog().info("valor" + i +" = " + values[i]);
			if(values[i] == null) {
				throw new Exception(msg); 
			}
		}
	}
	
	/**
	 * Finds the grid renderer by the screen code as a string, in the GridTableRender of the
	 * current thread's session. It updates the record's row in the table data, adds the rebuilt
	 * grid to the response and marks the current row.
	 */
	private void alteraLinhaGrid(AbstractCommandResponse commandResponse, TelaBean telaBean, DynamicVO dynamicVO) throws Exception {
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		String codigoTela = telaBean.getCodigoTela().toString();
		TableRenderer tableRenderer = grid.getTableRender(codigoTela);
		TableData tableData = tableRenderer.getTableData();
		tableData.updateRow(dynamicVO);
		commandResponse.addData(grid.buildGridCommandRet(codigoTela));
		CommandUtil.marcaLinhaCorrente(commandResponse, telaBean,  tableRenderer);
	}
	
	/**
	 * This works like alteraLinhaGrid, but it appends the record as a new row when addVo is true;
	 * with false it only resends the grid.
	 */
	private void atualizaGridPrincipal(DynamicVO dynamicVO, TelaBean telaBean, BigDecimal codigoMaster, AbstractCommandResponse commandResponse, boolean addVo) throws Exception {
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
		String codigoTela = telaBean.getCodigoTela().toString();
		TableRenderer tableRenderer = grid.getTableRender(codigoTela);
		TableData tableData = tableRenderer.getTableData();
		if(addVo) {
			tableData.addRow(dynamicVO);
		}		
		commandResponse.addData(grid.buildGridCommandRet(codigoTela));
		CommandUtil.marcaLinhaCorrente(commandResponse, telaBean, tableRenderer);
	}
	
	/**
	 * Does nothing without a master or when the master has no record. Otherwise it reloads the
	 * master record by its current key, stores it on the master screen and rewrites the master's
	 * grid row.
	 */
	private void recarregaMaster(BigDecimal codigoMaster, BigDecimal codigoTela, DWFCRUDFacade crudEntityFacade, AbstractCommandResponse commandResponse) throws Exception {
		if(codigoMaster != null) {
			TelaBean telaMaster = ScreenSessionCache.getInstance().getTelaBean(codigoMaster);
			DynamicVO dynamicVO = telaMaster.getDynamicVO();
			if(dynamicVO == null) {
				return;
			}
			dynamicVO = (DynamicVO)crudEntityFacade.loadFormEntity(codigoMaster, (EntityPrimaryKey)dynamicVO.getPrimaryKey());
			telaMaster.setDynamicVO(dynamicVO);
			alteraLinhaGrid(commandResponse, telaMaster, dynamicVO);
		}
	}
}
