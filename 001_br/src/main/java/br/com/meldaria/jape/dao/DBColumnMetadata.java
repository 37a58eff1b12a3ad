package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;

import java.sql.Types;

/**
 * Metadados de uma coluna da base: tipo SQL (java.sql.Types), tamanho e o tipo Jape correspondente.
 */
public class DBColumnMetadata {
	private final int sqlDataType;
	private final int columnSize;

	public DBColumnMetadata(int sqlDataType, int columnSize) {
		this.sqlDataType = sqlDataType;
		this.columnSize = columnSize;
	}

	public int getSqlDataType() {
		return sqlDataType;
	}

	public int getColumnSize() {
		return columnSize;
	}

	/**
	 * Tipo Jape da coluna: EntityField.DATA, TEXTO, NUMERO, CLOB ou BLOB.
	 */
	public int getJapeType() {
		switch (sqlDataType) {
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
				return EntityField.DATA;
			case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
			case Types.TINYINT: case Types.FLOAT: case Types.DOUBLE: case Types.REAL:
				return EntityField.NUMERO;
			case Types.CLOB: case Types.NCLOB:
				return EntityField.CLOB;
			case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
				return EntityField.BLOB;
			default:
				return EntityField.TEXTO;
		}
	}
}
