/*
 * Checks that a control name starts with the default package from ServiceLocator. It throws
 * IllegalArgumentException when the name does not, and IllegalStateException when no package is
 * set.
 */
package br.com.meldaria.dwf.model.util;

import br.com.meldaria.dwf.model.facades.ServiceLocator;

public class ValidadorNomeControle {
	
	public static void validarNomeControle(String nomeControle) throws Exception {
        
        String defaultPackage = ServiceLocator.getInstance().getPackageDefault();
        
        if(defaultPackage != null){
            
            // This is a plain prefix test: with package "br.x", the name "br.xy.Tela" also passes.
            if(nomeControle.startsWith(defaultPackage) == false){
                throw new IllegalArgumentException(new StringBuilder("Nome do controle inválido\nDeve iniciar com: '").append(defaultPackage).append("'").toString());
            }
        
        } else {
            throw new IllegalStateException("Nome de pacote não definido na inicialização do sistema");
        }
        
    }

}
