/*
 * Extends the date chooser with an HH:mm masked time field and a button that fills in the current
 * time, both appended after the date controls. The time field is checked against a 24-hour pattern
 * when it loses focus. setData splits one Date into the date text and the time text, and getData
 * joins them again into a "dd/MM/yyyy HH:mm" string.
 */
package br.com.meldaria.dwf.view.controls;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.text.MaskFormatter;

import org.w3c.dom.Element;

public class SanDateTime extends SanDateChooser implements SanDataControl {

	private static final long serialVersionUID = 2360346979966793189L;
	
	private JFormattedTextField timeInput;
	
	
	private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	private static SimpleDateFormat TIME_FORMAT_HH_MM = new SimpleDateFormat("HH:mm");
	
	/**
	 * Hours 0 to 23 with an optional leading zero, minutes 00 to 59.
	 */
	private static Pattern TIME_PARSER_24H = Pattern.compile("([01]?[0-9]|2[0-3]):([0-5][0-9])");
		
	public SanDateTime() {
		super();
	}
	
	public SanDateTime(Element element) {
		super();
		this.setIsRequired(element.getAttribute("isRequired"));
	}
	
	/**
	 * Runs inside the SanDateChooser constructor, before this class's instance initializers;
	 * timeInput has none, so the field assigned here survives.
	 */
	protected void createDateChooser() {
		super.createDateChooser();
		
		
		createDateTime();
	}
		
		
	private void createDateTime() {
		try {
			
			// The mask ##:## accepts only digits in four positions around a fixed colon.
			timeInput = new JFormattedTextField(new MaskFormatter("##:##"));
			timeInput.setPreferredSize(new Dimension(50,20));
			timeInput.addFocusListener(new FocusListener() {
				

				@Override
				public void focusLost(FocusEvent e) {
					
					// Validation runs on a later event-queue turn, using the text as it is at that
					// point.
					EventQueue.invokeLater(new Runnable() {
						
						public void run() {

							SanDateTime.this.validateTime(SanDateTime.this.timeInput.getText());
							
						}

					});
					
				}
				
				@Override
				public void focusGained(FocusEvent e) {	
				}
			});
			
			ImageIcon iconDtChooser = new ImageIcon(
					getClass()
							.getResource(
									"/br/com/meldaria/dwf/view/applets/cube/btnNow.png"));
			JButton btnCurrentTime = this.createDefaulButton("Hora atual.", iconDtChooser);
			btnCurrentTime.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mousePressed(MouseEvent e) {

					EventQueue.invokeLater(new Runnable() {
						
						public void run() {
						
							String currentTime = SanDateTime.TIME_FORMAT_HH_MM.format(Calendar.getInstance().getTime());
							SanDateTime.this.timeInput.setText(currentTime);
							
						}

					});

				}

			});
			
			add(this.timeInput);
			add(btnCurrentTime);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Text matching the pattern becomes the value; anything else, such as "25:10" or a partly
	 * filled mask, is reset to 00:00.
	 */
	public void validateTime(String time) {

		if (time == null) {
			
			this.timeInput.setValue(null);
			
		} else {
			
			Matcher parsed = TIME_PARSER_24H.matcher(time);
			
			if (parsed.matches()) {
				this.timeInput.setValue(time);
			} else {
				this.timeInput.setValue("00:00");
			}
				
		}
	}
	
	
	@Override
	public Class getDataType() {
		return Timestamp.class;
	}
	

	@Override
	public void setData(Object value) {
		
		// A Timestamp is a Date too, so either type is accepted; other non-null types change
		// nothing.
		if ( value != null && value instanceof Date ) {
			
			super.setData(new Timestamp(((Date) value).getTime()));
			
			// The time part comes from the same value, formatted as HH:mm.
			timeInput.setText( TIME_FORMAT_HH_MM.format(value) );
			
		} else if ( value == null ) {
			
			super.setData(null);
			timeInput.setValue(null);
			
		}
		
	}
	
	@Override
	public Object getData() {
		
		String data = null;
		String hora = timeInput.getText();
		
		// super.getData parses the date text and gives null when it is empty or invalid.
		Timestamp dateTime = super.getData() instanceof Timestamp ? (Timestamp)super.getData() : null;
		
		if (dateTime != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			data = df.format(dateTime);
		}
		
		if ( data == null && timeInput.getValue() == null ) {
			try {

				dateTime = new Timestamp(DATE_TIME_FORMAT.parse(data + " 00:00").getTime());

			} catch (ParseException e) {

				e.printStackTrace();

			}
		} else if (data != null && !timeInput.getText().isEmpty()) {
			try {

				// With date 05/03/2024 and time 14:30 this yields 05/03/2024 14:30; if the time
				// text fails to parse, the midnight date from super.getData is kept.
				dateTime = new Timestamp(DATE_TIME_FORMAT.parse(data + " " + hora).getTime());

			} catch (ParseException e) {

				e.printStackTrace();

			}
		}
		
		// The result is text rather than a Timestamp, or null when no date is set.
		return dateTime == null ? null : DATE_TIME_FORMAT.format(dateTime);
		
	}
	
}
