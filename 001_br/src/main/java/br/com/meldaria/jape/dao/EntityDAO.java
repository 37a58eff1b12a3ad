/*
 * Builds and runs SQL for one dictionary entity, using metadata that carregaMetadados reads from
 * the dictionary tables and from the JDBC key metadata, cached by instance name in a static map.
 * Every query runs through executa, which opens a JdbcWrapper session for that single operation.
 * Columns always follow the field map's order, so the SELECT list, the positional reads and the
 * INSERT list line up. Key arguments of several shapes are normalized by valoresChave to one value
 * per key member, in KEY_SEQ order.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Acesso a uma entidade do dicionário: a instância (TDDINS.NOMEINSTANCIA) dá a tabela, o TDDCAM os campos, a
 * base a chave primária e o TDDLIG/TDDLGC as ligações. Critérios usam this.CAMPO (ou Entidade.CAMPO) e
 * parâmetros '?'.
 */
public class EntityDAO {
	/**
	 * Each entry is loaded on the first use of its name and then read by every later getInstance,
	 * and nothing in this class removes or reloads it.
	 */
	private static final Map<String, EntityMetaData> metadados = new ConcurrentHashMap<String, EntityMetaData>();

	private final EntityMetaData entity;

	public EntityDAO(EntityMetaData entity) {
		this.entity = entity;
	}

	public static EntityDAO getInstance(String entityName) throws PersistenceException {
		EntityMetaData md = metadados.get(entityName);
		if (md == null) {
			md = executa(jdbc -> carregaMetadados(jdbc.getConnection(), entityName));
			metadados.put(entityName, md);
		}
		return new EntityDAO(md);
	}

	public EntityMetaData getEntity() {
		return entity;
	}

