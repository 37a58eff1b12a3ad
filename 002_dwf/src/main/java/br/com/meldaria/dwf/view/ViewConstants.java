/*
 * Numeric codes for error, alert and info message kinds.
 */
package br.com.meldaria.dwf.view;

public interface ViewConstants {

	public static final int MESSAGES_ID_ERROR = 0;

	public static final int MESSAGES_ID_ALERT = 2;

	public static final int MESSAGES_ID_INFO = 3;

}
