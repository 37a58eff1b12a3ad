/*
 * Declares the callbacks a table-data load reports to: load start, query or load failure with the
 * exception, and completion with the table model and calculated model. One completion overload
 * also takes a groupDateType string, and a final after-load step follows.
 */
package br.com.meldaria.dwf.view.applets.cube;

import com.jidesoft.grid.CalculatedTableModel;

import javax.swing.table.TableModel;

public abstract class TableDataObserver {
  public abstract void errorExecuteQuery(Exception e);

  public abstract void loadDataInit();

  public abstract void errorLoadData(Exception e);

  public abstract void loadDataFinish(TableModel tableModel, CalculatedTableModel calculatedTableModel, String groupDateType) throws Exception;

  public abstract void afterLoadData() throws Exception;

  public abstract void loadDataFinish(TableModel tableModel, CalculatedTableModel calculatedTableModel) throws Exception;
}
