package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

/**
 * Classe utilitária para simplificar o uso de SQL.
 *
 */
public class SQLUtils {

    public static final int IN_CLAUSE_MAX_PARAMS=1000; 	

    /**
     * Esta classe é não instanciável.
     *
     */
    private SQLUtils(){}

    /**
     * Constrói a cláusula IN com um grande número de parâmetros, em que 
     * {@link SQLUtils#IN_CLAUSE_MAX_PARAMS} é o valor padrão para cada cláusula IN associada em virgula.
     * 
     * Por exemplo, se <code>maxParamsPerClause</code> foi definido como 3 e <code>totalParamsPassed</code> = 10, 
     * então essa função gera a seguinte cláusula IN:
     * <pre>
     * (fff in (?,?,?) OR fff in (?,?,?) OR fff in (?,?,?) OR fff in (?))
     * </pre>
     * 
     * Note que os parenteses nesta cláusula.
     * 
     * @param fieldName nome do campo ou outra expressão para uso na cláusula IN
     * @param totalParamsPassed número total de parâmetros
     * @return a string SQL para uso de cláusulas IN encadeadas, como descrito
     * @see SQLUtils#IN_CLAUSE_MAX_PARAMS IN_MAX_PARAMS
     */
    public static String buildINClause(String fieldName, int totalParamsPassed){
        return buildINClause(fieldName, totalParamsPassed, IN_CLAUSE_MAX_PARAMS);
    }

    public static String buildINClause(String fieldName, int totalParamsPassed, int maxParamsPerClause){
    	return buildINClause(fieldName, totalParamsPassed, maxParamsPerClause, false);
    }
    	   
    /**
     * Constrói a cláusula IN com um grande número de parâmetros, na qual <code>maxParamsPerClause</code> é o valor padrão para cada cláusula IN conectada por virgula.
     * 
     * Por exemplo, se <code>maxParamsPerClause</code> foi definido como 3 e <code>totalParamsPassed</code> = 10, 
     * então essa função gera a seguinte cláusula IN:
     * <pre>
     * (fff in (?,?,?) OR fff in (?,?,?) OR fff in (?,?,?) OR fff in (?))
     * </pre>
     * 
     * Note que os parenteses nesta cláusula.
     * 
     * @param fieldName nome do campo ou outra expressão para uso na cláusula IN
     * @param totalParamsPassed número total de parâmetros
     * @param maxParamsPerClause número de parâmetros em cada IN conectado por OR
     * @param namedParams indica se são usados parâmetros nomeados no lugar de '?'
     * @return a string SQL para uso de cláusulas IN encadeadas, como descrito
     */
    public static String buildINClause(String fieldName, int totalParamsPassed, int maxParamsPerClause, boolean namedParams){
        StringBuilder clausule = new StringBuilder(4*totalParamsPassed);

        int clauseNumber = ((totalParamsPassed - 1) / maxParamsPerClause) + 1;
        int j = 0;
        
        clausule.append(" (");
        for (int i = 0; i < clauseNumber; i++){
            clausule.append(fieldName + "");
            int jFin = ((i+1) * maxParamsPerClause);
            while(j < jFin && j < totalParamsPassed){
            	if (namedParams){
            		clausule.append("").append(j).append(
            				",");
            	} else {
            		clausule.append("?,");
            	}
            	
                j++;
            }
            // removes the last virgule
            clausule.setLength(clausule.length()-1);
            clausule.append(")");
            if (i < (clauseNumber -1)){
                clausule.append("");
            }
        }
        clausule.append(") ");

        return clausule.toString();
    }
    
