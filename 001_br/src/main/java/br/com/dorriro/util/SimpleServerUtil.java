/*
 * Static helpers for the server: building an SSLContext from a keystore file or the default
 * classpath keystore, and formatting the time since a start instant as hours, minutes and seconds.
 */
package br.com.dorriro.util;

import br.com.dorriro.server.DorriRoServer;

import java.io.File;
import java.net.URL;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContexts;

public class SimpleServerUtil {

	public static SSLContext buildSSLContext() {
		return buildSSLContext(null,null);
	}

	public static SSLContext buildSSLContext(File keystoreFile,String key) {
		String keyFileName = "server.jks";
		URL url = null;

		SSLContext sslcontext = null;
		try {
			// Without a file, the given password is replaced and server.jks is loaded relative to
			// DorriRoServer's package.
			if (keystoreFile != null) {
				url = keystoreFile.toURI().toURL();
			} else {
				// sem keystore informado, usa o keystore embutido no classpath
				key = "KEYSTORE_PASSWORD";
				url = DorriRoServer.class.getResource(keyFileName);
			}
			// The same password opens the store and its key; on any failure the stack trace is
			// printed and null is returned.
			sslcontext = SSLContexts.custom().loadKeyMaterial(url, key.toCharArray(), key.toCharArray()).build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sslcontext;
	}

	/**
	 * Formats as H:MM:SS with hours unpadded: 3,723,000 ms gives 3723000/3600000 = 1, 123000/60000
	 * = 2 and 3000/1000 = 3, so "1:02:03". A negative difference gets a leading "-".
	 */
	public static String getUpTimeString(Long serverInitTime) {

		long result = System.currentTimeMillis() - serverInitTime;

		StringBuilder buf = new StringBuilder();

		String sgn = "";

		if (result < 0) {
			sgn = "-";
			result = Math.abs(result);
		}

		append(buf, sgn, 0, (result / 3600000));
		append(buf, ":", 2, ((result % 3600000) / 60000));
		append(buf, ":", 2, ((result % 60000) / 1000));

		return buf.toString();
	}

	/**
	 * Left-pads val with zeros to at least dgt digits: pad starts at dgt-1 and drops once per
	 * extra digit, so val 5 with dgt 2 gives "05", while 12 gives "12"; dgt 0 adds no padding.
	 */
	private static void append(StringBuilder tgt, String pfx, int dgt, long val) {
		tgt.append(pfx);

		if (dgt > 1) {
			int pad = (dgt - 1);

			for (long xa = val; xa > 9 && pad > 0; pad--) {
				xa /= 10;
			}

			for (int xa = 0; xa < pad; xa++) {
				tgt.append('0');
			}
		}

		tgt.append(val);
	}
	
}
