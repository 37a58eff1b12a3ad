/*
 * A disk-backed upload item that reports its progress. On construction it puts a new
 * ProgressMonitor into the HTTP session under the monitor's class name and wakes any thread
 * waiting on the session. Its output stream is wrapped so that writes are reported to the given
 * listener. The nested ProgressMonitor records the file name, the finished and success flags, the
 * byte count and the time of the last progress, which UploadMonitor reads.
 */
package br.com.meldaria.dwf.controller.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class MonitoredDiskFileItem extends DiskFileItem {

	private HttpSession session;

	private MonitoredOutputStream mos = null;

	private OutputStreamListener listener;

	public MonitoredDiskFileItem(String fieldName, String contentType, boolean isFormField, String fileName, int sizeThreshold, File repository, OutputStreamListener listener, HttpSession session) {
		super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
		this.listener = listener;
		this.session = session;
		// Runs during construction, so each new item replaces any monitor left in the same session
		// by an earlier item.
		registryMonitor(fileName);
	}

	public OutputStream getOutputStream() throws IOException {
		// Wraps the stream once, lazily, so repeated calls return the same monitored stream and no
		// bytes bypass the listener.
		if (mos == null) {
			mos = new MonitoredOutputStream(super.getOutputStream(), listener);
		}

		return mos;
	}

	private void registryMonitor(String fileName) {
		ProgressMonitor monitor = new ProgressMonitor();
		monitor.setFileName(fileName);
		// Sets the attribute and calls notifyAll while holding the session lock, which wakes a
		// thread blocked in session.wait inside UploadMonitor.getUploadInfo.
		synchronized (session) {
			session.setAttribute(ProgressMonitor.class.getName(), monitor);
			session.notifyAll();
		}
	}

	public static class ProgressMonitor implements Serializable {
		private String fileName;

		private boolean finished;

		private boolean sucessful;

		private int totalBytes;

		/**
		 * Starts at creation time, so the 20-second idle limit in UploadMonitor counts from the
		 * moment the monitor exists until the first byte update.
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
			// Each byte update also refreshes lastProgress. If setTotalBytes is called at 5000 ms
			// and not again, a reader checking at 25000 ms sees 20000 ms of silence.
			this.lastProgress = System.currentTimeMillis();
		}

		public int getTotalBytes() {
			return totalBytes;
		}

	}

}
