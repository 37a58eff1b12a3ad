/*
 * Sends an in-memory PDF to a named printer through the Java print API, with PDFBox drawing its
 * pages. The byte array is taken at construction and the copy count is set beforehand with
 * setCopies. print then finds the printer, loads the PDF and prints it in one call. It throws
 * instead of returning false when the printer is missing or printing fails.
 */
package br.com.meldaria.mge.core.applet.impressao;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageable;

public class PdfPrinter {

    /**
     * Raw PDF bytes, held by reference and parsed anew on each call to print.
     */
    private byte[] documento;
    private int copies = 1;

    public PdfPrinter( byte[] parDocumento ) {
        // Coloca o documento PDF em memória
        documento = parDocumento;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies( int copies ) {
        // Clamps to at least one, so 0 or -3 become 1.
        this.copies = copies < 1 ? 1 : copies;
    }

    public boolean print( String printServiceName ) throws Exception {

        // Pesquisar na lista de impressoras disponíveis
        // a impressora em que se quer imprimir
        PrintService printerService = null;
        // Only services able to print Printable content are searched; the first whose name matches
        // ignoring case is used, so "hp laser" finds "HP Laser".
        PrintService[] services = PrintServiceLookup.lookupPrintServices( DocFlavor.SERVICE_FORMATTED.PRINTABLE, null );
        PrintService p;
        for( int i = 0; i < services.length; i++ ) {
            p = services[i];
            if( p.getName().equalsIgnoreCase( printServiceName ) ) {
                printerService = p;
                break;
            }
        }

        if( printerService == null ) {
            throw SKError.registry( TSLevel.ERROR, "CORE_E00028", 
                    new PrinterNotFoundException( "Não foi possível encontrar a impressora "
                    + printServiceName + "." ) );
        }

        InputStream stream = null;
        PDDocument pdf = null;
        try {

            stream = new ByteArrayInputStream( documento );
            HashPrintRequestAttributeSet att = new HashPrintRequestAttributeSet();
            pdf = PDDocument.load( stream );
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setCopies( copies );
            job.setPrintService( printerService );
            job.setPageable( new PDPageable( pdf ) );

            PageFormat pf = job.getPageFormat( att );
            Paper paper = pf.getPaper();
            paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
            pf.setPaper(paper);

            job.print( att );

            return true;

        } finally {

            // Runs even when loading or printing throws, closing the document before the stream it
            // was read from.
            if( pdf != null )
                pdf.close();

            if( stream != null )
                stream.close();

        }

    }

}
