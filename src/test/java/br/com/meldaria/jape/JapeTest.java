/*
 * Exercises the Jape persistence layer on an in-memory H2 database in Oracle mode. criarBase
 * creates the TSTCLI table and describes it in the dictionary tables under the instance name
 * ClienteTeste. The tests then reach it only through that name: by the shared EntityFacade, by
 * NativeSql on a JdbcWrapper session, and inside a JapeSession transaction. The URL property must
 * be set before the first session opens, and every test relies on the dictionary rows inserted
 * once for the class.
 */
package br.com.meldaria.jape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.ObjectNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jape sobre H2 em memória: entidade descrita no dicionário, NativeSql com parâmetros nomeados e transação.
 */
public class JapeTest {
	/**
	 * One facade serves every test and novoCliente; the tests keep no state in it beyond the
	 * database rows they create and remove.
	 */
	private static final EntityFacade facade = new EntityFacade();

	@BeforeClass
	public static void criarBase() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after executar closes its
		// connection, so the table and dictionary rows survive into the tests.
		System.setProperty("mge.db.url", "jdbc:h2:mem:japetest;MODE=Oracle;DB_CLOSE_DELAY=-1");
		// Field 901 (CODCLI) is the numbering field of TSTCLI, and field 904 (ATIVO) has the
		// option 'S' marked as default; the tests expect createEntity to fill CODCLI with a
		// positive number and ATIVO with "S" from these rows.
		executar("CREATE TABLE TSTCLI (CODCLI NUMBER(10) PRIMARY KEY, NOMECLI VARCHAR(40), DTCAD DATE, ATIVO VARCHAR(1))",
				"INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB) VALUES (900, 'ClienteTeste', 'TSTCLI')",
				"INSERT INTO TDDTAB (NOMETAB, NUCAMPONUMERACAO) VALUES ('TSTCLI', 901)",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, TIPCAMPO, ORDEM) VALUES (901, 'TSTCLI', 'CODCLI', 'I', 1)",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, TIPCAMPO, ORDEM, APRESENTACAO) VALUES (902, 'TSTCLI', 'NOMECLI', 'S', 2, 'S')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, TIPCAMPO, ORDEM) VALUES (903, 'TSTCLI', 'DTCAD', 'D', 3)",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, TIPCAMPO, ORDEM) VALUES (904, 'TSTCLI', 'ATIVO', 'S', 4)",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO, PADRAO) VALUES (904, 'S', 'Sim', 'S')");
	}

	@AfterClass
	public static void limpar() {
		// Clears the URL so test classes run later in the same JVM do not inherit this database.
		System.clearProperty("mge.db.url");
	}

	/**
	 * Runs the statements in order on one session; if one throws, the rest are skipped and the
	 * session is still closed.
	 */
	private static void executar(String... comandos) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			jdbc.openSession();
			for (String comando : comandos) {
				jdbc.getConnection().createStatement().execute(comando);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Starts from the instance's default value object and sets only the name, so ATIVO keeps its
	 * dictionary default and CODCLI is left for creation to assign.
	 */
	private static EntityVO novoCliente(String nome) throws Exception {
		EntityVO vo = facade.getDefaultValueObjectInstance("ClienteTeste");
		vo.setProperty("NOMECLI", nome);
		return vo;
	}

	@Test
	public void entidadePeloNomeDaInstancia() throws Exception {
		EntityVO criado = facade.createEntity("ClienteTeste", novoCliente("MARIA")).getValueObject();
		BigDecimal codigo = criado.asBigDecimal("CODCLI");
		assertTrue(codigo.signum() > 0);
		assertEquals("S", criado.asString("ATIVO"));

		// The key is passed as an array of values in key order, here the single CODCLI value.
		PersistentLocalEntity entidade = facade.findEntityByPrimaryKey("ClienteTeste", new Object[] { codigo });
		DynamicVO vo = entidade.getValueObject();
		assertEquals("MARIA", vo.asString("NOMECLI"));
		assertEquals(new EntityPrimaryKey(new Object[] { codigo }), vo.getPrimaryKey());

		vo.setProperty("NOMECLI", "MARIA SILVA");
		// Writes the renamed value object back, so the finder below must match "MARIA SILVA"
		// against "MARIA%".
		entidade.setValueObject((EntityVO) vo);
		// "this." and the instance name both qualify columns of the same table; the two ? are
		// bound in order to the array values.
		Collection vos = facade.findByDynamicFinderAsVO(new FinderWrapper("ClienteTeste",
				"this.NOMECLI LIKE ? AND ClienteTeste.ATIVO = ?", new Object[] { "MARIA%", "S" }));
		// Only this test's row can match, because the row inserted by transacaoDesfeitaNoErro is
		// rolled back.
		assertEquals(1, vos.size());
		assertEquals(codigo, ((DynamicVO) vos.iterator().next()).asBigDecimal("CODCLI"));

		// After removal the lookup must throw ObjectNotFoundException; the empty catch is the
		// passing path.
		facade.removeEntity("ClienteTeste", codigo);
		try {
			facade.findEntityByPrimaryKeyAsVO("ClienteTeste", codigo);
			fail("registro excluído ainda encontrado");
		} catch (ObjectNotFoundException e) {
		}
	}

	@Test
	public void nativeSqlComParametrosNomeados() throws Exception {
		JdbcWrapper jdbc = facade.getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		try {
			jdbc.openSession();
			sql.appendSql("SELECT NOMEINSTANCIA, 'a:b' TXT FROM TDDINS WHERE NOMETAB = :TAB AND NUINSTANCIA = :NU /*EXTRA*/");
			// The inserted text brings its own :NOME parameter, so it is bound after the
			// replacement like the others.
			sql.replaceSQLComment("EXTRA", "AND NOMEINSTANCIA = :NOME");
			sql.setNamedParameter("TAB", "TSTCLI");
			sql.setNamedParameter("NU", new BigDecimal(900));
			sql.setNamedParameter("NOME", "ClienteTeste");
			ResultSet rs = sql.executeQuery();
			assertTrue(rs.next());
			assertEquals("ClienteTeste", rs.getString(1));
			assertEquals("a:b", rs.getString(2));
			assertFalse(rs.next());
		} finally {
			// Releases the statement resources before the session that owns the connection is
			// closed.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Test
	public void transacaoDesfeitaNoErro() throws Exception {
		// The one-element array lets the anonymous block hand back the created key, since it can
		// only capture effectively final locals.
		JapeSession.SessionHandle hnd = JapeSession.open();
		final BigDecimal[] codigo = new BigDecimal[1];
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					// Inside the transaction the new row is visible to the finder; the exception
					// thrown next must abort it.
					codigo[0] = facade.createEntity("ClienteTeste", novoCliente("JOAO")).getValueObject().asBigDecimal("CODCLI");
					assertEquals(1, facade.findByDynamicFinderAsVO(new FinderWrapper("ClienteTeste", "this.CODCLI = ?", codigo[0])).size());
					throw new IllegalStateException("falha");
				}
			});
			// Reached only if execWithTX swallows the block's exception instead of rethrowing it
			// unchanged.
			fail("erro do bloco não propagado");
		} catch (IllegalStateException e) {
			assertEquals("falha", e.getMessage());
		} finally {
			JapeSession.close(hnd);
		}
		// Closing the handle must leave no current session on this thread.
		assertNull(JapeSession.getCurrentSession());
		// The row seen inside the block is gone, which shows the insert was rolled back.
		assertTrue(facade.findByDynamicFinderAsVO(new FinderWrapper("ClienteTeste", "this.CODCLI = ?", codigo[0])).isEmpty());
	}
}
