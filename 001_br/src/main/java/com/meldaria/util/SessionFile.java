package com.meldaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;

/**
 * Representa um arquivo da sessão do usuário.
 *
 */
public class SessionFile extends DiskFileItem implements Serializable {
	private static final String VIEWER_FILE_DIR_NAME = "viewerfile";
	private static final int MAX_FILE_SIZE = 10240;
	
	/**
	 * Indica se o arquivo poderá ser enviado por e-mail
	 */
	private boolean canSendViaEmail;
	
	public interface MimeType {
		public static final String PDF   = "application/pdf";
		public static final String JRXML = "application/jrxml";
		public static final String TXT 	 = "text/plain";
		public static final String BIN   = "application/octet-stream";
		public static final String ZIP   = "application/zip";
	}
	
	/**
	 * Construtor privado para ser instanciado via método createSessionFile
	 * na mesma classe
	 * @param fieldName
	 * @param contentType
	 * @param isFormField
	 * @param fileName
	 * @param sizeThreshold
	 * @param repository
	 * @throws IOException
	 */
	private SessionFile(String fieldName, String contentType, boolean isFormField, String fileName, int sizeThreshold, File repository) throws IOException {
		super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
	}

	/**
	 * Define se o arquivo será anexado ao e-mail, caso seja suportado pela ação de impressão
	 * @param canSendViaEmail
	 */
	public void setCanSendViaEmail(boolean canSendViaEmail) throws Exception{
		this.canSendViaEmail = canSendViaEmail;
	}

	/**
	 * Indica se o arquivo pode ser enviado por e-mail
	 * @return
	 */
	public boolean isCanSendViaEmail() {
		return canSendViaEmail;
	}
	
	public static SessionFile createSessionFile(String fileName, String contentType, byte[] bytes) throws IOException {
		SessionFile file = new SessionFile( null, contentType, false, fileName, 10240, getTempViewerFileDir() );
		if ( bytes != null ) {
			OutputStream output = null;
			try {
				output = file.getOutputStream();
				output.write( bytes );
				output.flush();
			} finally {
				if ( output != null ) {
					output.close();
				}
			}
		}
		return file;
	}
	
	public static SessionFile createSessionFile(String fileName, String contentType, File file) throws IOException {
		SessionFile sessionFile = new SessionFile( null, contentType, false, fileName, 10240, getTempViewerFileDir() );
		if ( file != null ) {
			InputStream input = new FileInputStream( file );
			OutputStream output = null;
			try {
				output = sessionFile.getOutputStream();
				IOUtils.copy( input, output );
			} finally {
				if ( output != null ) {
					output.close();
				}
				if ( input != null ) {
					input.close();
				}
				if ( file.exists() ) {
					file.delete();
				}
			}
		}
		return sessionFile;
	}
	
	/**
	 * Cria um arquivo temporário
	 * @param content conteúdo do arquivo
	 * @param extension extensão do arquivo. Opcional.
	 * @return arquivo criado
	 * @throws Exception
	 */
	public static File buildTempFile(byte[] content, String extension) throws Exception {
		File tempFile = buildTempFile(extension);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempFile);
			IOUtils.write(content, fos);
			fos.flush();
		} finally {
			if (fos!=null) {
				fos.close();
			}
		}
		return tempFile;
	}
	
	public static File buildTempFile() throws Exception {
		return buildTempFile(null);
	}
	
	/**
	 * Cria um arquivo temporário
	 * @param extension extensão do arquivo . Opcional.
	 * @return arquivo não criado, através deste arquivo deve-se utilizar um FileOutputStream
	 * @throws Exception
	 */
	public static File buildTempFile(String extension) throws Exception {
		File dir = getTempViewerFileDir();
		String nextID = UIDGenerator.getNextID(); 
		if (extension!=null) {
			nextID = nextID+"."+extension;
		}
		return new File(dir.getCanonicalPath(),nextID);
	}
	
	public static File getTempViewerFileDir() {
		String jbossTempDir = System.getProperty("jboss.server.temp.dir");
		File tempFolder  = new File(jbossTempDir + File.separator + VIEWER_FILE_DIR_NAME );
		if ( !tempFolder.exists() ) {
			tempFolder.mkdir();
		}
		return tempFolder;
	}

}
