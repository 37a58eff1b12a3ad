package br.com.dorriro.fileupload;

import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.http.HttpEntity;

/**
 * Classe de upload de arquivo usando a classe RequestContext
 * para montar um objeto Request com base HttpEntity
 */
public class HttpcoreFileUpload extends FileUpload {

	/**
	 * The original {@link FileUpload#FileUpload()}
	 */
	public HttpcoreFileUpload() {
		super();
	}

	/**
	 * The original {@link FileUpload#FileUpload(FileItemFactory)}
	 */
	public HttpcoreFileUpload(FileItemFactory fileItemFactory) {
		super(fileItemFactory);
	}

	/**
	 * @see org.apache.commons.fileupload.FileUploadBase#parseRequest(org.apache.commons.fileupload.RequestContext)
	 */
	public List parseRequest(HttpEntity httpEntity) throws FileUploadException {
		return super.parseRequest(new RequestContextImpl(httpEntity));
	}

	/**
	 * @see org.apache.commons.fileupload.FileUploadBase#getItemIterator(org.apache.commons.fileupload.RequestContext)
	 */
	public FileItemIterator getItemIterator(HttpEntity httpEntity)
			throws FileUploadException, IOException {
		return super.getItemIterator(new RequestContextImpl(httpEntity));
	}

}
