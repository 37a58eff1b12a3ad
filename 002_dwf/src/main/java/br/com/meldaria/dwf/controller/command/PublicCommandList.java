package br.com.meldaria.dwf.controller.command;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Lista de comandos que podem ser disponilizados para outros contextos.
 * 
 * Para um comando ser visivel por outros contextos seu <em>escopo</em> precisa ser definido como publico, no arquivo
 * <code>commands.xml</code>.
 * <p>
 * Esta lista deve ser inicializada conjuntamente a inicializao da aplicao, caso contrrio o CommandManager ir
 * retornar um erro de 'Comando inexistente', quando tentar executar um comando de outro modulo.
 */
public class PublicCommandList implements Serializable {
	/**
	 * Keyed by command id across all contexts; the last context to register an id replaces earlier
	 * ones.
	 */
	private Map commands = new HashMap();
	private static PublicCommandList singleton;

	/**
	 * Instancia a lista de comandos publicos.
	 */
	private PublicCommandList() {
	}

	/**
	 * Recupera as instancia desta classe.
	 * 
	 * @return classe singleton
	 */
	public static synchronized PublicCommandList getSingleton() {
		// Created lazily. Being synchronized, concurrent first callers share one instance.
		if (singleton == null) {
			singleton = new PublicCommandList();
		}
		return singleton;
	}

	/**
	 * Limpa as referncias de instancias.
	 */
	public static synchronized void stop() {
		// After stop the next getSingleton starts empty, so public commands must be registered
		// again before other contexts can find them.
		if (singleton != null) {
			singleton = null;
		}
	}

	/**
	 * Registra um comando.
	 * 
	 * @param comm Informaes do comando.
	 */
	public void registry(CommandBean comm) {
		CommandBean oldCommand = PublicCommandList.getSingleton().getCommand(comm.getIdComando());
		// A duplicate id is only reported; the new command still replaces the old one.
		if (oldCommand != null) {
			System.out.println("Aviso: O contexto '" + comm.getOwnerContext() + "' ir\u00e1 substituir o comando '"
					+ oldCommand.getIdComando() + "' registrado anteriormente pelo contexto '" + oldCommand.getOwnerContext() + "'.");
		}
		this.commands.put(comm.getIdComando(), comm);
	}

	/**
	 * Verifica se o identificador do comando existe.
	 * 
	 * @param commandId 	ID do Comando.
	 * @return true		O comando existe.
	 * @return false	O comando no existe.
	 */
	public boolean containsCommand(String commandId) {
		return this.commands.containsKey(commandId);
	}
	
	/**
	 * Recupera o CommandBean do comando.
	 * 
	 * @param commandId ID do Comando.
	 * @return Informaes do comando.
	 */
	public CommandBean getCommand(String commandId) {
		return (CommandBean) this.commands.get(commandId);
	}
}
