/*
 * Collects the outcome of a command: alert, error and info messages, a data map, and an optional
 * forward or redirect target. The three collections and the map are protected and are not created
 * here, so a subclass must assign them before any add method runs. The populate helpers group
 * ComponenteViewBean entries into lists kept inside the data map under the keys "populate" and
 * "condicionais". A thread-local slot lets code on the same thread reach the response registered
 * with makeCurrent.
 */
package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractCommandResponse {
    protected Collection alerts;
    protected Collection errors;
    protected Collection infos;    
    protected Map data;
    private String forward;
    private String redirect;
    /**
     * Holds one response per thread; getCurrent returns null on a thread where makeCurrent was
     * never called.
     */
    private static ThreadLocal current = new ThreadLocal(); 
    /**
     * True only when the alerts collection exists and holds at least one message; isError, isInfo
     * and isData follow the same rule.
     */
    public boolean isAlert(){
        return alerts != null && alerts.size() > 0; 
    }
    public Collection getAlerts() {
        return alerts;    
    }
    public Map getData() {
        return data;    
    }
    public Object getData(String key) {
        // Throws NullPointerException if the data map has not been created.
        return data.get(key);    
    }
    public boolean isData(){
        return data != null && data.size() > 0; 
    }
    public boolean isError(){
        return errors != null && errors.size() > 0;
    }
    public Collection getErrors(){
        return errors;    
    }
    public void setForward(String forward) {
        this.forward = forward;
    }
    public String getForward() {
        return forward;
    }
    public boolean isForward() {
        // An empty string counts as no forward, the same as null; isRedirect treats redirect the
        // same way.
        return forward != null && forward.length() > 0;
    }
    public boolean isInfo(){
        return infos != null && infos.size() > 0; 
    }    
    public Collection getInfos(){
        return infos; 
    }     
    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }    
    public String getRedirect() {
        return redirect;
    }  
    public boolean isRedirect() {
        return redirect != null && redirect.length() > 0;
    }    
    public void addAlert(String msg){  
        // Stores the result of DWRController.urlEncoder on the message, not the raw text; addErro
        // and addInfo do the same.
        alerts.add(DWRController.urlEncoder(msg)); 
    }  
    public void addData(String key,Object value) {
        data.put(key, value);
    }
    public void addData(Map data){
        this.data.putAll(data);
    }
    public void addErro(String msg){
        // A null message is replaced by the text "NPE " before encoding, so an error is still
        // recorded and isError becomes true.
        if(msg == null) msg = "NPE ";
        errors.add(DWRController.urlEncoder(msg));          
    }
    public void addInfo(String msg) {
        infos.add(DWRController.urlEncoder(msg));
    }
    
	public void addRetPopulate(ComponenteViewBean componenteViewBean) {
		// The list is created on first use and stored back in data, so later calls append to the
		// same list.
		Collection populate = (Collection) data.get("populate");
		if (populate == null) {
			populate = new ArrayList();
			data.put("populate", populate);
		}
		populate.add(componenteViewBean);
	}
	public void addRetPopulateCondicionais(ComponenteViewBean componenteViewBean) {
		Collection condicionais = (Collection) data.get("condicionais");
		if (condicionais == null) {
			condicionais = new ArrayList();
			data.put("condicionais", condicionais);
		}
		condicionais.add(componenteViewBean);
	}	
    /**
     * Only the map's values are used and its keys are ignored; each value must be a
     * ComponenteViewBean or the cast throws ClassCastException. Values are appended to "populate"
     * in the map's iteration order.
     */
    public void addRetPopulate(Map dadosComponenteViewBean) {

        ComponenteViewBean componenteViewBean = null;

        Iterator iter = dadosComponenteViewBean.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            componenteViewBean = (ComponenteViewBean) entry.getValue();

            this.addRetPopulate(componenteViewBean);

        }

    } 
    							
    public static AbstractCommandResponse getCurrent() {
        return (AbstractCommandResponse) current.get(); 
    }
    public static void makeCurrent(AbstractCommandResponse inst){
        current.set(inst); 
    }
}
