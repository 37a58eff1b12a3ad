/*
 * Mutable holder for one command parameter: name, required flag and type stay raw strings, and a
 * converter is optional.
 */
package br.com.meldaria.dwf.controller.command;

public class ParametroBean {

	/**
	 * When null, validation converts by type; otherwise this converter's result replaces the
	 * string value.
	 */
	CommandParameterConverter converter;

	String name;

	/**
	 * Compared, trimmed, against "true"; the parser stores "false" when the attribute is absent.
	 */
	String required;

	String type;

	public ParametroBean(String name, String required, String type) {
		this.name = name;
		this.required = required;
		this.type = type;
	}

	public void setConverter(CommandParameterConverter converter) {
		this.converter = converter;
	}

	public CommandParameterConverter getConverter() {
		return converter;
	}

	public void setName(String parameterName) {
		name = parameterName;
	}

	public String getName() {
		return name;
	}

	public void setRequired(String parameterRequired) {
		required = parameterRequired;
	}

	public String getRequired() {
		return required;
	}

	public void setType(String parameterType) {
		type = parameterType;
	}

	public String getType() {
		return type;
	}
}
