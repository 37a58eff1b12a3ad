/*
 * Shows a popup as an undecorated internal frame on a transparent desktop pane that is installed
 * as the root pane's glass pane, so it floats over the window's contents. A caller builds it, adds
 * content, may pack, center or hide the title bar, then calls show. Closing hides the wrapper.
 * Either the frame's close button or, if enabled, a click outside it leads to close.
 */
package br.com.meldaria.dwf.view.applets.cube;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Componente para criar poups, na janela principal da aplicacao, podendo mostrar uma mensagem de ajuda e um componente com um conteudo especifico
 * qualquer
 * 
 */
public class InternalPopup
{
	/**
	 * Transparent host pane that becomes the root pane's glass pane in the constructor.
	 */
	private JDesktopPane wrapper = new InternalPopupWrapper();
	private JInternalFrame internalFrame = new JInternalFrame();
	/**
	 * False by default, so clicks outside the frame do not close the popup until
	 * setCloseOnOutClick(true) is called.
	 */
	private boolean closeOnOutClick;

	public InternalPopup(JRootPane root)
	{
		// The -1 width skips explicit sizing, so the frame keeps its default size until pack or a
		// later resize.
		this(root, -1, -1);
	}

	public InternalPopup(JRootPane root, int width, int height)
	{
		internalFrame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		wrapper.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (closeOnOutClick && e.getSource() != internalFrame)
				{
					close();
				}
			}
		});
		
		// Only the width is checked for -1, so a real width paired with a height of -1 still gets
		// passed to setSize.
		if (width != -1)
		{
			internalFrame.setSize(width, height);
		}

		internalFrame.setClosable(true);
		internalFrame.setIconifiable(false);
		internalFrame.setFrameIcon(null);
		internalFrame.setResizable(false);
		// With DO_NOTHING the frame itself never disposes, so the close button only triggers the
		// listener below, which hides the wrapper.
		internalFrame.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		internalFrame.addInternalFrameListener(new InternalFrameAdapter()
		{
			public void internalFrameClosing(InternalFrameEvent e)
			{
				close();
			}
		});

		// The wrapper takes the root pane's size at construction time, and center later uses this
		// size.
		wrapper.setSize(root.getWidth(), root.getHeight());
		wrapper.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
		wrapper.add(internalFrame);
		root.setGlassPane(wrapper);
	}

	public void showHelp(String helpMessage)
	{
		// The help dialog is hosted on the same wrapper, over the popup.
		JOptionPane.showInternalMessageDialog(wrapper, helpMessage);
	}

	public void setCloseOnOutClick(boolean flag)
	{
		closeOnOutClick = flag;
	}

	public void setLocation(int x, int y)
	{
		internalFrame.setLocation(x, y);
	}

	public void close()
	{
		// Hides only the wrapper. The internal frame and its content stay attached, so show can
		// display the popup again.
		wrapper.setVisible(false);
	}

	public void show()
	{
		internalFrame.setVisible(true);
		wrapper.setVisible(true);
	}

	public void setTitle(String title)
	{
		internalFrame.setTitle(title);
	}

	public void setContent(JComponent content)
	{
		internalFrame.add(content);
	}

	public void pack()
	{
		internalFrame.pack();
	}

	public void center()
	{
		Dimension desktopSize = wrapper.getSize();
		Dimension frameSize = internalFrame.getSize();

		// Centres within the wrapper. For example, an 800x600 wrapper and a 200x100 frame give
		// (300, 250). A frame larger than the wrapper gets negative coordinates.
		int x = (desktopSize.width - frameSize.width) / 2;
		int y = (desktopSize.height - frameSize.height) / 2;

		setLocation(x, y);
	}

	public void hideToolbar()
	{
		// Besides the palette hint, the title bar is removed by dropping the north pane. The cast
		// requires the frame's UI to be a BasicInternalFrameUI.
		internalFrame.putClientProperty("JInternalFrame.isPalette", Boolean.TRUE);
		internalFrame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		((BasicInternalFrameUI) internalFrame.getUI()).setNorthPane(null);
	}

	public void hideBorders()
	{
		internalFrame.setBorder(null);
	}
	
	/**
	 * Paints nothing and reports itself non-opaque, so the window beneath stays visible around the
	 * popup frame.
	 */
	public static class InternalPopupWrapper extends JDesktopPane
	{
		protected void paintComponent(Graphics gc)
		{
		}

		public boolean isOpaque()
		{
			return false;
		}
	}
}
