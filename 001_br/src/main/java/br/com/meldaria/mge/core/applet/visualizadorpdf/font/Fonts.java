/*
 * Rebuilds a component's current font with one attribute replaced and installs it, so the other
 * two attributes carry over; FONT_SIZE is a shared size constant.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf.font;

import java.awt.Component;
import java.awt.Font;

public class Fonts
{
    
    public static final int FONT_SIZE = 14;
    
    public static void setFontSize(Component component, int fontSize)
    {
        Font actualFont = component.getFont();
        // Font name and style are copied from the current font, so only the size changes.
        component.setFont(new Font(actualFont.getName(), actualFont.getStyle(), fontSize));
    }
    
    public static void setFontStyle(Component component, int fontStyle)
    {
        Font actualFont = component.getFont();
        component.setFont(new Font(actualFont.getName(), fontStyle, actualFont.getSize()));
    }
}
