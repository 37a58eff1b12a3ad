/*
 * Handles a test event for a screen. It validates the screen id from the request map, runs an
 * inline BeanShell script against the submitted form data, then fills a fixed set of field values
 * and returns them as a form-populate payload. The dataWrapper entry of the map is read both by
 * the script and by execute, so the caller must supply it. The script runs first, so a failure
 * there stops the command before anything is populated. Every exception raised while running the
 * script or populating reaches the caller as a CommandException whose cause is the original
 * exception.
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

import javax.servlet.http.HttpSession;

public class EventoTesteCommand implements Command {
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        String idTela = (String) data.get("idTela");
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        DynamicLog.getLog().info("executando o evento teste...");
        // The id is normalised before the null check. A value that still cannot be parsed as a
        // number, such as "12a", is rejected by the next step with "id da tela inválido."
        idTela = StringUtils.getEmptyAsNull(idTela);
        if(idTela==null) throw new CommandException ("ID de tela não informado.");
        BigDecimal codigoTela = null;
        try {
            // The screen code must parse as a BigDecimal: "122" gives 122, while "abc" throws
            // NumberFormatException, which is replaced by a CommandException that does not carry
            // the original cause.
            codigoTela = new BigDecimal(idTela);
        } catch(Exception e) { throw new CommandException("id da tela inválido."); }
        HttpSession session = ctx.getRequest().getSession();
        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        TelaBean telaBean = null;
        try {
            // The script is evaluated before any populate work, so a script error ends the command
            // before any response data is added.
            executaBsh(ctx, data);



            DataWrapper dataWrapper = (DataWrapper) data.get("dataWrapper");

            PopulateVO populateVO = new PopulateVO();
            // Only CODCID comes from the submitted form. The other five properties are constants,
            // so every call returns the same values for them whatever was entered.
            populateVO.setProperty("CODCID", dataWrapper.getValorCampoTela("CODCID").getValue());
            populateVO.setProperty("NOMECID",  "Madibunopolis");
            populateVO.setProperty("UF",new BigDecimal(4));
            populateVO.setProperty("CODREG",  new BigDecimal(1));
            populateVO.setProperty("Estado.DESCRICAO",  "Pedra lascada");
            populateVO.setProperty("Regiao.NOMEREG",  "sul");

            FormManagerImpl formManagerImpl =
                    FormManagerImpl.getInstance();
            // The populate result for this screen is converted by
            // DWRController.buildRetornoPopulate and added as the response data.
            commandResponse.addData(DWRController.buildRetornoPopulate(formManagerImpl.processPopulateForm(codigoTela, populateVO)));
        } catch(Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }
        return commandResponse;
    }


    /**
     * Builds a BeanShell script as one string and evaluates it with the request map, the script
     * name, the context, a BshFacadeImpl and the fixed screen code 122 bound as par_* variables.
     * The script reads the UF field, trims it and normalises it through BigDecimal.toPlainString,
     * so " 4 " becomes "4". It then runs a finder on Estado with the filter "Estado.CODUF=4"
     * through the CRUD entity facade.
     */
    private void executaBsh(CommandContext ctx, Map data)
            throws Exception {
        DataWrapper dw = (DataWrapper) data.get("dataWrapper");
        // UF is read here directly, so a map without dataWrapper fails with a NullPointerException
        // before the interpreter is set up.
        System.out.println("cod: " + dw.getValorCampoTela("UF").getValue());
        StringBuffer buf = new StringBuffer();
        buf.append("System.out.println(\"iniciando script bsh\");");
        buf.append("dataWrapper = par_data.get(\"dataWrapper\");");
        buf.append("codigoUf = new java.math.BigDecimal(dataWrapper.getValorCampoTela(\"UF\").getValue().toString().trim()).toPlainString();");
        buf.append("finderWrapper = new br.com.meldaria.jape.util.FinderWrapper(\"Estado\", null, \"Estado.CODUF=\" + codigoUf, null);");
        buf.append("crud = par_facade.getCrudEntityFacade();");
        buf.append("Collection    dados = crud.runFinder(finderWrapper);");
        buf.append("System.out.println(\"fim do script\");");

        DWFUtilsFacade telaFacade = null;
        ScriptVO scriptVO = null;
        BshFacade bshFacade = null;
        BigDecimal codigoTela = null;
        Interpreter bsh = new Interpreter();
        String commandId = "beanShellTest";
        try {
            telaFacade = Facade.getUtilsFacade();
            scriptVO = telaFacade.getScript(commandId, "BS");
            bshFacade = new BshFacadeImpl();
            codigoTela = new BigDecimal(122);


            // Each set binds a name the script can see. The script uses par_data and par_facade,
            // so those two must be bound before eval.
            bsh.set("par_data", data);
            bsh.set("par_scriptName", commandId);
            bsh.set("par_ctx", ctx);
            bsh.set("par_facade", bshFacade);
            bsh.set("par_codigoTela", codigoTela);

            bsh.eval(buf.toString());

        } catch(TargetError e) {
            e.getTarget().printStackTrace();
            throw new CommandException(e);
        } catch (EvalError e) {
            throw new CommandException(e);
        }

    }
}
