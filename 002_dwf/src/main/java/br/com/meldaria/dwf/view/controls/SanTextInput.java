/*
 * Wraps a single 320x20 JTextField in a white, lightly padded FlowLayout panel and exposes its
 * text as a String value.
 */
package br.com.meldaria.dwf.view.controls;

import br.com.meldaria.dwf.view.applets.cube.CubeBaseApplet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Element;

public class SanTextInput extends JPanel implements SanDataControl {

	private static final long serialVersionUID = -6696779666100676279L;

	private boolean isRequired = true;
	
	private JTextField textField = new JTextField();
	
	public SanTextInput() {
		init();
	}
	
	/**
	 * The element is not read, so isRequired stays true unless setIsRequired is called.
	 */
	public SanTextInput(Element element) {
		init();
	}
	
	private void init() {
		
		FlowLayout flow = new FlowLayout();
		flow.setAlignment(7);
		flow.setVgap(1);
		flow.setHgap(1);
		this.setLayout(flow);
		
		// Two pixels of empty space above and below the field.
		this.setBorder(new EmptyBorder(2, 0, 2, 0));
		
		textField.setPreferredSize(new Dimension(320, 20));
		
		this.setBackground(Color.WHITE);
		this.add(this.textField);
		
	}
	
	@Override
	public Object getData() {

		String strValue = textField.getText();

		// Empty text reads back as null.
		return strValue == null || strValue.isEmpty() ? null : strValue;

	}

	@Override
	public Class getDataType() {
		return String.class;
	}

	@Override
	public void setData(Object value) {
		// Any value is shown through toString; null clears the field.
		textField.setText(value == null ? null : value.toString());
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
