/*
 * Contract for a form that collects fields and action names, and returns fields by index or as a
 * map.
 */
package br.com.meldaria.dwf.controller.form;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface Form extends Serializable 
{
    public void addField(FormField formField);
    public void addAction(String action);

    public FormField getField(int ind);
    public Collection getActions();

    public Map getFields();
}
