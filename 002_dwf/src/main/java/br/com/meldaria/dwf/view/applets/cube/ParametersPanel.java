/*
 * Builds a Swing form with one label and one input control per parameter element, and reads the
 * edited values back as elements. Each constructor sizes the grid and calls buildContent, which
 * picks each control from the element's "type" attribute, loads its initial value from the "value"
 * attribute, marks required labels, and stores element-to-control pairs in controles.
 * getFilledParams and isComplete read controles, so they rely on buildContent having run, which
 * both constructors do. Dates travel as "dd/MM/yyyy" text in both directions through stringToData
 * and dataToString.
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
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

public class ParametersPanel extends JPanel {
    private static final long serialVersionUID = -5554141173258408088L;
    private Collection<Element> varParams;
    /**
     * Keyed by the original elements from varParams, so lookups work only with those same
     * instances.
     */
    private Map<Element, SanDataControl> controles;

    private JPanel centerPane;
    private JPanel gridPane;

    public ParametersPanel(Collection<Element> varParams) throws Exception {
        this.varParams = varParams;

        setLayout(new BorderLayout());
        centerPane = new JPanel(new FlowLayout());
        add(centerPane, BorderLayout.CENTER);
        // GridLayout ignores the GridBagConstraints passed later and places components in add
        // order, two per row: label then control.
        gridPane = new JPanel(new GridLayout(varParams.size(), 2, 5, 5));
        centerPane.add(gridPane);

        buildContent(gridPane);
    }
    
    /**
     * With a service invoker, "E" parameters get an entity search control wired to it, and the
     * grid uses GridBagLayout with explicit positions.
     */
    public ParametersPanel(Collection<Element> varParams, CubeBaseApplet.ServiceInvokable invokable) throws Exception {
        this.varParams = varParams;

        setLayout(new BorderLayout());
        centerPane = new JPanel(new FlowLayout());
        add(centerPane, BorderLayout.CENTER);
        gridPane = new JPanel(new GridBagLayout());
        centerPane.add(gridPane);

        buildContent(gridPane, invokable);
    }

    /**
     * The null checks cover calls made before the constructor creates the panes, such as during
     * JPanel setup.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        if (centerPane != null) {
            centerPane.setBackground(c);
        }
        if (gridPane != null) {
            gridPane.setBackground(c);
        }
    }

    public Collection<Element> getFilledParams() {

        ArrayList<Element> filledList = new ArrayList<Element>();

        Element newElement;
        for (Element paramElem : varParams) {
            // Deep clone, so varParams keeps its values while only the "value" attribute of the
            // copy is replaced.
            newElement = (Element) paramElem.cloneNode(true);
            if (controles.containsKey(paramElem)) {
                SanDataControl control = controles.get(paramElem);
                newElement.setAttribute("value", dataToString(control.getData()));
            }
            filledList.add(newElement);
        }

        return filledList;
    }

    /**
     * Returns false at the first required control whose data is null; optional controls, and an
     * empty parameter list, give true.
     */
    public boolean isComplete() {
        boolean isComplete = true;
        SanDataControl control;
        for (Element paramElem : varParams) {
            if (controles.containsKey(paramElem)) {
                control = controles.get(paramElem);
                if (control.isRequired()) {
                    if (control.getData() == null) {
                        isComplete = false;
                        break;
                    }
                }
            }
        }
        return isComplete;
    }

    private void buildContent(JPanel container) throws Exception {
        buildContent(container, null);
    }

    private void buildContent(JPanel container, CubeBaseApplet.ServiceInvokable invokable) throws Exception {
        // Recreated on each build, so it holds only the controls now on screen.
        controles = new HashMap<Element, SanDataControl>();
        SanDataControl control = null;
        String label;
        int paramCount = 0;

        for (Element paramElem : varParams) {
            control = null;
            if(invokable != null) {
                control = getControlInstance(paramElem, true); 
            } else {
                control = getControlInstance(paramElem);
            }
            
            // Only entity-search controls receive the invoker.
            if(invokable != null && control instanceof SanEntitySearch) {
                control.setServiceInvokable(invokable);
            }
            
            // An absent "value" attribute reads as "", which stringToData turns into null.
            control.setData(stringToData(paramElem.getAttribute("value"), control.getDataType()));
            label = paramElem.getTextContent();
            if (control.isRequired()) {
                label = prepareRequiredLabel(label);
            }
            final GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;

            // Label goes in column 0 and the control in column 1 of row paramCount; HORIZONTAL
            // fill stretches both to the column width.
            constraints.gridx = 0;
            constraints.gridy = paramCount;
            container.add(new JLabel(label, JLabel.RIGHT), constraints);
            
            constraints.gridx = 1;
            container.add((Component) control, constraints);
            controles.put(paramElem, control);
            paramCount++;
        }
    }

    /**
     * '<' and '>' are escaped so the wrapped HTML does not read them as tags, e.g. "a<b" becomes
     * "a &lt; b".
     */
    private String prepareRequiredLabel(String label) {
        if (label.indexOf("<") != -1) {
            label = label.replace("<", " &lt; ");
        }
        if (label.indexOf(">") != -1) {
            label = label.replace(">", " &gt; ");
        }
        // The HTML wrapper lets JLabel draw a red asterisk after the text.
        label = "<HTML> " + label + " <FONT color='red'> * </FONT></HTML>";
        return label;
    }

    private String dataToString(Object obj) {

        String strValue = null;

        if (obj != null) {
            if (obj instanceof Timestamp) {
                // Timestamps are written date-only, dropping the time of day, in the same pattern
                // stringToData parses.
                SimpleDateFormat df = new java.text.SimpleDateFormat("dd/MM/yyyy");
                strValue = df.format((Timestamp) obj);
            } else {
                strValue = obj.toString();
            }
        }
        return strValue;

    }

    private SanDataControl getControlInstance(Element paramElem) {
        return getControlInstance(paramElem, false);
    }

    /**
     * Type codes: "D" date chooser, "T" date-time, "N" numeric, "E" entity search only when an
     * invoker exists; anything else, including "E" without one, gets a text input.
     */
    private SanDataControl getControlInstance(Element paramElem, boolean hasServiceInvokable) {
        SanDataControl control = null;
        String type = paramElem.getAttribute("type");
        if ("D".equals(type)) {
            control = new SanDateChooser(paramElem);
        } else if ("T".equals(type)) {
            control = new SanDateTime(paramElem);
        } else if ("N".equals(type)) {
            SanNumericInput ni = new SanNumericInput(paramElem);
            String strDigitos = paramElem.getAttribute("digitos");
            // getAttribute returns "" for a missing attribute, so this test passes and
            // Integer.valueOf("") throws; the exception is ignored and the control keeps its
            // default digits.
            if (strDigitos != null) {
                try {
                    ni.setDigits(Integer.valueOf(strDigitos));
                } catch (NumberFormatException e) {
                }
            }
            control = ni;
        } else if (hasServiceInvokable && "E".equals(type)) {
            control = new SanEntitySearch(paramElem); 
        } else {
            control = new SanTextInput(paramElem);
        }
        return control;
    }

    /**
     * Null or empty text gives null; Timestamp values are parsed as dd/MM/yyyy at midnight,
     * BigDecimal values from text such as "12.50" keep scale 2, and other types get the string
     * itself. An unparseable date or number throws out to the constructor.
     */
    private Object stringToData(String strValue, Class dataType) throws Exception {
        Object obj = null;
        if (strValue != null && strValue.length() > 0) {
            if (dataType == java.sql.Timestamp.class) {
                SimpleDateFormat df = new java.text.SimpleDateFormat("dd/MM/yyyy");
                obj = new Timestamp(df.parse(strValue).getTime());
            } else if (dataType == BigDecimal.class) {
                obj = new BigDecimal(strValue);
            } else {
                obj = strValue;
            }
        }
        return obj;
    }

}