    public static String buildINClauseByValuesWithQuotes(String fieldName, String commaSeparatedValues){    	
    	return buildINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues), SQLUtils.IN_CLAUSE_MAX_PARAMS, true);
    }
    
    public static String buildINClauseByValuesWithQuotes(String fieldName, Collection values){    	
    	return buildINClauseByValues(fieldName, values, SQLUtils.IN_CLAUSE_MAX_PARAMS, true);
    }
    
    public static String buildINClauseByValuesWithQuotes(String fieldName, Collection values, int maxParamsPerClause){    	
    	return buildINClauseByValues(fieldName, values, maxParamsPerClause, true);
    }
    
    public static String buildINClauseByValues(String fieldName, Collection values, int maxParamsPerClause, boolean addSimpleQuotes){
    	return buildINClauseByValues(fieldName, values, maxParamsPerClause, addSimpleQuotes, false);
    }
    
    /**
     * Faz o mesmo que buildINClause, mas gera-o diretamente com os valores fornecidos.
     * Por exemplo, se maxParamsPerClause foi definido como 3 e valores = "1,2,3,4,5". 
     * Então, essa função irá gerar a seguinte cláusula IN:
     * <pre>
     * (fff in (1,2,3) OR fff in (4,5))
     * </pre>
     * 
     * Note que os parenteses nesta cláusula.
     * 
     * @param fieldName nome do campo ou expressão
     * @param values coleção de Strings, números etc. O método toString() de cada valor será chamado
     * @param maxParamsPerClause número máximo de parâmetros, por exemplo. por cláusula IN associada pela lógica OR
     * @param addSimpleQuotes é true quando os valores são caracteres ou qualquer outra expressão que requer aspas simples
     * @return a cláusula IN
     */
    public static String buildINClauseByValues(String fieldName, Collection values, int maxParamsPerClause, boolean addSimpleQuotes, boolean notIn){
    	return buildINClauseByValues(fieldName,  values, maxParamsPerClause,  addSimpleQuotes, notIn, false);
    }
    
    public static String buildINClauseByValues(String fieldName, Collection values, int maxParamsPerClause, boolean addSimpleQuotes, boolean notIn, boolean alreadyHasSelect){
    	StringBuffer sb = new StringBuffer();
    	sb.append(notIn ? " NOT" : "");
    	if(!alreadyHasSelect){
    		sb.append("(").append(fieldName);
    	}
    	sb.append("");
        int i = 1;
        for(Object value : values){
            if (i > maxParamsPerClause - 1 && i % maxParamsPerClause == 0){
                sb.append("").append(fieldName).append("");
            } else if (i > 1) {
                sb.append(", ");
            }

            if (addSimpleQuotes) {
                sb.append("'");
            }
            // aspas simples dentro do valor são duplicadas
            sb.append(addSimpleQuotes ? String.valueOf(value).replace("'", "''") : value);
            if (addSimpleQuotes) {
                sb.append("'");
            }
            i++;
        }
        if(!alreadyHasSelect){
        	sb.append(")");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Faz o mesmo que buildINClause, mas gera diretamente com os valores fornecidos.
     * 
     * @param fieldName nome do campo ou expressão
     * @param commaSeparatedValues lista de valores delimitados por vírgula
     * @return a cláusula IN
     */
    public static String buildINClauseByValues(String fieldName, String commaSeparatedValues){    	
    	return buildINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues));
    }
    
    /**
     * Faz o mesmo que buildINClause, mas gera diretamente com os valores fornecidos.
     * 
     * @param fieldName nome do campo ou expressão
     * @param values coleção de Strings, números etc. O método toString() de cada valor será chamado
     * @return a cláusula IN
     */
    public static String buildINClauseByValues(String fieldName, Collection values){    	
    	return buildINClauseByValues(fieldName, values, SQLUtils.IN_CLAUSE_MAX_PARAMS, false);
    }
    
    public static String buildNOTINClauseByValues(String fieldName, String commaSeparatedValues){    	
    	return buildNOTINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues));
    }
    
    public static String buildNOTINClauseByValues(String fieldName, Collection values){    	
    	return buildINClauseByValues(fieldName, values, SQLUtils.IN_CLAUSE_MAX_PARAMS, false, true);
    }
    
    /**
     * Executa uma query repassando os argumentos 
     * 
     * @param connection
     * @param sql
     * @param args
     * @return
     * @throws Exception
     */
    public static ResultSet executeDynamicQuery(Connection connection, StringBuffer sql, Object[] args) throws Exception{
    	
    	ProcedureCaller caller = new ProcedureCaller("Stp_Exec_Sql");
    	int i = 0;
    	
    	for (Object object : args) {
    		String paramName =  ("DBPARAM_" + i);
    		String type = "";
    		String valueStr = ("(SELECT TEXTO FROM  EXECPARAMS WHERE IDSESSAO = '" + caller.getExecutionID() + "' AND SEQUENCIA = 0 AND NOME =  '" + paramName + "') ");
    		if (object instanceof BigDecimal ) {
    			type = "";
    			valueStr = ("(SELECT NUMDEC FROM  EXECPARAMS WHERE IDSESSAO = '" + caller.getExecutionID() + "' AND SEQUENCIA = 0 AND NOME =  '" + paramName + "') ");
    		} else if (object instanceof Timestamp ) {
    			type = "";
    			valueStr = ("(SELECT DTA FROM  EXECPARAMS WHERE IDSESSAO = '" + caller.getExecutionID() + "' AND SEQUENCIA = 0 AND NOME =  '" + paramName + "') ");
			}
			
			StringUtils.replaceString("?", valueStr , sql, false);
			caller.addDBInputParameter(connection, type, paramName, object);
			i++;
		}
    	caller.addInputParameter(sql.toString());
    	// -10: tipo cursor do Oracle
    	caller.addOutputParameter(-10, "result");
    	caller.execute(connection);
		return caller.resultAsResultSet("result");
    }
    
    public static interface ParameterSetter  {
    	/**
    	 * Método invocado para cada objeto definido nos parâmetros e utilizado pelo PreparedStatement
    	 * @param pstm PreparedStatment
    	 * @param object Objeto utilizado nos parâmetros.
    	 * @throws Exception
    	 */
    	public void setParameters(PreparedStatement pstm, Object object) throws Exception;
    }

    /**
     * Método para realizar um batchUpdate de maneira mais genérica possível.
     * 
     * @param pstm
     * @param iterable
     * @param batchMaxSize
     * @param paramSetter
     * @throws Exception
     */
    public static void executeBatchUpdateByValues(PreparedStatement pstm, Iterable iterable, int batchMaxSize, ParameterSetter paramSetter) throws Exception {
    	int batchCount = 0;
    	Iterator ite = iterable.iterator();
    	while (ite.hasNext()) {
    		++batchCount;
			Object object = ite.next();
			paramSetter.setParameters(pstm, object );
			pstm.addBatch();
			if (batchCount > batchMaxSize) { // o tamanho máximo do lote foi excedido, sendo assim executaremos esse lote. 
				pstm.executeBatch();
				batchCount = 0; //resetamos a contagem 
			}
		}
    	pstm.executeBatch();
    }
    
    /**
     * Método que remove o alias de uma coluna.
     * <pre>
     *     Exemplo: ALIAS.VALOR -> VALOR
     * </pre>
     * @param column nome da coluna
     * @return
     */
    public static String removeAlias(String column){
    	if(column==null || column.length() < 2){
    		return column;
    	}
    	int idx = column.indexOf(".");
    	if(idx>-1){
    		return column.substring(idx+1, column.length());
    	}
    	
    	return column;
    };
    
    /**
     * Método utilizado para concatenar a clausula "OR" ao StringBuilder utilizado na montagem da SQL
     * @param sqlBuilder - StringBuilder que esta sendo utilizado para montar a SQL
     * @return sqlBuilder com clausula "OR" concatenada
     */
    public static StringBuilder appendOr(StringBuilder sqlBuilder){
    	if(sqlBuilder!=null){
    		sqlBuilder.replace(0, sqlBuilder.length(), appendOr(sqlBuilder.toString()));
    	}
    	return sqlBuilder;
    }
    
    /**
     * Método utilizado para concatenar a clausula "OR" ao String utilizado na montagem da SQL
     * @param sql - String que esta sendo utilizado para montar a SQL
     * @return sql com clausula "OR" concatenada
     */
    public static String appendOr(String sql) {
    	if(!StringUtils.isEmpty(sql)) {
    		sql = sql + "";
    	}
    	
    	return sql;
    }
    
    /**
     * Método utilizado para concatenar a clausula "AND" ao StringBuilder utilizado na montagem da SQL
     * @param sqlBuilder - StringBuilder que esta sendo utilizado para montar a SQL
     * @return sqlBuilder com clausula "AND" concatenada
     */
    public static StringBuilder appendAnd(StringBuilder sqlBuilder){
    	if(sqlBuilder!=null){
    		sqlBuilder.replace(0, sqlBuilder.length(), appendAnd(sqlBuilder.toString()));
    	}
    	return sqlBuilder;
    }
    
    /**
     * Método utilizado para concatenar a clausula "AND" ao String utilizado na montagem da SQL
     * @param sql - String que esta sendo utilizado para montar a SQL
     * @return sql com clausula "AND" concatenada
     */
    public static String appendAnd(String sql) {
    	if(!StringUtils.isEmpty(sql)) {
    		sql = sql + " AND ";
    	}
    	
    	return sql;
    }
}
