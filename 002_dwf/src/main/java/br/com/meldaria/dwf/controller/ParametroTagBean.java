package br.com.meldaria.dwf.controller;

import java.io.Serializable;

/**
 * One report parameter shown on the parameter screen (ParametrosTag): field id, label and data type.
 */
public class ParametroTagBean implements Serializable {

	private String id;

	private String label;

	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
