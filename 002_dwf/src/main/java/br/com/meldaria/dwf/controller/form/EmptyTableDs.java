/*
 * No-op table data source: it returns no stored table definition and discards any definition
 * passed to save.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.mge.table.client.TableDataSource;

public class EmptyTableDs implements TableDataSource
{
    public String getTableDefinition(final String pName, final int pUserID) throws Exception
    { return null; }
    
    public void saveTableDefinition(final String pName, final int pUserID, final String pData) throws Exception
    { }
}
