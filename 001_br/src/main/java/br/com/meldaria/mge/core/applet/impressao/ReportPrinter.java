package br.com.meldaria.mge.core.applet.impressao;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Collection;
import java.util.HashSet;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

/**
 * Prints a JasperPrint through AWT. This object is the Printable appended to the Book, once per
 * report page.
 */
public class ReportPrinter extends JRPrinterAWT {

    private JasperPrint jasperPrint;
    private int numCopias;

    public ReportPrinter( JasperPrint jasperPrint ) throws JRException {
        super( jasperPrint );
        this.jasperPrint = jasperPrint;
    }

    /**
     * Retorna a lista de impressoras disponiveis no sistema operacional.
     * 
     * @return lista de impressoras disponiveis.
     */
    public Collection<String> getAvailablePrinters() {
        // The HashSet drops duplicate names and gives no particular order.
        Collection<String> availablePrinters = new HashSet<String>();

        for( PrintService print : PrintServiceLookup.lookupPrintServices( DocFlavor.SERVICE_FORMATTED.PRINTABLE,
                null ) ) {
            availablePrinters.add( print.getName() );
        }

        return availablePrinters;
    }

    /**
     * Imprime as paginas deste relatorio na impressora de nome passado
     * parametro.
     * 
     * @param printServiceName nome da impressora para impressao.
     * @return true se a impressao foi realizada.
     * @throws JRException erro na impressao.
     * @throws PrinterException se o serviço de impressão não puder imprimir o
     *         conteúdo de um objeto Pageable
     * @throws PrinterNotFoundException se não econtrar a impressora
     */
    public boolean printPages( String printServiceName ) throws JRException, PrinterException,
            PrinterNotFoundException {
        return printPages( printServiceName, false );
    }

    /**
     * Imprime as paginas deste relatorio na impressora de nome passado
     * parametro.
     * 
     * @param printServiceName nome da impressora para impressao.
     * @param canShowPrinterDialog se pode mostrar o dialogo de selecao de
     *            impressora.
     * @return true se a impressao foi realizada ou false se o dialogo de
     *         impressao foi cancelado.
     * @throws JRException erro na impressao.
     * @throws PrinterException se o serviço de impressão não puder imprimir o
     *         conteúdo de um objeto Pageable
     * @throws PrinterNotFoundException se não econtrar a impressora
     * 
     */
    public boolean printPages( String printServiceName, boolean canShowPrinterDialog ) throws JRException,
            PrinterException, PrinterNotFoundException {
        // The dialog is chosen up front only when no name is given and a dialog is allowed. In
        // that case the lookup is skipped.
        boolean showDialog = printServiceName == null && canShowPrinterDialog;
        boolean isOK = true;
        PrintService printerService = null;

        if( !showDialog ) {
            // Pesquisar na lista de impressoras disponíveis
            // a impressora em que se quer imprimir
            PrintService[] services = PrintServiceLookup.lookupPrintServices( DocFlavor.SERVICE_FORMATTED.PRINTABLE,
                    null );
            PrintService p;
            for( int i = 0; i < services.length; i++ ) {
                p = services[i];
                if( p.getName().equalsIgnoreCase( printServiceName ) ) {
                    printerService = p;
                    break;
                }
            }
        }

        // A null service here means either the dialog was chosen up front or the name was not
        // found. Without dialog permission a missing name throws, and a null name also throws.
        // With permission it falls back to the dialog.
        if( printerService == null ) {
            if( !canShowPrinterDialog ) {
                throw SKError.registry( TSLevel.ERROR, "CORE_E00085",
                        new PrinterNotFoundException( "Não foi possível encontrar a impressora "
                                + printServiceName + "." ) );
            }

            showDialog = true;
        }

        PrinterJob printJob = PrinterJob.getPrinterJob();

        // When the dialog is used, the job keeps its default service until the user picks one.
        if( !showDialog ) {
            printJob.setPrintService( printerService );
        }

        PageFormat pageFormat = printJob.defaultPage();
        Paper paper = pageFormat.getPaper();
        
        printJob.setJobName( jasperPrint.getName() );

        // Paper is always described in portrait terms and PageFormat rotates it. For a landscape
        // report the width and height are swapped: an 842x595 report becomes 595x842 paper. The
        // imageable area covers the whole sheet.
        switch( jasperPrint.getOrientationValue() ) {
            case LANDSCAPE:
                // força a folha em dita como não-imprimível para
                // que seja usado sempre o tamanho total da página
                // em relatórios gerados no modo paisagem
                pageFormat.setOrientation( PageFormat.LANDSCAPE );
                paper.setSize( jasperPrint.getPageHeight(), jasperPrint.getPageWidth() );
                paper.setImageableArea( 0.0, 0.0, jasperPrint.getPageHeight(), jasperPrint.getPageWidth() );
                break;
            case PORTRAIT:
                // força a folha em dita como não-imprimível para
                // que seja usado sempre o tamanho total da página
                // em relatórios gerados no modo retrato
                pageFormat.setOrientation( PageFormat.PORTRAIT );
                paper.setSize( jasperPrint.getPageWidth(), jasperPrint.getPageHeight() );
                paper.setImageableArea( 0.0, 0.0, jasperPrint.getPageWidth(), jasperPrint.getPageHeight() );
                break;
            // Any other orientation keeps the job's default page.
            default:
                break;
        }
        pageFormat.setPaper( paper );
        Book book = new Book();

        book.append( this, pageFormat, jasperPrint.getPages().size() );

        // Recuperar o número de cópias
        String numCopiasStr = jasperPrint.getProperty( "br.com.meldaria.comercial.nfe.numeroCopias");
        
        jasperPrint.setProperty( "net.sf.jasperreports.awt.ignore.missing.font", "true" );
        
        
        // The report property wins when present. Otherwise numCopias is used if it is positive,
        // and the fallback is 1. A non-numeric property makes parseInt throw NumberFormatException
        // before anything is printed.
        int numeroCopias = 1;
        if( numCopiasStr == null && getNumCopias() > 0) {
        	numeroCopias = getNumCopias();
        } else if( numCopiasStr != null ) {
            numeroCopias = Integer.parseInt( numCopiasStr );
        }
        System.out.println( "Imprimindo " + numeroCopias + " cópia(s) de " + printServiceName );

        // The job is kept at one copy. Copies come from calling print repeatedly in
        // internalPrinter instead.
        printJob.setCopies( 1 );
        printJob.setPageable( book );

        try {
        	if( showDialog ) {
                // If the user cancels the dialog, nothing is printed and false is returned.
                if( printJob.printDialog() ) {
                    internalPrinter( printJob, numeroCopias );
                } else {
                    isOK = false;
                }
            } else {
                internalPrinter( printJob, numeroCopias );
            }

            return isOK;

        } catch( PrinterException pex ) {
            PrinterException error = SKError.registry( TSLevel.ERROR, "CORE_E00086", new PrinterException() );
            error.initCause( pex );
            throw error;
        } catch( Exception e ) {
            throw SKError.registry( TSLevel.ERROR, "CORE_E00087", new JRException("Erro ao imprimir: " + e.getLocalizedMessage(), e ) );
        }

    }

	public void setNumCopias(int numCopias) {
		this.numCopias = numCopias;
	}
	
	public int getNumCopias() {
		return numCopias;
	}
	
	/**
	 * A zero or negative count prints nothing. Each pass sends the whole Book again.
	 */
	private void internalPrinter(PrinterJob printJob, int numeroCopias) throws Exception {
        while( numeroCopias-- > 0 ) {
          printJob.print();
        }
	}
}
