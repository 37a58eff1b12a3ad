/*
 * Opens a screen in edit mode on one record. It loads the record by primary key and makes sure the
 * screen is in the session cache. It then builds the main grid and the populated form in update
 * status, stores that result in the session under the screen code, and returns a JavaScript call
 * that opens the stand-alone screen page. Every failure is rethrown as a CommandException whose
 * cause is the original exception.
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
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.view.tags.ListScreenTag;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Carrega tela a partir da chave primaria do objeto para abrir tela em Modo de
 * Edicao .
 */
public class OpenScreenByPKCommand implements Command {

	public OpenScreenByPKCommand() {
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {

		BigDecimal codigoTela = (BigDecimal) data.get("idTela");

		String elementPK = (String) data.get("elementPK");

		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		try {

			DWFCRUDFacade crudEntityFacade = Facade.getCrudEntityFacade(ctx
					.getRequest().getSession());

			// elementPK holds key values separated by ";", so "10;2" becomes the list ["10", "2"],
			// passed in that order to loadFormEntity.
			DynamicVO newVO = (DynamicVO) crudEntityFacade.loadFormEntity(
					codigoTela, Arrays.asList(elementPK.split(";")));

			Map dataOpen = new HashMap();

			// The map holds only idTela, as a String, and is handed to the "carregarTela" command
			// if the screen is not cached yet.
			dataOpen.put("idTela", codigoTela.toString());

			// This must run before getTelaBean below, which needs the screen's TelaBean in the
			// session cache.
			carregarTela(ctx, dataOpen, codigoTela);

			// processa form por vo
			AbstractCommandResponse response = new CommandResponseImpl();
			TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
			CarregarDadosCommand.buildGridPrincipal(newVO, telaBean.getEstruturaControle().getControlePrincipal(),
					response);
			Map result = processPopulate(newVO, codigoTela);
			response.addData(result);
			// The grid and form data are not returned directly; they are kept in the session under
			// the screen code, and the response carries only the launch script.
			DWRController.putCommandRetSession(response.getData(), codigoTela);

			ControleTelaVO telaVO = Facade.getTelaFacade(
					ctx.getRequest().getSession()).getTela(codigoTela);

			// The script opens the page with idTela and recoverScreen=true. The description is
			// escaped because it sits inside single quotes.
			StringBuffer bufferLancarTela = new StringBuffer(
					"system.menu.taskBarSWF.lancarTela('");

			bufferLancarTela.append("/mge/dwfStandAlone.jsp?idTela=");
			bufferLancarTela.append(codigoTela);
			bufferLancarTela.append("&recoverScreen=true");
			bufferLancarTela.append("','U','");
			bufferLancarTela.append(escaparLiteralJs(String.valueOf(telaVO.getDescricao())));
			bufferLancarTela.append("');");

			commandResponse.addData("evalutionScript", bufferLancarTela
					.toString());
		} catch (Exception e) {
			CommandException commandException = new CommandException();

			commandException.initCause(e);
			throw commandException;
		}

		return commandResponse;
	}
	

	/**
	 * Uses the cached TelaBean when present and hands its main control to ListScreenTag. Any
	 * exception in that lookup is taken as the screen not being cached, and the "carregarTela"
	 * command runs instead.
	 */
	private void carregarTela(CommandContext ctx, Map data,
			BigDecimal codigoTela) throws Exception {
		DynamicLog.getLog().info("carregando tela: " + codigoTela);

		try {
			// Tenta obter da sessão o telaBean da tela requerida.
			TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(
					codigoTela);
			
			ListScreenTag.getInstance().setControleTelaVO(
					telaBean.getEstruturaControle().getControlePrincipal());
		} catch (Exception e) {
			DynamicLog.getLog().info("tela nao carregada...");
			// Se a tela requerida não existir na sessão então será carregada e
			// processada
			// busca o comando
			CommandManager commandManager = null;

			commandManager = CommandManagerImpl
					.getCommandManager(ctx.getContext());

			// executa o comando
			commandManager.executeCommand("carregarTela", data, ctx);
		}

	}
	
	
	/**
	 * Escapes backslashes and single quotes for a single-quoted JavaScript literal, so D'água
	 * becomes D\'água and a\b becomes a\\b.
	 */
	private static String escaparLiteralJs(String texto) {
		StringBuffer buffer = new StringBuffer(texto.length());
		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);
			if (c == '\\' || c == '\'') {
				buffer.append('\\');
			}
			buffer.append(c);
		}
		return buffer.toString();
	}

	private Map processPopulate(DynamicVO dynamicVO, BigDecimal codigoTela) throws Exception {
		FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
		Map dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));
			
		// The form is marked with the update status before conversion, so the returned entries
		// carry it; the record's grid data is merged into the same map.
		StatusForm.setStatusAlterar(dataForm, codigoTela);
		Map result = new HashMap();

		result.putAll(DWRController.buildRetornoPopulate(dataForm));

		// Processa a grid.
		result.putAll(formManagerImpl.processPopulateGrid(codigoTela, dynamicVO));
		
		return result;
	}

}
