/*
 * Copies the loaded record of a screen by saving it again as a new one. It builds a DataWrapper
 * from the record's non-key fields and clears the record's primary key. It then puts the wrapper,
 * the action "salvar" and an include status into the request map, and hands that same map to the
 * "salvar" command through the CommandManager.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandManager;
import br.com.meldaria.dwf.controller.command.CommandManagerImpl;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ApplicationBean;
import br.com.meldaria.dwf.controller.form.ApplicationConext;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormField;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.data.vo.CampoVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DuplicarItemVOCommand implements Command {

    @Override
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();

        String idTela = (String) data.get("idTela");
        if ((idTela == null) || (idTela.length() == 0)) {
            throw new CommandException("ID de tela não informado.");
        }

        BigDecimal codigoTela = null;
        try {
            // The screen code comes from nroDs; idTela is only checked to be non-empty.
            codigoTela = new BigDecimal((String) data.get("nroDs"));
        } catch (Exception e) {
            throw new CommandException("ID da tela inválido.");
        }

        ctx.getRequest().getSession();

        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        DynamicVO dynamicVO = null;
        TelaBean telaBean = null;
        ApplicationBean applicationBean = null;
        try {
            applicationBean = ApplicationConext.getScreenStatic(codigoTela);

            telaBean = screenSessionCache.getTelaBean(codigoTela);
            dynamicVO = telaBean.getDynamicVO();
            // With no loaded record, the command stops before building or saving anything.
            if (dynamicVO == null) {
                throw new CommandException("Nenhum registro carregado para ser duplicado.");
            }
            DataWrapper dataWrapper = buildDataWrapper(dynamicVO, applicationBean);
            // The request map passed in is changed in place and then passed whole to the "salvar"
            // command.
            data.put("dataWrapper", dataWrapper);
            data.put("acao", "salvar");

            //seta status para inclusão
            data.put(StatusForm.buildStatus(codigoTela), StatusForm.STATUS_INCLUIR);

            DynamicLog.getLog().info("data: " + data);
            executeCommandInclur(data, ctx, commandResponse);
        } catch (Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }

        return commandResponse;
    }

    /**
     * @param dynamicVO
     * @param applicationBean
     */
    private DataWrapper buildDataWrapper(DynamicVO dynamicVO, ApplicationBean applicationBean) {
        ValorCampoTela valorCampoTela = null;

        Collection fields = applicationBean.getFields();
        DataWrapper dataWrapper = new DataWrapper();

        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            FormField formField = (FormField) iter.next();
            CampoVO campoVO = formField.getCampoTelaVo().getCampo();

            Object value = null;
            // Primary-key fields are added with a null value, and every other field carries the
            // record's property of the same name.
            if (!campoVO.getEhPrimaryKey()) {
                value = dynamicVO.getProperty(formField.getName());
            }
            dataWrapper.addField(formField, value);
        }

        // The key on the VO obtained from the screen bean is cleared after its values are copied.
        dynamicVO.setPrimaryKey(null);
        return dataWrapper;
    }

    /**
     * @param data
     * @param ctx
     * @param commandResponse
     * @throws CommandException
     */
    private void executeCommandInclur(Map data, CommandContext ctx, AbstractCommandResponse commandResponse) throws CommandException {
        CommandManager commandManager = null;
        commandManager = CommandManagerImpl.getCommandManager(ctx.getContext());
        // The "salvar" command is looked up by name and run with the same context.
        commandManager.executeCommand("salvar", data, ctx);
    }

}
