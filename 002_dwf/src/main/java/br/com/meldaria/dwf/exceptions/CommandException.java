package br.com.meldaria.dwf.exceptions;

/**
 * Failure of a command; the controller shows its message to the user.
 */
public class CommandException extends Exception {

	public CommandException() {
		super();
	}

	public CommandException(String msg) {
		super(msg);
	}

	public CommandException(Throwable cause) {
		super(cause);
	}

	/**
	 * Returns a CommandException as is; any other exception is wrapped, keeping its message and cause.
	 */
	public static CommandException build(Exception e) {
		if (e instanceof CommandException) {
			return (CommandException) e;
		}
		CommandException erro = new CommandException(e.getMessage());
		erro.initCause(e);
		return erro;
	}
}
