/*
 * Puts a form's data map into insert or update mode for a given data source number by writing a
 * status component and a save button into formData. Both setters build the same two keys,
 * "_status-<n>" and "btnSalvar-<n>", and buildStatus returns the status key so other code can read
 * it. Whether the save button is enabled depends on the user's access to the screen whose id is
 * that same number, looked up through the screen facade.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFFacade;

import java.math.BigDecimal;
import java.util.Map;

public class StatusForm {

    public static final String ID_STATUS = "_status";

    public static final String STATUS_INCLUIR = "incluir";

    public static final String STATUS_EXCLUIR = "excluir";

    public static final String STATUS_ALTERAR = "alterar";

    /**
     * For nroDs 12 this stores "_status-12" with the value "alterar", and "btnSalvar-12" checked
     * against the "A" permission.
     */
    public static void setStatusAlterar(Map formData, BigDecimal nroDs)
            throws Exception {
        String idStatus = ID_STATUS + "-" + nroDs.toString().trim();
        formData.put(idStatus, new ComponenteViewBean(idStatus,
                STATUS_ALTERAR, true, false, ComponenteViewBean.STATUS_NAO_ALTERAR));

        String idBotao = "btnSalvar-" + nroDs.toString().trim();

        formData.put(idBotao, buildBotaoSalvar("A", nroDs, idBotao));

    }

    /**
     * The button gets status 1 and class "post" unless an authorization object exists and lacks
     * siglaAutorizacao; then it gets status 2 and class "post_disabled". When there is no
     * authorization object, the button stays enabled.
     */
    private static ComponenteViewBean buildBotaoSalvar(String siglaAutorizacao,
            BigDecimal numControle, String idBotao) throws Exception {
        DWFFacade telaFacade = Facade.getTelaFacade(ThreadLocalWrapper
                .getSession());

        ControleTelaVO controleTelaVO = telaFacade.getTela(numControle);
        int statusBotao = 1;
        MGEAuthorizationManager.MGEResourceAuthorization authorization = UtilRender
                .getAcesso(controleTelaVO);
        String className = "post";
        if (authorization != null
                && !authorization.hasAuthorization(siglaAutorizacao)) {
            statusBotao = 2;
            className = "post_disabled";
        }

        return new ComponenteViewBean(idBotao, null, className, true, false,
                statusBotao);
    }

    /**
     * Works like setStatusAlterar, but with the status "incluir" and the "I" permission.
     */
    public static void setStatusIncluir(Map formData, BigDecimal nroDs)
            throws Exception {
        String idStatus = ID_STATUS + "-" + nroDs.toString().trim();
        formData.put(idStatus, new ComponenteViewBean(idStatus,
                STATUS_INCLUIR, true, false, ComponenteViewBean.STATUS_NAO_ALTERAR));

        String idBotao = "btnSalvar-" + nroDs.toString().trim();

        formData.put(idBotao, buildBotaoSalvar("I", nroDs, idBotao));
    }

    public static String buildStatus(BigDecimal nroDs) {
        return ID_STATUS + "-" + nroDs.toString().trim();
    }

}
