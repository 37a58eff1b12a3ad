/*
 * Concrete response whose constructor starts with empty error, alert and info lists and an empty
 * data map.
 */
package br.com.meldaria.dwf.controller.command;

import java.util.ArrayList;
import java.util.HashMap;

public class CommandResponseImpl extends AbstractCommandResponse {
	public CommandResponseImpl(){
		errors = new ArrayList();
		alerts = new ArrayList();
		infos = new ArrayList();
		data = new HashMap();
	}
}
