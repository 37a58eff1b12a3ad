package br.com.meldaria.dwf.view.applets.util;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppletUtil {
    /**
     * getElementsByTagName searches all descendants in document order. Returns the first match, or
     * null when none exists.
     */
    public static Element getElement(Element elem, String elemName) {
  
      Element elemRet = null;
  
      NodeList nodeQuery = elem.getElementsByTagName(elemName);
      for (int i = 0; i < nodeQuery.getLength(); i++) {
        if (nodeQuery.item(i) instanceof Element) {
          elemRet = (Element) nodeQuery.item(i);
          break;
        }
      }
      return elemRet;
    }
  
    /**
     * Recursively sets the background and makes opaque every JComponent below c. c itself is not
     * changed.
     */
    public static void setColorComponentsInContainer(Container c, Color color) {
      Component cc;
      Component[] comps = c.getComponents();
      for (int i = 0; i < comps.length; i++) {
        cc = comps[i];
        if (cc instanceof JComponent) {
          ((JComponent)cc).setBackground(color);
          ((JComponent)cc).setOpaque(true);
        }
        // A JComponent is also a Container, so Swing children are recursed into as well.
        if (cc instanceof Container)
          setColorComponentsInContainer((Container)cc, color);
      }
    }
  
    /**
     * Em lugar de JSObject.getWindow(applet), que saiu do JDK 17 com o plug-in do navegador: sem
     * página hospedeira não há janela JavaScript, e a chamada falha como falhava sem o plug-in.
     */
    public static JSObject getWindow(Applet applet) {
      throw new JSException("Sem página do navegador: a ponte JavaScript das applets não existe neste Java");
    }

  }
