/*
 * Integer action codes 0, 1 and 2, shared by the commands through this interface.
 */
package br.com.meldaria.dwf.view.command;

public interface CommandConstants {

	public static final int ID_ACAO_INCLUIR = 0;
	public static final int ID_ACAO_ALTERAR = 1;
	public static final int ID_ACAO_EXCLUIR = 2;
}
