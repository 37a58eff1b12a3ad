/*
 * Draws one PDF page as an image, centred on a light grey panel, and sets the panel's preferred
 * size from the page and the current zoom. PageController and ZoomController call
 * currentPageChanged and zoomChanged, which lead into renderPdf and applyZoom. Both of these end
 * in recalculateSize. The first time that method sees a page and a non-zero panel width, it fixes
 * a base size from that width and the page's aspect ratio. Every later size is the base times
 * zoomFactor, and paintComponent recalculates on each paint, so the base is captured once the
 * panel has a width.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.sun.pdfview.PDFPage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PageCanvas extends JPanel implements PageController.PageControllerObserver, ZoomController.ZoomControllerObserver {
    private static final long serialVersionUID = -4214816325645279999L;
    private static final int VERTICAL_GAP = 20;
    /**
     * While null, paintComponent paints only what super draws.
     */
    private PDFPage pdfPage = null;
    private double zoomFactor = 1.0d;
    /**
     * Size of the drawn image and of the preferred size set by applyResize: the base times
     * zoomFactor, minus 20 pixels.
     */
    private int calculatedWidth;
    private int calculatedHeight;
    /**
     * Base size, captured once. Both zero means it has not been captured yet.
     */
    private int originalWidth;
    private int originaldHeight;

    private void renderPdf(PDFPage pdf) {
        this.pdfPage = pdf;
        // With no base yet the panel may still have no width, so sizing is queued for later and no
        // preferred size is set now.
        if (this.originalWidth == 0 && this.originaldHeight == 0) {
            Runnable callRevalidate = new Runnable() {
                @Override
                public void run() {
                    PageCanvas.this.recalculateSize();
                }
            };
            SwingUtilities.invokeLater(callRevalidate);
            return;
        }
        recalculateSize();
        applyResize();
    }

    private void applyResize() {
        setPreferredSize(new Dimension(this.calculatedWidth, this.calculatedHeight));
        revalidate();
        repaint();
    }

    private void recalculateSize() {
        int width = getWidth();
        int height = getHeight();
        boolean resize = false;
        if (this.pdfPage != null && this.originaldHeight == 0 && this.originalWidth == 0) {
            // Example: a 612 by 792 page in a panel 800 wide gives percent about 1.294 and a base
            // of 800 by 1035. At zoom 1.5 the image becomes 1180 by 1532. If the width is still 0,
            // the base stays 0 by 0 and capture is tried again on the next call.
            double percent = this.pdfPage.getHeight() / this.pdfPage.getWidth();
            this.originalWidth = width;
            this.originaldHeight = (int) (this.originalWidth * percent);
            resize = true;
        }
        if (this.originaldHeight != 0 && this.originalWidth != 0) {
            width = this.originalWidth;
            height = this.originaldHeight;
        }
        this.calculatedWidth = ((int) (width * this.zoomFactor)) - 20;
        this.calculatedHeight = ((int) (height * this.zoomFactor)) - 20;
        // The first capture sets the new preferred size later on the event queue, since this
        // method also runs inside paintComponent. The positive check skips it when the base came
        // out as 0.
        if (resize && this.calculatedWidth > 0 && this.calculatedHeight > 0) {
            Runnable callRevalidate = new Runnable() {
                @Override
                public void run() {
                    PageCanvas.this.applyResize();
                }
            };
            SwingUtilities.invokeLater(callRevalidate);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        recalculateSize();
        if (this.pdfPage != null) {
            Graphics2D g2d = (Graphics2D) g.create();
            paintBackground(g2d);
            drawPdf(g2d);
            g2d.dispose();
        }
    }

    private void paintBackground(Graphics2D g2d) {
        g2d.setBackground(Color.LIGHT_GRAY);
        g2d.clearRect(0, 0, getWidth(), getHeight());
    }

    private void drawPdf(Graphics2D g2d) {
        // Centres the image horizontally. When the image is wider than the panel, it is pinned to
        // the left edge. The top offset of 10 is half of the 20 pixels taken off each dimension.
        int offX = (getWidth() - this.calculatedWidth) / 2;
        if (offX < 0) {
            offX = 0;
        }
        Image image = this.pdfPage.getImage(this.calculatedWidth, this.calculatedHeight, null, this);
        g2d.drawImage(image, offX, 10, this);
    }

    private void applyZoom(double zoomFactor) {
        // Zero or negative zoom is refused with the exception that SKError.registry returns,
        // before any state changes.
        if (zoomFactor <= 0.0d) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00057", new IllegalArgumentException("Zoom não pode ser menor ou igual a 0"));
        }
        this.zoomFactor = zoomFactor;
        recalculateSize();
        applyResize();
    }

    @Override
    public void currentPageChanged(PageController.PageInfo info) {
        renderPdf(info.getPdfPage());
    }

    @Override
    public void zoomChanged(ZoomController.ZoomInfo zoomInfo) {
        applyZoom(zoomInfo.getZoomValue());
    }
}
