// Stands in for com.jidesoft.pivot.PivotField of the commercial JIDE Pivot Grid (not served anywhere).
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * One column of the pivot's source: the area it is placed in, how its values are summarised
 * (in data cells, subtotals and grand totals) and the values hidden by its filter.
 */
public class PivotField {
	public static final int AREA_NONE = -1;
	public static final int AREA_ROW = 0;
	public static final int AREA_COLUMN = 1;
	public static final int AREA_FILTER = 2;
	public static final int AREA_DATA = 3;

	public static final int SUMMARY_CUSTOM = -1;
	public static final int SUMMARY_SUM = 0;
	public static final int SUMMARY_MAX = 1;
	public static final int SUMMARY_MIN = 2;
	public static final int SUMMARY_MEAN = 3;
	public static final int SUMMARY_COUNT = 6;

	private final PivotDataModel model;
	private final String name;
	int modelIndex;
	private int areaType = AREA_NONE;
	int areaIndex;
	private int preferredWidth;
	private ConverterContext converterContext;
	private String description;
	private int summaryType;
	private int subtotalType;
	private int grandTotalSummaryType;
	private Summary customSummary;
	/** String.valueOf of the values the filter hides. */
	final Set<String> hiddenValues = new HashSet<String>();

	PivotField(PivotDataModel model, String name, int modelIndex) {
		this.model = model;
		this.name = name;
		this.modelIndex = modelIndex;
		summaryType = Number.class.isAssignableFrom(getType()) ? SUMMARY_SUM : SUMMARY_COUNT;
		subtotalType = summaryType;
		grandTotalSummaryType = summaryType;
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return model.getSource().getColumnClass(modelIndex);
	}

	public int getAreaType() {
		return areaType;
	}

	/** Places the field last in the given area; pane.fieldsUpdated() shows the change. */
	public void setAreaType(int areaType) {
		this.areaType = areaType;
		areaIndex = model.nextAreaIndex++;
		model.stale = true;
	}

	public int getPreferredWidth() {
		return preferredWidth;
	}

	public void setPreferredWidth(int preferredWidth) {
		this.preferredWidth = preferredWidth;
	}

	public ConverterContext getConverterContext() {
		return converterContext != null ? converterContext : model.getDefaultConverterContext(modelIndex);
	}

	public void setConverterContext(ConverterContext converterContext) {
		this.converterContext = converterContext;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSummaryType(int summaryType) {
		this.summaryType = summaryType;
		model.stale = true;
	}

	public void setSubtotalType(int subtotalType) {
		this.subtotalType = subtotalType;
		model.stale = true;
	}

	public void setGrandTotalSummaryType(int grandTotalSummaryType) {
		this.grandTotalSummaryType = grandTotalSummaryType;
		model.stale = true;
	}

	public void setCustomSummary(Summary customSummary) {
		this.customSummary = customSummary;
		model.stale = true;
	}

	void setHiddenValues(Collection<String> values) {
		hiddenValues.clear();
		hiddenValues.addAll(values);
		model.stale = true;
	}

	/** The summary of values: level 0 for a plain cell, 1 for a subtotal, 2 for a grand total. */
	Object summarize(Object[] values, int level) {
		int type = level == 0 ? summaryType : level == 1 ? subtotalType : grandTotalSummaryType;
		if (type == SUMMARY_CUSTOM) {
			return customSummary == null ? null : customSummary.getResult(values);
		}
		int count = 0;
		double sum = 0;
		Object best = null;
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			count++;
			if (value instanceof Number) {
				sum += ((Number) value).doubleValue();
			}
			if (best == null || (type == SUMMARY_MAX) == (PivotDataModel.compareValues(value, best) > 0)) {
				best = value;
			}
		}
		switch (type) {
		case SUMMARY_COUNT:
			return count;
		case SUMMARY_MEAN:
			return count == 0 ? null : sum / count;
		case SUMMARY_MAX:
		case SUMMARY_MIN:
			return best;
		default:
			if (count == 0) {
				return null;
			}
			Class<?> fieldType = getType();
			return fieldType == Integer.class ? Integer.valueOf((int) sum) : fieldType == Long.class ? Long.valueOf((long) sum) : Double.valueOf(sum);
		}
	}

	/** A value of this field as text, through its converter context. */
	public String format(Object value) {
		Class<?> type = getType().isInstance(value) ? getType() : value == null ? null : value.getClass();
		return value == null ? "" : ObjectConverterManager.toString(value, type, getConverterContext());
	}
}
