/*
 * Wraps a SanDateInput text field with two icon buttons, one opening an undecorated popup JDialog
 * that holds a DateChooser and one filling in today's date, all in a FlowLayout panel. The
 * constructors first work out the browser, either from the page's user agent or as a fixed Chrome
 * entry. createDateChooser then builds the children, and the browser name decides the field width
 * and how the popup closes. Picking a day in the popup writes dd/MM/yyyy text into the field and
 * hides the popup. getData and setData both go through that text, converting to and from
 * java.sql.Timestamp.
 */
package br.com.meldaria.dwf.view.controls;

import br.com.meldaria.dwf.view.applets.cube.CubeBaseApplet;
import br.com.meldaria.dwf.view.applets.util.AppletBase;
import br.com.meldaria.dwf.view.applets.util.AppletUtil;
import br.com.meldaria.dwf.view.applets.util.UserAgentUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Element;

public class SanDateChooser extends JPanel implements SanDataControl {

	private static final long serialVersionUID = 6339516687913426630L;

	private JDialog dialogChooser;
	private SanDateInput sanDateInput;
	private JButton btnShowChooser;
	private JButton btnCurrentDate;

	private DateChooser dateChooser;
	/**
	 * Browser name and support details; createDateChooser compares the name with "Safari" and
	 * "Internet Explorer", so it must be set before that call.
	 */
	private UserAgentUtils.BrowserInfo browser;

	/**
	 * True until setIsRequired parses another value; the no-arg constructor leaves it true.
	 */
	private boolean isRequired = true;

	/**
	 * Created only under Internet Explorer and stays null otherwise; showDateChooserDialog
	 * attaches it to the applet's window only when it is non-null.
	 */
	private WindowFocusListener appletWindowFocusListener;

	public SanDateChooser() {

		super();

		FlowLayout flow = new FlowLayout();
		flow.setAlignment(7);
		flow.setVgap(1);
		flow.setHgap(1);
		this.setLayout(flow);
		setOpaque(false);

		// With the standalone.cube system property set to "true" the browser is fixed as supported
		// Chrome, so no page JavaScript is evaluated.
		if ("true".equals(System.getProperty("standalone.cube", "false"))) {
			browser = new UserAgentUtils.BrowserInfo();
			browser.setName("Chrome");
			browser.setVersion("42");
			browser.setSupported(true);
		} else {

			// Asks the page hosting the applet for navigator.userAgent and lets UserAgentUtils
			// turn it into browser details.
			JSObject window = AppletUtil.getWindow(AppletBase.getInstance());
			String userAgent = (String) window.eval("navigator.userAgent");
			browser = UserAgentUtils.getBrowserInfo(userAgent);

		}

		createDateChooser();

	}

	public SanDateChooser(Element element) {

		super();

		FlowLayout flow = new FlowLayout();
		flow.setAlignment(7);
		flow.setVgap(1);
		flow.setHgap(1);
		this.setLayout(flow);
		setOpaque(false);

		if ("true".equals(System.getProperty("standalone.cube", "false"))) {
			browser = new UserAgentUtils.BrowserInfo();
			browser.setName("Chrome");
			browser.setVersion("42");
			browser.setSupported(true);
		} else {

			JSObject window = AppletUtil.getWindow(AppletBase.getInstance());
			String userAgent = (String) window.eval("navigator.userAgent");
			browser = UserAgentUtils.getBrowserInfo(userAgent);

		}

		this.setIsRequired(element.getAttribute("isRequired"));

		createDateChooser();

	}

	@Override
	public void setIsRequired(String isRequired) {
		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
		// attribute text makes the control optional.
		this.isRequired = Boolean.parseBoolean(isRequired);
	}

