/*
 * A right-aligned formatted field whose NumberFormatter produces BigDecimal values; it lets only
 * digits and commas be typed and selects all text on focus. Both no-arg and element constructors
 * chain to the formatter constructor and then call setDigits(0), so values show as whole numbers
 * until setDigits is called with another count.
 */
package br.com.meldaria.dwf.view.controls;

import br.com.meldaria.dwf.view.applets.cube.CubeBaseApplet;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

import org.w3c.dom.Element;

public class SanNumericInput extends JFormattedTextField implements SanDataControl {

	private static final long serialVersionUID = 6566704502704902472L;

    /**
     * The formatter installed on this field; setDigits swaps its format, so this must be assigned
     * before setDigits runs.
     */
    NumberFormatter formatter;

    private boolean isRequired = true;
	
	
	public SanNumericInput() {
		
		this(new NumberFormatter());
		
		FlowLayout flow = new FlowLayout();
        flow.setAlignment(7);
        flow.setVgap(1);
        flow.setHgap(1);
        this.setLayout(flow);
        
        setDigits(0);
        
	}

	/**
	 * Unlike the no-arg constructor, it keeps the default layout.
	 */
	public SanNumericInput(Element element) {

		this(new NumberFormatter());

		this.setIsRequired(element.getAttribute("isRequired"));

        setDigits(0);
	}
	
	public SanNumericInput(NumberFormatter formatter) {

		super(formatter);
	
		this.setHorizontalAlignment(SwingConstants.RIGHT);
				
		// Values committed through this formatter are BigDecimal, matching getDataType.
		formatter.setValueClass(BigDecimal.class);
		
		this.formatter = formatter;
			
		
		Dimension dim = this.getPreferredSize();
		dim.width = 100;

		this.setPreferredSize(dim);
		
		
		this.addKeyListener(new KeyAdapter() {
            @Override
			public void keyTyped(KeyEvent e) {

                char c = e.getKeyChar();
				// Minus signs and periods are dropped too; pasted text is not filtered here.
				if (!Character.isDigit(c) && c != ',') 
				{
                    e.consume(); //ignore event
                }
            }
        });
		
		
		this.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {	
			}
			
			@Override
			public void focusGained(FocusEvent e) {
					final SanNumericInput comp = (SanNumericInput) e.getComponent();
	                // Select-all is deferred to a later event-queue turn.
	                EventQueue.invokeLater(new Runnable() {
	                	public void run() {
	                		comp.setSelectionStart(0);
	                		comp.setSelectionEnd(Integer.MAX_VALUE);
	                    }
	                });
	           }
		});
		
	}

	@Override
	public Object getData() {
		return this.getValue();
	}

	@Override
	public Class getDataType() {
		return BigDecimal.class;
	}

	@Override
	public void setData(Object value) {
		this.setValue(value);
	}
	
    /**
     * Sets both the minimum and maximum fraction digits to the count, so setDigits(2) shows 12.5
     * with two decimals, using the default locale's separators.
     */
    public void setDigits(int digits) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        formatter.setFormat(format);
    }

	@Override
	public void setServiceInvokable(CubeBaseApplet.ServiceInvokable invokable) {
		// No service hook exists; every call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRequired() {
		return this.isRequired;
	}
    
	@Override
	public void setIsRequired(String isRequired) {
		this.isRequired = Boolean.parseBoolean(isRequired);
	}

}
