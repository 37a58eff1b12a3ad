/*
 * Builds and configures a search widget. The constructor fetches a composite widget through
 * UtilRender.getComposite and stores each of the remaining nine arguments on it as a property of
 * the same name. get then returns that widget.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;

public class SearchBuilder {
    
    private AbstractWidget search;

    public SearchBuilder(Renderable renderable, String composite, Boolean staticSearch, Boolean required, String nomInstOrig, String nomCampo,
                         String nomInstDest, String codCampoChaveDestino, String idTela, Boolean pin, Boolean visible) {
        search = UtilRender.getComposite(renderable, composite);
        search.setProperty("staticSearch", staticSearch);
        search.setProperty("required", required);
        search.setProperty("nomInstOrig", nomInstOrig);
        search.setProperty("nomCampo", nomCampo);
        search.setProperty("nomInstDest", nomInstDest);
        search.setProperty("codCampoChaveDestino", codCampoChaveDestino);
        search.setProperty("idTela", idTela);
        search.setProperty("pin", pin);
        search.setProperty("visible", visible);
    }
    
    /**
     * Returns the same widget instance on every call, and throws a plain Exception only if no
     * widget is held.
     */
    public AbstractWidget get() throws Exception {
        if (this.search == null)
            throw new Exception("Search não iniciado!");
        return this.search;
    }
    
}
