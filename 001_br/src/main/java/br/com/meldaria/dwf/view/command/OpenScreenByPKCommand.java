/*
 * Opens a screen already positioned on one record. It loads the record by primary key, makes sure
 * the screen definition is cached, builds the main grid and form populate data and stores that
 * data in the session under the screen code. The returned response carries only a script that
 * launches the standalone screen page with recoverScreen=true, with the screen description escaped
 * for a single-quoted JavaScript string.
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

public class OpenScreenByPKCommand implements Command {

	@Override
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {

		BigDecimal codigoTela = (BigDecimal) data.get("idTela");
		String elementPK = (String) data.get("elementPK");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		
		try {
			DWFCRUDFacade crudEntityFacade = Facade.getCrudEntityFacade(ctx.getRequest().getSession());
			// elementPK holds the key values joined by ";", e.g. "10;2" becomes the list ["10",
			// "2"] passed to loadFormEntity.
			DynamicVO newVO = (DynamicVO) crudEntityFacade.loadFormEntity(codigoTela, Arrays.asList(elementPK.split(";")));
			
			Map dataOpen = new HashMap();
			dataOpen.put("idTela", codigoTela.toString());
			// Runs before the TelaBean lookup below, which reads the screen from the session
			// cache.
			carregarTela(ctx, dataOpen, codigoTela);
			
			AbstractCommandResponse response = new CommandResponseImpl();			
			TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
			CarregarDadosCommand.buildGridPrincipal(newVO, telaBean.getEstruturaControle().getControlePrincipal(), response);

			Map result = processPopulate(newVO, codigoTela);			
			response.addData(result);

			// The populate data travels through the session rather than through this command's
			// response, which only receives the launch script.
			DWRController.putCommandRetSession(response.getData(), codigoTela);
			
			ControleTelaVO telaVO = Facade.getTelaFacade(ctx.getRequest().getSession()).getTela(codigoTela);
			commandResponse.addData("evalutionScript", "system.menu.taskBarSWF.lancarTela('/mge/dwfStandAlone.jsp?idTela=" + codigoTela + "&recoverScreen=true','U','" + escapeJs(String.valueOf(telaVO.getDescricao())) + "');");
			
		} catch (Exception e) {
			// Every failure, including a missing elementPK, is rethrown as a CommandException with
			// the original exception as its cause.
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
		
		return commandResponse;
	}
	
	/**
	 * A cached screen is set as the current control on ListScreenTag. Any exception from that
	 * lookup is treated as "not loaded", and the "carregarTela" command runs with the idTela map
	 * instead.
	 */
	private void carregarTela(CommandContext ctx, Map data, BigDecimal codigoTela ) throws Exception {
		DynamicLog.getLog().info("carregando tela: " + codigoTela);
		try {
			TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
			
			// Configurando a tela atual!
			ListScreenTag.getInstance().setControleTelaVO(telaBean.getEstruturaControle().getControlePrincipal());
			
		} catch (Exception e) {
			
			DynamicLog.getLog().info("tela nao carregada...");
			
			CommandManager commandManager = null;
			commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());
			commandManager.executeCommand("carregarTela", data, ctx);
		}
	}
	
	private Map processPopulate(DynamicVO dynamicVO, BigDecimal codigoTela) throws Exception {

		FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();

		Map dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));		

		// Sets the form's status entry through StatusForm before the map is converted for the
		// reply.
		StatusForm.setStatusAlterar(dataForm, codigoTela);

		Map result = new HashMap();
		result.putAll( DWRController.buildRetornoPopulate(dataForm) );
		// Grid data is merged last, so on a key clash it replaces the form entry.
		result.putAll( formManagerImpl.processPopulateGrid(codigoTela, dynamicVO) );
		
		return result;

	}
	
	private static String escapeJs(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