	/**
	 * Builds the input field, the popup and both buttons, and adds them to this panel. SanDateTime
	 * overrides this method, and it runs from the constructors, so an override executes before the
	 * subclass's field initializers. Any exception is printed and the rest of the build is
	 * skipped, leaving the panel partly filled.
	 */
	protected void createDateChooser() {

		try {

			sanDateInput = new SanDateInput();

			// Safari gets a 95-pixel field instead of the 75 pixels SanDateInput asks for.
			if (browser.getName().equals("Safari")) {
				Dimension dim = sanDateInput.getPreferredSize();
				dim.width = 95;
				sanDateInput.setPreferredSize(dim);
			}

			dateChooser = new DateChooser();
			dateChooser.setPreferredSize(new Dimension(220, dateChooser
					.getPreferredSize().height));
			dateChooser
					.addDateChooserListener(new DateChooser.DateChooserListener() {
						// Reads dialogChooser only when a day is picked; the field is assigned
						// further down, before the popup can be opened.
						public void dateChooserHandler(Date date) {

							sanDateInput.setText(DateChooser.DATE_FORMAT_DD_MM_YYYY
									.format(date));
							dialogChooser.setVisible(false);

						}
					});

			// Configuração do Dialog de Date Chooser.
			Window[] ws = Window.getWindows();
			if (ws.length > 0) {
				// The popup is owned by the first window Java knows of, or by no window when none
				// exists.
				dialogChooser = new JDialog(ws[0]);
			} else {
				dialogChooser = new JDialog();
			}

			dialogChooser.getRootPane().setBorder(
					BorderFactory.createLineBorder(new Color(150, 150, 150), 1));
			dialogChooser.getRootPane().getContentPane()
					.setBackground(Color.WHITE);
			// Decoration has to be turned off before the dialog first becomes displayable, which
			// happens at the pack in showDateChooserDialog.
			dialogChooser.setUndecorated(true);
			dialogChooser.getRootPane().setWindowDecorationStyle(
					JRootPane.NONE);

			ImageIcon iconDtHoje = new ImageIcon(getClass().getResource(
					"/br/com/meldaria/dwf/view/applets/cube/btnHoje.png"));
			btnCurrentDate = createDefaulButton("Hoje", iconDtHoje);
			btnCurrentDate.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					sanDateInput.setText(getCurrentDate());
				}
			});

			ImageIcon iconDtChooser = new ImageIcon(getClass().getResource(
					"/br/com/meldaria/dwf/view/applets/cube/dateChooser.png"));
			btnShowChooser = createDefaulButton(
					"Selecione uma data específica.", iconDtChooser);
			btnShowChooser.addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent e) {

					// The popup is toggled on a later event-queue turn rather than inside the
					// mouse handler.
					EventQueue.invokeLater(new Runnable() {

						public void run() {
							showDateChooserDialog();
						}

					});

				}

			});

			// Outside Internet Explorer the popup hides itself when it loses focus. Under IE the
			// listener goes on the applet's window while the popup is shown, and the popup hides
			// when that window regains focus.
			if (!browser.getName().equals("Internet Explorer")) {
				dialogChooser.addWindowFocusListener(new WindowFocusListener() {

					@Override
					public void windowLostFocus(WindowEvent e) {

						dialogChooser.setVisible(false);

					}

					@Override
					public void windowGainedFocus(WindowEvent e) {
					}
				});
			} else {
				appletWindowFocusListener = new WindowFocusListener() {
							@Override
							public void windowLostFocus(WindowEvent e) {

							}

							@Override
							public void windowGainedFocus(WindowEvent e) {
								// The listener removes itself at once, so each showing of the
								// popup closes on one regain of focus.
								e.getWindow().removeWindowFocusListener(this);
								if (dialogChooser.isVisible())
									dialogChooser.setVisible(false);
							}
						};
			}

			dialogChooser.getContentPane().add(dateChooser);

			// Left-to-right order is field, popup button, today button; SanDateTime appends its
			// own controls after these.
			add(sanDateInput);
			add(btnShowChooser);
			add(btnCurrentDate);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Makes a 20x20 icon-only button with no border or fill; the 20-pixel width is the offset
	 * showDateChooserDialog uses to align the popup.
	 */
	protected JButton createDefaulButton(String toolTip, ImageIcon icon) {

		Dimension dimButtons = new Dimension(20, 20);
		JButton btn = new JButton();
		btn = new JButton("", icon);
		btn.setToolTipText(toolTip);
		btn.setPreferredSize(dimButtons);
		btn.setOpaque(false);
		btn.setContentAreaFilled(false);
		btn.setBorderPainted(false);
		// Pressing a non-focusable button does not move keyboard focus away from the date field.
		btn.setFocusable(false);
		return btn;
	}

	/**
	 * Toggles the popup: if hidden, it preselects the typed date, sizes and places the popup under
	 * the chooser button and shows it; if visible, it hides it.
	 */
	private void showDateChooserDialog() {

		try {

			Point newPosDialog;

			// Se já há uma data inserida, ela fica pré-selecionada no
			// DateChooser
			if (!sanDateInput.getText().isEmpty()) {

				// Text that fails to parse throws here, and the catch below then ends the method,
				// so the popup does not open.
				Timestamp time = new Timestamp(
						DateChooser.DATE_FORMAT_DD_MM_YYYY.parse(
								sanDateInput.getText()).getTime());
				dateChooser.setDate(time);

			}

			if (!dialogChooser.isVisible()) {

				dialogChooser.pack();

				// posicionamento do Dialog sob o SanDateChooser
				newPosDialog = new Point();
				// The popup's right edge lines up with the button's right edge: a button at screen
				// x 500 and a popup 222 pixels wide give x 298, and y sits 5 pixels below the
				// button's bottom.
				newPosDialog.x = btnShowChooser.getLocationOnScreen().x + 20
						- dialogChooser.getSize().width;
				newPosDialog.y = btnShowChooser.getLocationOnScreen().y
						+ (btnShowChooser.getSize().height + 5);

				// Only the left screen edge is clamped; a popup wider than the space to its left
				// starts at x 0.
				if (newPosDialog.x < 0) {
					newPosDialog.x = 0;
				}

				dialogChooser.setLocation(newPosDialog);
				if (appletWindowFocusListener != null) {
					Window appletWindow = SwingUtilities
							.getWindowAncestor(AppletBase.getInstance());
					// Removing before adding keeps a single registration when the popup is
					// reopened before the applet window regains focus.
					appletWindow.removeWindowFocusListener(appletWindowFocusListener);
					appletWindow.addWindowFocusListener(appletWindowFocusListener);
				}
				dialogChooser.setVisible(true);

			} else {
				// A second click on the button while the popup is open closes it.
				dialogChooser.setVisible(false);
			}

		} catch (ParseException pe) {
			pe.printStackTrace();
		}

	}

	/*
	 * Retorna a data atual formatada no padrão dd/MM/yyyy.
	 */
	private String getCurrentDate() {

		Date dateNow = Calendar.getInstance().getTime();
		return DateChooser.DATE_FORMAT_DD_MM_YYYY.format(dateNow);

	}

	/**
	 * Parses the field text with the shared dd/MM/yyyy format; empty or unparseable text prints
	 * the ParseException and returns null.
	 */
	@Override
	public Object getData() {

		Timestamp time = null;

		try {

			time = new Timestamp(DateChooser.DATE_FORMAT_DD_MM_YYYY.parse(
					sanDateInput.getText()).getTime());

		} catch (ParseException pe) {
			pe.printStackTrace();
		}

		return time;

	}

	@Override
	public Class getDataType() {
		return Timestamp.class;
	}

	/**
	 * Null clears the text; any other non-Timestamp value leaves it unchanged.
	 */
	@Override
	public void setData(Object value) {
		try {

			if (value == null) {

				sanDateInput.setText("");

			} else if (value instanceof Timestamp) {

				sanDateInput
						.setText(DateChooser.DATE_FORMAT_DD_MM_YYYY
								.format(((Timestamp) value)));

			}

		} catch (Exception e) {

			// Reached only if formatting throws; the message says a Timestamp was expected.
			JOptionPane
					.showMessageDialog(
							this,
							"O valor informado, não é um tipo válido para este método. Tipo esperado: 'Timestamp'");
			e.printStackTrace();

		}
	}

	@Override
	public void setServiceInvokable(CubeBaseApplet.ServiceInvokable invokable) {
		// No service hook exists here; every call throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRequired() {
		return isRequired;
	}
}
