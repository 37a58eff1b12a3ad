/*
 * Creates MonitoredDiskFileItem objects for commons-fileupload, passing each one the listener and
 * session this factory holds. The file name is cut to its base name and, when normalizeFileName is
 * set, accented characters are replaced.
 */
package br.com.meldaria.dwf.controller.fileupload;

import com.meldaria.util.StringUtils;

import java.io.File;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FilenameUtils;

/**
 * Implementa um DiskFileItemFactory que cria objetos MonitoredDiskFileItem.
 * 
 */
public class MonitoredDiskFileItemFactory extends DiskFileItemFactory {

	private OutputStreamListener listener = null;

	private HttpSession session;

	private boolean normalizeFileName;

	public MonitoredDiskFileItemFactory(OutputStreamListener listener, HttpSession session, boolean normalizeFileName) {
		this(listener, session);
		this.normalizeFileName = normalizeFileName;
	}

	/**
	 * Keeps the superclass default size threshold and repository; normalizeFileName stays false.
	 */
	public MonitoredDiskFileItemFactory(OutputStreamListener listener, HttpSession session) {
		this.listener = listener;
		this.session = session;
	}

	public MonitoredDiskFileItemFactory(int sizeThreshold, File repository, OutputStreamListener listener,
			HttpSession session) {
		super(sizeThreshold, repository);
		this.listener = listener;
		this.session = session;
	}

	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		// getName drops any client directory part, e.g. C:\docs\relatório.pdf becomes
		// relatório.pdf before optional accent replacement.
		String baseName = FilenameUtils.getName(fileName);
		if (normalizeFileName)
			baseName = StringUtils.replaceAccentuatedChars(baseName);
		return new MonitoredDiskFileItem(fieldName, contentType, isFormField, baseName, getSizeThreshold(), getRepository(),
				listener, session);
	}
}
