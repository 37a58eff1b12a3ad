package br.com.meldaria.dwf.view.applets.cube;

import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.Summary;

import java.util.HashMap;
import java.util.Map;

public class DistinctCountPropertyProcessor implements FieldPropertyProcessor {
	public static final String PROPERTY_NAME = "distinctCount";

	@Override
	public void process(final PivotField field, final Object value) {
		field.setSummaryType(-1);
		field.setCustomSummary(new Summary() {

			@Override
			public String getName() {
				return DistinctCountPropertyProcessor.this.getName();
			}

			@Override
			public Object getResult(final Object[] values) {
				// The map serves as a set; only its keys matter.
				final Map<Long, Object> m = new HashMap<>();
				long count = 0;
				for (int i = 0; i < values.length; i++) {
					// Every value must be a Long or null, and null counts as one distinct value.
					// Example: [5, 5, 7, null] gives 3.
					final Long numOs = (Long) values[i];
					if (!m.containsKey(numOs)) {
						count++;
						m.put(numOs, null);
					}
				}

				return count;
			}
		});
		field.setSubtotalType(-1);
		field.setGrandTotalSummaryType(-1);

	}

	@Override
	public String getName() {
		return PROPERTY_NAME;
	}
}
