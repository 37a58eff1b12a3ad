package br.com.meldaria.skw.environment.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gera os tokens de integridade dos envios: HMAC-SHA256 do texto com a chave, ou SHA-256 do texto, em hexadecimal.
 */
public class KeyFormatter {

	public static String encode(String texto, byte[] chave) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(chave, "HmacSHA256"));
		return hex(mac.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
	}

	public static String encode(String texto) throws Exception {
		return hex(MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
