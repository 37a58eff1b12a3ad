/*
 * Reports on an upload for a DWR call. It first waits up to about 10 seconds for a ProgressMonitor
 * to appear in the main session. It then waits on that monitor until it is finished, and gives up
 * if 20 seconds pass with no progress. The result is a map holding either "info" with the file
 * name or "erro" with a message, and the monitor is removed from the session either way.
 */
package br.com.meldaria.dwf.controller.fileupload;

import br.com.meldaria.dwf.controller.servlet.MgeContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import uk.ltd.getahead.dwr.WebContextFactory;

public class UploadMonitor {
	public Map getUploadInfo() {
		Map result = new HashMap();
		try {
			HttpServletRequest req = WebContextFactory.get().getHttpServletRequest();
			HttpSession session = MgeContext.getMainSession(req);
			MonitoredDiskFileItem.ProgressMonitor monitor = null;
			long startWaitingForMonitor = System.currentTimeMillis();
			synchronized (session) {
				// The monitor starts as null, so the loop always waits at least once before
				// reading the attribute.
				while ((monitor == null)
						&& ((System.currentTimeMillis() - startWaitingForMonitor) < 10000)) {
					// Releases the session lock while waiting, and wakes on notifyAll from
					// registryMonitor or after one second, whichever comes first.
					session.wait(1000);
					monitor = (MonitoredDiskFileItem.ProgressMonitor) session
							.getAttribute(MonitoredDiskFileItem.ProgressMonitor.class.getName());
				}
			}
			boolean error = false;
			if (monitor != null) {
				synchronized (monitor) {
					while (!monitor.isFinished()) {
						// Measured from the monitor's last progress, not from the start of this
						// call, so steady byte updates keep the wait going.
						if ((System.currentTimeMillis() - monitor.getLastProgress()) >= 20000) {
							error = true;
							break;
						}
						// Rechecks the finished flag and the idle time at least once per second.
						monitor.wait(1000);
					}
				}
			} else {
				error = true;
			}
			if (error) {
				result.put("erro", "Falha ao monitorar processamento do arquivo");
			} else {
				result.put("info", monitor.getFileName());
			}

			// Removed on both success and error, so a later call waits for a fresh monitor.
			session.removeAttribute(MonitoredDiskFileItem.ProgressMonitor.class.getName());
			return result;
		} catch (Exception e) {
			// Any failure, including an interrupted wait, is rethrown as an IllegalStateException
			// that keeps the original cause.
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}
}
