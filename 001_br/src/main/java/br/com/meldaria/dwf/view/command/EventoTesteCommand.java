/*
 * Validates the "idTela" entry as a numeric screen code and runs a fixed BeanShell script against
 * the request data. It then builds a PopulateVO from the form's CODCID value plus fixed values and
 * returns it as processed by FormManagerImpl for that screen. The script reads the form's UF
 * field, normalises it, and runs an "Estado" finder through the BshFacadeImpl handed to the
 * interpreter. Any failure after validation surfaces as a CommandException carrying the cause.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.BshFacade;
import br.com.meldaria.dwf.controller.BshFacadeImpl;
import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.PopulateVO;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.data.vo.ScriptVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

public class EventoTesteCommand implements Command{

	public	AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException
	{
		String idTela = (String)data.get("idTela");
		
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		
		
		DynamicLog.getLog().info("executando o evento teste...");
		// getEmptyAsNull turns an empty id into null, so an empty id and a missing id get the same
		// error.
		idTela = StringUtils.getEmptyAsNull(idTela);
		if (idTela == null){
			throw new CommandException("ID de tela não informado.");
		}
		BigDecimal codigoTela = null;
		try {
			// A non-numeric id such as "abc" throws NumberFormatException here and is reported as
			// an invalid id.
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			throw new CommandException("id da tela inválido.");
		}
		ctx.getRequest().getSession();
		ScreenSessionCache.getInstance();
		TelaBean telaBean = null;
		try {
			// executa evento e o bean shell
			executaBsh(ctx, data);
			
			//monta um populate VO para enviar para o formuario
			DataWrapper dataWrapper = (DataWrapper)data.get("dataWrapper");
			// CODCID is copied from the submitted form; the other properties get fixed values. The
			// "dataWrapper" entry must be present in data, and any exception from reading it is
			// wrapped by the catch below.
			PopulateVO populateVO = new PopulateVO();
			populateVO.setProperty("CODCID", dataWrapper.getValorCampoTela("CODCID").getValue());
			populateVO.setProperty("NOMECID", "Madibunopolis");
			populateVO.setProperty("UF", new BigDecimal(4));
			populateVO.setProperty("CODREG", new BigDecimal(1));

			populateVO.setProperty("Estado.DESCRICAO", "Pedra lascada");
			populateVO.setProperty("Regiao.NOMEREG", "sul");
			
			FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
			// processPopulateForm applies the values for codigoTela, and buildRetornoPopulate
			// turns the result into the data added to the response.
			commandResponse.addData(DWRController.buildRetornoPopulate(formManagerImpl.processPopulateForm(codigoTela, populateVO)));


			return commandResponse;
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}
	/**
	 * Executa um BeanShell
	 */
	private void executaBsh(CommandContext ctx, Map data) throws Exception
	{
		// The wrapper must hold a UF field, because its value is printed before the script is
		// built.
		DataWrapper dw = (DataWrapper)data.get("dataWrapper");
		System.out.println("cod: " + dw.getValorCampoTela("UF").getValue()) ;
		StringBuffer buf = new StringBuffer();
		buf.append("System.out.println(\"iniciando script bsh\");");
		
		buf.append("dataWrapper = par_data.get(\"dataWrapper\");");
		buf.append("codigoUf = dataWrapper.getValorCampoTela(\"UF\").getValue();");
		// This script step trims the UF value and passes it through BigDecimal.toPlainString, so "
		// 4 " becomes "4" for the finder expression. A null value stays null.
		buf.append("codigoUf = (codigoUf == null) ? null : new java.math.BigDecimal(codigoUf.toString().trim()).toPlainString();");
		
		// The finder selects "Estado" rows whose CODUF equals the normalised code; the result is
		// kept only in the script's dados variable.
		buf.append("finderWrapper = new br.com.meldaria.jape.util.FinderWrapper(\"Estado\", null, \"Estado.CODUF=\" + codigoUf, null);");
		buf.append("crud = par_facade.getCrudEntityFacade();");
		buf.append("Collection    dados = crud.runFinder(finderWrapper);");
		
		buf.append("System.out.println(\"fim do script\");");
		
		
		DWFUtilsFacade telaFacade = null;
		ScriptVO scriptVO = null;
		BshFacade bshFacade = null;
		BigDecimal codigoTela = null;
		Interpreter bsh1 = new Interpreter();	
		String commandId = "beanShellTest";
		try {
			telaFacade = Facade.getUtilsFacade();
			scriptVO = telaFacade.getScript(commandId, "BS");
			bshFacade = new BshFacadeImpl();
			codigoTela = new BigDecimal(122);
			// Values set on the interpreter are visible in the script under these names: par_data
			// supplies the dataWrapper and par_facade the CRUD facade.
			bsh1.set("par_data", data);
			bsh1.set("par_scriptName", commandId);
			bsh1.set("par_ctx", ctx);
			bsh1.set("par_facade", bshFacade);
			bsh1.set("par_codigoTela", codigoTela);
			bsh1.eval(buf.toString());		
		} catch (TargetError e) {
			e.getTarget().printStackTrace();
			throw new CommandException(e);
		} catch (EvalError e1) {
			throw new CommandException(e1);
		}
		
	}

}
