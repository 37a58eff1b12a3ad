/*
 * Swing label drawn as an underlined link that runs an assigned Runnable on click and turns green
 * while hovered. Its own enabled flag gates both, and setEnabled also switches the cursor and
 * greys the text.
 */
package br.com.meldaria.dwf.view.applets.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class JLink extends JLabel implements MouseListener {

	private Color origColor;
	private Color onMouseOverColor;
	private Runnable runnable;
	private boolean enabled;

	public JLink(String text) {
		// The text is inserted into HTML as it is, so any markup in it is rendered.
		super("<html><u>" + text + "</u></html>");
		addMouseListener(this);
		onMouseOverColor = new Color(0x009900);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		origColor = getForeground();
		enabled = true;
	}

	public void setAction(Runnable action) {
		runnable = action;
	}

	public void mouseClicked(MouseEvent e) {
		if (runnable != null && enabled) {
			runnable.run();
		}
	}

	public void mouseEntered(MouseEvent e) {
		if (enabled) {
			setForeground(onMouseOverColor);
		}
	}

	public void mouseExited(MouseEvent e) {
		if (enabled) {
			setForeground(origColor);
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Does not call the superclass setter, so Swing's isEnabled keeps its own value; getEnabled
	 * reports this flag.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (this.enabled) {
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			setForeground(origColor);
		} else {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			setForeground(new Color(0x999999));
		}
	}

	public boolean getEnabled() {
		return enabled;
	}
}
