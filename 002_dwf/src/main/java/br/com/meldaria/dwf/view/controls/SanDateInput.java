/*
 * A formatted text field for dates that accepts only typed digits and slashes and selects all text
 * on focus. When it loses focus, it turns loose entries such as 5/3/24 or 050324 into a Timestamp
 * value. The text-to-date rules live in setStrValue, while getData and setData pass the field's
 * value straight through.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;

import org.w3c.dom.Element;

public class SanDateInput extends JFormattedTextField implements SanDataControl {

	private static final long serialVersionUID = -1509783292507009506L;

	/**
	 * Groups are day 1 to 31 with an optional leading zero, month 1 to 12, and a year of two or
	 * four digits, with each slash optional; "050324" splits as 05, 03, 24.
	 */
	private static Pattern DATE_PARSER = Pattern
			.compile("^(3[01]|[1-2]\\d|0[1-9]|[1-9])/?(1[0-2]|0[1-9]|[1-9])/?(\\d{2}|\\d{4})$");

	private boolean isRequired = true;

	public SanDateInput() {

		super(new SimpleDateFormat("dd/MM/yyyy"));

		FlowLayout flow = new FlowLayout();
		flow.setAlignment(7);
		flow.setVgap(1);
		flow.setHgap(1);
		this.setLayout(flow);

		Dimension dim = this.getPreferredSize();
		// 75 pixels wide; SanDateChooser widens it to 95 under Safari.
		dim.width = 75;
		this.setPreferredSize(dim);

		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {

				char c = e.getKeyChar();
				// Other typed characters are dropped; pasted text is not filtered here.
				if (!Character.isDigit(c) && c != '/') {
					e.consume(); // ignore event
				}

			}
		});

		this.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				final SanDateInput comp = (SanDateInput) e.getComponent();
				// The selection is made on a later event-queue turn and covers the whole text.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						comp.setSelectionStart(0);
						comp.setSelectionEnd(Integer.MAX_VALUE);
					}
				});
			}

			@Override
			public void focusLost(FocusEvent e) {
				final SanDateInput comp = (SanDateInput) e.getComponent();
				comp.setStrValue(comp.getText());
			}

		});
	}

	/**
	 * Unlike the no-arg constructor, it keeps the default layout and reads isRequired from the
	 * element.
	 */
	public SanDateInput(Element element) {

		super(new SimpleDateFormat("dd/MM/yyyy"));

		this.setIsRequired(element.getAttribute("isRequired"));

		Dimension dim = this.getPreferredSize();
		dim.width = 75;
		this.setPreferredSize(dim);

		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {

				char c = e.getKeyChar();
				if (!Character.isDigit(c) && c != '/') {
					e.consume(); // ignore event
				}

			}
		});

		this.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				final SanDateInput comp = (SanDateInput) e.getComponent();
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						comp.setSelectionStart(0);
						comp.setSelectionEnd(Integer.MAX_VALUE);
					}
				});
			}

			@Override
			public void focusLost(FocusEvent e) {
				final SanDateInput comp = (SanDateInput) e.getComponent();
				comp.setStrValue(comp.getText());
			}

		});
	}

	@Override
	public Object getData() {
		return this.getValue();
	}

	@Override
	public Class getDataType() {
		return Timestamp.class;
	}

	@Override
	public void setData(Object value) {
		this.setValue(value);
	}

	/**
	 * Null clears the value; text that fails DATE_PARSER, including an empty string, leaves the
	 * value as it was.
	 */
	public void setStrValue(String strValue) {

		if (strValue == null) {

			this.setValue(null);

		} else {

			Matcher parsed = DATE_PARSER.matcher(strValue);
			if (parsed.matches()) {
				int day = Integer.valueOf(parsed.group(1));
				int month = Integer.valueOf(parsed.group(2));
				int year = Integer.valueOf(parsed.group(3));

				// Two-digit years pivot at 30: 24 becomes 2024 and 85 becomes 1985.
				if (year < 1900)
					year += (year < 30 ? 2000 : 1900);

				// The pattern only admits months 1 to 12, so this always converts to the
				// calendar's zero-based month.
				if (month > 0)
					month--;

				// GregorianCalendar is lenient by default, so 31/04 rolls over to 1 May.
				GregorianCalendar cal = new GregorianCalendar(year, month, day);
				this.setValue(new Timestamp(cal.getTimeInMillis()));
			}

		}
	}

	@Override
	public void setServiceInvokable(CubeBaseApplet.ServiceInvokable invokable) {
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
