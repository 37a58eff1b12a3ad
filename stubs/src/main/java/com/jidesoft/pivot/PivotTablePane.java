// Stands in for com.jidesoft.pivot.PivotTablePane of the commercial JIDE Pivot Grid (not served anywhere).
package com.jidesoft.pivot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a PivotDataModel: the row header (row field values), the column header (column field
 * values and data field names) and the data table scroll together; the field chooser places each
 * field in an area and sets the values its filter hides.
 */
public class PivotTablePane extends JPanel {
	private static final String[] AREAS = { "", "Linha", "Coluna", "Filtro", "Dados" };
	private static final int[] AREA_TYPES = { PivotField.AREA_NONE, PivotField.AREA_ROW, PivotField.AREA_COLUMN, PivotField.AREA_FILTER, PivotField.AREA_DATA };

	private final PivotDataModel model;
	private final JTable dataTable;
	private final JTable rowHeaderTable;
	private final JTable columnHeaderTable;
	private final JPanel chooserPanel = new JPanel(new GridBagLayout());
	private final JScrollPane fieldChooser = new JScrollPane(chooserPanel);
	private boolean fieldChooserVisible = true;
	private boolean considerRowFieldWidth;

	public PivotTablePane(PivotDataModel model) {
		super(new BorderLayout());
		this.model = model;
		// registered before the tables, so it runs after they rebuilt their columns
		model.getDataTableModel().addTableModelListener(e -> headersUpdated());
		dataTable = new JTable(model.getDataTableModel()) {
			@Override
			protected void configureEnclosingScrollPane() {
				// the column header table stands in the table header
			}

			@Override
			protected void unconfigureEnclosingScrollPane() {
			}
		};
		rowHeaderTable = new JTable(new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return model.getDataTableModel().getRowCount();
			}

			@Override
			public int getColumnCount() {
				return model.getShownRowFields().length;
			}

			@Override
			public String getColumnName(int column) {
				return model.getShownRowFields()[column].getName();
			}

			@Override
			public Object getValueAt(int row, int column) {
				return model.getRowHeaderText(row, column);
			}
		});
		columnHeaderTable = new JTable(new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return model.getColumnHeaderRowCount();
			}

			@Override
			public int getColumnCount() {
				return model.getDataTableModel().getColumnCount();
			}

			@Override
			public Object getValueAt(int row, int column) {
				return model.getColumnHeaderText(row, column);
			}
		});
		CellRenderer renderer = new CellRenderer();
		for (JTable table : new JTable[] { dataTable, rowHeaderTable, columnHeaderTable }) {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.setDefaultRenderer(Object.class, renderer);
		}
		JScrollPane scroll = new JScrollPane(dataTable);
		scroll.setRowHeaderView(rowHeaderTable);
		scroll.setColumnHeaderView(columnHeaderTable);
		JPanel corner = new JPanel(new BorderLayout());
		corner.add(rowHeaderTable.getTableHeader(), BorderLayout.SOUTH);
		scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, corner);
		add(scroll, BorderLayout.CENTER);
		add(fieldChooser, BorderLayout.WEST);
		headersUpdated();
		updateChooser();
	}

	public PivotDataModel getPivotDataModel() {
		return model;
	}

	public JTable getDataTable() {
		return dataTable;
	}

	public JTable getRowHeaderTable() {
		return rowHeaderTable;
	}

	public JTable getColumnHeaderTable() {
		return columnHeaderTable;
	}

	public Container getFieldChooser() {
		return fieldChooser;
	}

	public boolean isFieldChooserVisible() {
		return fieldChooserVisible;
	}

	public void setFieldChooserVisible(boolean fieldChooserVisible) {
		this.fieldChooserVisible = fieldChooserVisible;
		fieldChooser.setVisible(fieldChooserVisible);
	}

	/** Whether row header columns widen to their widest value. */
	public void setConsiderRowFieldWidth(boolean considerRowFieldWidth) {
		this.considerRowFieldWidth = considerRowFieldWidth;
		headersUpdated();
	}

	/** Shows changed field settings: calculates again if they changed since the last calculate. */
	public void fieldsUpdated() {
		if (model.stale) {
			model.calculate();
		}
		updateChooser();
	}

	private void headersUpdated() {
		((AbstractTableModel) rowHeaderTable.getModel()).fireTableStructureChanged();
		((AbstractTableModel) columnHeaderTable.getModel()).fireTableStructureChanged();
		PivotField[] rowFields = model.getShownRowFields();
		for (int c = 0; c < rowFields.length; c++) {
			int width = Math.max(rowFields[c].getPreferredWidth(), textWidth(rowFields[c].getName()));
			if (considerRowFieldWidth) {
				width = Math.max(width, widest(rowHeaderTable, c));
			}
			setWidth(rowHeaderTable, c, width);
		}
		for (int c = 0; c < dataTable.getColumnCount(); c++) {
			PivotField field = model.getDataField(c);
			int width = Math.max(field == null || field.getPreferredWidth() == 0 ? 75 : field.getPreferredWidth(), widest(columnHeaderTable, c));
			setWidth(dataTable, c, width);
			setWidth(columnHeaderTable, c, width);
		}
		rowHeaderTable.setPreferredScrollableViewportSize(rowHeaderTable.getPreferredSize());
		columnHeaderTable.setPreferredScrollableViewportSize(columnHeaderTable.getPreferredSize());
		revalidate();
		repaint();
	}

	private static void setWidth(JTable table, int column, int width) {
		table.getColumnModel().getColumn(column).setPreferredWidth(width);
		table.getColumnModel().getColumn(column).setWidth(width);
	}

	private int textWidth(String text) {
		// measured in bold, the font of totals
		return getFontMetrics(rowHeaderTable.getFont().deriveFont(Font.BOLD)).stringWidth(text) + 12;
	}

	private int widest(JTable table, int column) {
		int width = 0;
		for (int r = 0; r < table.getRowCount(); r++) {
			width = Math.max(width, textWidth(String.valueOf(table.getValueAt(r, column))));
		}
		return width;
	}

	private void updateChooser() {
		chooserPanel.removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(1, 2, 1, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		for (PivotField field : model.getFields()) {
			c.gridy++;
			JLabel label = new JLabel(field.getName());
			label.setToolTipText(field.getDescription());
			JComboBox<String> area = new JComboBox<String>(AREAS);
			for (int i = 0; i < AREA_TYPES.length; i++) {
				if (AREA_TYPES[i] == field.getAreaType()) {
					area.setSelectedIndex(i);
				}
			}
			area.addActionListener(e -> {
				field.setAreaType(AREA_TYPES[area.getSelectedIndex()]);
				fieldsUpdated();
			});
			JButton filter = new JButton(field.hiddenValues.isEmpty() ? "Filtro" : "Filtro *");
			filter.setMargin(new Insets(0, 2, 0, 2));
			filter.addActionListener(e -> editFilter(field));
			c.weightx = 1;
			chooserPanel.add(label, c);
			c.weightx = 0;
			chooserPanel.add(area, c);
			chooserPanel.add(filter, c);
		}
		c.gridy++;
		c.weighty = 1;
		chooserPanel.add(new JPanel(), c);
		chooserPanel.revalidate();
		chooserPanel.repaint();
	}

	/** Lets the user pick the values of a field that stay; the others are hidden. */
	private void editFilter(PivotField field) {
		TreeSet<Object> distinct = new TreeSet<Object>(PivotDataModel::compareValues);
		for (int r = 0; r < model.getSource().getRowCount(); r++) {
			distinct.add(model.getSource().getValueAt(r, field.modelIndex));
		}
		Object[] values = distinct.toArray();
		JList<Object> list = new JList<Object>(values);
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				return super.getListCellRendererComponent(l, field.format(value), index, selected, focus);
			}
		});
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < values.length; i++) {
			if (!field.hiddenValues.contains(String.valueOf(values[i]))) {
				shown.add(i);
			}
		}
		list.setSelectedIndices(shown.stream().mapToInt(Integer::intValue).toArray());
		JScrollPane listScroll = new JScrollPane(list);
		listScroll.setPreferredSize(new Dimension(250, 300));
		if (JOptionPane.showConfirmDialog(this, listScroll, field.getName(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			List<String> hidden = new ArrayList<String>();
			for (int i = 0; i < values.length; i++) {
				if (!list.isSelectedIndex(i)) {
					hidden.add(String.valueOf(values[i]));
				}
			}
			field.setHiddenValues(hidden);
			fieldsUpdated();
		}
	}

	/** Data cells through their data field's converter, right-aligned; totals in bold. */
	private class CellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
			boolean total;
			if (table == dataTable) {
				PivotField field = model.getDataField(column);
				value = field == null ? "" : field.format(value);
				total = model.isTotalRow(row) || model.isTotalColumn(column);
			} else {
				total = table == rowHeaderTable ? model.isTotalRow(row) : model.isTotalColumn(column);
			}
			super.getTableCellRendererComponent(table, value, selected, focus, row, column);
			setHorizontalAlignment(table == dataTable ? SwingConstants.RIGHT : SwingConstants.LEFT);
			if (total) {
				setFont(getFont().deriveFont(Font.BOLD));
			}
			return this;
		}
	}
}
