package br.com.dorriro.server;

import org.apache.http.ExceptionLogger;

/**
 * Writes the exceptions of the HttpCore server to the standard error.
 */
public class StdErrorExceptionLogger implements ExceptionLogger {

	@Override
	public void log(Exception ex) {
		ex.printStackTrace();
	}

}
