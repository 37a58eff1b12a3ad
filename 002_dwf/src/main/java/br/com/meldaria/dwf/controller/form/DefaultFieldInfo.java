/*
 * Shared formatting defaults for fields: a currency mask, column widths per data type, and a
 * maximum width.
 */
package br.com.meldaria.dwf.controller.form;

import java.io.Serializable;

public interface DefaultFieldInfo extends Serializable
{
    String CURRENCY_MASK = "###,###,##0.00";
    int FLOAT_COLUMN_SIZE = 12;
    int DATE_COLUMN_SIZE = 11;
    int DATETIME_COLUMN_SIZE = 17;
    int TIME_COLUMN_SIZE = 5;
    int MAX_COLUMN_SIZE = 80;
}
