/*
 * Toolbar widget that shows the zoom as a whole percentage, with buttons to step it in and out.
 * The buttons and the Enter key pass changes to a ZoomController, which calls zoomChanged back to
 * refresh the field. After each change the field therefore shows the controller's value, not the
 * typed one: typing 300 is clamped to 1.5 and shown again as 150.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import br.com.meldaria.mge.core.applet.visualizadorpdf.font.Fonts;
import br.com.meldaria.mge.core.applet.visualizadorpdf.icons.IconLookup;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingConstants;

public class ZoomPanel extends JPanel implements ZoomController.ZoomControllerObserver {

	private static final long serialVersionUID = 7349878547559874821L;

	private JFormattedTextField zoomText;

	/** Widget para alterar o zoom do documento com buttons e campo de texto. */
	public static ZoomPanel buildInstance(final ZoomController zoomController) {

		final ZoomPanel zoomPanel = new ZoomPanel(zoomController);
		zoomController.addObserver(zoomPanel);
		return zoomPanel;
	}

	private ZoomPanel(final ZoomController zoomController) {

		final JButton zoomInButton = new JButton();
		zoomInButton.setIcon(IconLookup.getSmallIcon("zoom/ZoomIn.png"));
		zoomInButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				zoomController.zoomIn();
			}
		});

		final JButton zoomOutButton = new JButton();
		zoomOutButton.setIcon(IconLookup.getSmallIcon("zoom/ZoomOut.png"));
		zoomOutButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				zoomController.zoomOut();
			}
		});

		// Whole numbers only, so a factor of 1.25 shows as 125.
		final Format numberFormat = new DecimalFormat("##0");
		zoomText = new JFormattedTextField(numberFormat);
		zoomText.setColumns(5);
		zoomText.setHorizontalAlignment(SwingConstants.CENTER);
		Fonts.setFontSize(zoomText, 14);
		zoomText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(final KeyEvent e) {

				// The read is deferred with invokeLater so that it runs after the field has
				// handled Enter itself and committed the typed text to its value.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {

					zoomText.revalidate();
					Runnable callRevalidate = new Runnable() {

						@Override
						public void run() {
							Number zoomValue = (Number) zoomText.getValue();
							if (zoomValue != null) {
								// Turns the percentage back into a factor: 80 becomes 0.8.
								zoomController.applyZoom(zoomValue.doubleValue() / 100.0);
							}
						}
					};
					SwingUtilities.invokeLater(callRevalidate);
				}
			}
		});

		// Initial value; a factor of 1.0 shows as 100.
		zoomText.setValue(zoomController.getZoom() * 100.0);

		setLayout(new FlowLayout(FlowLayout.LEFT));
		this.add(zoomInButton);
		this.add(zoomText);

		JLabel lblPercent = new JLabel("%");
		Fonts.setFontSize(lblPercent, 14);
		this.add(lblPercent);
		this.add(zoomOutButton);
	}

	@Override
	public void zoomChanged(final ZoomController.ZoomInfo zoomInfo) {
		zoomText.setValue(zoomInfo.getZoomValue() * 100.0);
	}

}
