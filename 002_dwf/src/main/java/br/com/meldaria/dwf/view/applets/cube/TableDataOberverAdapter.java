/*
 * Implements every TableDataObserver callback with an empty body, so a subclass can override only
 * the load events it cares about and the others do nothing.
 */
package br.com.meldaria.dwf.view.applets.cube;

import com.jidesoft.grid.CalculatedTableModel;

import javax.swing.table.TableModel;

public class TableDataOberverAdapter extends TableDataObserver {

  @Override
  public void afterLoadData() throws Exception {
  }

  @Override
  public void errorExecuteQuery(Exception exception) {
  }

  @Override
  public void errorLoadData(Exception exception) {
  }

  @Override
  public void loadDataFinish(TableModel tableModel, CalculatedTableModel calculatedTableModel, String groupDateType) throws Exception {
  }

  @Override
  public void loadDataInit() {
  }

  @Override
  public void loadDataFinish(TableModel tableModel, CalculatedTableModel calculatedTableModel) throws Exception {
  }

}
