/*
 * Uploads files from a local directory to a remote upload endpoint over plain HTTP or HTTPS,
 * chosen from the configured base URL. Callers set the URL with setUrlPath, which also picks the
 * connection type, and set the directory with setDirPath. validacoes then checks both values and
 * probes the endpoint before any file is sent. Each request is a POST to the base URL plus
 * FileUploadWT, with the file name, a timestamp, a derived token and a target save path as headers
 * and the raw file bytes as the body. The HTTP and HTTPS paths mirror each other and differ only
 * in connection class and a User-Agent header.
 */
package br.com.meldaria.contab.tabelasecf;

import br.com.meldaria.skw.environment.utils.KeyFormatter;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class UploadArquivos {

	private String urlPath = "";
	private String dirPath = "";
	private boolean isHTTPConnection = true;
	static final String UPLOAD_URL = "FileUploadWT";
	static final int BUFFER_SIZE = 4096;

	/**
	 * Produces the dtFile header as a 14-digit string of day, month, year, hour, minute and
	 * second; this one static instance is shared by every upload.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyyHHmmss");
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";

	public void setUrlPath(String url){
		if (url != null && !url.isEmpty()) {
			if (!(url.contains(HTTP) || url.contains(HTTPS))) {
				urlPath += HTTP;
			}
			if (url.charAt(url.length() - 1) != '/') {
				urlPath += url + '/';
			} else {
				urlPath += url;
			}
		}
		defineConnection();
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public String getDirPath() {
		return dirPath;
	}

	private void defineConnection(){
		isHTTPConnection = !urlPath.contains("https://");
	}

	private HttpURLConnection getConnectionHTTP() throws Exception {

		// Every request goes to the base URL with FileUploadWT appended, which is why setUrlPath
		// makes sure urlPath ends in a slash.
		URL url = new URL(urlPath + UPLOAD_URL);

		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setRequestMethod("POST");

		return httpConn;
	}

	private HttpsURLConnection getConnectionHTTPS() throws Exception {

		URL url = new URL(urlPath + UPLOAD_URL);

		HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
		httpsConn.setRequestProperty("User-Agent", "WebConnection Client");
		httpsConn.setUseCaches(false);
		httpsConn.setDoOutput(true);
		httpsConn.setRequestMethod("POST");

		return httpsConn;

	}

	public boolean testConnection() throws Exception {

		boolean result = false;

		if (isHTTPConnection) {
			result = testConnectionHTTP();
		} else {
			result = testConnectionHTTPS();
		}

		return result;
	}

	private boolean testConnectionHTTP() throws Exception{

		boolean result = false;

		HttpURLConnection httpConn = null;
		// Any exception, such as an unreachable host or a malformed URL, becomes false, so only a
		// 200 response counts as success; the connection is disconnected either way.
		try {
			httpConn = getConnectionHTTP();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
			}

		} catch (Exception e) {
			return result;

		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return result;
	}

	private boolean testConnectionHTTPS() throws Exception{

		boolean isConnectionOK = false;

		HttpsURLConnection httpsConn = null;
		try {
			httpsConn = getConnectionHTTPS();

			if (httpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				isConnectionOK = true;
			}

		} catch (Exception e) {
			return isConnectionOK;

		} finally {
			if (httpsConn != null) {
				httpsConn.disconnect();
			}
		}

		return isConnectionOK;
	}

	/**
	 * Checks run in order and stop at the first failure, so the network probe happens only once
	 * both URL and directory are set; the returned object carries no error when every check
	 * passes.
	 */
	public DadosProcesso validacoes() throws Exception {
		DadosProcesso dadosProcesso = new DadosProcesso();
		if (StringUtils.isEmpty(urlPath)) {
			dadosProcesso.setErro("Não existe Url do Sistema informada nas configurações do WebConnection.");
		} else if (StringUtils.isEmpty(dirPath)) {
			dadosProcesso.setErro("Não existe diretório informado nas configurações do WebConnection.");
		} else if (!testConnection()){
			dadosProcesso.setErro("Não foi possível estabelecer conexão com a Url informada.");

		} else {

			File dirFile = new File(dirPath);
			// isDirectory is tested first so listFiles is called only on a directory; an empty
			// folder is rejected as well.
			if (!dirFile.isDirectory() || dirFile.listFiles().length <= 0) {
				dadosProcesso.setErro("O diretório informado não é uma pasta ou não possui arquivos.");
			}
		}
		return dadosProcesso;
	}

	/**
	 * Returns false only when sending throws; a non-200 response is printed but still yields true.
	 */
	public boolean sendFile(String path) throws Exception {

		boolean isArquivoEnviado = false;

		if (isHTTPConnection) {
			isArquivoEnviado = sendFileHTTP(path);

		} else {
			isArquivoEnviado = sendFileHTTPS(path);
		}
		return isArquivoEnviado;
	}

	private boolean sendFileHTTP(String path) throws Exception {

		File uploadFile = new File(path);
		HttpURLConnection httpConn = null;
		try {
			httpConn = getConnectionHTTP();

			// The save path is joined with the local File.separator, and that same separator is
			// sent in its own header.
			String savePath = "Contabilidade" + File.separator + "ECF" + File.separator + "TabelasDinamicas";
			String dtFile = DATE_FORMAT.format(new Date().getTime());
			// The token comes from two KeyFormatter passes: first over the file name and the
			// timestamp bytes, then over that intermediate value.
			String medialToken = KeyFormatter.encode(uploadFile.getName(), dtFile.getBytes());
			String token = KeyFormatter.encode(medialToken);
			httpConn.setRequestProperty("fileName", uploadFile.getName());
			httpConn.setRequestProperty("dtFile", dtFile);
			httpConn.setRequestProperty("token", token);
			httpConn.setRequestProperty("savePath", savePath);
			httpConn.setRequestProperty("separator", File.separator);

			OutputStream outputStream = httpConn.getOutputStream();
			FileInputStream inputStream = new FileInputStream(uploadFile);

			// The body is the file's raw bytes copied in 4096-byte chunks, and the streams are
			// closed in finally so the file is released even if the copy fails.
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = -1;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			} finally {
				inputStream.close();
				outputStream.close();
			}

			int responseCode = httpConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Only the first line of the server's reply is read and printed.
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
				String response = reader.readLine();
				System.out.println("Server's response: " + response);

			} else {
				System.out.println("Server returned non-OK code: " + responseCode);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;

		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return true;
	}

	/**
	 * Same steps as sendFileHTTP over an HttpsURLConnection, which also carries the User-Agent
	 * header.
	 */
	private boolean sendFileHTTPS(String path) throws Exception {

		File uploadFile = new File(path);
		HttpsURLConnection httpsConn = null;
		try {
			httpsConn = getConnectionHTTPS();

			String savePath = "Contabilidade" + File.separator + "ECF" + File.separator + "TabelasDinamicas";
			String dtFile = DATE_FORMAT.format(new Date().getTime());
			String medialToken = KeyFormatter.encode(uploadFile.getName(), dtFile.getBytes());
			String token = KeyFormatter.encode(medialToken);
			httpsConn.setRequestProperty("fileName", uploadFile.getName());
			httpsConn.setRequestProperty("dtFile", dtFile);
			httpsConn.setRequestProperty("token", token);
			httpsConn.setRequestProperty("savePath", savePath);
			httpsConn.setRequestProperty("separator", File.separator);

			OutputStream outputStream = httpsConn.getOutputStream();
			FileInputStream inputStream = new FileInputStream(uploadFile);

			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = -1;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			} finally {
				inputStream.close();
				outputStream.close();
			}

			int responseCode = httpsConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
				String response = reader.readLine();
				System.out.println("Server's response: " + response);

			} else {
				System.out.println("Server returned non-OK code: " + responseCode);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;

		} finally {
			if (httpsConn != null) {
				httpsConn.disconnect();
			}
		}

		return true;
	}


}
