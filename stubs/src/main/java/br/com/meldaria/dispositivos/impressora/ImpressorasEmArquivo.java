package br.com.meldaria.dispositivos.impressora;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;

/**
 * Stand-in for the printers of the machine (Windows spooler, CUPS): a javax.print lookup, registered in
 * META-INF/services/javax.print.PrintServiceLookup, that offers the printers named in the setting
 * "impressoras.nomes" (comma-separated, default "Impressora"; the first one is the default printer).
 * Each printer writes its jobs to its own folder under the setting "impressoras.pasta"; without that
 * setting the machine has no printer here.
 */
public class ImpressorasEmArquivo extends PrintServiceLookup {

	private List<PrintService> impressoras;

	private synchronized List<PrintService> getImpressoras() {
		if (impressoras == null) {
			impressoras = new ArrayList<PrintService>();
			String pasta = System.getProperty("impressoras.pasta");
			if (pasta != null) {
				for (String nome : System.getProperty("impressoras.nomes", "Impressora").split(",")) {
					impressoras.add(new ImpressoraEmArquivo(nome.trim(), new File(pasta, nome.trim())));
				}
			}
		}
		return impressoras;
	}

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		List<PrintService> atendem = new ArrayList<PrintService>();
		for (PrintService impressora : getImpressoras()) {
			boolean atende = flavor == null || impressora.isDocFlavorSupported(flavor);
			if (attributes != null) {
				for (Attribute atributo : attributes.toArray()) {
					atende &= impressora.getAttributes().containsValue(atributo);
				}
			}
			if (atende) {
				atendem.add(impressora);
			}
		}
		return atendem.toArray(new PrintService[0]);
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		// These printers take one document per job.
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return getImpressoras().isEmpty() ? null : getImpressoras().get(0);
	}

	@Override
	public PrintService[] getPrintServices() {
		return getImpressoras().toArray(new PrintService[0]);
	}
}
