package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.exception.DWFPersistenceException;

import java.util.Map;

public class ExportToXML {

	private String xmlContent;

	public static String exportDBXML(Map<String, Object> filtro, String skwFullVersion) throws DWFPersistenceException,
			Exception {
		ExportToXML wrapper = new ExportToXML();
		XMLExporterRunnable.DDExportHandler handler = new XMLExporterRunnable.DDExportHandler() {
			public void onFinnish(String xml) {
				wrapper.xmlContent = xml;
			}

			public void onError(Throwable e) {
			}

			public void onAbort() {
			}

			public void logInfo(String msg) {
				System.out.println(msg);
			}
		};

		XMLExporterRunnable exporter = new XMLExporterRunnable(filtro, skwFullVersion, handler);
		// run() executes on this thread, so the handler has already fired when it returns. On
		// error or abort the result is null, because those callbacks set nothing.
		exporter.run();
		return wrapper.xmlContent;
	}

}
