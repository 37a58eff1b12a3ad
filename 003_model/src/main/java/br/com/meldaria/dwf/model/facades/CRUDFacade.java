/*
 * Declares persistence operations on entities of any class, either by primary key or through a
 * DynamicFinder. It also declares control-specific operations that number, link and delete
 * controls in the screen model. All methods except gerenateSeqKey report failures as
 * DWFPersistenceException.
 */
package br.com.meldaria.dwf.model.facades;

import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.util.DynamicFinder;

import java.math.BigDecimal;
import java.util.Collection;

public interface CRUDFacade
{
	public abstract void save(Object entity) throws DWFPersistenceException;

	public abstract void delete(Object entity) throws DWFPersistenceException;

	/**
	 * Returns Object even though the class is passed in, so callers must cast the result.
	 */
	public abstract <T> Object getByPrimaryKey(Class<T> type, Object pk) throws DWFPersistenceException;

	public abstract Collection getByDynamicFinder(DynamicFinder finder) throws DWFPersistenceException;

	public abstract void saveAll(Collection entities) throws DWFPersistenceException;

	public abstract void saveOrUpdateAll(Collection entities) throws DWFPersistenceException;

	public abstract void deleteAll(Collection entities) throws DWFPersistenceException;

	public abstract Object refreshEntity(Object entity) throws DWFPersistenceException;

	public abstract Controle incluirNovaTela(Controle controleDS, Instancia instanciaPrinc) throws DWFPersistenceException;

	public abstract Controle incluirNovoControle(BigDecimal nuControlePai, Controle controle, Object controleAux)
			throws DWFPersistenceException;

	public abstract void excluirControle(Controle controle, Controle controlePai) throws DWFPersistenceException;

	/**
	 * Computes the next value of a sequence column, optionally counting only the rows that match a
	 * key, and declares plain Exception.
	 */
	public abstract BigDecimal gerenateSeqKey(String tableName, String nameFieldKey, String seqFieldName, Object key, boolean zeroBase) throws Exception;
}
