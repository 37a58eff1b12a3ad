/*
 * Keeps one in-memory registry of display themes keyed by id and picks the theme whose date window
 * contains today. Themes are added with registryTheme and fetched by id, by the fixed
 * "defaultTheme" id, or through getMemorialTheme. getMemorialTheme checks each theme's start and
 * end dates, and for yearly themes it first moves both dates onto the current cycle.
 */
package br.com.meldaria.dwf.controller.util;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThemeRegister {
	private Map<String, ThemeInfo> themes;

	private ThemeRegister() {
		themes = new HashMap<String, ThemeInfo>();
	}
	
	private static ThemeRegister singleton = null;
	
	public synchronized static ThemeRegister getInstance() {
		if (singleton == null) {
			singleton = new ThemeRegister();
		}
		return singleton;
	}

	public void registryTheme(ThemeInfo themeInfo) {
		// A theme whose id is already present replaces the earlier one.
		themes.put(themeInfo.getId(), themeInfo);
	}
	
	/**
	 * Returns the first match in HashMap iteration order, which is unspecified, so when windows
	 * overlap either theme may win. Themes lacking a start or an end are never returned, and null
	 * means no theme matches.
	 */
	public ThemeInfo getMemorialTheme() {
		Timestamp today = new Timestamp(TimeUtils.getToday());	
		Calendar todayCalendar = GregorianCalendar.getInstance();
		todayCalendar.setTimeInMillis(today.getTime());
		Iterator<ThemeInfo> itTema = themes.values().iterator();
		while (itTema.hasNext()) {
			ThemeInfo tema = itTema.next();
			Timestamp start = tema.getStart();
			if (start != null) {
				// For yearly themes only the year is replaced (with the latest start not after today
				// and the first end after that start), so the same day and month are checked every year.
				if(tema.isEveryYear()){
					Calendar startCalendar = GregorianCalendar.getInstance();
					startCalendar.setTimeInMillis(start.getTime());
					startCalendar.set(Calendar.YEAR, todayCalendar.get(Calendar.YEAR));
					// If this year's start has not been reached yet, the current yearly window is
					// the one that began last year.
					if (startCalendar.after(todayCalendar)) {
						startCalendar.add(Calendar.YEAR, -1);
					}
					start = new Timestamp(startCalendar.getTimeInMillis());
				}
				if (today.compareTo(start) >= 0) {
					Timestamp end = tema.getEnd();
					if (end != null) {
						if(tema.isEveryYear()){
							Calendar endCalendar = GregorianCalendar.getInstance();
							// Example: start Dec 20, end Jan 6, today Jan 3 2015. The start
							// becomes Dec 20 2014; the end first gets year 2014, falls before the
							// start, moves to Jan 6 2015, and today lies inside.
							endCalendar.setTimeInMillis(start.getTime());
							int startYear = endCalendar.get(Calendar.YEAR);
							endCalendar.setTimeInMillis(end.getTime());
							endCalendar.set(Calendar.YEAR, startYear);
							if (endCalendar.getTimeInMillis() < start.getTime()) {
								endCalendar.add(Calendar.YEAR, 1);
							}
							end = new Timestamp(endCalendar.getTimeInMillis());
						}
						// Both bounds are inclusive.
						if (today.compareTo(end) <= 0) {
							return tema;
						}
					}
				}
			}
		}
		return null;
	}
	
	public ThemeInfo getThemeByID(String id) {
		return themes.get(id);
	}
	
	public ThemeInfo getDefaultTheme() {
		// Null when no theme was registered under this id.
		return themes.get("defaultTheme");
	}
	
	/**
	 * Id, name, paths and colour are fixed by the constructor, while the date window, yearly flag,
	 * login stylesheet and widget code are set afterwards.
	 */
	public static class ThemeInfo {
		private String id;
		private String name;
		private String swfPath;
		private String cssPath;
		private String cssLoginPath;
		private String bgcolor;
		private String widgetCode;
		/**
		 * When true, the stored years of start and end are ignored and replaced in
		 * getMemorialTheme, so only the day and time within the year count.
		 */
		private boolean everyYear;
		
		private Timestamp start;
		private Timestamp end;
		
		public ThemeInfo(String id, String name, String swfPath, String cssPath, String bgcolor) {
			super();
			this.id = id;
			this.name = name;
			this.swfPath = swfPath;
			this.cssPath = cssPath;
			this.bgcolor = bgcolor;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getSwfPath() {
			return swfPath;
		}

		public String getCssPath() {
			return cssPath;
		}

		public String getBgcolor() {
			return bgcolor;
		}

		public Timestamp getStart() {
			return start;
		}

		public void setStart(Timestamp start) {
			this.start = start;
		}

		public Timestamp getEnd() {
			return end;
		}

		public void setEnd(Timestamp end) {
			this.end = end;
		}

		public String getCssLoginPath() {
			return cssLoginPath;
		}

		public void setCssLoginPath(String cssLoginPath) {
			this.cssLoginPath = cssLoginPath;
		}

		public String getWidgetCode() {
			return widgetCode;
		}

		public void setWidgetCode(String widgetCode) {
			this.widgetCode = widgetCode;
		}

		public boolean isEveryYear() {
			return everyYear;
		}

		public void setEveryYear(boolean everyYear) {
			this.everyYear = everyYear;
		}
	}

}
