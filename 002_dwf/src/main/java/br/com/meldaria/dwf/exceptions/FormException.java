package br.com.meldaria.dwf.exceptions;

/**
 * Failure while building or rendering a form's component tree.
 */
public class FormException extends Exception {
}
