/*
 * Implements CRUDFacade on a JPA EntityManager that methods touching the database fetch from
 * ServiceLocator on each call. Write methods begin a transaction, do their persist, merge or
 * remove calls, flush, and finish through commitTransaction. That method commits the JPA
 * transaction and then the locator's JDBC connection. On an exception they roll back any active
 * transaction and hand the exception to DWFPersistenceException.throwMe. New control numbers are
 * the highest number up to 999999 plus one, and deleting a control walks its child links depth
 * first before removing the control itself.
 */
package br.com.meldaria.dwf.model.facades;

import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleCampo;
import br.com.meldaria.dwf.model.entity.ControleEvento;
import br.com.meldaria.dwf.model.entity.ControleFilho;
import br.com.meldaria.dwf.model.entity.ControleGrid;
import br.com.meldaria.dwf.model.entity.DataDictionaryEntity;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.PropriedadeControle;
import br.com.meldaria.dwf.model.entity.Tela;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.util.DWFModelUtils;
import br.com.meldaria.dwf.model.util.DynamicFinder;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class CRUDFacadeBean implements CRUDFacade
{
	/**
	 * Chooses between insert and update by looking up the entity's primary key: a null key or a
	 * missing row goes to persist, and a found row goes to merge. Because liberado and numOs are
	 * copied from the stored row before merging, callers cannot change them through save.
	 */
	public void save(Object entity) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();
			manager.getTransaction().begin();
			Object pk = DWFModelUtils.findPK(entity);
			Object entityDB = null;
			if (pk != null)
				entityDB = manager.find(entity.getClass(), pk);
			if (entityDB == null)
			{
				manager.persist(entity);
			} else
			{
				// keeps the release flag and OS number stored in the database
				if ((entity instanceof DataDictionaryEntity))
				{
					DataDictionaryEntity dde = (DataDictionaryEntity) entity;
					DataDictionaryEntity ddeDB = (DataDictionaryEntity) entityDB;
					dde.setLiberado(ddeDB.getLiberado());
					dde.setNumOs(ddeDB.getNumOs());
				}
				manager.merge(entity);
			}
			manager.flush();
			commitTransaction();
		} catch (Exception e)
		{
			if ((manager != null) && (manager.getTransaction().isActive()))
				manager.getTransaction().rollback();
			DWFPersistenceException.throwMe(e);
		}
	}

	public void update(Object pojo)
	{
	}

	public void insert(Object pojo) throws DWFPersistenceException
	{
	}

	/**
	 * getReference gives a managed instance for the passed object's key, so remove works even when
	 * the argument itself is detached.
	 */
	public void delete(Object pojo) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();
			manager.getTransaction().begin();
			pojo = manager.getReference(pojo.getClass(), DWFModelUtils.findPK(pojo));
			manager.remove(pojo);
			manager.flush();
			commitTransaction();
		} catch (Exception e)
		{
			if ((manager != null) && (manager.getTransaction().isActive()))
				manager.getTransaction().rollback();
			DWFPersistenceException.throwMe(e);
		}
	}

	/**
	 * Runs the finder's getSQL text as JPQL and binds getParans in array order to positional
	 * parameters from 1, so {x, y} fills ?1 and ?2. A null array binds nothing, and no transaction
	 * is opened.
	 */
	public Collection getByDynamicFinder(DynamicFinder dynamicFinder) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();

			String name = dynamicFinder.getEntityClass().getSimpleName();
			StringBuilder buf = new StringBuilder();
			buf.append("select ").append(name).append(" from ");
			buf.append(name).append(" as ").append(name);
			String where = dynamicFinder.getWhere();
			if (where != null)
			{
				buf.append(" where ");
				buf.append(where);
			}
			Query query = manager.createQuery(dynamicFinder.getSQL());
			Object[] parans = dynamicFinder.getParans();
			if (parans != null)
			{
				int cont = 1;
				for (Object obj : parans)
				{
					query.setParameter(cont, obj);
					cont++;
				}
			}
			return query.getResultList();
		} catch (Exception e)
		{
			DWFPersistenceException.throwMe(e);
		}
		return null;
	}

	/**
	 * Each entity gets its own begin, persist and commit. If the third of five fails, the first
	 * two stay saved and only the third is rolled back. Every element is persisted as new, with no
	 * existence check as in save.
	 */
	public void saveAll(Collection pojos) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();
			for (Object obj : pojos)
			{
				manager.getTransaction().begin();
				manager.persist(obj);
				manager.flush();
				commitTransaction();
			}
		} catch (Exception e)
		{
			if ((manager != null) && (manager.getTransaction().isActive()))
				manager.getTransaction().rollback();
			DWFPersistenceException.throwMe(e);
		}
	}

	/**
	 * Returns null when no row of that class has the key.
	 */
	public <T> Object getByPrimaryKey(Class<T> type, Object pk) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();
			return manager.find(type, pk);
		} catch (Exception e)
		{
			DWFPersistenceException.throwMe(e);
		}
		return null;
	}

	/**
	 * Returns an instance freshly loaded by the argument's primary key, not the argument itself.
	 */
	public Object refreshEntity(Object selected) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();
			// clear detaches every entity the shared manager holds and drops their unflushed
			// changes. As a result, the find below reads from the database instead of returning a
			// cached instance.
			manager.clear();
			Object pk = DWFModelUtils.findPK(selected);
			if (pk == null)
				throw new IllegalArgumentException("Chave primaria para a entidade não pode ser encontrada");
			selected = manager.find(selected.getClass(), pk);
			manager.refresh(selected);
		} catch (Exception e)
		{
			DWFPersistenceException.throwMe(e);
		}
		return selected;
	}

	public Controle incluirNovaTela(Controle controleDS, Instancia instanciaPrinc) throws DWFPersistenceException
	{
		// Set before the try, so the caller's object is marked DS even when numbering or
		// persisting fails.
		controleDS.setTipoControle("DS");

		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();

			manager.getTransaction().begin();

			// Numbers above 999999 are left out of MAX, so the new screen takes the next number
			// below that range. For example, a highest number of 1234 gives 1235, and an empty
			// TRDCON gives 1.
			Query queryMax = manager.createQuery("SELECT MAX(con.nuControle) FROM Controle con WHERE con.nuControle <= 999999");
			Number maxNuControle = (Number) queryMax.getSingleResult();

			controleDS.setNuControle(new BigDecimal((maxNuControle != null ? maxNuControle.doubleValue() : 0.0D) + 1.0D));

			manager.persist(controleDS);
			commitTransaction();
		} catch (Exception e)
		{
			if ((manager != null) && (manager.getTransaction().isActive()))
				manager.getTransaction().rollback();
			DWFPersistenceException.throwMe(e);
		}
		return controleDS;
	}

	/**
	 * Uses the same insert-or-merge choice as save for every element, but in one transaction, so
	 * one failure rolls back all of them. Unlike save, it does not keep the stored liberado and
	 * numOs.
	 */
	public void saveOrUpdateAll(Collection objs) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();
			manager.getTransaction().begin();
			for (Object obj : objs)
			{
				Object pk = DWFModelUtils.findPK(obj);
				Object objDB = null;

				if (pk != null)
					objDB = manager.find(obj.getClass(), pk);
				if (objDB == null)
					manager.persist(obj);
				else
					manager.merge(obj);
			}
			manager.flush();
			commitTransaction();
		} catch (Exception e)
		{
			if ((manager != null) && (manager.getTransaction().isActive()))
				manager.getTransaction().rollback();
			DWFPersistenceException.throwMe(e);
		}
	}

	/**
	 * Numbers and persists a new control, optionally links it under a parent at the next order,
	 * and persists an auxiliary detail object carrying the same numbers. All of this happens in
	 * one transaction, and the control is then returned reloaded from the database.
	 */
	public Controle incluirNovoControle(BigDecimal nuControlePai, Controle controle, Object controleAux)
			throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();

			manager.getTransaction().begin();

			// Uses the same numbering as incluirNovaTela: the highest number not above 999999,
			// plus one.
			Query query = manager.createQuery("SELECT MAX(C.nuControle) FROM Controle C WHERE C.nuControle <= 999999");
			Number maxNuControle = (Number) query.getSingleResult();
			BigDecimal nuControle = new BigDecimal((maxNuControle != null ? maxNuControle.doubleValue() : 0.0D) + 1.0D);

			controle.setNuControle(nuControle);
			manager.persist(controle);

			if (nuControlePai != null)
			{
				ControleFilho filho = new ControleFilho();

				ControleFilho.ControleFilhoPK pk = new ControleFilho.ControleFilhoPK();
				pk.setNuControle(nuControlePai);
				pk.setNuControlefilho(nuControle);
				filho.setPk(pk);
				Query queryOrder = manager.createQuery("SELECT MAX(C.ordem) FROM ControleFilho C WHERE C.controle.nuControle = ?1");
				queryOrder.setParameter(1, nuControlePai);
				Number nOrdem = (Number) queryOrder.getSingleResult();
				// Gives the parent's highest order plus one, or 0 for the first child. For
				// example, existing orders 0, 1 and 2 give 3.
				double valorOrdem = 0.0D + ((nOrdem != null) ? nOrdem.doubleValue() + 1.0D : 0.0D);
				filho.setOrdem(new BigDecimal(valorOrdem));

				filho.setNumOs(controle.getNumOs());

				manager.persist(filho);
			}

			if (controleAux != null)
			{
				// copies the new control number and OS number into the auxiliary entity
				Field fdNuControle = controleAux.getClass().getDeclaredField("nuControle");
				if (fdNuControle != null)
				{
					// setAccessible lets the write reach a field that is not public.
					fdNuControle.setAccessible(true);
					fdNuControle.set(controleAux, controle.getNuControle());
				}
				// Field and grid details (ControleCampo, ControleGrid) have no numOs.
				Field fdNumOs = null;
				try {
					fdNumOs = controleAux.getClass().getDeclaredField("numOs");
				} catch (NoSuchFieldException e) {
				}
				if (fdNumOs != null)
				{
					fdNumOs.setAccessible(true);
					fdNumOs.set(controleAux, controle.getNumOs());
				}
				manager.persist(controleAux);
			}

			commitTransaction();

			// clear drops the instances persisted above, so the find reads the control back as
			// stored.
			manager.clear();

			controle = manager.find(Controle.class, controle.getNuControle());
		} catch (Exception e)
		{
			if ((manager != null) && (manager.getTransaction().isActive()))
				manager.getTransaction().rollback();
			DWFPersistenceException.throwMe(e);
		}
		return controle;
	}

	/**
	 * Removes, in one transaction, each element whose primary key finds a stored row. Elements
	 * with no key or no row are skipped rather than causing a failure.
	 */
	public void deleteAll(Collection objs) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();
			manager.getTransaction().begin();
			for (Object obj : objs)
			{
				Object pk = DWFModelUtils.findPK(obj);
				Object objDB = null;

				if (pk != null)
					objDB = manager.find(obj.getClass(), pk);
				if (objDB != null)
					manager.remove(objDB);
			}
			manager.flush();

			commitTransaction();
		} catch (Exception e)
		{
			if ((manager != null) && (manager.getTransaction().isActive()))
				manager.getTransaction().rollback();
			DWFPersistenceException.throwMe(e);
		}
	}

	/**
	 * Deletes in two committed transactions. The first removes the Tela of a DS control and its
	 * link row under controlePai; the second removes the whole subtree through removerControle. If
	 * the second fails, only it is rolled back.
	 */
	public void excluirControle(Controle controle, Controle controlePai) throws DWFPersistenceException
	{
		EntityManager manager = null;
		try
		{
			manager = ServiceLocator.getInstance().getManager();
			manager.getTransaction().begin();
			// Reloads the control so its type and child links come from the database. A number
			// with no row leaves controle null, and the next call fails and rolls back.
			controle = manager.find(Controle.class, controle.getNuControle());
			if ("DS".equals(controle.getTipoControle()))
			{
				// The screen record uses the control's number as its key.
				Tela tela = manager.find(Tela.class, controle.getNuControle());
				if (tela != null) {
					manager.remove(tela);
				}

			}
			if (controlePai != null)
			{
				Query query = manager.createQuery("SELECT f FROM ControleFilho f WHERE f.controle.nuControle = ?1 AND f.controleFilho.nuControle = ?2");

				query.setParameter(1, controlePai.getNuControle());
				query.setParameter(2, controle.getNuControle());
				Collection<ControleFilho> filhos = query.getResultList();
				for (ControleFilho filho : filhos) {
					manager.remove(filho);
				}
			}
			manager.flush();
			commitTransaction();
			manager.getTransaction().begin();

			removerControle(manager, controle, controlePai);

			commitTransaction();
		} catch (Exception e)
		{
			if ((manager != null) && (manager.getTransaction().isActive()))
				manager.getTransaction().rollback();
			DWFPersistenceException.throwMe(e);
		}
	}

	/**
	 * Removes depth first. Each child is handled recursively with this control as parent, which
	 * deletes the child's link row, before this control's own parent link, detail record,
	 * properties and the control itself are removed. For A→B→C the order is C's link, details and
	 * C, then B's link, details and B, then A.
	 */
	private void removerControle(EntityManager manager, Controle controle, Controle controlePai) throws Exception
	{
		for (ControleFilho filho : controle.getFilhos())
			removerControle(manager, filho.getControleFilho(), controle);
		if (controlePai != null)
		{
			Query query = manager.createQuery("SELECT f FROM ControleFilho f WHERE f.controle.nuControle = ?1 AND f.controleFilho.nuControle = ?2");

			query.setParameter(1, controlePai.getNuControle());
			query.setParameter(2, controle.getNuControle());
			Collection<ControleFilho> filhos = query.getResultList();
			for (ControleFilho filho : filhos) {
				manager.remove(filho);
			}
		}

		try
		{
			if ("CP".equals(controle.getTipoControle()))
			{
				ControleCampo campo = (ControleCampo) DWFModelUtils.getControle(controle.getNuControle(), "ControleCampo");
				if (campo != null)
					manager.remove(campo);
			} else if ("GR".equals(controle.getTipoControle()))
			{
				ControleGrid grid = (ControleGrid) DWFModelUtils.getControle(controle.getNuControle(), "ControleGrid");
				if (grid != null)
					manager.remove(grid);
			} else if ("BT-LK-MN".indexOf(controle.getTipoControle()) > -1)
			{
				// buttons, links and menus
				ControleEvento evento = (ControleEvento) DWFModelUtils.getControle(controle.getNuControle(), "ControleEvento");
				if (evento != null)
					manager.remove(evento);
			}

			Query query = manager.createQuery("SELECT C FROM PropriedadeControle C WHERE C.controle.nuControle = ?1");

			query.setParameter(1, controle.getNuControle());
			Collection<PropriedadeControle> propriedades = query.getResultList();
			for (PropriedadeControle prop : propriedades) {
				manager.remove(prop);
			}

			manager.remove(controle);
		} catch (Error e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Builds native SQL selecting the maximum of seqFieldName from tableName, adding a WHERE on
	 * nameFieldKey = key only when a key column is given. It returns that maximum plus one, and it
	 * runs outside any transaction.
	 */
	public BigDecimal gerenateSeqKey(String tableName, String nameFieldKey, String seqFieldName, Object key, boolean zeroBase) throws Exception
	{
		EntityManager manager = ServiceLocator.getInstance().getManager();
		StringBuilder sqlBuf = new StringBuilder("SELECT MAX(");
		sqlBuf.append(seqFieldName);
		sqlBuf.append(") FROM ");
		sqlBuf.append(tableName);
		if (nameFieldKey != null)
		{
			sqlBuf.append(" WHERE ");
			sqlBuf.append(nameFieldKey);
			sqlBuf.append(" = ?");
		}
		Query query = manager.createNativeQuery(sqlBuf.toString());
		if (nameFieldKey != null) {
			query.setParameter(1, key);
		}
		// The single result is read as a list whose first element holds the maximum.
		List list = (List) query.getSingleResult();
		BigDecimal maxSeq = (BigDecimal) list.get(0);
		BigDecimal seq = null;
		// An empty match gives 0 when zeroBase is true and 1 otherwise.
		if (maxSeq == null)
			seq = new BigDecimal(zeroBase ? 0 : 1);
		else {
			// intValue drops any fraction, so 41 gives 42 and 41.7 also gives 42.
			seq = new BigDecimal(maxSeq.intValue() + 1);
		}
		return seq;
	}

	public static void main(String... arg)
	{
	}

	/**
	 * Commits the manager's transaction only if one is active, then commits the locator's JDBC
	 * connection unless it is in auto-commit mode. It acts on whichever manager ServiceLocator
	 * returns, which must be the one the caller began the transaction on.
	 */
	public void commitTransaction() throws Exception
	{
		EntityManager manager = ServiceLocator.getInstance().getManager();
		if (manager.getTransaction().isActive())
			manager.getTransaction().commit();
		Connection conn = ServiceLocator.getInstance().getConnection();
		if (!conn.getAutoCommit())
			conn.commit();
	}
}
