/*
 * Marker interface with no methods; implementing it only adds Serializable.
 */
package br.com.meldaria.dwf.controller;

import java.io.Serializable;

public interface ViewDispatcher extends Serializable {

}
