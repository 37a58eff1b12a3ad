/*
 * Routes entity operations by instance name to a new EntityDAO on each call, and wraps found or
 * inserted rows in an inner entity whose setter writes back through saveEntity. A lookup by key
 * that finds no row raises ObjectNotFoundException instead of returning null.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.Collection;

import javax.ejb.ObjectNotFoundException;

/**
 * Fachada das entidades do dicionário, chamadas pelo nome da instância: busca, criação, gravação e exclusão.
 */
public class EntityFacade {

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	/**
	 * JdbcWrapper de outra base, configurada com as chaves mge.db.&lt;dataSource&gt;.url/user/password.
	 */
	public static JdbcWrapper getJdbcWrapperFromOtherDataSource(String dataSource) {
		return new JdbcWrapper(dataSource);
	}

	/**
	 * EntityDAO.getInstance reuses the entity's metadata after the first load but builds a new DAO
	 * object each time.
	 */
	public EntityDAO getDAOInstance(String entityName) throws PersistenceException {
		return EntityDAO.getInstance(entityName);
	}

	public EntityVO getDefaultValueObjectInstance(String entityName) throws PersistenceException {
		return getDAOInstance(entityName).getDefaultValueObjectInstance();
	}

	/**
	 * This goes through findEntityByPrimaryKeyAsVO, so a missing row throws before any wrapper is
	 * built.
	 */
	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object primaryKey) throws PersistenceException, ObjectNotFoundException {
		return new Entidade(entityName, findEntityByPrimaryKeyAsVO(entityName, primaryKey));
	}

	public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object primaryKey) throws PersistenceException, ObjectNotFoundException {
		EntityVO vo = getDAOInstance(entityName).findByPrimaryKey(primaryKey);
		// The DAO signals a missing row with null, and this turns it into ObjectNotFoundException
		// naming the entity and the key.
		if (vo == null) {
			throw new ObjectNotFoundException("Registro não encontrado em " + entityName + ": " + primaryKey);
		}
		return vo;
	}

	public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws PersistenceException {
		return getDAOInstance(finder.getEntityName()).find(finder);
	}

	/**
	 * Wraps the VO that insert returns, which carries a generated number when the table has a
	 * numbered field and the VO left it null.
	 */
	public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws PersistenceException {
		return new Entidade(entityName, getDAOInstance(entityName).insert(vo));
	}

	public void saveEntity(String entityName, EntityVO vo) throws PersistenceException {
		getDAOInstance(entityName).update(vo);
	}

	public void removeEntity(String entityName, Object primaryKey) throws PersistenceException {
		getDAOInstance(entityName).remove(primaryKey);
	}

	private class Entidade implements PersistentLocalEntity {
		private final String entityName;
		private EntityVO vo;

		Entidade(String entityName, EntityVO vo) {
			this.entityName = entityName;
			this.vo = vo;
		}

		public EntityVO getValueObject() {
			return vo;
		}

		/**
		 * Saves first and swaps the held VO only after the save succeeds, so a failed save leaves
		 * getValueObject returning the previous VO.
		 */
		public void setValueObject(EntityVO vo) throws PersistenceException {
			saveEntity(entityName, vo);
			this.vo = vo;
		}
	}
}
