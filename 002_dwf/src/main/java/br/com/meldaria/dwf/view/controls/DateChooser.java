/*
 * Shows a month calendar with a header for stepping months and a spinner for the year, and reports
 * a clicked day to one registered listener. The fields currentDay, currentMonth and currentYear
 * hold the view state. The arrow buttons, the year spinner and setDate change them, and
 * buildCalendar then rebuilds the whole day grid from them. Clicking a day stores it in
 * currentDay, and currentDateRefresh copies the three values into the shared calendar, whose time
 * getDate returns and the listener receives as a Date. Month numbers are zero-based, as in
 * java.util.Calendar.
 */
package br.com.meldaria.dwf.view.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DateChooser extends JPanel {
	private JSpinner spnrYear;
	private JPanel panelHeader;
	private JPanel panelContent;
	private JPanel panelHeaderCenter;

	private JButton btnPrevMonth;
	private JButton btnNextMonth;

	private JLabel lblMonth;

	/**
	 * Holds the selected instant. It starts at the current time and changes only through setDate
	 * or a day click, so paging through months alone leaves getDate unchanged.
	 */
	private Calendar calendar;

	private DateChooserListener dateChooserListener;
	
	/**
	 * Indexed by the zero-based Calendar month, so currentMonth 0 shows the first name.
	 */
	private String[] months = { "Janeiro", "Fevereiro", "Mar\u00e7o", "Abril",
			"Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro",
			"Novembro", "Dezembro" };
	/**
	 * Day of month of the selection; the grid cell with this number is drawn highlighted whenever
	 * the grid is built.
	 */
	private int currentDay;
	private int currentMonth;
	private int currentYear;
	private JPanel pnGrid;
	static final SimpleDateFormat DATE_FORMAT_DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Classpath folder from which both arrow icons are loaded through getResource.
	 */
	static final String RESOURCE_ICONS = "/br/com/meldaria/dwf/view/applets/cube/"; 

	public DateChooser() {
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());

		// The initial view state is today's day, month and year, taken from a calendar in the
		// default time zone and locale.
		calendar = Calendar.getInstance();

		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		currentMonth = calendar.get(Calendar.MONTH);
		currentYear = calendar.get(Calendar.YEAR);

		// Must come after the three fields are set, because createComponents ends by building the
		// grid from them.
		createComponents();
		
	}

	private void createComponents() {
		lblMonth = new JLabel();
		lblMonth.setFont(new Font(null, Font.BOLD, 12));

		spnrYear = new JSpinner();
		// The #### pattern shows the year as plain digits with no grouping separator. The text
		// field is made read-only, so the spinner arrows are the only way to change the year.
		JSpinner.NumberEditor editorSpnr = new JSpinner.NumberEditor(spnrYear,
				"####");
		editorSpnr.getTextField().setEditable(false);
		spnrYear.setEditor(editorSpnr);
		spnrYear.setPreferredSize(new Dimension(60, 20));
		spnrYear.setValue(currentYear);
		spnrYear.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The rebuild is queued with invokeLater instead of run here, so it happens after
				// this change event has been handled.
				currentYear = (Integer) spnrYear.getValue();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						buildCalendar();
					}
				});
			}
		});

		ImageIcon iconPrev = new ImageIcon(getClass().getResource(RESOURCE_ICONS + "previousColumn.png"));
		btnPrevMonth = new JButton("", iconPrev);
		btnPrevMonth.setToolTipText("M\u00eas anterior");
		btnPrevMonth.setPreferredSize(new Dimension(20, 20));
		btnPrevMonth.setOpaque(false);
		btnPrevMonth.setContentAreaFilled(false);
		btnPrevMonth.setBorderPainted(false);
		btnPrevMonth.setFocusable(false);
		btnPrevMonth.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Going back from January (0) wraps to December (11) of the previous year.
				if (currentMonth == 0) {
					currentMonth = 11;
					currentYear -= 1;
				} else {
					currentMonth -= 1;
				}
				buildCalendar();
			}
		});

		ImageIcon iconNext = new ImageIcon(getClass().getResource(RESOURCE_ICONS + "nextColumn.png"));
		btnNextMonth = new JButton("", iconNext);
		btnNextMonth.setToolTipText("Pr\u00f3ximo m\u00eas");
		btnNextMonth.setPreferredSize(new Dimension(20, 20));
		btnNextMonth.setOpaque(false);
		btnNextMonth.setContentAreaFilled(false);
		btnNextMonth.setBorderPainted(false);
		btnNextMonth.setFocusable(false);
		btnNextMonth.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Going forward from December (11) wraps to January (0) of the next year.
				if (currentMonth == 11) {
					currentMonth = 0;
					currentYear += 1;
				} else {
					currentMonth += 1;
				}
				buildCalendar();
			}
		});

		// The header puts the arrows at its edges and the month label and year spinner in its
		// centre; panelContent receives a freshly built grid on every rebuild.
		panelHeader = new JPanel(new BorderLayout());
		panelHeaderCenter = new JPanel(new BorderLayout());
		panelContent = new JPanel(new BorderLayout());

		panelHeader.add(btnPrevMonth, BorderLayout.WEST);
		panelHeader.add(btnNextMonth, BorderLayout.EAST);
		panelHeader.setOpaque(true);
		panelHeader.setBackground(new Color(170, 170, 170));
		panelHeader.setBorder(new EmptyBorder(5, 5, 5, 5));

		panelHeaderCenter.add(lblMonth, BorderLayout.WEST);
		panelHeaderCenter.add(spnrYear, BorderLayout.EAST);
		panelHeaderCenter.setOpaque(false);
		panelHeaderCenter.setBorder(new EmptyBorder(0, 5, 0, 5));
		panelHeader.add(panelHeaderCenter);

		panelContent.setOpaque(false);
		panelContent.setBorder(new EmptyBorder(5, 0, 0, 0));

		add(panelHeader, BorderLayout.NORTH);
		add(panelContent, BorderLayout.CENTER);

		buildCalendar();
	}

	/**
	 * A String value gives a bold cell with no mouse handling, used for weekday headings and blank
	 * leading cells. An Integer value gives a clickable day cell, and its listener captures that
	 * day number.
	 */
	private JLabel createLabel(final Object value) {
		String texto = null;
		final JLabel label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setPreferredSize(new Dimension(30, 20));
		label.setFont(new Font("", Font.PLAIN, 12));

		if (!(value instanceof String)) {
			// Only the cell whose number equals currentDay at build time gets the filled dark
			// background and bold font.
			if (currentDay == (Integer) value) {
				label.setOpaque(true);
				label.setForeground(Color.WHITE);
				label.setBackground(new Color(150, 150, 150));	
				label.setFont(new Font(null, Font.BOLD, 12));
			}

			texto = Integer.toString((Integer) value);
			label.setText(texto);
			label.addMouseListener(new MouseAdapter() {
				// Pressing a day selects it and pushes the new date to the shared calendar and the
				// listener, without rebuilding the grid.
				public void mousePressed(MouseEvent e) {
					currentDay = (Integer) value;
					currentDateRefresh();
				}

				// Hover shades the cell light gray unless it is the selected day; setOpaque(true)
				// is needed because a JLabel paints no background otherwise.
				public void mouseEntered(MouseEvent e) {
					label.setOpaque(true);
					if (!(currentDay == (Integer) value)) {
						label.setBackground(new Color(200, 200, 200));
					}
				}

				public void mouseExited(MouseEvent e) {
					if (!(currentDay == (Integer) value)) {
						label.setBackground(Color.WHITE);
					}
				}
			});
		} else {
			texto = (String) value;
			label.setText(texto);
			label.setFont(new Font("", Font.BOLD, 12));
		}

		return label;
	}

	private void buildCalendar() {
		// A new grid is created on each call and panelContent is emptied, so the previous grid is
		// thrown away rather than updated.
		pnGrid = new JPanel(new GridLayout(0, 7));
		pnGrid.setOpaque(false);
		pnGrid.removeAll();
		panelContent.removeAll();

		// Seven headings in Calendar order with Sunday first, matching DAY_OF_WEEK, where Sunday
		// is 1.
		final String[] columnNames = { "D", "S", "T", "Q", "Q", "S", "S" };
		int maxDay = 0;
		int dayOfWeek = 0;

		for (int i = 0; i < columnNames.length; i++)
			pnGrid.add(createLabel(columnNames[i]));

		lblMonth.setText(months[currentMonth]);
		// When the year differs from the spinner's current value, this fires the spinner's
		// listener, which queues one more rebuild with the same values.
		spnrYear.setValue(currentYear);

		Calendar cal = new GregorianCalendar(currentYear, currentMonth, 1);

		maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Example: if the 1st falls on a Wednesday, DAY_OF_WEEK is 4 and the next loop adds 3
		// blank cells, so day 1 lands in the fourth column.
		dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		// Células vazias até o dia da semana em que o mês começa
		for (int i = 1; i < dayOfWeek; i++) {
			pnGrid.add(createLabel(""));
		}

		for (int i = 1; i <= maxDay; i++) {
			cal.set(currentYear, currentMonth, i);
			JLabel dayLabel = createLabel(i);
			pnGrid.add(dayLabel);
		}
		
		panelContent.add(pnGrid);
		// validate lays out the replaced content at once, so the new grid shows without waiting
		// for another layout pass.
		panelContent.validate();
	}

	private void currentDateRefresh() {
		// Only year, month and day are set, so the time of day already held in calendar is kept.
		calendar.set(currentYear, currentMonth, currentDay);

		if (dateChooserListener != null) {
			dateChooserListener.dateChooserHandler(new Date(calendar.getTimeInMillis()));
		}
	}
	
	/**
	 * A null value is ignored; otherwise the view jumps to the month of the given instant and
	 * selects its day.
	 */
	public void setDate(Timestamp value) {
		if (value != null) {
			calendar.setTimeInMillis(value.getTime());
			currentMonth = calendar.get(Calendar.MONTH);
			currentYear = calendar.get(Calendar.YEAR);
			currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			buildCalendar();
		}
	}

	/**
	 * Returns the selected instant as a Timestamp; the constructor always sets calendar, so a
	 * constructed chooser never returns null here.
	 */
	public Timestamp getDate() {
		Timestamp time = null;
		if (calendar != null) {
			time = new Timestamp(calendar.getTimeInMillis());
		}
		return time;
	}
	
    
    /**
     * Only one listener is held, and a later call replaces the earlier one.
     */
    public void addDateChooserListener(DateChooserListener listener) {
        this.dateChooserListener = listener;
    }

    public abstract static class DateChooserListener {
        public abstract void dateChooserHandler(Date date);
    }
	
}
