package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.mge.table.xml.TableElement;

import java.util.Collection;

/**
 * Permite tratar a construção das colunas do grid.
 */
public interface BuilderColumnListener {

    /**
     * Trata a coluna do grid a partir das propriedades informadas.
     * 
     * @param fieldGrid
     * @param properties
     * 
     * @throws Exception
     */
    public void buildColumn(TableElement fieldGrid, Collection properties) throws Exception;

}
