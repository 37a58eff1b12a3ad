/*
 * Answers the eval calls of a JavaScript bridge from a map of strings instead of a browser page. A
 * script mentioning getMetadadosColumns yields the map's metadata entry, and one mentioning
 * getNextRows yields rowsData. Every other JSObject operation throws
 * UnsupportedOperationException.
 */
package br.com.meldaria.dwf.view.applets.cube;

import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class SnkJSObject extends JSObject {

    private Map<String, String> paramsData = new HashMap<String, String>();

    public SnkJSObject(Map<String, String> paramsData) {
        super();

        // The caller's map is kept, not copied, so the nulls written by eval are visible to
        // whoever supplied it.
        this.paramsData = paramsData;
    }

    @Override
    public Object call(String arg0, Object[] arg1) throws JSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object eval(String arg0) throws JSException {
        Object result = null;

        // Each value is handed out once: the entry is set to null after reading, so a second eval
        // returns null until the map is refilled. A script matching neither name also returns
        // null.
        if (arg0.contains("getMetadadosColumns")) {
            result = paramsData.get("metadata");
            paramsData.put("metadata", null);
        } else if (arg0.contains("getNextRows")) {
            result = paramsData.get("rowsData");
            paramsData.put("rowsData", null);
        }
        return result;
    }

    @Override
    public Object getMember(String arg0) throws JSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getSlot(int arg0) throws JSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMember(String arg0) throws JSException {
        throw new UnsupportedOperationException();

    }

    @Override
    public void setMember(String arg0, Object arg1) throws JSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSlot(int arg0, Object arg1) throws JSException {
        throw new UnsupportedOperationException();
    }

}
