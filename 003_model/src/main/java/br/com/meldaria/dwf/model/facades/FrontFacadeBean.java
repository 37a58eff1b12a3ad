/*
 * Reads and edits the design-time model of screens, controls, tables, fields and instance links,
 * and fills in part of that model from the live database's metadata. Reads and single-statement
 * writes go through the EntityManager from ServiceLocator, using JPQL or native SQL. Metadata and
 * MAX queries use a plain JDBC Connection and the schema named by the configured user in upper
 * case. Writes open a transaction on the manager, commit it, and roll back on any exception. Every
 * failure is handed to DWFPersistenceException except in getUltimoNuCampo, which returns null.
 */
package br.com.meldaria.dwf.model.facades;

import br.com.meldaria.dwf.model.entity.Campo;
import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleCampo;
import br.com.meldaria.dwf.model.entity.ControleEvento;
import br.com.meldaria.dwf.model.entity.ControleFilho;
import br.com.meldaria.dwf.model.entity.ControleGrid;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.LigCampoInstancia;
import br.com.meldaria.dwf.model.entity.LigInstancia;
import br.com.meldaria.dwf.model.entity.OpcaoCampo;
import br.com.meldaria.dwf.model.entity.PropriedadeControle;
import br.com.meldaria.dwf.model.entity.Tabela;
import br.com.meldaria.dwf.model.entity.Tela;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.importa.EntityForName;
import br.com.meldaria.dwf.model.util.DBConfig;
import br.com.meldaria.dwf.model.util.DWFModelUtils;
import br.com.meldaria.dwf.model.util.FieldType;
import br.com.meldaria.dwf.model.util.ValidadorControle;
import br.com.meldaria.dwf.model.util.ValidadorTabela;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

public class FrontFacadeBean implements FrontFacade {

	/**
	 * Keys are java.sql.Types codes and values are one-letter field type codes. A repeated key
	 * keeps only the value put last, so Types.TIMESTAMP ends up mapped to "H".
	 */
	private static Map<Integer, String> fieldTypeMapping = new HashMap<Integer, String>();

	static {
		fieldTypeMapping.put(Types.BLOB, "B");
		fieldTypeMapping.put(Types.CLOB, "C");
		fieldTypeMapping.put(Types.NUMERIC, "N");
		fieldTypeMapping.put(Types.INTEGER, "I");
		fieldTypeMapping.put(Types.FLOAT, "F");
		fieldTypeMapping.put(Types.VARCHAR, "S");
		fieldTypeMapping.put(Types.TIMESTAMP, "D");
		fieldTypeMapping.put(Types.TIMESTAMP, "T");
		fieldTypeMapping.put(Types.TIMESTAMP, "H");
		fieldTypeMapping.put(Types.OTHER, "F");
	}

	/**
	 * Set by getPrimaryKeys and validarTabelas; each time getValidadorTabela supplies a new
	 * instance, so no validator state carries over between calls.
	 */
	private ValidadorTabela validadorTabela;

	/**
	 * Any value other than "N" sorts by description; "N" sorts by control number. Only type 'DS'
	 * controls are returned.
	 */
	public Collection<Controle> getAllControlesDS(String ordem) throws DWFPersistenceException {
		EntityManager manager = null;
		Collection<Controle> result = new ArrayList<Controle>();
		try {
			manager = ServiceLocator.getInstance().getManager();

			String orderBy = "C.descrControle";

			if ("N".equals(ordem)) {
				orderBy = "C.nuControle";
			}

			Query query = manager
					.createQuery("select C from Controle as C where C.tipoControle = 'DS' order by " + orderBy);

			result = query.getResultList();
		} catch (Exception e) {
			DWFPersistenceException.throwMe(e);
		}

		return result;
	}
	
