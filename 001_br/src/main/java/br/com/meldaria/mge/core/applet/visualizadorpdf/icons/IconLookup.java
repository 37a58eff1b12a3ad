/*
 * Loads an image resource found relative to this class as a Swing icon, and can shrink it to a 16
 * by 16 pixel copy.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf.icons;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconLookup
{
    public static Icon getIcon(String iconFile)
    {
        // A relative name is resolved against this class's package.
        URL iconImageURL = IconLookup.class.getResource(iconFile);
        return new ImageIcon(iconImageURL);
    }
    
    public static Icon getSmallIcon(String iconFile)
    {
        // The cast holds because getIcon always returns an ImageIcon.
        ImageIcon icon = (ImageIcon)getIcon(iconFile);
        Image image = icon.getImage();
        Image newimg = image.getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH);
        return new ImageIcon(newimg);
    }
}
