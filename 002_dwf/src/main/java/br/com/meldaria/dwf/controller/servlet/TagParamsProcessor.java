/*
 * Builds the script tag that passes launcher parameters to the page, merging default and request
 * parameters and emitting a MGE_PARAMS assignment.
 */
package br.com.meldaria.dwf.controller.servlet;

import java.util.Collection;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * 
 * TagParamsProcessor
 * Processa informações repassadas via parâmetros a partir da TAG do mge descriptor.
 * 
 **/

public class TagParamsProcessor {

	public static Element buildTag(Collection<String> requestParams) {
		// The TreeSet sorts the merged values and drops duplicates, so a request parameter equal
		// to a default appears once.
		Collection<String> params = new TreeSet<String>(MGEParamToFlexVarsProcessor.getDefaultParams());
		params.addAll(requestParams);
		
		// Returns null when the merged set is empty or processing yields null.
		if (!params.isEmpty()) {
			String value = null;

			MGEParamToFlexVarsProcessor paramProcessor = new MGEParamToFlexVarsProcessor();
			value = paramProcessor.process(params);

			if (value != null) {
				Element scriptElem = new Element("SCRIPT");
				scriptElem.setAttribute("id", "MGEParamsTag");
				scriptElem.setAttribute("type", "text/javascript");
				scriptElem.setAttribute("tag-included-by-launcher", "true");

				StringBuffer script = new StringBuffer();

				// For value x the content is: MGE_PARAMS = "x";
				script.append(" ").append("MGE_PARAMS")
				      .append(" = \"").append(value).append("\"; ");

				scriptElem.addContent(script.toString());

				return scriptElem;
			}
		}
		return null;
	}
}