	/**
	 * Marks as released ('S') every row of every data dictionary entity that has the given numOs
	 * and is not yet released. The return value sums the updated row counts of all entity types,
	 * and all the updates share one transaction, so one failure rolls back all of them.
	 */
	@SuppressWarnings("unchecked")
	public int liberarAlteracoePorOS(BigDecimal numOs) throws DWFPersistenceException {
		EntityManager manager = null;
		int total = 0;
		try {
			manager = ServiceLocator.getInstance().getManager();
			manager.getTransaction().begin();
			
			Collection<String> ddEntitiesNames = EntityForName.getDataDictionaryEntitiesNames();
			for(String classsName : ddEntitiesNames) {
				
				Query query = manager.createQuery("UPDATE "+classsName+" c SET c.liberado = 'S' WHERE c.liberado <> 'S' AND c.numOs = "+numOs);
				
				total +=  query.executeUpdate();
			}
			
			manager.flush();
			manager.getTransaction().commit();
		
		} catch (Exception e) {
			if (manager != null) {
				manager.getTransaction().rollback();
			}
			DWFPersistenceException.throwMe(e);
		}
		return total;
	}
	
	
	/**
	 * Returns normally only when no control fails the check; otherwise it throws one Exception
	 * whose message has one paragraph per failing control.
	 */
	public void validaResourceID() throws Exception {
		EntityManager manager = null;
		manager = ServiceLocator.getInstance().getManager();
		
		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append("SELECT ");
		queryBuffer.append("  C.NUCONTROLE, ");
		queryBuffer.append("  C.DESCRCONTROLE  ");
		queryBuffer.append("FROM ");
		queryBuffer.append("  TRDCON C ");
		queryBuffer.append("INNER JOIN TRDEVE E ON (E.NUCONTROLE = C.NUCONTROLE)  ");
		queryBuffer.append("WHERE ");
		// Matches controls whose TRDEVE onclick text contains the literal ${resourceID}
		// placeholder, kept only when TRDPCO has no property named resourceID for that control.
		queryBuffer.append(" E.onclick LIKE '%${resourceID}%' ");
		queryBuffer.append("AND NOT EXISTS ");
		queryBuffer.append(" (SELECT 1 FROM TRDPCO P WHERE P.nucontrole = E.nucontrole AND P.nome = 'resourceID') ");
		
		
		Query query = manager.createNativeQuery(queryBuffer.toString());
		
		List resultados = query.getResultList();
		
		if (resultados.isEmpty()) return;
		
		StringBuffer mensagem = new StringBuffer();
		for (Iterator iterator = resultados.iterator(); iterator.hasNext();) {
			List<String> list = (List<String>) iterator.next();
			// Each row is read as a list: index 1 supplies the description and index 0 the control
			// number, in that order in the message.
			String fragMensagem =  String.format("A tela %s (Controle: %s) utiliza o resourceID no evento de lançamento (TRDEVE), mas não possui a propriedade resourceID (TRDPCO) \n\n", list.get(1),list.get(0));
			mensagem.append(fragMensagem);
		}
		
		throw new Exception(mensagem.toString());
	}

	/**
	 * Builds unsaved Campo objects for each column of the table in the configured schema. Field
	 * numbers continue after the highest NUCAMPO up to 999999 and ordem counts from 0 in metadata
	 * order. Example: with max 1200 and three columns, numbers are 1201, 1202, 1203 and ordem 0,
	 * 1, 2.
	 */
	public Collection<Campo> getColumns(Tabela tabela, String usuario) throws DWFPersistenceException {
		Collection<Campo> result = new ArrayList<Campo>();
		PreparedStatement ps = null;
		ResultSet rsMax = null;
		ResultSet rs = null;
		try {
			Connection con = ServiceLocator.getInstance().getConnection();

			ps = con.prepareStatement("SELECT MAX(NUCAMPO) FROM TDDCAM WHERE NUCAMPO <= 999999");
			double nuCampo = 0;
			rsMax = ps.executeQuery();
			// MAX on an empty TDDCAM still returns one row holding SQL NULL; getDouble reads that
			// as 0, so numbering then starts at 1.
			if (rsMax.next()) {
				nuCampo = rsMax.getDouble(1);
			}
			rsMax.close();

			DBConfig config = ServiceLocator.getInstance().getConfig();

			DatabaseMetaData meta = con.getMetaData();

			rs = meta.getColumns(null, config.getUsuario().toUpperCase(), tabela.getNomeTab(), null);

			int cont = 0;
			while (rs.next()) {
				Campo campo = new Campo();
				String nomeCampo = rs.getString("COLUMN_NAME");

				campo.setNuCampo(new BigDecimal(++nuCampo));
				campo.setNomeCampo(nomeCampo);
				campo.setDescrCampo(nomeCampo);
				campo.setNomeTab(tabela.getNomeTab());
				// The database type name is turned into the field type code by
				// FieldType.parseTipoDB, then into a String by concatenation.
				campo.setTipCampo(FieldType.parseTipoDB(rs.getString("TYPE_NAME")) + "");
				campo.setCalculado("N");
				campo.setPermitePadrao("N");
				campo.setPermitePesquisa("N");
				campo.setCalculado("N");
				campo.setTipoApresentacao("P");
				campo.setApresentacao("N");
				campo.setVisivelGridPesquisa("S");
				campo.setOrdem(new BigDecimal(cont++));

				result.add(campo);
			}
			ps.close();
			rs.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException pe = new DWFPersistenceException();
			pe.initCause(e);
			throw pe;
		} finally {
			DWFModelUtils.close(rs);
			DWFModelUtils.close(rsMax);
			DWFModelUtils.close(ps);
		}
	}

