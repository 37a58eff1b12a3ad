/*
 * Contract for a wizard step renderer: it supplies a header widget, a step script, and a screen
 * script built from the renderable and its UtilRender.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;

public abstract interface WizardStepRender {
	public abstract AbstractWidget headerWidget(String paramString);

	public abstract String scriptStep(String paramString);

	public abstract String scriptScreen(Renderable paramRenderable, UtilRender paramUtilRender, String paramString);
}
