package br.com.meldaria.mge.core.applet.anexo;

/**
 * Acompanha o envio de um anexo por AnexoApplet.uploadAnexo.
 */
public interface UploadListener {

	void onFileNotFound();

	void beforeStart(long length);

	/**
	 * @param bytesSent total de bytes já enviados
	 */
	void onUploadProgress(int bytesSent);

	void onResponseStart();

	void onFinish();
}
