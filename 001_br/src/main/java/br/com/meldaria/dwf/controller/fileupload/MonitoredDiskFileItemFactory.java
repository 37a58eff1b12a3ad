/*
 * A DiskFileItemFactory that builds a MonitoredDiskFileItem for each upload part. Every item gets
 * this factory's listener and session, so they report progress to the same session.
 */
package br.com.meldaria.dwf.controller.fileupload;

import com.meldaria.util.StringUtils;

import java.io.File;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FilenameUtils;

public class MonitoredDiskFileItemFactory extends DiskFileItemFactory {
	private OutputStreamListener listener = null;
	private HttpSession session;
	private boolean normalizeFileName;

	/**
	 * This is the only constructor that can turn on name normalization; the other two leave it
	 * false.
	 */
	public MonitoredDiskFileItemFactory(OutputStreamListener listener, HttpSession session, boolean normalizeFileName) {
		this(listener, session);
		this.normalizeFileName = normalizeFileName;
	}
	
	/**
	 * Leaves the size threshold and repository at the DiskFileItemFactory defaults.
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

		// FilenameUtils.getName keeps only the last path segment, so "C:\docs\a.txt" or
		// "/tmp/a.txt" both become "a.txt".
		String baseName = FilenameUtils.getName(fileName);
		if (normalizeFileName) {
			// The name goes through StringUtils.replaceAccentuatedChars only when
			// normalizeFileName is set.
			baseName = StringUtils.replaceAccentuatedChars(baseName);
		}

		return new MonitoredDiskFileItem(fieldName, contentType, isFormField, baseName, this.getSizeThreshold(), 
				this.getRepository(), this.listener, session);
	}
}
