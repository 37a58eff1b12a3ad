/*
 * Builds the password-change screen and returns it rendered. A field panel holds three password
 * inputs for the old password, the new one and the repeated one. A button panel holds a button
 * whose click calls Util.alterarSenha() in the page script. Both panels are added to a root
 * composite, and a screen script is registered as an onload attribute on the UtilRender. The fixed
 * screen id "-7800" tags every field and is used when the request has no numControle.
 */
package br.com.meldaria.dwf.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class AlterarSenhaRender implements WidgetRender {
    @Override
    public Element render(Renderable renderable) {
        String idTela = "-7800";
        PageContext contexto = (PageContext) renderable.getProperty( "pageContext" );
        HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
        // A missing or blank numControle falls back to the screen id. The value is later parsed as
        // a BigDecimal, so a non-numeric parameter throws NumberFormatException when no UtilRender
        // was supplied.
        String numControle = StringUtils.getEmptyAsNull(request.getParameter("numControle")) != null ? request.getParameter("numControle") : idTela;
        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        // A UtilRender passed in by the renderable takes precedence; otherwise one is looked up by
        // the numeric control number, for example -7800 when the parameter is absent.
        if (utilRender == null) {
            utilRender = UtilRender.getUtilRender(new BigDecimal(numControle));
        }

        AbstractWidget panCampos = buildComposite(renderable, "pam_campos_alaterarsenha", null);

        AbstractWidget senhaAntiga = buildComposite(renderable, "senha_antiga", "lblSenhaAntiga");
        senhaAntiga.setProperty( "idTela", idTela );
        senhaAntiga.setProperty( "type", "password" );
        panCampos.addChild(senhaAntiga);

        AbstractWidget novaSenha = buildComposite(renderable, "nova_senha", "lblNovaSenha");
        novaSenha.setProperty( "idTela", idTela );
        novaSenha.setProperty("type", "password");
        panCampos.addChild(novaSenha);

        AbstractWidget repeteSenha = buildComposite(renderable, "repete_senha", "lblRepeteSenha");
        repeteSenha.setProperty("idTela", idTela);
        repeteSenha.setProperty("type", "password");
        panCampos.addChild(repeteSenha);

        AbstractWidget root = buildComposite(renderable, "main_panel_apto", null);
        root.addChild(panCampos);

        AbstractWidget panCamposBotoes = buildComposite(renderable, "pam_campos_botoes", null);
        panCamposBotoes.setProperty("orientation", "");
        AbstractWidget btnAlterarSenha = buildComposite(renderable, "btn_alterar_alterarsenha", "lblAlterarSenha");
        //executa a funçao do js
        btnAlterarSenha.setProperty("onclick", "Util.alterarSenha();");
        panCamposBotoes.addChild(btnAlterarSenha);

        // The script is built from the chosen control number, so a request with numControle gets
        // that screen's script rather than the default one.
        utilRender.addOnLoadAttribute(UtilRender.buildScriptScreen(renderable, utilRender, numControle));

        root.addChild(panCamposBotoes);

        return root.doRender();
    }

    /**
     * Fetches a named composite from the renderable. When a label key is given, it copies the
     * renderable property with that key into the composite's label, so the argument is a property
     * name and not the label text itself.
     */
    private AbstractWidget buildComposite(Renderable renderable, String name, String label) {
        AbstractWidget composite = renderable.getComposite(name);

        if (label != null) {
            composite.setProperty("label", renderable.getProperty(label));
        }

        composite.setProperty( "", name);
        return composite;
    }
}
