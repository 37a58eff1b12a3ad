/*
 * Fills the login screen's composites and renders them. It sets up a vertical fieldset labelled
 * "Autenticação", a required user field, a required password field and an "Entrar" button, and
 * gives each the renderable's utilRender. The rendered fieldset is then wrapped in two nested
 * divs.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.widget.ButtonWidget;
import br.com.meldaria.dwf.view.widget.FieldSetWidget;
import br.com.meldaria.dwf.view.widget.TextEditWidget;

public class LoginScreenRender implements WidgetRender {

	public Element render(Renderable renderable) {

		FieldSetWidget container = (FieldSetWidget) renderable.getComposite("container");
		container.setProperty("label", "Autenticação");
		container.setProperty("orientation", "V");

		TextEditWidget nome = (TextEditWidget) renderable.getComposite("nome");
		nome.setProperty("id", "nomeUsu");
		nome.setProperty("label", "Usuário");
		nome.setProperty("required", new Boolean("true"));
		// Each child gets the same utilRender, so the scripts of all inputs register in one place.
		nome.setProperty("utilRender", renderable.getProperty("utilRender"));
		container.addChild(nome);

		TextEditWidget senha = (TextEditWidget) renderable.getComposite("senha");
		senha.setProperty("id", "passUsu");
		senha.setProperty("label", "Senha");
		senha.setProperty("required", new Boolean("true"));
		senha.setProperty("type", "password");
		// The password field's key press and the button both call into the same screen object,
		// passing the event and the 'login' action respectively.
		senha.setProperty("onKeyPress", "screens.getScreen(-40).sendLogin(event)");
		senha.setProperty("utilRender", renderable.getProperty("utilRender"));
		container.addChild(senha);

		ButtonWidget entrar = (ButtonWidget) renderable.getComposite("entrar");
		entrar.setProperty("id", "btnEntrar");
		entrar.setProperty("label", "Entrar");
		entrar.setProperty("onclick", "javascript:screens.getScreen(-40).send('login');");
		entrar.setProperty("utilRender", renderable.getProperty("utilRender"));
		container.addChild(entrar);

		// The fieldset is rendered only after all three children are added, and its output is
		// nested as div > div > fieldset.
		Element login = new Element("div");
		Element loginWrap = new Element("div");
		loginWrap.addContent(container.doRender());
		login.addContent(loginWrap);

		return login;
	}

}
