/*
 * Underlined label that runs an assigned Runnable when clicked and turns green while hovered. Its
 * own enabled flag gates the mouse handlers, and setEnabled switches the cursor and color to
 * match.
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
	/**
	 * Read by the mouse handlers; setEnabled updates this flag rather than the component's enabled
	 * state.
	 */
	private boolean enabled;
	
	public JLink(String text) {
		super("<html><u>" + text + "</u></html>");
		addMouseListener(this);
		this.onMouseOverColor = new Color(0x009900);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Captured at construction, so hovering and re-enabling restore the foreground color of
        // that moment.
        origColor = getForeground();
		enabled = true;
	}
	
	public void setAction(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if(runnable != null && enabled) {
			runnable.run();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if(enabled) {
			setForeground(onMouseOverColor);
		}		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if(enabled) {
			setForeground(origColor);
		}		
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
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
