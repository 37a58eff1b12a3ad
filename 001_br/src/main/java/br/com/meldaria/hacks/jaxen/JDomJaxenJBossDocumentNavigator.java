package br.com.meldaria.hacks.jaxen;

import org.jaxen.jdom.DocumentNavigator;

/**
 * Jaxen navigator over JDOM documents, given to BaseXPath by DynamicLog; jaxen's own JDOM navigator.
 */
public class JDomJaxenJBossDocumentNavigator extends DocumentNavigator {
}
