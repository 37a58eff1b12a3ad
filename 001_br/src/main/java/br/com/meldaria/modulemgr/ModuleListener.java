package br.com.meldaria.modulemgr;

/**
 * Ouvinte de um módulo (atributo listener do módulo em META-INF/modules.xml).
 */
public interface ModuleListener {
	/**
	 * Se o cabeçalho da página mostra os complementos (header-addon) do módulo.
	 */
	boolean canRenderAddOns();
}
