/*
 * Contract for code that builds a parameter map from an HTTP session; NOME_PROPRIEDADE_CONTROLE
 * and SUBTITULO are fixed strings shared with callers.
 */
package br.com.meldaria.dwf.controller;

import java.util.Map;

import javax.servlet.http.HttpSession;

public interface PrintResolver {

	public static final String NOME_PROPRIEDADE_CONTROLE = "printResolver";

	public static final String SUBTITULO = "SUBTITULO_TELA";

	public Map getParameters(HttpSession session) throws Exception;

}
