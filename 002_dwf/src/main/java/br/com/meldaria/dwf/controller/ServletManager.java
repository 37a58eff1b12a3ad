/*
 * Subclass of SnkDefaultServlet with no members, so it behaves as that servlet under this class
 * name.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.servlet.SnkDefaultServlet;

public class ServletManager  extends SnkDefaultServlet {

}
