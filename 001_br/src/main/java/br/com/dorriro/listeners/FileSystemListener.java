/*
 * Serves static files from a document root by resolving the query-stripped, URL-decoded request
 * URI under docRoot. A missing file gives 404. A readable regular file inside the root gives 200
 * with a FileEntity typed by its extension. Anything else gives 403. Error bodies come from
 * template files in an "erros" directory with the escaped file name substituted, or from inline
 * HTML when no template can be loaded.
 */
package br.com.dorriro.listeners;

import br.com.dorriro.server.HttpListener;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.entity.FileEntity;
import org.apache.log4j.Logger;

/**
 * Listener que faz a busca de recursos no sistema de arquivos
 * e envia para na respota
 */
public class FileSystemListener implements HttpListener {

	public static final String DEFAULT_EXTENSION = ".html";
	
	public static final String NOME_ARQUIVO_ERRO_ARQUIVO_NAO_EXISTE = "ERRO_ARQ_NAO_EXISTE";

	public static final String NOME_ARQUIVO_ERRO_ACESSO_NEGADO = "ERRO_ARQ_ACESSO_NEGADO";

	/**
	 * Keys include the leading dot and are matched case-sensitively, so ".HTML" finds no entry.
	 * Unmapped extensions give a null content type.
	 */
	public static final Map<String, String> contentTypePorExtencao;
	
	public static final int TAMANHO_MAX_ARQUIVO_ERRO = 2048;

	private String docRoot;

	private static Logger log = Logger.getLogger(FileSystemListener.class
			.getName());

	static {
		contentTypePorExtencao = new HashMap<String, String>();
		contentTypePorExtencao.put(".swf", "application/x-shockwave-flash");
		contentTypePorExtencao.put(".html", "text/html");
		contentTypePorExtencao.put(".htm", "text/html");
		contentTypePorExtencao.put(".zip", "application/octet-stream");
		contentTypePorExtencao.put(".ico", "image/x-ico");
		contentTypePorExtencao.put(".xml", "text/xml");
	}

	/**
	 * Construtor passando o diretório onde fica os recursos web
	 * 
	 * @param docRoot
	 */
	public FileSystemListener(String docRoot) {
		super();
		this.docRoot = docRoot;
	}

	public void processRequest(RequestWrapper requestParam,	ResponseWrapper response)
			throws Exception {

		HttpRequest request = requestParam.getHttpRequest();
		String target = getTargetUri(request.getRequestLine().getUri());
		// Decoding happens after query stripping, so an encoded '?' such as %3F stays part of the
		// file name.
		File file = new File(this.docRoot, URLDecoder.decode(target));
		if (!file.exists()) {
			response.setStatusCode(404);
			String templateError = null;
			// Any failure while loading the template is swallowed, so the response still gets the
			// inline body.
			try {
				templateError = getErrorTemplate(NOME_ARQUIVO_ERRO_ARQUIVO_NAO_EXISTE, escapeHtml(file.getName()));
			} catch (Exception e) {}
			if (templateError != null) {
				response.write(templateError);
			}
			else {
				response.write("<html><body><h1>");
				response.write("Arquivo ");
				response.write(escapeHtml(file.getName()));
				response.write(" não encontrado.");
				response.write("</h1></body></html>");
			}
		} else if (file.canRead() && !file.isDirectory() && isUnderDocRoot(file)) {
			response.setStatusCode(200);
			FileEntity body = new FileEntity(file, getContentType(file
					.getAbsolutePath()));
			response.setEntity(body);
			log.debug("Serving file " + file.getPath());
		} else {
			response.setStatusCode(403);
			String templateError = null;
			try {
				templateError = getErrorTemplate(NOME_ARQUIVO_ERRO_ACESSO_NEGADO, escapeHtml(file.getName()));
			} catch (Exception e) {}
			if (templateError != null) {
				response.write(templateError);
			}
			else {
				response.write("<html><body><h1>");
				response.write("Acesso negado");
				response.write("</h1></body></html>");
			}
		}
	}

	/**
	 * Verifica se o arquivo fica dentro do diretório de recursos web
	 * 
	 * @param file
	 * @return true se o arquivo está abaixo de docRoot
	 */
	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Compares canonical paths, so ".." and redundant separators are resolved first. The appended
	 * separator keeps a sibling such as "/srv/www2" from matching the root "/srv/www", and it also
	 * makes the root itself fail.
	 */
	private boolean isUnderDocRoot(File file) throws IOException {
		String root = new File(this.docRoot, "").getCanonicalPath();
		return file.getCanonicalPath().startsWith(root + File.separator);
	}

	/**
	 * Mapeia a extencao para o tipo hipertext
	 * 
	 * @param fileName
	 * @return String com o tipo de conteudo
	 */
	public static String getContentType(String fileName) {
		String contentType = null;
		// For example, "/docs/index.html" yields ".html" and therefore "text/html". A name whose
		// last dot is absent or at index 0 falls back to the DEFAULT_EXTENSION type.
		int pos = fileName.lastIndexOf(".");
		if (pos > 0) {
			String ext = fileName.substring(pos);
			contentType = contentTypePorExtencao.get(ext);
		} else {
			contentType = contentTypePorExtencao.get(DEFAULT_EXTENSION);
		}
		return contentType;
	}

	/**
	 * Retira da url o conjunto de paramtros
	 * 
	 * @param uri
	 * @return nome do recurso
	 */
	public static String getTargetUri(String uri) {
		// For example, "/a/b.html?x=1" gives "/a/b.html". A URI without '?' is returned unchanged.
		int pos = uri.indexOf('?');
		if (pos < 0) {
			return uri;
		}
		return uri.substring(0, pos);
		
	}

	public static String getErrorTemplate(String nomeArquivo, String param) throws Exception {
		// The "erros" directory is resolved against the process working directory, not docRoot.
		File errorFile = new File("erros", nomeArquivo);
		if (errorFile.exists()) {
			FileInputStream fin = new FileInputStream(errorFile);
			try {
				byte[] bytes = new byte[TAMANHO_MAX_ARQUIVO_ERRO];
				int b, pos = 0;
				// Reads one byte at a time and returns null only when a byte arrives beyond the
				// limit, so a template of exactly 2048 bytes still loads.
				while ((b = fin.read()) > -1) {
					if (pos >= TAMANHO_MAX_ARQUIVO_ERRO) {
						System.out.println("Erro: tamanho máximo para arquivo de erro atingido.");
						return null; 
					}
					bytes[pos++] = (byte)b;
				}

				// Bytes are decoded with the platform default charset and every "_{MARK}_" is
				// replaced by param. A template without the marker, or a null param, leaves the
				// text as read.
				String ret = new String(bytes, 0, pos);
				if (ret.indexOf("_{MARK}_") == -1) {
					System.out.println("Marcação não existe no tamplate");
				} else if (param != null) {
					ret = ret.replace("_{MARK}_", param);
				}
				return ret;
			} finally {
				fin.close();
			}
		}
		return null;
	}
}
