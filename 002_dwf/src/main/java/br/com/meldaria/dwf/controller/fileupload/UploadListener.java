/*
 * Turns output-stream events into updates of the ProgressMonitor stored in the request's session.
 * Progress events set the running byte total. Done and error events mark the monitor finished,
 * with success true or false. Each update notifies threads waiting on the monitor.
 */
package br.com.meldaria.dwf.controller.fileupload;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UploadListener implements OutputStreamListener {

	private HttpServletRequest request;
	/**
	 * An int running total across all bytesRead calls, so it wraps after 2147483647 bytes.
	 */
	private int totalBytesRead = 0;
	private int totalFiles = -1;

	public UploadListener(HttpServletRequest request) {
		this.request = request;
	}

	public void bytesRead(int bytesRead) {
		totalBytesRead += bytesRead;
		updateUploadInfo("progress");
	}

	public void done() {
		updateUploadInfo("done");
	}

	public void error(String message) {
		updateUploadInfo("error");
	}

	/**
	 * Only counts files; updateUploadInfo has no branch for start, so the monitor is untouched.
	 */
	public void start() {
		totalFiles++;
		updateUploadInfo("start");
	}

	private void updateUploadInfo(String status) {
		// Each update looks the monitor up again, so it follows the one most recently published by
		// MonitoredDiskFileItem; if it is absent, the synchronized blocks throw
		// NullPointerException.
		HttpSession session = this.request.getSession();
		MonitoredDiskFileItem.ProgressMonitor monitor = (MonitoredDiskFileItem.ProgressMonitor) session
				.getAttribute(MonitoredDiskFileItem.ProgressMonitor.class.getName());
		// monitor should never be null here
		if ("done".equals(status)) {
			synchronized (monitor) {
				monitor.setSucessful(true);
				monitor.setFinished(true);
				monitor.notifyAll();
			}
		} else if ("error".equals(status)) {
			synchronized (monitor) {
				monitor.setSucessful(false);
				monitor.setFinished(true);
				monitor.notifyAll();
			}
		} else if ("progress".equals(status)) {
			// update total
			synchronized (monitor) {
				monitor.setTotalBytes(totalBytesRead);
				monitor.notifyAll();
			}
		}
	}
}