	/**
	 * VO novo com todos os campos, nulos ou com a opção padrão do campo (TDDOPC.PADRAO = 'S').
	 */
	public EntityVO getDefaultValueObjectInstance() throws PersistenceException {
		// Every field is first set to null, so the VO holds all of them even when no default
		// option exists.
		DynamicVOImpl vo = new DynamicVOImpl(entity);
		for (String campo : campos().keySet()) {
			vo.setProperty(campo, null);
		}
		return executa(jdbc -> {
			PreparedStatement ps = jdbc.prepareStatement("SELECT C.NOMECAMPO, O.VALOR FROM TDDOPC O JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO"
					+ " WHERE C.NOMETAB = ? AND O.PADRAO = 'S'", null);
			ps.setString(1, entity.getMainObject());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				EntityField campo = campos().get(rs.getString(1));
				if (campo != null) {
					// Option values are read as text, and numeric fields parse them into
					// BigDecimal, e.g. '10' becomes 10; an unparsable value fails the call through
					// executa. Options for names outside the field map are skipped.
					vo.setProperty(campo.getName(), campo.getType() == EntityField.NUMERO ? new BigDecimal(rs.getString(2)) : rs.getString(2));
				}
			}
			return vo;
		});
	}

	/**
	 * VO da linha de chave primária dada (EntityPrimaryKey, Object[], Map por campo, VO ou valor único), ou null.
	 */
	public EntityVO findByPrimaryKey(Object key) throws PersistenceException {
		Object[] valores = valoresChave(key);
		StringBuilder where = new StringBuilder();
		// Adds one 'this.FIELD = ?' per key member, joined by AND, e.g. 'this.CODEMP = ? AND
		// this.NUNOTA = ?' for a two-member key; find later rewrites 'this.' to the table alias.
		for (EntityKeyMember membro : entity.getEntityKey().getMembers()) {
			where.append(where.length() == 0 ? "" : " AND ").append("this.").append(membro.getFieldName()).append(" = ?");
		}
		FinderWrapper finder = new FinderWrapper(entity.getName(), where.toString(), valores);
		// Key lookups skip the instance's filter, so a row outside that filter is still found.
		finder.setIgnoreEntityCriteria(true);
		Collection<DynamicVO> vos = find(finder);
		return vos.isEmpty() ? null : (EntityVO) vos.iterator().next();
	}

	public Collection<DynamicVO> find(FinderWrapper finder) throws PersistenceException {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (String campo : campos().keySet()) {
			// 'SELECT ' is 7 characters long, so only the first column is added without a leading
			// comma.
			sql.append(sql.length() > 7 ? ", " : "").append("THIS_.").append(campo);
		}
		sql.append(" FROM ").append(entity.getMainObject()).append(" THIS_");
		String where = finder.getWhere() == null || finder.getWhere().trim().length() == 0 ? null : finder.getWhere();
		// An empty or blank where clause or filter counts as absent, and when both are present
		// they give e.g. 'WHERE (A = ?) AND (B = 1)'.
		String criterio = finder.isIgnoreEntityCriteria() || entity.getCriteria() == null || entity.getCriteria().trim().length() == 0 ? null : entity.getCriteria();
		if (where != null || criterio != null) {
			sql.append(" WHERE ").append(where == null ? "" : "(" + where + ")").append(where != null && criterio != null ? " AND " : "")
					.append(criterio == null ? "" : "(" + criterio + ")");
		}
		if (finder.getOrderBy() != null && finder.getOrderBy().trim().length() > 0) {
			sql.append(" ORDER BY ").append(finder.getOrderBy());
		}
		return executa(jdbc -> {
			// Both 'this.' in any case and 'EntityName.' become the THIS_ alias, e.g.
			// 'Pedido.NUMERO' gives 'THIS_.NUMERO' for entity Pedido. The alias already in the
			// column list is left alone, because 'THIS_.' has an underscore before the dot.
			PreparedStatement ps = jdbc.prepareStatement(sql.toString().replaceAll("(?i)\\bthis\\.", "THIS_.").replaceAll("\\b" + Pattern.quote(entity.getName()) + "\\.", "THIS_."), null);
			Object[] args = finder.getFinderArguments();
			// A null argument array binds nothing, and each argument fills the placeholder at its
			// position, counting from 1.
			for (int i = 0; args != null && i < args.length; i++) {
				NativeSql.bind(ps, i + 1, args[i]);
			}
			if (finder.getMaxResults() > 0) {
				ps.setMaxRows(finder.getMaxResults());
			}
			List<DynamicVO> vos = new ArrayList<DynamicVO>();
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				DynamicVOImpl vo = new DynamicVOImpl(entity);
				int col = 1;
				// Columns are read by position in the same field-map order used to build the
				// SELECT list, so the two loops must iterate alike.
				for (EntityField campo : campos().values()) {
					vo.setProperty(campo.getName(), le(rs, col++, campo.getType()));
				}
				// Stores the key the VO reports once its fields are filled, and update later reads
				// this key to build its WHERE.
				vo.setPrimaryKey(vo.getPrimaryKey());
				vos.add(vo);
			}
			return vos;
		});
	}

	/**
	 * Inclui a linha com os campos não nulos do VO; o campo numerado da tabela (TDDTAB.NUCAMPONUMERACAO), se
	 * nulo, recebe o maior valor + 1.
	 */
	public EntityVO insert(EntityVO vo) throws PersistenceException {
		return executa(jdbc -> {
			String numerado = entity.getAutoNumberField();
			if (numerado != null && vo.getProperty(numerado) == null) {
				// COALESCE makes an empty table start at 1, and otherwise the result is the
				// highest value plus one, e.g. 41 gives 42.
				ResultSet rs = jdbc.prepareStatement("SELECT COALESCE(MAX(" + numerado + "), 0) + 1 FROM " + entity.getMainObject(), null).executeQuery();
				rs.next();
				vo.setProperty(numerado, rs.getBigDecimal(1));
			}
			List<Object> valores = new ArrayList<Object>();
			StringBuilder colunas = new StringBuilder();
			StringBuilder marcas = new StringBuilder();
			for (String campo : campos().keySet()) {
				// Null fields are left out of the column list, so the database supplies its own
				// value for those columns.
				if (vo.getProperty(campo) != null) {
					colunas.append(valores.isEmpty() ? "" : ", ").append(campo);
					marcas.append(valores.isEmpty() ? "?" : ", ?");
					valores.add(vo.getProperty(campo));
				}
			}
			executaUpdate(jdbc, "INSERT INTO " + entity.getMainObject() + " (" + colunas + ") VALUES (" + marcas + ")", valores);
			// The stored key is reset and then set again from the VO after the insert, so it
			// reflects the values just written, including a generated number.
			vo.setPrimaryKey(null);
			vo.setPrimaryKey(vo.getPrimaryKey());
			return vo;
		});
	}

	/**
	 * Grava os campos do VO na linha da chave com que ele foi carregado.
	 */
	public void update(EntityVO vo) throws PersistenceException {
		// The key is normalized before any SQL runs, so an invalid key fails without opening a
		// session.
		Object[] chave = valoresChave(vo.getPrimaryKey());
		executa(jdbc -> {
			List<Object> valores = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder("UPDATE ").append(entity.getMainObject()).append(" SET ");
			for (String campo : campos().keySet()) {
				// Every field is written, nulls included, e.g. 'SET A = ?, B = ?', and whereChave
				// then appends the key values after them, in the order of the placeholders.
				sql.append(valores.isEmpty() ? "" : ", ").append(campo).append(" = ?");
				valores.add(vo.getProperty(campo));
			}
			int linhas = executaUpdate(jdbc, sql.append(whereChave(chave, valores)).toString(), valores);
			// Zero rows means no row had that key, and this PersistenceException passes through
			// executa unwrapped.
			if (linhas == 0) {
				throw new PersistenceException("Registro não encontrado em " + entity.getName() + ": " + new EntityPrimaryKey(chave));
			}
			vo.setPrimaryKey(null);
			vo.setPrimaryKey(vo.getPrimaryKey());
			return null;
		});
	}

	public void remove(Object key) throws PersistenceException {
		Object[] chave = valoresChave(key);
		executa(jdbc -> {
			List<Object> valores = new ArrayList<Object>();
			// The deleted-row count is not checked, so removing a key that matches no row
			// completes without error.
			return executaUpdate(jdbc, "DELETE FROM " + entity.getMainObject() + whereChave(chave, valores), valores);
		});
	}

	private Map<String, EntityField> campos() {
		return entity.getEntityObject(entity.getMainObject()).getFields();
	}

	/**
	 * Appends the key values after whatever valores already holds, in member order, so they line
	 * up with the trailing placeholders; chave needs one value per member.
	 */
	private String whereChave(Object[] chave, List<Object> valores) {
		StringBuilder where = new StringBuilder(" WHERE ");
		List<EntityKeyMember> membros = entity.getEntityKey().getMembers();
		for (int i = 0; i < membros.size(); i++) {
			where.append(i == 0 ? "" : " AND ").append(membros.get(i).getFieldName()).append(" = ?");
			valores.add(chave[i]);
		}
		return where.toString();
	}

	/**
	 * Accepts an EntityPrimaryKey, an Object[] in member order, a DynamicVO (its own key, handled
	 * recursively), a Map by field name, or any other single value. A table with no key, or a
	 * value count that differs from the member count, throws, e.g. a single value 10 for a
	 * two-member key.
	 */
	private Object[] valoresChave(Object key) throws PersistenceException {
		List<EntityKeyMember> membros = entity.getEntityKey().getMembers();
		Object[] valores;
		if (key instanceof EntityPrimaryKey) {
			valores = ((EntityPrimaryKey) key).getValues();
		} else if (key instanceof Object[]) {
			valores = (Object[]) key;
		} else if (key instanceof DynamicVO) {
			return valoresChave(((DynamicVO) key).getPrimaryKey());
		} else if (key instanceof Map) {
			valores = new Object[membros.size()];
			for (int i = 0; i < valores.length; i++) {
				valores[i] = ((Map) key).get(membros.get(i).getFieldName());
			}
		} else {
			valores = new Object[] { key };
		}
		if (membros.isEmpty() || valores.length != membros.size()) {
			throw new PersistenceException("Chave inválida para " + entity.getName() + " (campos " + membros.size() + "): " + new EntityPrimaryKey(valores));
		}
		return valores;
	}

	private static int executaUpdate(JdbcWrapper jdbc, String sql, List<Object> valores) throws SQLException {
		PreparedStatement ps = jdbc.prepareStatement(sql, null);
		for (int i = 0; i < valores.size(); i++) {
			NativeSql.bind(ps, i + 1, valores.get(i));
		}
		return ps.executeUpdate();
	}

	/**
	 * Reads each column by its Jape type, so CLOB text becomes a char array (null stays null) and
	 * unlisted types are read as String.
	 */
	private static Object le(ResultSet rs, int col, int tipo) throws SQLException {
		switch (tipo) {
			case EntityField.NUMERO:
				return rs.getBigDecimal(col);
			case EntityField.DATA:
				return rs.getTimestamp(col);
			case EntityField.BLOB:
				return rs.getBytes(col);
			case EntityField.CLOB:
				String texto = rs.getString(col);
				return texto == null ? null : texto.toCharArray();
			default:
				return rs.getString(col);
		}
	}

	private interface Operacao<T> {
		T executa(JdbcWrapper jdbc) throws Exception;
	}

	/**
	 * PersistenceException passes through, any other exception is wrapped with its message kept,
	 * and the session is closed in every case.
	 */
	private static <T> T executa(Operacao<T> operacao) throws PersistenceException {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			return operacao.executa(jdbc);
		} catch (PersistenceException e) {
			throw e;
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static EntityMetaData carregaMetadados(Connection conn, String nome) throws SQLException, PersistenceException {
		PreparedStatement ps = conn.prepareStatement("SELECT NUINSTANCIA, NOMETAB, FILTRO FROM TDDINS WHERE NOMEINSTANCIA = ? ORDER BY NUINSTANCIA");
		ps.setString(1, nome);
		ResultSet rs = ps.executeQuery();
		// When several TDDINS rows share the name, the one with the lowest NUINSTANCIA is used.
		if (!rs.next()) {
			throw new PersistenceException("Entidade não encontrada no dicionário (TDDINS): " + nome);
		}
		BigDecimal nuInstancia = rs.getBigDecimal(1);
		String tabela = rs.getString(2).toUpperCase();
		String filtro = rs.getString(3);

		ps.close();
		Map<String, EntityField> campos = new LinkedHashMap<String, EntityField>();
		Map<BigDecimal, String> nomesPorNumero = new HashMap<BigDecimal, String>();
		String apresentacao = null;
		// Calculated fields are excluded, and ORDEM then NUCAMPO fixes the field order used by
		// every SELECT and INSERT. The first field marked APRESENTACAO 'S' becomes the
		// presentation field.
		ps = conn.prepareStatement("SELECT NUCAMPO, NOMECAMPO, TIPCAMPO, APRESENTACAO FROM TDDCAM WHERE NOMETAB = ?"
				+ " AND (CALCULADO IS NULL OR CALCULADO <> 'S') ORDER BY ORDEM, NUCAMPO");
		ps.setString(1, tabela);
		rs = ps.executeQuery();
		while (rs.next()) {
			String campo = rs.getString(2);
			campos.put(campo, new EntityField(campo, EntityField.tipoDoCampo(rs.getString(3))));
			nomesPorNumero.put(rs.getBigDecimal(1), campo);
			if (apresentacao == null && "S".equals(rs.getString(4))) {
				apresentacao = campo;
			}
		}

		ps.close();
		TreeMap<Short, EntityKeyMember> chave = new TreeMap<Short, EntityKeyMember>();
		// The key comes from the JDBC metadata of the current schema, sorted by KEY_SEQ through
		// the TreeMap, and a table without a primary key gets an empty key, which valoresChave
		// rejects.
		rs = conn.getMetaData().getPrimaryKeys(null, conn.getSchema(), tabela);
		while (rs.next()) {
			chave.put(rs.getShort("KEY_SEQ"), new EntityKeyMember(rs.getString("COLUMN_NAME")));
		}

		rs.close();
		String numerado = null;
		ps = conn.prepareStatement("SELECT NUCAMPONUMERACAO FROM TDDTAB WHERE NOMETAB = ?");
		ps.setString(1, tabela);
		rs = ps.executeQuery();
		// TDDTAB points to the field by number, so a number outside the loaded fields, such as a
		// calculated one, leaves no numbered field.
		if (rs.next() && rs.getBigDecimal(1) != null) {
			numerado = nomesPorNumero.get(rs.getBigDecimal(1));
		}

		ps.close();
		Map<String, String> criterios = new LinkedHashMap<String, String>();
		Map<String, List<ReferenceLink>> ligacoes = new HashMap<String, List<ReferenceLink>>();
		ps = conn.prepareStatement("SELECT D.NOMEINSTANCIA, L.EXPRESSAO, CO.NOMECAMPO, CD.NOMECAMPO FROM TDDLIG L"
				+ " JOIN TDDINS D ON D.NUINSTANCIA = L.NUINSTDEST"
				+ " LEFT JOIN TDDLGC G ON G.NUINSTORIG = L.NUINSTORIG AND G.NUINSTDEST = L.NUINSTDEST"
				+ " LEFT JOIN TDDCAM CO ON CO.NUCAMPO = G.NUCAMPOORIG LEFT JOIN TDDCAM CD ON CD.NUCAMPO = G.NUCAMPODEST"
				+ " WHERE L.NUINSTORIG = ?");
		ps.setBigDecimal(1, nuInstancia);
		rs = ps.executeQuery();
		while (rs.next()) {
			// There is one row per linked field pair, so a destination can repeat: its expression
			// is stored again and the pair is added to its list. The LEFT JOINs keep links without
			// field pairs, which end up with an empty list.
			criterios.put(rs.getString(1), rs.getString(2));
			ligacoes.computeIfAbsent(rs.getString(1), k -> new ArrayList<ReferenceLink>());
			if (rs.getString(3) != null) {
				ligacoes.get(rs.getString(1)).add(new ReferenceLink(rs.getString(3), rs.getString(4)));
			}
		}
		ps.close();
		Map<String, EntityReference> referencias = new HashMap<String, EntityReference>();
		for (Map.Entry<String, String> e : criterios.entrySet()) {
			referencias.put(e.getKey(), new EntityReference(e.getKey(), e.getValue(), ligacoes.get(e.getKey())));
		}
		return new EntityMetaData(nome, new EntityObject(tabela, campos), new EntityKey(new ArrayList<EntityKeyMember>(chave.values())),
				referencias, apresentacao, filtro, numerado);
	}
}
