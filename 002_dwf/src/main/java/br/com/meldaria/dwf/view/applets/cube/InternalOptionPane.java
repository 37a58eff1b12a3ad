/*
 * Static helpers that show JOptionPane message, input and option dialogs as internal frames inside
 * a window's root pane rather than as separate windows. Each call builds a fresh transparent
 * desktop pane and installs it as the root pane's glass pane, where the dialog is then hosted. The
 * "AndClose" variants hide that pane after the dialog returns. The other variants leave it in
 * place, and a click on it hides it.
 */
package br.com.meldaria.dwf.view.applets.cube;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;

public class InternalOptionPane
{

    /**
     * Hides the wrapper after the dialog is dismissed, so the glass pane stops covering the
     * window.
     */
    public static void showMessageDialogAndClose(JRootPane root, String message, String title, int messageType)
    {
	JDesktopPane wrapper = buildWrapper(root);
	JOptionPane.showInternalMessageDialog(wrapper, message, title, messageType);
	wrapper.setVisible(false);
    }

    public static void showMessageDialog(JRootPane root, String message, String title, int messageType)
    {
	JDesktopPane wrapper = buildWrapper(root);
	JOptionPane.showInternalMessageDialog(wrapper, message, title, messageType);
    }

    /**
     * Returns whatever the internal input dialog returns, which is null when it is cancelled. The
     * wrapper is hidden before returning.
     */
    public static Object showInputDialogAndClose(JRootPane root, String message, String title, int messageType, Icon icon, Object[] selectionValues, Object initialSelectionValue)
    {
	JDesktopPane wrapper = buildWrapper(root);
	Object userInput = JOptionPane.showInternalInputDialog(wrapper, message, title, messageType, icon, selectionValues, initialSelectionValue);
	wrapper.setVisible(false);
	return userInput;
    }

    /**
     * Leaves the glass-pane wrapper installed after the dialog returns.
     */
    public static Object showInputDialog(JRootPane root, String message, String title, int messageType, Icon icon, Object[] selectionValues, Object initialSelectionValue)
    {
	JDesktopPane wrapper = buildWrapper(root);
	return JOptionPane.showInternalInputDialog(wrapper, message, title, messageType, icon, selectionValues, initialSelectionValue);
    }

    /**
     * Returns the chosen option index as given by JOptionPane.showInternalOptionDialog, then hides
     * the wrapper.
     */
    public static int showOptionDialogAndClose(JRootPane root, String message, String title, int optionType, int messageType, Icon icon, Object[] options,
	    Object initialValue)
    {
	JDesktopPane wrapper = buildWrapper(root);
	int userInput = JOptionPane.showInternalOptionDialog(wrapper, message, title, optionType, messageType, icon, options, initialValue);
	wrapper.setVisible(false);
	return userInput;
    }

    public static int showOptionDialog(JRootPane root, String message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue)
    {
	JDesktopPane wrapper = buildWrapper(root);
	return JOptionPane.showInternalOptionDialog(wrapper, message, title, optionType, messageType, icon, options, initialValue);
    }

    public static void showMessageDialog(JRootPane root, String message)
    {
	JDesktopPane wrapper = buildWrapper(root);
	JOptionPane.showInternalMessageDialog(wrapper, message);
    }

    /**
     * Sizes the wrapper to the root pane's current width and height, so a root pane resized later
     * leaves it at its old size. Installing it as the glass pane replaces whatever glass pane the
     * root pane had.
     */
    private static JDesktopPane buildWrapper(JRootPane root)
    {
	JDesktopPane wrapper = new InternalPopup.InternalPopupWrapper();
	wrapper.addMouseListener(new MouseAdapter()
	{
	    public void mouseClicked(MouseEvent e)
	    {
		// A click anywhere on the wrapper hides it.
		wrapper.setVisible(false);
	    }
	});
	wrapper.setSize(root.getWidth(), root.getHeight());
	wrapper.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
	root.setGlassPane(wrapper);
	return wrapper;
    }

}