	@SuppressWarnings("unchecked")
	public Controle getControleByName(String nome) throws DWFPersistenceException {
		Controle controle = null;
		EntityManager manager = null;

		try {
			manager = ServiceLocator.getInstance().getManager();
			Query query = manager.createQuery("select c from Controle c where upper(c.nome) = upper(?1)");
			query.setParameter(1, nome);
			List<Controle> contros = query.getResultList();
			if (contros != null && !contros.isEmpty()) {
				controle = contros.get(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException.throwMe(e);
		}
		return controle;
	}

	public ControleCampo getControleCampo(Controle controle) throws DWFPersistenceException {
		return (ControleCampo) DWFModelUtils.getControle(controle.getNuControle(), "ControleCampo");
	}

	public ControleEvento getControleEvento(Controle controle) throws DWFPersistenceException {
		return (ControleEvento) DWFModelUtils.getControle(controle.getNuControle(), "ControleEvento");
	}

	/**
	 * The type check runs before the try block, so a non-grid control gets a plain
	 * IllegalArgumentException, not a DWFPersistenceException. Returns the first matching
	 * ControleGrid or null.
	 */
	public ControleGrid getControleGrid(Controle controle) throws DWFPersistenceException {
		if (!"GR".equals(controle.getTipoControle())) {
			throw new IllegalArgumentException("O Controle deve do tipo Grid: GR");
		}
		ControleGrid controleGrid = null;
		EntityManager manager = null;
		try {
			manager = ServiceLocator.getInstance().getManager();
			Query query = manager.createQuery("select c from ControleGrid c where c.nuControle = ?1");
			query.setParameter(1, controle.getNuControle());
			@SuppressWarnings("unchecked")
			Collection<ControleGrid> controles = query.getResultList();
			if (!controles.isEmpty()) {
				controleGrid = controles.iterator().next();
			}
		} catch (Exception e) {
			DWFPersistenceException.throwMe(e);
		}
		return controleGrid;
	}

	public Tela getControleTela(Controle controle) throws DWFPersistenceException {
		return (Tela) DWFModelUtils.getControle(controle.getNuControle(), "Tela");
	}

	/**
	 * Resolves the 'DS' control(s) behind a control. A 'DS' control resolves to itself. Any other
	 * control is looked up as a child in ControleFilho, and each parent is handed to
	 * ValidadorControle to find its 'DS' control.
	 */
	public Collection<Controle> getControlesDS(BigDecimal nuControle) throws DWFPersistenceException {
		EntityManager manager = null;
		Collection<Controle> result = new ArrayList<Controle>();

		try {
			manager = ServiceLocator.getInstance().getManager();

			Controle controle = manager.find(Controle.class, nuControle);

			if (controle == null) {
				// Thrown inside the try, so the caller gets it through
				// DWFPersistenceException.throwMe like any other failure.
				throw new IllegalArgumentException("Controle não encontrado pelo número: " + nuControle);
			}

			if (!"DS".equals(controle.getTipoControle())) {
				Query query = manager.createQuery("select c from ControleFilho c where c.controleFilho.nuControle = ?1");
				query.setParameter(1, nuControle);
				Collection<ControleFilho> filhos = query.getResultList();
				if (filhos == null || filhos.isEmpty()) {
					throw new IllegalArgumentException(
							"Estrutura desse controle não está correta ele não esta anexado a nenhuma tela: "
									+ nuControle);
				}

				// One entry is added for each parent link whose 'DS' lookup is non-null, in query
				// order; a null result adds nothing.
				for (ControleFilho filho : filhos) {
					ValidadorControle validadorControle = new ValidadorControle();
					Controle ds = validadorControle.getControleDS(filho.getControle());
					if (ds != null) {
						result.add(ds);
					}
				}
			} else {
				result.add(controle);
			}

		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException.throwMe(e);
		}

		return result;
	}

	public Collection<String> getForeignKeys(String nomeTabe) throws DWFPersistenceException {
		try {
			return getValidadorTabela().getForemKeys(nomeTabe);
		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException.throwMe(e);
		}

		// Reached only if DWFPersistenceException.throwMe returns without throwing.
		return null;
	}

	@SuppressWarnings("unchecked")
	public Collection<LigInstancia> getLigacoes(Instancia inst) throws DWFPersistenceException {
		EntityManager manager = null;

		Collection<LigInstancia> result = null;

		try {
			manager = ServiceLocator.getInstance().getManager();
			// Matches on the origin instance only, so links where inst is the destination are not
			// returned.
			Query query = manager.createQuery("select l from LigInstancia as l where l.instOrig.nuInstancia = ?1");
			query.setParameter(1, inst.getNuInstancia());
			result = query.getResultList();
		} catch (Exception e) {
			DWFPersistenceException.throwMe(e);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public Collection<OpcaoCampo> getOpcoesCampo(Controle controle) throws DWFPersistenceException {
		Collection<OpcaoCampo> result = new ArrayList<OpcaoCampo>();
		EntityManager manager = null;
		try {
			manager = ServiceLocator.getInstance().getManager();
			// Joins the control to its ControleCampo by control number and then to every
			// OpcaoCampo sharing that field number.
			StringBuilder builder = new StringBuilder("select opc from Controle con, ControleCampo cam, OpcaoCampo opc ");
			builder.append("where con.nuControle = cam.nuControle and cam.nuCampo = opc.pk.nuCampo and con.nuControle = ?1");
			Query query = manager.createQuery(builder.toString());
			query.setParameter(1, controle.getNuControle());
			result = query.getResultList();
		} catch (Exception e) {
			DWFPersistenceException.throwMe(e);
		}
		return result;
	}

	public Collection<String> getPrimaryKeys(String nomeTab) throws DWFPersistenceException {
		validadorTabela = getValidadorTabela();
		try {
			return validadorTabela.getPK(nomeTab);
		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException.throwMe(e);
		}
		return null;
	}

	/**
	 * Proposes field-to-field links between two instances from the foreign keys joining their
	 * tables, in either direction. The first pass reads keys where the destination table is the
	 * referenced table and the origin table refers to it; the second pass reads the reverse. Both
	 * passes feed addCampoInstancia, which keeps a suggestion only when both columns exist as
	 * Campo rows.
	 */
	public Collection<LigCampoInstancia> getSugestLigCampoInst(Instancia instOrig, Instancia instDest)
			throws DWFPersistenceException {
		Collection<LigCampoInstancia> result = new ArrayList<LigCampoInstancia>();
		ResultSet rs = null;
		ResultSet rs2 = null;
		try {
			Connection con = ServiceLocator.getInstance().getConnection();

			DBConfig config = ServiceLocator.getInstance().getConfig();
			String user = config.getUsuario().toUpperCase();

			DatabaseMetaData meta = con.getMetaData();

			String pkTable = instOrig.getTabela().getNomeTab();
			String fkTable = instDest.getTabela().getNomeTab();

			@SuppressWarnings("unchecked")
			EntityManager manager = ServiceLocator.getInstance().getManager();
			// One query object is reused for every lookup; addCampoInstancia resets both
			// parameters before each execution.
			Query query = manager.createQuery("select c from Campo c where c.nomeTab = ?1 and c.nomeCampo = ?2");

			rs = meta.getCrossReference(null, user, fkTable, user, user, pkTable);

			while (rs.next()) {
				addCampoInstancia(result, instOrig, instDest, pkTable, fkTable, query, rs);
			}

			rs.close();

			rs2 = meta.getCrossReference(user, user, pkTable, user, user, fkTable);

			while (rs2.next()) {
				addCampoInstancia(result, instOrig, instDest, pkTable, fkTable, query, rs2);
			}

			rs2.close();

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException pe = new DWFPersistenceException();
			pe.initCause(e);
			throw pe;
		} finally {
			DWFModelUtils.close(rs);
			DWFModelUtils.close(rs2);
		}
	}

	/**
	 * Finds instances of tables linked by foreign keys to the origin instance's table, both tables
	 * that reference it (exported keys) and tables it references (imported keys). A HashSet
	 * collects them, so an instance reached several times appears once as far as Instancia's
	 * equals and hashCode allow.
	 */
	public Collection<Instancia> getSugestLigInstacia(Instancia instOrig) throws DWFPersistenceException {
		String tableName = instOrig.getTabela().getNomeTab();
		Collection<Instancia> result = new HashSet<Instancia>();
		ResultSet rsExpKy = null;
		ResultSet rsImpKey = null;
		try {
			Connection con = ServiceLocator.getInstance().getConnection();
			DBConfig config = ServiceLocator.getInstance().getConfig();
			String user = config.getUsuario().toUpperCase();

			DatabaseMetaData meta = con.getMetaData();

			@SuppressWarnings("unchecked")
			EntityManager manager = ServiceLocator.getInstance().getManager();

			Query query = manager.createQuery("select l from Instancia as l where l.nomeTab = ?1");

			rsExpKy = meta.getExportedKeys(null, user, tableName);
			while (rsExpKy.next()) {
				String name = rsExpKy.getString("FKTABLE_NAME");
				// value must be set each time
				query.setParameter(1, name);
				Collection<Instancia> instancias = query.getResultList();
				for (Instancia ins : instancias) {
					result.add(ins);
				}
			}
			rsExpKy.close();

			rsImpKey = meta.getImportedKeys(user, user, tableName);
			while (rsImpKey.next()) {
				String name = rsImpKey.getString("PKTABLE_NAME");
				query.setParameter(1, name);

				@SuppressWarnings("unchecked")
				Collection<Instancia> instancias = query.getResultList();
				for (Instancia ins : instancias) {
					result.add(ins);
				}
			}

			rsImpKey.close();

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException pe = new DWFPersistenceException();
			pe.initCause(e);
			throw pe;
		} finally {
			DWFModelUtils.close(rsExpKy);
			DWFModelUtils.close(rsImpKey);
		}

	}

	/**
	 * Lists tables and views of the configured schema as unsaved Tabela objects. The description
	 * joins the metadata type and the name, e.g. "VIEW X".
	 */
	public Collection<Tabela> getTablesShema() throws DWFPersistenceException {
		Collection<Tabela> result = new ArrayList<Tabela>();
		ResultSet rs = null;
		try {
			Connection con = ServiceLocator.getInstance().getConnection();
			DBConfig config = ServiceLocator.getInstance().getConfig();
			DatabaseMetaData meta = con.getMetaData();
			rs = meta.getTables(null, config.getUsuario().toUpperCase(), null, new String[]{"TABLE", "VIEW"});
			while (rs.next()) {
				String nomeTable = rs.getString("TABLE_NAME");
				if (nomeTable.indexOf("BIN$") > -1) {
					continue;
				}
				Tabela tabela = new Tabela();
				tabela.setNomeTab(nomeTable);
				tabela.setDescrTab(rs.getString("TABLE_TYPE") + " " + nomeTable);
				tabela.setTipoNumeracao("M");
				result.add(tabela);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException pe = new DWFPersistenceException();
			pe.initCause(e);
			throw pe;
		} finally {
			DWFModelUtils.close(rs);
		}
	}

	/**
	 * Joins Tela and Controle on control number and keeps only 'DS' controls of the given
	 * instance.
	 */
	public Collection<Controle> getTelasByInstancia(BigDecimal nuInstancia) throws DWFPersistenceException {
		EntityManager manager = null;
		Collection<Controle> controles = null;
		try {
			manager = ServiceLocator.getInstance().getManager();
			Query query = manager.createQuery(
					"SELECT C FROM Tela T, Controle C WHERE T.nuControle = C.nuControle AND C.tipoControle = 'DS' AND T.nuInstancia = ?1");
			query.setParameter(1, nuInstancia);
			controles = query.getResultList();
		} catch (Exception e) {
			e.printStackTrace();
			DWFPersistenceException.throwMe(e);
		}
		return controles;
	}

	/**
	 * Returns a pair {field type code, presentation type}. The 'CP' check throws before the try,
	 * so it is not wrapped. Defaults are {"S", "P"} when there is no ControleCampo.
	 */
	public String[] getTipoControle(Controle controle) throws DWFPersistenceException {

		if (!"CP".equals(controle.getTipoControle())) {
			throw new DWFPersistenceException("Controle deve ser do tipo campo 'CP'");
		}

		String[] result = new String[]{ ('S') + "", "P"}; // valor padrão

		try {
			ControleCampo controleCampo = getControleCampo(controle);
			if (controleCampo != null) {
				// Without a linked field the type falls back to "S"; the presentation comes from
				// the control's own exhibition type.
				result[0] = controleCampo.getCampo() != null ? controleCampo.getCampo().getTipCampo() : ("S");
				result[1] = controleCampo.getTipoExibicao();

				// "P" means the presentation is derived from the type. Example: no linked field
				// and a dataType property "D" give {"D", ControleTipos.getTipoApresentacao("D")}.
				// If no dataType property exists the pair stays {"S", "P"}.
				if ("P".equals(result[1])) {
					Campo campo = controleCampo.getCampo();
					if (campo != null) {
						result[0] = campo.getTipCampo();
						result[1] = ControleTipos.getTipoApresentacao(campo.getTipCampo());
					} else {
						for (PropriedadeControle prop : controle.getPropriedades()) {
							if ("dataType".equals(prop.getNome())) {
								result[0] = prop.getValor();
								result[1] = ControleTipos.getTipoApresentacao(prop.getValor());
								break;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			DWFPersistenceException.throwMe(e);
		}

		return result;
	}

	/**
	 * Returns the highest field number up to 999999, or null when TDDCAM has none (MAX gives SQL
	 * NULL) or the query fails; errors are printed, not thrown.
	 */
	public BigDecimal getUltimoNuCampo() throws DWFPersistenceException {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			Connection con = ServiceLocator.getInstance().getConnection();

			ps = con.prepareStatement("SELECT MAX(NUCAMPO) FROM TDDCAM WHERE NUCAMPO <= 999999");

			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getBigDecimal(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			DWFModelUtils.close(rs);
			DWFModelUtils.close(ps);
		}

		return null;
	}

	/**
	 * Re-parents a child control: the link from nuControlePai to the child is deleted and the
	 * given link is inserted, both in one transaction. If no old link exists only the insert
	 * happens.
	 */
	public void moverControle(BigDecimal nuControlePai, ControleFilho controleFilho) throws DWFPersistenceException {
		EntityManager manager = null;
		try {
			manager = ServiceLocator.getInstance().getManager();
			manager.getTransaction().begin();
			// apagar a ligação antiga.
			ControleFilho.ControleFilhoPK pk = new ControleFilho.ControleFilhoPK();
			pk.setNuControle(nuControlePai);
			pk.setNuControlefilho(controleFilho.getPk().getNuControlefilho());
			ControleFilho ligacaoAntiga = manager.find(ControleFilho.class, pk);
			if (ligacaoAntiga != null) {
				manager.remove(ligacaoAntiga);
			}
			manager.persist(controleFilho);
			manager.getTransaction().commit();
		} catch (Exception e) {
			if (manager != null) {
				manager.getTransaction().rollback();
			}
			DWFPersistenceException.throwMe(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void removeLigacao(LigInstancia lig, Collection<LigCampoInstancia> campos) throws DWFPersistenceException {
		EntityManager manager = null;
		EntityTransaction tx = null;
		try {
			manager = ServiceLocator.getInstance().getManager();
			tx = manager.getTransaction();
			tx.begin();
			for (LigCampoInstancia ligCampo : campos) {
				LigCampoInstancia campo = (LigCampoInstancia) getEntidadeByPK(manager, ligCampo);
				if (campo != null) {
					manager.remove(campo);
				}
			}

			if (lig != null) {
				lig = (LigInstancia) getEntidadeByPK(manager, lig);
				if (lig == null) {
					throw new IllegalArgumentException(
							"Não foi possível encontrar a ligação no banco de dados para efetuar a exclusão");
				}
				manager.remove(lig);
			}
			tx.commit();
		} catch (Exception e) {
			// Rolls back only when the transaction is still active, so a failure from getManager
			// or begin does not cause a second error here.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			DWFPersistenceException.throwMe(e);
		}
	}

	/**
	 * Saves an instance link and its field links in one transaction, inserting rows that are not
	 * found and merging those that exist. The link key is rebuilt from its origin and destination
	 * instances, and each field link key is rebuilt from those instance numbers plus its two field
	 * numbers, so keys sent by the caller are replaced.
	 */
	public void saveOrUpdateLigacoes(LigInstancia lig, Collection<LigCampoInstancia> ligCampos)
			throws DWFPersistenceException {
		EntityManager manager = null;

		try {
			manager = ServiceLocator.getInstance().getManager();

			manager.getTransaction().begin();

			LigInstancia.LigInstanciaPK ligPK = new LigInstancia.LigInstanciaPK();

			ligPK.setNuInstOrig(lig.getInstOrig().getNuInstancia());
			ligPK.setNuInstDest(lig.getInstDest().getNuInstancia());
			lig.setPk(ligPK);
			if (lig != null) {
				save(manager, lig);
			}

			for (LigCampoInstancia ligCampo : ligCampos) {

				LigCampoInstancia.LigCampoInstanciaPK pk = ligCampo.getPk();

				if (pk != null) {
					pk.setNuInstOrig(lig.getInstOrig().getNuInstancia());
					pk.setNuCampoOrig(ligCampo.getCampoOrig().getNuCampo());
					pk.setNuInstDest(lig.getInstDest().getNuInstancia());
					pk.setNuCampoDest(ligCampo.getCampoDest().getNuCampo());
				} else {
					pk = new LigCampoInstancia.LigCampoInstanciaPK();
					pk.setNuInstOrig(lig.getPk().getNuInstOrig());
					pk.setNuInstDest(lig.getPk().getNuInstDest());
					pk.setNuCampoOrig(ligCampo.getCampoOrig().getNuCampo());
					pk.setNuCampoDest(ligCampo.getCampoDest().getNuCampo());
				}

				ligCampo.setLigInstancia(lig);
				ligCampo.setPk(pk);

				save(manager, ligCampo);
			}

			// Flush sends all pending inserts and merges before commit, so a constraint error
			// surfaces inside the try and triggers the rollback.
			manager.flush();
			manager.getTransaction().commit();
		} catch (Exception e) {
			if (manager != null) {
				manager.getTransaction().rollback();
			}
			DWFPersistenceException.throwMe(e);
		}
	}

	@SuppressWarnings("unchecked")
	public Collection<ValidadorTabela.TableError> validarTabelas() throws DWFPersistenceException {
		Collection<ValidadorTabela.TableError> erros = new ArrayList<ValidadorTabela.TableError>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			validadorTabela = getValidadorTabela();
			Connection conn = ServiceLocator.getInstance().getConnection();
			ps = conn.prepareStatement("SELECT NOMETAB FROM TDDTAB");
			rs = ps.executeQuery();
			while (rs.next()) {
				String tabName = rs.getString("NOMETAB");
				ValidadorTabela.TableError erro = validadorTabela.validaTabela(tabName);
				if (erro != null) {
					erros.add(erro);
				}
			}
		} catch (Exception e) {
			DWFPersistenceException.throwMe(e);
		} finally {
			DWFModelUtils.close(rs);
			DWFModelUtils.close(ps);
		}
		return erros;
	}

	/**
	 * Turns one foreign key metadata row into a suggested field link from pkTable (origin) to
	 * fkTable (destination). It is added to result only when both columns are found as Campo rows.
	 */
	private void addCampoInstancia(Collection<LigCampoInstancia> result, Instancia instOrig, Instancia instDest,
			String pkTable, String fkTable, Query query, ResultSet rs) throws Exception {
		LigInstancia ligInstancia = new LigInstancia();
		ligInstancia.setInstOrig(instOrig);
		ligInstancia.setInstDest(instDest);
		LigInstancia.LigInstanciaPK pk = new LigInstancia.LigInstanciaPK();
		pk.setNuInstOrig(instOrig.getNuInstancia());
		pk.setNuInstDest(instDest.getNuInstancia());
		ligInstancia.setPk(pk);

		LigCampoInstancia ligCampoInstancia = new LigCampoInstancia();
		ligCampoInstancia.setLigInstancia(ligInstancia);

		// The origin column is looked up in pkTable and the destination column in fkTable. When
		// the row's primary side is fkTable, the PK and FK column names are taken the other way round.
		String colunaOrig = rs.getString("PKCOLUMN_NAME");
		String colunaDest = rs.getString("FKCOLUMN_NAME");
		// Example: origin A, destination B, and a row with PKTABLE_NAME B, PKCOLUMN_NAME ID and
		// FKCOLUMN_NAME B_ID. Then B_ID is looked up in A and ID in B. When both tables are the
		// same no swap is done.
		if (!pkTable.equalsIgnoreCase(fkTable) && fkTable.equalsIgnoreCase(rs.getString("PKTABLE_NAME"))) {
			String tmp = colunaOrig;
			colunaOrig = colunaDest;
			colunaDest = tmp;
		}
		query.setParameter(1, pkTable);
		query.setParameter(2, colunaOrig);
		Campo campoOrig = null;
		try {
			// getSingleResult throws when there is no row or more than one; that case leaves the
			// field null, which drops the suggestion.
			campoOrig = (Campo) query.getSingleResult();
		} catch (Exception e) {
		}

		query.setParameter(1, fkTable);
		query.setParameter(2, colunaDest);
		Campo campoDest = null;
		try {
			campoDest = (Campo) query.getSingleResult();
		} catch (Exception e) {
		}

		// The key is attached to the link only when the destination field is found; suggestions
		// missing either field are discarded below anyway.
		LigCampoInstancia.LigCampoInstanciaPK pkCampo = new LigCampoInstancia.LigCampoInstanciaPK();
		pkCampo.setNuInstOrig(instOrig.getNuInstancia());
		pkCampo.setNuInstDest(instDest.getNuInstancia());

		if (campoOrig != null) {
			ligCampoInstancia.setCampoOrig(campoOrig);
			pkCampo.setNuCampoOrig(campoOrig.getNuCampo());

		}

		if (campoDest != null) {
			ligCampoInstancia.setCampoDest(campoDest);
			pkCampo.setNuCampoDest(campoDest.getNuCampo());
			ligCampoInstancia.setPk(pkCampo);
		}

		if (campoOrig != null && campoDest != null) {
			result.add(ligCampoInstancia);
		}
	}

	/**
	 * Reloads obj's persistent copy using the key found by DWFModelUtils.findPK; a null key gives
	 * null without a lookup.
	 */
	private Object getEntidadeByPK(EntityManager manager, Object obj) throws Exception {
		Object pk = DWFModelUtils.findPK(obj);
		Object result = null;
		if (pk != null) {
			result = manager.find(obj.getClass(), pk);
		}
		return result;
	}

	private ValidadorTabela getValidadorTabela() {
		return new ValidadorTabela();
	}

	/**
	 * Inserts with persist when no row exists for the object's key (or its key is null) and
	 * otherwise merges the object's state into the stored row.
	 */
	private void save(EntityManager manager, Object obj) throws Exception {
		Object pk = DWFModelUtils.findPK(obj);
		Object objDB = null;
		if (pk != null) {
			objDB = manager.find(obj.getClass(), pk);
		}
		if (objDB == null) {
			manager.persist(obj);
		} else {
			manager.merge(obj);
		}
	}
}
