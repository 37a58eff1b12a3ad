/*
 * Filter-screen tag rendered by a FilterScreenWidget. It exposes the screen's button captions,
 * description, field name and styling as attributes, with Portuguese defaults.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.FilterScreenWidget;

public class FilterScreenTag extends AbstractTag {

	private String description;
	private String labelAvaliableFilters;
	private String labelBtnCancel;
	private String labelBtnDelete;
	private String labelBtnDisactivate = "Desativar";
	private String labelBtnNew;
	private String labelBtnSave;
	private String labelBtnSaveAndApply;
	private String name;
	/**
	 * style and styleClass have no default and stay null unless the JSP sets them.
	 */
	private String style;
	private String styleClass;

	/**
	 * Sets defaults for the captions not initialized at their declaration; the input name defaults
	 * to descriptionFilter.
	 */
	public FilterScreenTag() {
		labelBtnDelete = "Deletar";
		labelBtnNew = "Novo";
		labelBtnCancel = "Cancelar";
		labelBtnSave = "Salvar";
		labelBtnSaveAndApply = "Salvar e Aplicar";
		description = "Descrição do Filtro";
		name = "descriptionFilter";
		labelAvaliableFilters = "Filtros Disponíveis";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setLabelAvaliableFilters(String labelAvaliableFilters) {
		this.labelAvaliableFilters = labelAvaliableFilters;
	}

	public String getLabelAvaliableFilters() {
		return labelAvaliableFilters;
	}

	/**
	 * The labelBtnApply attribute is stored in the labelBtnSaveAndApply field, whose default is
	 * Salvar e Aplicar; both accessors of this pair use that field.
	 */
	public void setLabelBtnApply(String labelBtnApply) {
		labelBtnSaveAndApply = labelBtnApply;
	}

	public String getLabelBtnApply() {
		return labelBtnSaveAndApply;
	}

	public void setLabelBtnCancel(String labelBtnCancel) {
		this.labelBtnCancel = labelBtnCancel;
	}

	public String getLabelBtnCancel() {
		return labelBtnCancel;
	}

	public void setLabelBtnDelete(String labelBtnDelete) {
		this.labelBtnDelete = labelBtnDelete;
	}

	public String getLabelBtnDelete() {
		return labelBtnDelete;
	}

	public void setLabelBtnDisactivate(String labelBtnDisactivate) {
		this.labelBtnDisactivate = labelBtnDisactivate;
	}

	public String getLabelBtnDisactivate() {
		return labelBtnDisactivate;
	}

	public void setLabelBtnNew(String labelBtnNew) {
		this.labelBtnNew = labelBtnNew;
	}

	public String getLabelBtnNew() {
		return labelBtnNew;
	}

	/**
	 * The labelBtnSaveAndApply attribute is stored in the labelBtnSave field, whose default is
	 * Salvar, so getLabelBtnSaveAndApply returns that field's value.
	 */
	public void setLabelBtnSaveAndApply(String labelBtnSaveAndApply) {
		labelBtnSave = labelBtnSaveAndApply;
	}

	public String getLabelBtnSaveAndApply() {
		return labelBtnSave;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public String getStyleClass() {
		return styleClass;
	}

	protected AbstractWidget getDefaultWidGet() {
		return new FilterScreenWidget();
	}

}
