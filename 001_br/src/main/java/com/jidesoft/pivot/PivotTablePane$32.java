package com.jidesoft.pivot;

import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.plaf.basic.ThemePainter;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Panel that paints the theme's content background under its normal panel painting.
 */
class PivotTablePane$32 extends JPanel {

    final PivotTablePane pivotPane;

    PivotTablePane$32(PivotTablePane pivotPane) {
        this.pivotPane = pivotPane;
    }

    /**
     * Overrides JPanel.paintComponent to render the content background, then delegates the
     * remainder of the paint to the ui.
     *
     * @param g the Graphics context in which to paint
     * @see JComponent#paintComponent
     * @see ComponentUI
     */
    @Override
    protected void paintComponent(Graphics g) {
        // The painter is looked up from UIDefaults on first paint and cached on the pane. If the
        // lookup yields null, only the plain panel painting happens, and the lookup is retried on
        // the next paint.
        if (PivotTablePane.access$100(pivotPane) == null) {
            PivotTablePane.access$102(pivotPane, (ThemePainter) UIDefaultsLookup.get("Theme.painter"));
        }
        if (PivotTablePane.access$100(pivotPane) != null) {
            PivotTablePane.access$100(pivotPane).paintContentBackground(this, g, new Rectangle(0, 0, getWidth(), getHeight()), 0, 0);
        }
        super.paintComponent(g);
    }
}
