/*
 * Builds a Swing form with one labeled input row per parameter XML element, then reads the entered
 * values back as copies of those elements. The constructor calls buildContent. It picks a control
 * from each element's "type" attribute, seeds the control from the element's "value" attribute and
 * stores it in controles, keyed by the original element. getFilledParams and isComplete walk
 * varParams again and look each element up in that map. Dates travel as day/month/year text in
 * both directions.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.controls.SanDataControl;
import br.com.meldaria.dwf.view.controls.SanDateChooser;
import br.com.meldaria.dwf.view.controls.SanDateTime;
import br.com.meldaria.dwf.view.controls.SanEntitySearch;
import br.com.meldaria.dwf.view.controls.SanNumericInput;
import br.com.meldaria.dwf.view.controls.SanTextInput;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

public class ParametersPanel extends JPanel {	
	private static final long serialVersionUID = -5554141173258408088L;
	
	/**
	 * Parameter elements in display order; the same elements serve as keys of controles.
	 */
	private Collection<Element> varParams;	
	private Map<Element, SanDataControl> controles;
	/**
	 * centerPane uses FlowLayout, so gridPane keeps its preferred size instead of stretching to
	 * fill the panel.
	 */
	private JPanel centerPane;
	private JPanel gridPane;
    
	
    public ParametersPanel(Collection<Element> varParams) throws Exception {
    	
    	this.varParams = varParams;
    	
        setLayout(new BorderLayout());
        
        centerPane = new JPanel(new FlowLayout());
        
        add(centerPane, BorderLayout.CENTER);
        
        
        // GridLayout ignores the GridBagConstraints passed in buildContent and fills cells in the
        // order they are added, label then control, two per row.
        gridPane = new JPanel(new GridLayout(varParams.size(), 2, 5, 5));
        
        centerPane.add(gridPane);
        
        this.buildContent(gridPane);
        
    }
    
	/**
	 * Same as the other constructor but with GridBagLayout, where buildContent's constraints place
	 * each row. The invokable is passed on so that "E" parameters become entity searches.
	 */
	public ParametersPanel(Collection<Element> varParams, CubeBaseApplet.ServiceInvokable invokable) throws Exception {
    	
    	this.varParams = varParams;
    	
        setLayout(new BorderLayout());
        
        centerPane = new JPanel(new FlowLayout());
        
        add(centerPane, BorderLayout.CENTER);
        
        
        gridPane = new JPanel(new GridBagLayout());
        
        centerPane.add(gridPane);
        
        this.buildContent(gridPane, invokable);
        
    }
    
    @Override
    public void setBackground(Color c) {
    	super.setBackground(c);
    	
    	if (centerPane != null) centerPane.setBackground(c);
    	
    	if (gridPane != null) gridPane.setBackground(c);
    	
    }
    
    
    /**
     * Returns deep clones with "value" set from each control and leaves the original elements
     * unchanged. A Timestamp is written without its time of day.
     */
    public Collection<Element> getFilledParams() {
    	
    	ArrayList<Element> filledList = new ArrayList<Element>();
    	
    	Iterator<Element> iter = varParams.iterator();
    	
    	while (iter.hasNext()) {
    		Element paramElem = iter.next();
    		Element newElement = (Element) paramElem.cloneNode(true);
    		
    		if (controles.containsKey(paramElem)) {
    		   SanDataControl control = controles.get(paramElem);
    		   
    		   newElement.setAttribute("value", this.dataToString(control.getData()));
    		}
    		
    		filledList.add(newElement);
    	}
    	
    	return filledList;
    }
    
    /**
     * Returns false at the first required control whose data is null; optional controls never make
     * the form incomplete.
     */
    public boolean isComplete() {
    	Iterator<Element> iter = varParams.iterator();
    	
    	while (iter.hasNext()) {
    		Element paramElem = iter.next();
    		if (controles.containsKey(paramElem)) {
    		   SanDataControl control = controles.get(paramElem);
    		   
    		   if (control.isRequired() && control.getData() == null) {
    			   return false;
    		   }
    		}
    	}
    	
    	return true;
    	
    }
    
    private void buildContent(JPanel container) throws Exception {
    	this.buildContent(container, null);
    }
    
	/**
	 * Replaces the control map on each call. paramCount sets the row, so rows follow the
	 * collection's iteration order.
	 */
	private void buildContent(JPanel container, CubeBaseApplet.ServiceInvokable invokable) throws Exception {
    	controles = new HashMap<Element, SanDataControl>();
    	
        int paramCount = 0;
        
        Iterator<Element> iter = varParams.iterator();
        
        while (iter.hasNext()) {
        	Element paramElem = iter.next();
        	
        	SanDataControl control = null;
        	if(invokable != null){
        		control = getControlInstance(paramElem, true);
        	 }else{
        		control = getControlInstance(paramElem);
        	 }
        	
        	if(invokable != null && control instanceof SanEntitySearch)
        		((SanEntitySearch)control).setServiceInvokable(invokable);
        		
        	// A malformed date or number in "value" throws out of the constructor here.
        	control.setData(stringToData(paramElem.getAttribute("value"), control.getDataType()));
        	
        	String label = paramElem.getTextContent();
        	
        	if (control.isRequired()) {
        		label = prepareRequiredLabel(label);
        	}
        	
        	GridBagConstraints constraints = new GridBagConstraints();
        	constraints.fill = GridBagConstraints.HORIZONTAL;
        	
        	constraints.gridx = 0; constraints.gridy = paramCount;
        	
        	container.add(new JLabel(label, JLabel.RIGHT), constraints);
        	
        	constraints.gridx = 1;
        	
        	container.add((Component) control, constraints);

        	
        	controles.put(paramElem, control);
        	
        	paramCount++;
        }
        
    }
    
    private String prepareRequiredLabel(String label) {
    	
    	// The label is wrapped in HTML below, so angle brackets are escaped first. For example
    	// "a<b" becomes "a &lt; b".
    	if (label.indexOf("<") != -1) {
            label = label.replace("<", " &lt; ");
        }
        if (label.indexOf(">") != -1) {
            label = label.replace(">", " &gt; ");
        }
        
        label = new StringBuilder("<HTML> ").append(label).append(" <FONT color='red'> * </FONT></HTML>").toString();

        return label;
		
	}

	/**
	 * A Timestamp uses the same pattern that stringToData parses, so a round trip keeps the day.
	 * Other types use toString; for example, BigDecimal 12.50 gives "12.50".
	 */
	private String dataToString(Object obj) {
        String strValue = null;
        
        if (obj != null) {
        	if (obj instanceof Timestamp) {
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                strValue = df.format((Timestamp) obj);
            }
            else {
                strValue = obj.toString();
            }
        }

        return strValue;
    }
    
    /**
     * "D", "T" and "N" map to date, date-time and numeric controls. "E" gives an entity search
     * only when hasServiceInvokable is true. Any other type, including a missing one, gets a text
     * input.
     */
    private SanDataControl getControlInstance(Element paramElem, boolean hasServiceInvokable) {
    	String type = paramElem.getAttribute("type");
    	if ("D".equals(type)) 
    			return new SanDateChooser(paramElem);
    	if ("T".equals(type)) 
    		return new SanDateTime(paramElem);
    	if ("N".equals(type)) {
			SanNumericInput ni = new SanNumericInput(paramElem);
			// DOM getAttribute returns an empty string for a missing attribute. That fails Integer
			// parsing like any non-numeric text, so setDigits is skipped.
			String strDigitos = paramElem.getAttribute("digitos");
			if (strDigitos != null) {
				try {
					ni.setDigits(Integer.valueOf(strDigitos));
				} catch (NumberFormatException e) {
				}
			}
			return ni;
		}
		if(hasServiceInvokable){
			if ("E".equals(type)) 
	    		return new SanEntitySearch(paramElem);
		}
    	return new SanTextInput(paramElem);
    	
    }
 
    private SanDataControl getControlInstance(Element paramElem) {
    	return this.getControlInstance(paramElem, false);
    }
  
    /**
     * Null or empty text yields null. A Timestamp is parsed as day/month/year, and a BigDecimal
     * from decimal text such as "12.50"; any other type keeps the string. Parse failures propagate
     * to the caller.
     */
    private Object stringToData(String strValue, Class dataType) throws Exception {
        Object obj = null;

        if (strValue != null && strValue.length() > 0) {
            if (dataType == Timestamp.class) {
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                obj = new Timestamp(df.parse(strValue).getTime());
            }
            else if (dataType == BigDecimal.class) {
                obj = new BigDecimal(strValue);
            }
            else {
                obj = strValue;
            }
        }

        return obj;
        
    }    
}
