/*
 * Runs four of the model's main methods against in-memory H2. The system properties are set before
 * any connection and cleared after the class. saida captures what a main prints, and after each
 * call the test checks the output, the locator's configuration or the database contents. The
 * connection a main opens is closed before the next step connects again.
 */
package br.com.meldaria.dwf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.dwf.model.exporta.XMLExporterRunnable;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.importa.EntityForName;
import br.com.meldaria.dwf.model.test.GeneratorTeste;
import br.com.meldaria.dwf.model.test.JPATest;
import br.com.meldaria.dwf.model.util.DBConfig;
import br.com.meldaria.dwf.model.util.SessionSingleton;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The model's mains, pointed at H2 on this machine by the settings dwf.model.banco and
 * dwf.model.host.
 */
public class MainsTest {

	@BeforeClass
	public static void apontarParaH2() {
		System.setProperty("dwf.model.banco", String.valueOf(DBConfig.H2));
		System.setProperty("dwf.model.host", "mem");
	}

	@AfterClass
	public static void limpar() throws Exception {
		ServiceLocator.getInstance().desconectar();
		System.clearProperty("dwf.model.banco");
		System.clearProperty("dwf.model.host");
	}

	/**
	 * Redirects System.out into a buffer while main runs and restores the original in finally,
	 * even if main throws. The captured bytes are decoded with the platform default charset.
	 */
	private static String saida(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void mainsRodamNoH2() throws Exception {
		// EntityForName's main is expected to print trigger DDL that contains this fragment for
		// TDDIAC.
		assertTrue(saida(() -> EntityForName.main(null)).contains("BEFORE  INSERT  ON TDDIAC"));

		// JPATest.main declares checked exceptions, so it is wrapped in an unchecked one to fit
		// Runnable.
		assertTrue(saida(() -> {
			try {
				JPATest.main(null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).contains("[]"));
		// JPATest's main is expected to leave the locator connected to the DESJAVA database in
		// memory.
		assertTrue(ServiceLocator.getInstance().getConfig().getURL().startsWith("jdbc:h2:mem:DESJAVA"));
		ServiceLocator.getInstance().desconectar();

		// Work order 5 is set before the generator runs, so the field it creates must carry NUMOS
		// 5.
		SessionSingleton.getInstance().setNumOs(new BigDecimal(5));
		GeneratorTeste.main(null);
		java.sql.ResultSet rs = ServiceLocator.getInstance().getConnection().createStatement()
				.executeQuery("SELECT NUMOS FROM TDDCAM WHERE NOMECAMPO = 'CAMPO_TESTE'");
		assertTrue(rs.next());
		assertEquals(5, rs.getInt(1));
		ServiceLocator.getInstance().desconectar();

		XMLExporterRunnable.main(null);
		// XMLExporterRunnable's main is expected to leave the locator connected as user DESJAVA.
		assertEquals("DESJAVA", ServiceLocator.getInstance().getConfig().getUsuario());
	}
}
