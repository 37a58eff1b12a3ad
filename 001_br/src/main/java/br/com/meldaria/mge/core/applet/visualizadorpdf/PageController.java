/*
 * Keeps the current page of a PDFFile and tells registered observers when a navigation call asks
 * for a different page. Every move goes through gotoPage, which changes the page only within 1 to
 * getNumPages() and then calls notifyChange. notifyChange sends each observer a PageInfo with the
 * number and the PDFPage. Observers are called in insertion order, and adding the same instance
 * twice has no effect.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.util.LinkedHashSet;
import java.util.Set;

public class PageController {
    /**
     * Starts at 0, before the first page, so first() or goPage(1) is needed before a real page is
     * reported.
     */
    private int currentPageNumber = 0;
    private final PDFFile pdfFile;
    private final Set<PageControllerObserver> observers;

    public PageController(PDFFile pdfFile) {
        this.observers = new LinkedHashSet<>();
        this.pdfFile = pdfFile;
    }

    public void first() {
        gotoPage(1);
    }

    public void next() {
        gotoPage(this.currentPageNumber + 1);
    }

    public void previous() {
        gotoPage(this.currentPageNumber - 1);
    }

    public void last() {
        gotoPage(this.pdfFile.getNumPages());
    }

    public void goPage(int pageNumber) {
        gotoPage(pageNumber);
    }

    private void gotoPage(int pageNumber) {
        // A request for another page notifies even when that page is out of range. At page 1,
        // previous() asks for 0: the page stays 1 and observers get page 1 again, which resets any
        // number they show.
        if (pageNumber != this.currentPageNumber) {
            if (pageNumber >= 1 && pageNumber <= this.pdfFile.getNumPages()) {
                this.currentPageNumber = pageNumber;
            }
            notifyChange();
        }
    }

    private void notifyChange() {
        PDFPage pdfPage = this.pdfFile.getPage(this.currentPageNumber);
        for (PageControllerObserver observer : this.observers) {
            // Each observer gets its own PageInfo, so one observer changing it cannot affect the
            // next.
            PageInfo info = new PageInfo();
            info.setPageNumber(this.currentPageNumber);
            info.setPdfPage(pdfPage);
            observer.currentPageChanged(info);
        }
    }

    public int getCurrentPageNumber() {
        return this.currentPageNumber;
    }

    public PDFPage getCurrentPage() {
        return this.pdfFile.getPage(this.currentPageNumber);
    }

    public int getTotalPages() {
        return this.pdfFile.getNumPages();
    }

    public void addObserver(PageControllerObserver instance) {
        this.observers.add(instance);
    }

    public interface PageControllerObserver {
        void currentPageChanged(PageInfo pageInfo);
    }

    public static class PageInfo {
        private int pageNumber;
        private PDFPage pdfPage;

        public int getPageNumber() {
            return this.pageNumber;
        }

        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        public PDFPage getPdfPage() {
            return this.pdfPage;
        }

        public void setPdfPage(PDFPage pdfPage) {
            this.pdfPage = pdfPage;
        }
    }
}
