package br.com.meldaria.snktrayprinter.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Chamadas HTTP simples do web connection.
 */
public class HttpUtils {

	/**
	 * Baixa o recurso da url para o arquivo; uma resposta diferente de 200 lança IOException e não cria o arquivo.
	 */
	public static void downloadFile(String url, File target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " em " + url);
			}
			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			conn.disconnect();
		}
	}
}
