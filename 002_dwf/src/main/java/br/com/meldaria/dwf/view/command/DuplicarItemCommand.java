/*
 * Prepares the form of a screen for copying its loaded record. It takes the record from the
 * screen's TelaBean and keeps its primary key on the bean. It fills the form from the record,
 * blanks every primary-key field, sets the form status to include, and returns the form along with
 * an empty grid.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ApplicationBean;
import br.com.meldaria.dwf.controller.form.ApplicationConext;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.controller.form.FormField;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VOPopulateDatasource;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DuplicarItemCommand implements Command {

    @Override
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();

        // idTela is checked only for presence; the screen code actually used comes from nroDs.
        String idTela = (String) data.get("idTela");
        if ((idTela == null) || (idTela.length() == 0)) {
            throw new CommandException("ID de tela não informado.");
        }

        BigDecimal codigoTela = null;
        try {
            codigoTela = new BigDecimal((String) data.get("nroDs"));
        } catch (Exception e) {
            throw new CommandException("ID da tela inválido.");
        }

        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        DynamicVO dynamicVO = null;
        TelaBean telaBean = null;
        ApplicationBean applicationBean = null;
        try {
            applicationBean = ApplicationConext.getScreenStatic(codigoTela);

            // A screen with no loaded record stops here with a message, before any key is saved.
            telaBean = screenSessionCache.getTelaBean(codigoTela);
            dynamicVO = telaBean.getDynamicVO();
            if (dynamicVO == null) {
                throw new CommandException("Nenhum registro carregado para ser duplicado.");
            }
            // The record's current primary key is kept on the TelaBean before the form is changed.
            telaBean.setOldEntityPrimaryKey((EntityPrimaryKey) dynamicVO.getPrimaryKey());
            clearPk(dynamicVO, applicationBean, codigoTela, commandResponse);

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
     * @param codigoTela
     * @param commandResponse
     * @throws Exception
     */
    private void clearPk(DynamicVO dynamicVO, ApplicationBean applicationBean, BigDecimal codigoTela, AbstractCommandResponse commandResponse)
            throws Exception {
        Collection fields = applicationBean.getFields();
        FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
        // The form map is first filled with every value of the record, and only then are the key
        // entries replaced.
        Map dataForm = formManagerImpl.processPopulateForm(codigoTela, new VOPopulateDatasource(dynamicVO));

        DynamicUtil.getNomeInstancia(applicationBean.getControleTelaVO());

        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            FormField formField = (FormField) iter.next();
            CampoVO campoVO = formField.getCampoTelaVo().getCampo();
            // Only fields flagged as primary key are blanked, and each gets an empty
            // ComponenteViewBean under its JavaScript field name.
            if (campoVO.getEhPrimaryKey()) {
                String nomeCampoForm = DynamicUtil.criaNomeCampoJs(codigoTela, formField.getCampoTelaVo().getNumeroControle());
                dataForm.put(nomeCampoForm, new ComponenteViewBean(nomeCampoForm, "", true, false, 0));
                DynamicLog.getLog().info("limpando: " + nomeCampoForm);
            }
        }

        // The form status is set to include, so a later save treats the data as a new record.
        StatusForm.setStatusIncluir(dataForm, codigoTela);

        commandResponse.addData(DWRController.buildRetornoPopulate(dataForm));
        // The grid is returned empty, not with the record's detail rows.
        commandResponse.addData(formManagerImpl.processPopulateEmptyGrid(codigoTela));

    }
}
