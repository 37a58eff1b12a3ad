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

			// Aguarde pelo outro thread configurar o ProgressMonitor
			MonitoredDiskFileItem.ProgressMonitor monitor = null;

			// Se o monitor não apareceu em 10 segundos, assuma que ocorreu um
			// erro.
			// De outro modo, o upload pode não ter ocorrido e o servidor
			// aguardaria infinitamente
			long startWaitingForMonitor = System.currentTimeMillis();

			// Aguarde monitor ser configurado
			synchronized (session) {
				// Polls once a second for up to 10 seconds; registryMonitor's notifyAll on the
				// session can end the wait early.
				while (monitor == null && ((System.currentTimeMillis() - startWaitingForMonitor) < 10 * 1000)) {
					session.wait(1000);
					monitor = (MonitoredDiskFileItem.ProgressMonitor) session
							.getAttribute(MonitoredDiskFileItem.ProgressMonitor.class.getName());
				}
			}
			boolean error = false;
			if (monitor != null) {
				// Aguarde finalizar upload
				// Se upload não ocorre em 20 segundos, assuma que ocorreu um
				// erro
				synchronized (monitor) {
					while (!monitor.isFinished()) {
						// The stall check uses the time of the last byte count, so a long upload
						// that keeps progressing keeps waiting.
						if ((System.currentTimeMillis() - monitor.getLastProgress()) >= 20 * 1000) {
							error = true;
							break;
						}
						monitor.wait(1000);
					}
				}
			} else
				error = true;

			if (error) {
				result.put("erro", "Falha ao monitorar processamento do arquivo");
			} else {
				result.put("info", monitor.getFileName());
			}

			// The monitor is removed after success or failure, so the next upload waits for its
			// own monitor.
			session.removeAttribute(MonitoredDiskFileItem.ProgressMonitor.class.getName());
		} catch (Exception e) {
			// Any failure, including an interrupted wait, surfaces as IllegalStateException with
			// the original cause.
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
		return result;
	}
}
