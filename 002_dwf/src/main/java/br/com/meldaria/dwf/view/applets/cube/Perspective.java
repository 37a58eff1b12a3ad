/*
 * Holds a named pivot-table layout as three lists of field names, one each for the row, column and
 * data areas, plus a display label and flags. apply looks up each listed name in the
 * PivotDataModel and moves that field to the matching area, then clears viewChanged. The lists are
 * filled through the add methods or through the collections the getters return, since the getters
 * hand out the live lists.
 */
package br.com.meldaria.dwf.view.applets.cube;

import com.jidesoft.pivot.PivotDataModel;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;

import java.util.ArrayList;
import java.util.Collection;

public class Perspective {
	private String name;
	private String display;
	private boolean autoSave;
	private boolean isDefault;
	private boolean viewChanged;
	/**
	 * rowFields and dataFields are created here and colFields in the constructor, so all three
	 * start empty rather than null.
	 */
	private Collection<String> rowFields = new ArrayList<String>();
	private Collection<String> colFields;
	private Collection<String> dataFields = new ArrayList<String>();

	public Perspective() {
		colFields = new ArrayList<String>();
	}

	public void addColFields(String col) {
		colFields.add(col);
	}

	public void addDataFields(String data) {
		dataFields.add(data);
	}

	public void addRowFields(String row) {
		rowFields.add(row);
	}

	/**
	 * Areas are assigned in this order: data, then row, then column. A name listed in more than
	 * one collection ends in the last of these, so a name in both rowFields and colFields becomes
	 * a column field. Names the model does not know are skipped without error.
	 */
	public void apply(PivotTablePane tablePane, PivotDataModel dataModel) throws Exception {
		// area types: 3 = data, 0 = row, 1 = column
		if (dataFields != null && !dataFields.isEmpty()) {
			for (String fieldName : dataFields) {
				PivotField field = dataModel.getField(fieldName);
				if (field != null) {
					field.setAreaType(PivotField.AREA_DATA);
				}
			}
		}
		if (rowFields != null && !rowFields.isEmpty()) {
			for (String fieldName : rowFields) {
				PivotField field = dataModel.getField(fieldName);
				if (field != null) {
					field.setAreaType(PivotField.AREA_ROW);
				}
			}
		}
		if (colFields != null && !colFields.isEmpty()) {
			for (String fieldName : colFields) {
				PivotField field = dataModel.getField(fieldName);
				if (field != null) {
					field.setAreaType(PivotField.AREA_COLUMN);
				}
			}
		}

		viewChanged = false;
	}

	public Collection<String> getColFields() {
		return colFields;
	}

	public Collection<String> getDataFields() {
		return dataFields;
	}

	public String getDisplay() {
		return display;
	}

	public String getName() {
		return name;
	}

	public Collection<String> getRowFields() {
		return rowFields;
	}

	public boolean isAutoSave() {
		return autoSave;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public boolean isViewChanged() {
		return viewChanged;
	}

	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setViewChanged(boolean viewChanged) {
		this.viewChanged = viewChanged;
	}

	@Override
	public String toString() {
		return display;
	}

}
