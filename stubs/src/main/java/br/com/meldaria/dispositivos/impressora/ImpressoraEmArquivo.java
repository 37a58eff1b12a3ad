/*
 * A PrintService that writes every job to a file in its folder. The name alone decides equality.
 * Listener registration for printer and job attribute changes is ignored in this stub, unlike a
 * live printer service, which reports changes to registered listeners.
 */
package br.com.meldaria.dispositivos.impressora;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.AttributeSetUtilities;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.CopiesSupported;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * A printer of {@link ImpressorasEmArquivo}. Raw jobs (bytes, such as text or ESC/POS commands) are
 * written as they come to a ".prn" file, once per copy; jobs the program draws (Printable, Pageable)
 * are rendered to PostScript in a ".ps" file. Files are named by time and a sequence number.
 */
public class ImpressoraEmArquivo implements PrintService {

	private static final DocFlavor[] FORMATOS = { DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE,
			DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.SERVICE_FORMATTED.PAGEABLE };
	private static final AtomicInteger SEQUENCIA = new AtomicInteger();

	private final String nome;
	private final File pasta;

	public ImpressoraEmArquivo(String nome, File pasta) {
		this.nome = nome;
		this.pasta = pasta;
	}

	@Override
	public String getName() {
		return nome;
	}

	@Override
	public DocPrintJob createPrintJob() {
		return new Trabalho();
	}

	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		// The attributes of this printer never change, so there is nothing to tell.
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet atributos = new HashPrintServiceAttributeSet();
		atributos.add(new PrinterName(nome, null));
		atributos.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
		return AttributeSetUtilities.unmodifiableView(atributos);
	}

	@Override
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return category.cast(getAttributes().get(category));
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return FORMATOS.clone();
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return Arrays.asList(FORMATOS).contains(flavor);
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[] { Copies.class, JobName.class };
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return category == Copies.class || category == JobName.class;
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return category == Copies.class ? new Copies(1) : category == JobName.class ? new JobName(nome, null) : null;
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return category == Copies.class ? new CopiesSupported(1, Integer.MAX_VALUE) : getDefaultAttributeValue(category);
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return isAttributeCategorySupported(attrval.getCategory());
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		AttributeSet naoAceitos = new HashAttributeSet();
		for (Attribute atributo : attributes.toArray()) {
			if (!isAttributeValueSupported(atributo, flavor, attributes)) {
				naoAceitos.add(atributo);
			}
		}
		return naoAceitos.isEmpty() ? null : naoAceitos;
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImpressoraEmArquivo && ((ImpressoraEmArquivo) obj).nome.equals(nome);
	}

	@Override
	public int hashCode() {
		return nome.hashCode();
	}

	@Override
	public String toString() {
		return nome + " (" + pasta + ")";
	}

	private class Trabalho implements DocPrintJob {

		private final List<PrintJobListener> ouvintes = new CopyOnWriteArrayList<PrintJobListener>();

		@Override
		public PrintService getPrintService() {
			return ImpressoraEmArquivo.this;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			return AttributeSetUtilities.unmodifiableView(new HashPrintJobAttributeSet(new JobName(nome, null)));
		}

		@Override
		public void addPrintJobListener(PrintJobListener listener) {
			ouvintes.add(listener);
		}

		@Override
		public void removePrintJobListener(PrintJobListener listener) {
			ouvintes.remove(listener);
		}

		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
			// The job attributes never change.
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			DocFlavor formato = doc.getDocFlavor();
			if (!isDocFlavorSupported(formato)) {
				throw new PrintException("A impressora " + nome + " não aceita o formato " + formato + ".");
			}
			boolean desenhado = formato instanceof DocFlavor.SERVICE_FORMATTED;
			Copies copias = attributes == null ? null : (Copies) attributes.get(Copies.class);
			pasta.mkdirs();
			File arquivo = new File(pasta, String.format("%d-%04d.%s", System.currentTimeMillis(), SEQUENCIA.incrementAndGet(), desenhado ? "ps" : "prn"));
			try (OutputStream saida = new FileOutputStream(arquivo)) {
				if (desenhado) {
					// Drawn jobs go to the first PostScript stream factory for the flavour, with
					// the request attributes passed on, so copies there are left to that service.
					StreamPrintServiceFactory.lookupStreamPrintServiceFactories(formato, "application/postscript")[0]
							.getPrintService(saida).createPrintJob().print(doc, attributes);
				} else {
					byte[] dados = doc.getStreamForBytes().readAllBytes();
					for (int i = 0; i < (copias == null ? 1 : copias.getValue()); i++) {
						saida.write(dados);
					}
				}
			} catch (IOException e) {
				throw new PrintException(e);
			}
			// Listener events fire in the calling thread only after the file is closed, so when
			// print returns the job file is complete.
			for (PrintJobListener ouvinte : ouvintes) {
				ouvinte.printDataTransferCompleted(new PrintJobEvent(this, PrintJobEvent.DATA_TRANSFER_COMPLETE));
				ouvinte.printJobCompleted(new PrintJobEvent(this, PrintJobEvent.JOB_COMPLETE));
				ouvinte.printJobNoMoreEvents(new PrintJobEvent(this, PrintJobEvent.NO_MORE_EVENTS));
			}
		}
	}
}
