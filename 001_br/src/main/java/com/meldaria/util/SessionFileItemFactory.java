/*
 * Builds each upload item as a SessionFile with no initial content, then applies the request's
 * field name and form flag; if creating the file throws an IOException, it prints the trace and
 * returns null.
 */
package com.meldaria.util;

import java.io.IOException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class SessionFileItemFactory extends DiskFileItemFactory {
	@Override
	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		try {
			// The byte[] cast selects the byte-array overload, and passing null skips its initial
			// write, so the item starts empty.
			SessionFile file = SessionFile.createSessionFile(fileName, contentType, (byte[])null);
			file.setFieldName(fieldName);
			file.setFormField(isFormField);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
