/*
 * Sets a pivot field to use a custom summary that counts distinct values, and applies it to the
 * field's cells, subtotals and grand totals. The count is computed afresh from the values array on
 * each getResult call.
 */
package br.com.meldaria.dwf.view.applets.cube;

import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.Summary;

import java.util.HashMap;
import java.util.Map;

public class DistinctCountPropertyProcessor implements FieldPropertyProcessor {
	public static final String PROPERTY_NAME = "distinctCount";

	@Override
	public void process(final PivotField field, final Object value) {
		field.setSummaryType(PivotField.SUMMARY_CUSTOM);
		field.setCustomSummary(new Summary() {

			@Override
			public String getName() {
				return DistinctCountPropertyProcessor.this.getName();
			}

			@Override
			public Object getResult(final Object[] values) {
				// Used as a set: only the keys matter. Every element is cast to Long, and null
				// counts as one value of its own. For example, [1, 2, 1, null] gives 3.
				final Map<Long, Object> seenValues = new HashMap<>();
				long count = 0;
				for (int i = 0; i < values.length; i++) {
					final Long fieldValue = (Long) values[i];
					if (!seenValues.containsKey(fieldValue)) {
						count++;
						seenValues.put(fieldValue, null);
					}
				}

				// Returned boxed as a Long.
				return count;
			}
		});
		field.setSubtotalType(PivotField.SUMMARY_CUSTOM);
		field.setGrandTotalSummaryType(PivotField.SUMMARY_CUSTOM);

	}

	@Override
	public String getName() {
		return PROPERTY_NAME;
	}
}
