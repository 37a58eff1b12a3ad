/*
 * Uses each row's DynamicVO primary key as its row ID; a row of any other type fails the cast.
 */
package br.com.meldaria.dwf.controller.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.mbean.RowIDBuilder;

public class DynamicVORowIdBuilder implements RowIDBuilder {

	public Object build(Object row) {
		return (((DynamicVO)row).getPrimaryKey());
	}

}
