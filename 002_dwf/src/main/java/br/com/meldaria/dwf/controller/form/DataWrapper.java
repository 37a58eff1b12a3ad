/*
 * Carries a submitted form through the controller: a map of raw data, a map of validation errors
 * keyed by field, and a collection of ValorCampoTela entries holding each converted field value.
 * Callers put data and errors, then add converted values through addField or the other add
 * methods. isError reports whether any error was recorded. The errors can be rendered either as
 * url-encoded key=value strings or as the message built by CommandViewFactory. Stored values are
 * found by a linear search on field name or on control number.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.view.CommandViewFactory;
import br.com.meldaria.modelcore.ValorCampoTela;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataWrapper
{
    Map        dataForm;
    /**
     * Error values must be Strings, because getCollectionErrors casts each one before encoding it.
     */
    Map        errors = new HashMap();
    Collection camposTela;

    public DataWrapper() {
        dataForm = new HashMap();
        camposTela = new ArrayList();
    }

    public void setCamposTela(Collection camposTela) {
        this.camposTela = camposTela;
    }

    public Collection getCamposTela() {
        return this.camposTela;
    }

    public Collection getCollectionErrors() {
        Collection ret = new ArrayList();
        String campo = null;
        Iterator iter = errors.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry element = (Map.Entry) iter.next();
            // Each error becomes the key, then "=", then the url-encoded message; order follows
            // HashMap iteration.
            campo = element.getKey() + "="
                    + DWRController.urlEncoder((String) element.getValue());
            ret.add(campo);
        }

        return ret;
    }

    public Object getData(Object key) {
        return dataForm.get(key);
    }

    public Object getError(Object key) {
        return errors.get(key);
    }

    public boolean isError() {
        return errors.size() != 0;
    }

    public Map getMapDataForm() {
        return dataForm;
    }

    public Map getMapErrors() {
        return errors;
    }

    public ValorCampoTela getValorCampoTela(String nomeCampo) {
        Iterator iter = camposTela.iterator();
        while (iter.hasNext()) {
            ValorCampoTela valorCampoTela = (ValorCampoTela) iter.next();
            // Returns the first entry whose field name matches, or null when none does. Every
            // entry must have a field VO with a name, or the chained calls throw
            // NullPointerException.
            if (valorCampoTela.getVo().getCampo().getNome().equals(nomeCampo)) {
                return valorCampoTela;
            }
        }
        return null;
    }

    public ValorCampoTela getValorCampoTela(BigDecimal codigoControleCampo) {
        Iterator iter = camposTela.iterator();
        while (iter.hasNext()) {
            ValorCampoTela valorCampoTela = (ValorCampoTela) iter.next();
            // Matches on the screen control number of each entry. The first match wins, and null
            // is returned when there is none.
            if (valorCampoTela.getVo().getNumeroControle()
                    .equals(codigoControleCampo)) {
                return valorCampoTela;
            }
        }
        return null;
    }

    public void addField(FormField formField, Object fieldConverted) {
        // Pairs the field's CampoTelaVO with its converted value. Duplicates are not checked, so
        // adding the same field twice leaves two entries and the lookups return the first.
        ValorCampoTela valorCampoTela = new ValorCampoTela(formField.getCampoTelaVo(),
                fieldConverted);
        camposTela.add(valorCampoTela);
    }

    public void addValorCampoTela(ValorCampoTela valorCampoTela) {
        camposTela.add(valorCampoTela);
    }

    public void addValorCamposTela(Collection campos) {
        this.camposTela.addAll(campos);
    }

    public String buildEncodedMsgError() {
        return CommandViewFactory.buildErrorValidacao(errors);
    }

    public Set entrySetData() {
        return dataForm.entrySet();
    }

    public Set entrySetError() {
        return errors.entrySet();
    }

    public Object putData(Object key, Object value) {
        return dataForm.put(key, value);
    }

    public Object putError(Object key, Object value) {
        return errors.put(key, value);
    }

    public int sizeData() {
        return dataForm.size();
    }

    public int sizeError() {
        return errors.size();
    }

    public String toString() {
        // Produces text such as "[12: abc,13: 5,]", where every entry, the last included, is
        // followed by a comma.
        StringBuffer buf = new StringBuffer("[");
        Iterator iter = camposTela.iterator();
        while (iter.hasNext()) {
            ValorCampoTela element = (ValorCampoTela) iter.next();
            buf.append(element.getVo().getNumeroControle()).append(": ").append(
                    element.getValue()).append(',');
        }
        buf.append(']');
        return buf.toString();
    }
}
