package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.exception.DWFPersistenceException;

import java.util.Map;

public class ExportToXML {

	private String xmlContent;

	private Throwable error;

	public static String exportDBXML(Map<String, Object> filtro, String skwFullVersion) throws DWFPersistenceException,
			Exception {
		ExportToXML wrapper = new ExportToXML();
		XMLExporterRunnable.DDExportHandler handler = new XMLExporterRunnable.DDExportHandler() {
			public void onFinnish(String xml) {
				wrapper.xmlContent = xml;
			}

			public void onError(Throwable e) {
				wrapper.error = e;
			}

			public void onAbort() {
			}

			public void logInfo(String msg) {
				System.out.println(msg);
			}
		};

		XMLExporterRunnable exporter = new XMLExporterRunnable(filtro, skwFullVersion, handler);
		// run() executes on this thread, so the handler has already fired when it returns. On
		// abort the result is null, because that callback sets nothing; an error is rethrown.
		exporter.run();
		if (wrapper.error instanceof Exception) {
			throw (Exception) wrapper.error;
		}
		if (wrapper.error != null) {
			throw new Exception(wrapper.error);
		}
		return wrapper.xmlContent;
	}

}
