/*
 * Runs on behalf of a pivot pane to bring its user interface up to date after one pivot value
 * provider event, choosing the work by the event's integer type, 0 through 8. Types 0, 1 and 4
 * save the current selection, and types 2, 5, 6 and 7 load it back after the headers are rebuilt.
 * The pane fields Z and Y hold captured row header and column header widths. Type 4 fills them,
 * and types 5, 6 and 7 reapply them and then set them to null, so type 4 has to run before a
 * rebuild for widths to carry over. Type 8 gives distinct titles to data fields that share a model
 * index.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.TableUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Innner class for update UI.
 */
class PivotTablePane$18 implements Runnable {

    /**
     * Event that drives run: getType picks the case, and getObject and getSource narrow what is
     * done inside some cases.
     */
    final PivotValueProviderEvent event;

    /**
     * Pane that every case reads and updates; all work is done through its methods and fields.
     */
    final PivotTablePane pivotPane;

    PivotTablePane$18(PivotTablePane pivotTablePane, PivotValueProviderEvent event) {
        pivotPane = pivotTablePane;
        this.event = event;
    }

    @Override
    public void run() {
        switch (event.getType()) {
            case 0:
            case 1:
                // The saved selection is handed to access$402, and later cases pass access$400's
                // result to loadSelection, so a save here pairs with the load that follows a
                // rebuild.
                PivotTablePane.access$402(pivotPane, pivotPane.saveSelection());

                pivotPane.N();

                break;
            case 2:
                Object object = event.getObject();
                // A null object resets every field area: all five areas are emptied, and then B,
                // w, z, x and A are called.
                if (object == null) {
                    pivotPane._filterFieldsArea.removeAll();
                    pivotPane._rowFieldsArea.removeAll();
                    pivotPane._columnFieldsArea.removeAll();
                    pivotPane._dataFieldsArea.removeAll();
                    pivotPane._unassignedFieldsArea.removeAll();

                    pivotPane.B();
                    pivotPane.w();
                    pivotPane.z();
                    pivotPane.x();
                    pivotPane.A();
                }
                else if (pivotPane.getPivotDataModel() instanceof PivotDataModel) {
                    ((PivotDataModel) pivotPane.getPivotDataModel()).setOriginalDataUpdate(event.getObject());
                }

                // Hidden values, columns and rows are dropped when the model is in
                // high-performance mode or when P returns true.
                if (pivotPane.getPivotDataModel().isHighPerformanceMode() || pivotPane.P()) {
                    pivotPane.getPivotDataModel().clearHiddenValues();
                    pivotPane.getPivotDataModel().clearHiddenColumns();
                    pivotPane.getPivotDataModel().clearHiddenRows();
                }

                pivotPane.O();

                pivotPane.bothHeadersUpdated();

                // The original-data update set above stays on the model only across O and
                // bothHeadersUpdated; it is put back to null here.
                if (pivotPane.getPivotDataModel() instanceof PivotDataModel) {
                    ((PivotDataModel) pivotPane.getPivotDataModel()).setOriginalDataUpdate(null);
                }

                // Loads the selection last saved by a type 0, 1 or 4 event and scrolls to it if
                // the pane is set to do so.
                pivotPane.loadSelection(PivotTablePane.access$400(pivotPane), pivotPane.isScrollSelectionToVisible());

                pivotPane.hideRowHeaderTableColumns();
                pivotPane.revalidate();
                pivotPane.repaint();

                break;
            case 3:
                pivotPane.O();

                // Each of the three tables is null-checked before invalidate and repaint, since
                // any of them may not exist yet.
                if (pivotPane.getRowHeaderTable() != null) {
                    pivotPane.getRowHeaderTable().invalidate();
                    pivotPane.getRowHeaderTable().repaint();
                }

                if (pivotPane.getColumnHeaderTable() != null) {
                    pivotPane.getColumnHeaderTable().invalidate();
                    pivotPane.getColumnHeaderTable().repaint();
                }

                if (pivotPane.getDataTable() != null) {
                    pivotPane.getDataTable().invalidate();
                    pivotPane.getDataTable().repaint();
                }
                break;
            case 4:
                PivotTablePane.access$402(pivotPane, pivotPane.saveSelection());

                // remember the current column widths of the header tables
                if (pivotPane.M()) {
                    // If a header table model raised the event, only that header's widths are
                    // captured, Z for the row header and Y for the column header; any other source
                    // captures both.
                    if (event.getSource() instanceof HeaderTableModel) {
                        if (((HeaderTableModel) event.getSource()).isRowHeader()) {
                            pivotPane.Z = PivotTablePane.getTableColumnWidth((HeaderTable) pivotPane.getRowHeaderTable());
                        }
                        else {
                            pivotPane.Y = PivotTablePane.getTableColumnWidth((HeaderTable) pivotPane.getColumnHeaderTable());
                        }
                    }
                    else {
                        pivotPane.Z = PivotTablePane.getTableColumnWidth((HeaderTable) pivotPane.getRowHeaderTable());
                        pivotPane.Y = PivotTablePane.getTableColumnWidth((HeaderTable) pivotPane.getColumnHeaderTable());
                    }
                }
                break;
            case 5:
                object = event.getObject();
                // Only a null object triggers the row header rebuild; a non-null object leaves the
                // pane untouched.
                if (object == null) {
                    pivotPane.rowHeaderUpdated();
                    pivotPane.loadSelection(PivotTablePane.access$400(pivotPane), pivotPane.isScrollSelectionToVisible());
                    pivotPane.hideRowHeaderTableColumns();

                    // Synchronize row header columns and data columns here
                    if (pivotPane.M()) {
                        // Z is non-null only if a type 4 event captured widths while M was true;
                        // after they are reapplied, hideRowHeaderTableColumns runs again.
                        if (pivotPane.Z != null) {
                            PivotTablePane.setTableColumnWidth((HeaderTable) pivotPane.getRowHeaderTable(), pivotPane.Z);
                            pivotPane.hideRowHeaderTableColumns();
                        }
                    }
                    // Z is cleared whether or not it was applied, so captured widths serve at most
                    // one rebuild.
                    pivotPane.Z = null;

                }
                break;
            case 6:
                object = event.getObject();
                if (object == null) {
                    pivotPane.columnHeaderUpdated();
                    pivotPane.loadSelection(PivotTablePane.access$400(pivotPane), pivotPane.isScrollSelectionToVisible());

                    // Synchronize column header rows and data rows here
                    if (pivotPane.M()) {
                        if (pivotPane.Y != null) {
                            PivotTablePane.setTableColumnWidth((HeaderTable) pivotPane.getColumnHeaderTable(), pivotPane.Y);
                            // Unless K returns true, the data table's column widths are made to
                            // match the freshly restored column header widths at once.
                            if (!pivotPane.K()) {
                                TableUtils.synchronizeTableColumnWidthNow(pivotPane._columnHeaderTable, pivotPane._dataTable);
                            }
                        }
                        pivotPane.Y = null;
                    }
                    else {
                        pivotPane.Y = null;
                    }

                }
                break;
            case 7:
                // Covers types 5 and 6 in one pass: both headers are rebuilt once, and then the
                // saved row widths and column widths are each applied and cleared.
                pivotPane.bothHeadersUpdated();
                pivotPane.loadSelection(PivotTablePane.access$400(pivotPane), pivotPane.isScrollSelectionToVisible());

                // Synchronize row header columns and data columns here
                if (pivotPane.M()) {
                    if (pivotPane.Z != null) {
                        PivotTablePane.setTableColumnWidth((HeaderTable) pivotPane.getRowHeaderTable(), pivotPane.Z);
                    }
                    pivotPane.Z = null;

                    pivotPane.hideRowHeaderTableColumns();
                }
                else {
                    pivotPane.Z = null;

                    pivotPane.hideRowHeaderTableColumns();
                }

                // Synchronize column header rows and data rows here
                if (pivotPane.M()) {
                    if (pivotPane.Y != null) {
                        PivotTablePane.setTableColumnWidth((HeaderTable) pivotPane.getColumnHeaderTable(), pivotPane.Y);
                        if (!pivotPane.K()) {
                            TableUtils.synchronizeTableColumnWidthNow(pivotPane._columnHeaderTable, pivotPane._dataTable);
                        }
                    }
                    pivotPane.Y = null;
                }
                else {
                    pivotPane.Y = null;
                }
                break;
            case 8:
                // Example: model indices [3, 5, 3]. At i=0, index 3 is found again at j=2, so
                // fields 2 and 0 get duplicate titles and 3 is marked fixed. At i=1 there is no
                // match. At i=2, index 3 is already fixed and the field is skipped.
                PivotField[] dataFields = PivotTablePane.access$200(pivotPane).getDataFields();
                Set<Integer> titleFixed = new HashSet();
                for (int i = 0; i < dataFields.length; i++) {
                    boolean duplicated = false;
                    PivotField dataField = dataFields[i];
                    int modelIndex = dataField.getModelIndex();
                    if (!titleFixed.contains(modelIndex)) {
                        int j = i + 1;
                        while (j < dataFields.length) {
                            PivotField dataField2 = dataFields[j];
                            if (dataField2.getModelIndex() == modelIndex) {
                                duplicated = true;
                                // fix duplicate
                                dataField2.a(pivotPane.getDuplicatedTitle(dataField2));
                            }
                            j++;
                        }
                        if (duplicated) {
                            titleFixed.add(modelIndex);
                            dataField.a(pivotPane.getDuplicatedTitle(dataField));
                        }
                    }
                    else {
                        duplicated = true;
                    }
                    // Only fields with no shared model index get their title set from s(), and
                    // only when s() is non-null.
                    if (!duplicated) {
                        if (dataField.s() != null) {
                            dataField.setTitle(dataField.s());
                        }
                    }
                }
                // Comparing against the literal also handles a null event object; a flag change
                // drops the cell span caches of both headers before c(true).
                if ("layoutDataFieldsFirstFlagChanged".equals(event.getObject())) {
                    ((HeaderTable) pivotPane.getRowHeaderTable()).invalidateCellSpanCache();
                    ((HeaderTable) pivotPane.getColumnHeaderTable()).invalidateCellSpanCache();
                    pivotPane.c(true);
                }
                pivotPane.invalidate();
                pivotPane.repaint();
                break;
        }
    }
}
