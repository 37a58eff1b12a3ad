package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Chama uma procedure do banco. Os parâmetros de banco vão para a tabela EXECPARAMS sob o id desta
 * execução, de onde a procedure os lê; os de entrada e saída são passados na chamada, na ordem em que
 * foram adicionados.
 */
public class ProcedureCaller {

	private String procedure;
	private String executionID = UIDGenerator.getNextID();
	private List<Object> entradas = new ArrayList<Object>();
	private List<Object[]> saidas = new ArrayList<Object[]>();
	private CallableStatement cstm;

	public ProcedureCaller(String procedure) {
		this.procedure = procedure;
	}

	public String getExecutionID() {
		return executionID;
	}

	public void addDBInputParameter(Connection connection, String type, String name, Object value) throws Exception {
		PreparedStatement pstm = connection.prepareStatement("INSERT INTO EXECPARAMS (IDSESSAO, SEQUENCIA, NOME, TEXTO, NUMDEC, DTA) VALUES (?, 0, ?, ?, ?, ?)");
		try {
			pstm.setString(1, executionID);
			pstm.setString(2, name);
			pstm.setString(3, value instanceof BigDecimal || value instanceof Timestamp || value == null ? null : value.toString());
			pstm.setBigDecimal(4, value instanceof BigDecimal ? (BigDecimal) value : null);
			pstm.setTimestamp(5, value instanceof Timestamp ? (Timestamp) value : null);
			pstm.executeUpdate();
		} finally {
			pstm.close();
		}
	}

	public void addInputParameter(Object value) {
		entradas.add(value);
	}

	public void addOutputParameter(int sqlType, String name) {
		saidas.add(new Object[] { sqlType, name });
	}

	public void execute(Connection connection) throws Exception {
		StringBuilder sql = new StringBuilder("{call ").append(procedure).append("(");
		for (int i = 0; i < entradas.size() + saidas.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		cstm = connection.prepareCall(sql.append(")}").toString());
		try {
			int i = 1;
			for (Object entrada : entradas) {
				cstm.setObject(i++, entrada);
			}
			for (Object[] saida : saidas) {
				cstm.registerOutParameter(i++, (Integer) saida[0]);
			}
			cstm.execute();
			// the call closes with the result sets it hands out
			cstm.closeOnCompletion();
		} catch (Exception e) {
			cstm.close();
			throw e;
		}
	}

	public ResultSet resultAsResultSet(String name) throws Exception {
		for (int i = 0; i < saidas.size(); i++) {
			if (name.equals(saidas.get(i)[1])) {
				return (ResultSet) cstm.getObject(entradas.size() + i + 1);
			}
		}
		throw new IllegalArgumentException("Parâmetro de saída não registrado: " + name);
	}
}
