package br.com.meldaria.dwf.controller.fileupload;

/**
 * Uma interface que representa um listener para eventos de OutputStream
 * 
 */
public interface OutputStreamListener {

	/** Invocado quando bytes são lidos de um InputStream. */
	void bytesRead(int bytesRead);

	/** Invocado quando todos os bytes do InputStream foram lidos. */
	void done();

	/**
	 * Invocado quando algum erro acontece. O evento é enviado como String.
	 */
	void error(String message);

	/**
	 * Invocado quando bytes estão prontos para ser lidos de um InputStream.
	 */
	void start();
}
