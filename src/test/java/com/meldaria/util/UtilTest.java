/*
 * Checks the rules of small helpers in com.meldaria.util directly: phone parsing, zip naming and
 * packing, per-thread resource locks, SOAP body extraction, IN clause building, multipart parsing
 * with SessionFileItemFactory and Reinf lookups. Each test builds its own input in memory or under
 * target/o6, so the tests do not depend on one another.
 */
package com.meldaria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.jdom.Element;
import org.junit.Test;

/**
 * Regras das peças de com.meldaria.util que nenhum teste de job cobre.
 */
public class UtilTest {

	@Test
	public void numeroTelefone() throws Exception {
		// With parentheses the area code is split off: "(11) 3456-7890" gives ddd 11 and number
		// 34567890. Plain digits give ddd 0, a blank string gives null, and nroPuro of a string
		// with no digits gives "0".
		NumeroTelefone fone = NumeroTelefone.parse("(11) 3456-7890");
		assertEquals(11, fone.ddd);
		assertEquals(34567890L, fone.numero);
		fone = NumeroTelefone.parse("34567890");
		assertEquals(0, fone.ddd);
		assertEquals(34567890L, fone.numero);
		assertNull(NumeroTelefone.parse("  "));
		assertEquals("0", NumeroTelefone.nroPuro("-"));
		try {
			// A hyphenated number without the area code in parentheses is not accepted and throws
			// NumberFormatException.
			NumeroTelefone.parse("3456-7890");
			fail();
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void zipUtils() throws Exception {
		// LinkedHashMap keeps the order of put, so the entries are read back in that order.
		Map<String, byte[]> entradas = new LinkedHashMap<String, byte[]>();
		entradas.put("a/b/c.txt", "conteudo".getBytes(StandardCharsets.UTF_8));
		entradas.put("d.txt", new byte[0]);
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(ZipUtils.zip(entradas)));
		ZipEntry entrada = zin.getNextEntry();
		// The file name is the last path segment and the relative path is the folder with its
		// trailing slash. A top-level entry gives "/", and a directory entry "a/b/" gives "b".
		assertEquals("c.txt", ZipUtils.getFileNameFromZip(entrada));
		assertEquals("a/b/", ZipUtils.getRelativePathFromZip(entrada));
		assertEquals("conteudo", new String(zin.readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("/", ZipUtils.getRelativePathFromZip(zin.getNextEntry()));
		assertNull(zin.getNextEntry());
		assertEquals("b", ZipUtils.getFileNameFromZip(new ZipEntry("a/b/")));

		File raiz = new File("target/o6/zipar");
		new File(raiz, "sub").mkdirs();
		Files.write(new File(raiz, "sub/x.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		File zip = new File("target/o6/zipar.zip");
		// With true, entry names start with the root folder's name ("zipar/sub/x.txt"); with false
		// they are relative to it ("sub/x.txt"). Only files get entries, so the sub folder adds
		// none and the count is 1. The second call rewrites the same zip.
		ZipUtils.zipDirectory(raiz, zip.getPath(), true);
		try (ZipFile arquivo = new ZipFile(zip)) {
			assertEquals(1, arquivo.size());
			assertNotNull(arquivo.getEntry("zipar/sub/x.txt"));
		}
		ZipUtils.zipDirectory(raiz, zip.getPath(), false);
		try (ZipFile arquivo = new ZipFile(zip)) {
			assertEquals("x", new String(arquivo.getInputStream(arquivo.getEntry("sub/x.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Runs the task on a new thread and waits for its result. Lock ownership is per thread, so a
	 * second thread is the only way to see the lock as taken.
	 */
	private static <T> T emOutraThread(Callable<T> tarefa) throws Exception {
		FutureTask<T> futuro = new FutureTask<T>(tarefa);
		new Thread(futuro).start();
		return futuro.get();
	}

	@Test
	public void resourceLock() throws Exception {
		ResourceLock.LockHandle lock = ResourceLock.getLock("recurso");
		assertTrue(lock.isNew());
		assertTrue(ResourceLock.isLocked("recurso"));
		// The same thread gets the lock again, marked not new, and releasing that handle leaves
		// the first one held.
		ResourceLock.LockHandle reentrante = ResourceLock.getLock("recurso");
		assertFalse(reentrante.isNew());
		reentrante.release();
		assertTrue(lock.isHoldByThisThread());
		// Another thread gets null whether it asks without waiting (false) or waits 50 ms.
		assertNull(emOutraThread(() -> ResourceLock.getLock("recurso", false)));
		assertNull(emOutraThread(() -> ResourceLock.getLock("recurso", 50L)));
		ResourceLock.release(lock);
		assertFalse(ResourceLock.isLocked("recurso"));
		// After the release another thread gets a fresh lock.
		assertTrue(emOutraThread(() -> {
			ResourceLock.LockHandle outro = ResourceLock.getLock("recurso", false);
			outro.release();
			return outro.isNew();
		}));
		try {
			ResourceLock.getLockOnObjectReference(null, 0);
			fail();
		} catch (NullPointerException e) {
		}
	}

	@Test
	public void soapUtils() throws Exception {
		String soap = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><resposta><codigo>1</codigo></resposta></s:Body></s:Envelope>";
		// The named element is returned detached from the envelope, with no parent; with a null
		// name the root Envelope is returned.
		Element parte = SOAPUtils.getXmlPart(new ByteArrayInputStream(soap.getBytes(StandardCharsets.ISO_8859_1)), "resposta");
		assertNull(parte.getParent());
		assertEquals("1", parte.getChildText("codigo"));
		assertEquals("Envelope", SOAPUtils.getXmlPart(new ByteArrayInputStream(soap.getBytes(StandardCharsets.ISO_8859_1)), null).getName());
	}

	@Test
	public void sqlUtilsInClause() throws Exception {
		// um total múltiplo do máximo por cláusula não gera uma cláusula IN vazia
		assertEquals(SQLUtils.buildINClause("X", 1, 2).replace("?", "?,?"), SQLUtils.buildINClause("X", 2, 2));
		assertEquals(SQLUtils.buildINClause("X", 999).replace("X?", "X?,?"), SQLUtils.buildINClause("X", 1000));
	}

	@Test
	public void sessionFileItemFactory() throws Exception {
		byte[] corpo = ("--b\r\nContent-Disposition: form-data; name=\"nome\"\r\n\r\nvalor\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nconteudo\r\n--b--\r\n")
				.getBytes(StandardCharsets.ISO_8859_1);
		// The RequestContext serves the fixed multipart body with boundary "b", and the items come
		// back in body order: first the form field, then the file part.
		List<FileItem> itens = new FileUpload(new SessionFileItemFactory()).parseRequest(new RequestContext() {
			public String getCharacterEncoding() { return "ISO-8859-1"; }
			public String getContentType() { return "multipart/form-data; boundary=b"; }
			public int getContentLength() { return corpo.length; }
			public InputStream getInputStream() { return new ByteArrayInputStream(corpo); }
		});
		assertEquals("nome", itens.get(0).getFieldName());
		assertTrue(itens.get(0).isFormField());
		assertEquals("valor", itens.get(0).getString());
		assertEquals("arquivo", itens.get(1).getFieldName());
		assertFalse(itens.get(1).isFormField());
		assertEquals("a.txt", itens.get(1).getName());
	}

	@Test
	public void reinfUtils() throws Exception {
		// PRODUCAO and null pass without error; the fictitious-data pre-production type throws
		// with the message checked below.
		ReinfUtils.validarTipoAmbiente(ReinfUtils.TipoAmbiente.PRODUCAO);
		ReinfUtils.validarTipoAmbiente(null);
		try {
			ReinfUtils.validarTipoAmbiente(ReinfUtils.TipoAmbiente.PRE_PRODUCAO_DADOS_FICTICIOS);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("dados fictícios não é mais recepcionado"));
		}
		assertEquals("TRIRCST", ReinfUtils.getTableNameFromEventName(ReinfUtils.Evento.R2010));
		assertEquals("", ReinfUtils.getTableNameFromEventName(ReinfUtils.Evento.TODOS));
		assertEquals("DTREFPREPRODREAISREINF", ReinfUtils.getNomeColunaReferenciaPeloAmbiente("2"));
		assertEquals("", ReinfUtils.getNomeColunaReferenciaPeloAmbiente(null));
	}
}
