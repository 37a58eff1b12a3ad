/*
 * Entity names as string constants, suitable where JPQL text needs an entity name, such as the
 * entity argument of DWFModelUtils.getControle.
 */
package br.com.meldaria.dwf.model.util;

public interface NameEntity {
    
	String CONTROLE = "Controle";
	String CAMPO = "Campo";
	String CONTROLE_CAMPO = "ControleCampo";
	String CONTROLE_EVENTO = "ControleEvento";
	String CONTROLE_FILHO = "ControleFilho";
	String CONTROLE_GRID = "ControleGrid";
	String INSTANCIA = "Instancia";
	String LIG_INSTANCIA = "LigInstancia";
	String LIG_CAMPO_INSTANCIA = "LigCampoInstancia";
	String PROPRIEDADE_CONTROLE = "PropriedadeControle";
	String TABELA = "Tabela";
	String OPCAO_CAMPO = "OpcaoCampo";
	String SCRIPT= "Script";
	
}
