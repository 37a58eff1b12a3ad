/*
 * Extracts a gateway's native library from the classpath, plus its certificate when one is used,
 * into a folder under the system temp directory, then loads the library through JNA. load drives
 * the sequence. First, copyResources checks that the temp folder and the gateway's working folder
 * exist and are writable, then copies the files. Only after that is the folder registered as a JNA
 * search path for the library name. Only PAYGO has a library name, resource class and working
 * folder, so any other gateway throws before anything is copied.
 */
package br.com.meldaria.tef;

import br.com.meldaria.tef.gateway.GatewayConfig;
import br.com.meldaria.tef.gateway.paygo.lib.PGWebLibResourceAsStream;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GatewayResource {
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static GatewayResource instance;
	
	private static final String TMP_DIR = System.getProperty("java.io.tmpdir");
	
	private GatewayResource() {}
	
	public static GatewayResource getInstance() {
		if (instance == null) {
			instance = new GatewayResource();
		}
		return instance;
	}

	public NativeLibrary load(GatewayPaymentBuilder.Gateway gateway) throws Exception {
		copyResources(gateway);
		String libName = null;
		// On Linux the name given to JNA includes the extension, as in "PGWebLib.so". Elsewhere
		// the bare "PGWebLib" is used.
		if (Platform.isLinux()) {
			libName = getLibNameWithExtension(gateway);
		} else {
			libName = getLibName(gateway);
		}
		File tmpDir = new File(getJNADir());
		// The search path is registered under the same name later passed to getInstance, which is
		// what lets JNA look in the temp folder for it.
		NativeLibrary.addSearchPath(libName, tmpDir.getCanonicalPath());
		NativeLibrary library = NativeLibrary.getInstance(libName);
		if (library == null) {
			throw new Exception(String.format("Não foi possível carregar a biblioteca de comunicação do Gateway (%s).", gateway));
		}
		return library;
	}
	
	private void copyResources(GatewayPaymentBuilder.Gateway gateway) throws Exception {
		String libName = getLibNameWithExtension(gateway);
		File tmpDir = new File(getJNADir());
		// mkdir creates only the last folder, so the system temp directory itself must already
		// exist.
		if (!tmpDir.exists() && !tmpDir.mkdir()) {
			throw new Exception(String.format(
					"Não foi possível criar diretório para carregamento da bibliteca do Gateway (%s). Erro: sem acesso de escrita no diretório %s",
					gateway, TMP_DIR));
		} else if (!tmpDir.canWrite()) {
			throw new Exception(String.format(
					"Diretório para carregamento da bibliteca do Gateway (%s) sem acesso de escrita: %s",
					gateway, TMP_DIR));
		}
		// The working folder is created and checked for write access here, but nothing is copied
		// into it.
		File workingDir = getWorkingDir(gateway);
		if (!workingDir.exists() && !workingDir.mkdir()) {
			throw new Exception(String.format(
					"Não foi possível criar diretório de trabalho do Gateway (%s). Diretório %s",
					gateway, workingDir.getAbsolutePath()));
		} else if (!workingDir.canWrite()) {
			throw new Exception(String.format(
					"Diretório de trabalho do Gateway (%s) sem acesso de escrita. Diretório %s",
					gateway, workingDir.getAbsolutePath()));
		}
		copyResource(gateway, tmpDir, libName);
		if (useCertificate(gateway)) {
			copyResource(gateway, tmpDir, getCertificateName(gateway));
		}
	}
	
	private void copyResource(GatewayPaymentBuilder.Gateway gateway, File dir, String resourceName) throws Exception {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = getResourceClass(gateway).getResourceAsStream(resourceName);
			// A null stream means the resource is not packaged next to the gateway's resource
			// class.
			if (is == null) {
				throw new Exception("Não existe biblioteca de comunicação configurada para o Gateway " + gateway + ".");
			}
			File libFile = new File(dir, resourceName);
			boolean forceReplace = false;
			// An existing file is left as it is, so a library or certificate from an earlier run
			// is reused rather than overwritten.
			if (!libFile.exists() || forceReplace) {
				libFile.createNewFile();
				fos = new FileOutputStream(libFile);
				int readen = 0;
				// use 512 bytes buffer
				byte[] buf = new byte[512];
				// Copies in 512-byte chunks until read returns -1 at the end of the stream.
				while ((readen = is.read(buf)) > 0) {
					fos.write(buf, 0, readen);
				}
				fos.flush();
			}
		} catch (Exception e) {
			// Any failure, including the missing-resource case above, is rethrown as a new
			// Exception carrying only the original message, not the original exception.
			throw new Exception(String.format(
					"Não foi possível copiar a biblioteca de comunicação do Gateway (%s) para a máquina local. Causa: %s",
					gateway, e.getMessage()));
		} finally {
			// Both streams are closed in finally, whether the copy succeeded or failed.
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	private String getJNADir() throws Exception {
		// E.g. a temp dir of "/tmp" gives "/tmp/MeldariaTef".
		return TMP_DIR+"/MeldariaTef";
	}
	
	private String getLibNameWithExtension(GatewayPaymentBuilder.Gateway gateway) throws Exception {
		return getLibName(gateway) + getLibraryExtension();
	}
	
	/**
	 * For PAYGO this gives "PGWebLib". Every other gateway throws here, which is what stops load
	 * for them.
	 */
	private String getLibName(GatewayPaymentBuilder.Gateway gateway) throws Exception {
		if (GatewayPaymentBuilder.Gateway.PAYGO.equals(gateway)) {
			return "PGWebLib";
		} else {
			throw new Exception("Não existe biblioteca de comunicação configurada para o Gateway " + gateway + ".");
		}
	}
	
	@SuppressWarnings("rawtypes")
	private Class getResourceClass(GatewayPaymentBuilder.Gateway gateway) throws Exception {
		if (GatewayPaymentBuilder.Gateway.PAYGO.equals(gateway)) {
			return PGWebLibResourceAsStream.class;
		} else {
			throw new Exception(String.format("Não existe classe de configuração implementada para o Gateway %s.", gateway));
		}
	}

	private File getWorkingDir(GatewayPaymentBuilder.Gateway gateway) throws Exception {
		if (GatewayPaymentBuilder.Gateway.PAYGO.equals(gateway)) {
			return new File(GatewayConfig.getIsntance().getPayGoLibDir());
		} else {
			throw new Exception(String.format("Não existe diretório de trabalho configurado para o Gateway %s.", gateway));
		}
	}

	/**
	 * Only PAYGO copies a certificate, placed beside the library as certificado.crt.
	 */
	private boolean useCertificate(GatewayPaymentBuilder.Gateway gateway) {
		if (GatewayPaymentBuilder.Gateway.PAYGO.equals(gateway)) {
			return true;
		} else {
			return false;
		}
	}
	
	private String getCertificateName(GatewayPaymentBuilder.Gateway gateway) {
		if (GatewayPaymentBuilder.Gateway.PAYGO.equals(gateway)) {
			return "certificado.crt";
		} else {
			return null;
		}
	}
	
	private String getLibraryExtension() {
		if (Platform.isLinux()) {
			return ".so";
		} else if (Platform.isWindows()) {
			return ".dll";
		} else {
			// other platforms get no extension
			return "";
		}
	}

}
