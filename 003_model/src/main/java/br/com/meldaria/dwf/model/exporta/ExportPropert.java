/*
 * Base for one exported XML group. It pairs the element name with a named JPA query and, by
 * default, returns that query's full result list; subclasses can override getResult to use the
 * filter map.
 */
package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.facades.ServiceLocator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Classe base para aquelas propriedades que consultam um query nomeada
 */
public abstract class ExportPropert implements Serializable {

    private String nodeName;
    private String queryName;

    public ExportPropert(String nodeName, String queryName) {
	super();
	this.nodeName = nodeName;
	this.queryName = queryName;
    }

    public String getNodeName() {
	return nodeName;
    }

    public void setNodeName(String nodeName) {
	this.nodeName = nodeName;
    }

    public String getQueryName() {
	return queryName;
    }

    public void setQueryName(String queryName) {
	this.queryName = queryName;
    }

    /**
     * Executa a consulta nomeada
     */
    public Collection getResult(Map<String, Object> filtro) throws DWFPersistenceException {
	// A filter holding the key filtraExt, whatever its value, makes this version return an empty
	// list without querying. A null filter runs the query.
	if (filtro != null && filtro.containsKey("filtraExt")) {
	    return new ArrayList();
	}

	EntityManager manager = ServiceLocator.getInstance().getManager();
	Query query = manager.createNamedQuery(getQueryName());
	return query.getResultList();
    }
}
