package br.com.meldaria.dwf.security;

/**
 * Raised by SegurancaLogin when the origin (IP) of a login request is blocked.
 */
public class SegurancaLoginException extends Exception {

	public SegurancaLoginException(String msg) {
		super(msg);
	}
}
