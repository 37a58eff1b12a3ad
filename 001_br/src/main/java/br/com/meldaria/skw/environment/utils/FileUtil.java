/*
 * Helpers for text I/O that always use UTF-8: readStream drains a stream into memory and decodes
 * it, and writeFile encodes a string and writes it to a file.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Leitura e gravação de texto em UTF-8.
 */
public class FileUtil {

	public static String readStream(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int lidos;
		// Reads in 4096-byte blocks until end of stream; the stream is not closed here, so the
		// caller still owns it.
		while ((lidos = input.read(buffer)) != -1) {
			out.write(buffer, 0, lidos);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void writeFile(String conteudo, File arquivo) throws IOException {
		// Files.write creates the file or truncates it, so earlier content is replaced.
		Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
	}
}
