/*
 * A DiskFileItem that reports upload progress. Its writes go through a MonitoredOutputStream that
 * feeds the given OutputStreamListener. Each construction publishes a fresh ProgressMonitor in the
 * session under the ProgressMonitor class name, replacing any earlier one, so the session tracks
 * one file at a time. UploadListener updates that monitor as stream events arrive, and a thread
 * waiting on the session or the monitor can read it.
 */
package br.com.meldaria.dwf.controller.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Estende DiskFileItem permitindo monitorar o progresso do upload do
 * arquivo
 * 
 */
public class MonitoredDiskFileItem extends DiskFileItem {

	/**
	 * Shared between the writing thread and readers; callers synchronize on the instance and
	 * notify waiters after changing it.
	 */
	public static class ProgressMonitor implements Serializable {

		private String fileName;
		private boolean finished;
		private boolean sucessful;
		private int totalBytes;
		/**
		 * Set at construction and reset by each setTotalBytes, so a reader can measure the time
		 * since the last progress.
		 */
		private long lastProgress = System.currentTimeMillis();

		ProgressMonitor() {
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}

		public boolean isFinished() {
			return finished;
		}

		public long getLastProgress() {
			return lastProgress;
		}

		public void setSucessful(boolean sucessful) {
			this.sucessful = sucessful;
		}

		public boolean isSucessful() {
			return sucessful;
		}

		public void setTotalBytes(int totalBytes) {
			this.totalBytes = totalBytes;
			this.lastProgress = System.currentTimeMillis();
		}

		public int getTotalBytes() {
			return totalBytes;
		}
	}

	private HttpSession session;
	private MonitoredOutputStream mos = null;
	private OutputStreamListener listener;

	public MonitoredDiskFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
			int sizeThreshold, File repository, OutputStreamListener listener, HttpSession session) {
		super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
		this.listener = listener;
		this.session = session;
		registryMonitor(fileName);
	}

	/**
	 * Retorna o MonitoredOutputStream, criado na primeira chamada.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		if (mos == null) {
			mos = new MonitoredOutputStream(super.getOutputStream(), listener);
		}
		return mos;
	}

	private void registryMonitor(String fileName) {
		ProgressMonitor monitor = new ProgressMonitor();
		monitor.setFileName(fileName);
		// Publishes under the session lock and calls notifyAll, so a thread waiting on the session
		// for the monitor wakes as soon as it is set.
		synchronized (session) {
			session.setAttribute(ProgressMonitor.class.getName(), monitor);
			session.notifyAll();
		}
	}
}
