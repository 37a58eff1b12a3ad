/*
 * Abstract type holding a private collection and key object, without accessors.
 */
package br.com.meldaria.dwf.model.importa;

import java.util.Collection;

public abstract class ImportCommand  {

	private Collection onToMany;

	private Object pk;
	
	
	
}
