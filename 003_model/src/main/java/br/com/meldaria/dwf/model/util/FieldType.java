/*
 * Single-character codes for column types, a display name for each code, and two parsers. The
 * parsers map a database type name to a code by substring tests in a fixed order.
 */
package br.com.meldaria.dwf.model.util;

import java.util.HashMap;
import java.util.Map;

public class FieldType {

    public static final char BLOB     = 'B';
    public static final char CLOB     = 'C';
    public static final char INTEGER  = 'I';
    public static final char FLOAT    = 'F';
    public static final char STRING   = 'S';
    public static final char DATE     = 'D';
    public static final char TIME     = 'T';
    public static final char DATE_TIME= 'H';
    public static final char UNKNOWN  = 'U';
    
    /**
     * Every code constant has an entry here, and getNomeTipo returns null for any other character.
     */
    private static Map<Character, String > nameTipos = new HashMap<Character, String>();
    
    static{
        nameTipos.put(BLOB, "Blob");
        nameTipos.put(CLOB, "Clob");
        nameTipos.put(INTEGER, "Integer");
        nameTipos.put(FLOAT, "Float");
        nameTipos.put(STRING, "String");
        nameTipos.put(DATE, "Date");
        nameTipos.put(DATE_TIME, "DateTime");
        nameTipos.put(TIME, "Time");
        nameTipos.put(UNKNOWN, "Desconhecido");
    }
    
    /**
     * Retorna o nome do tipo
     * @param tipo
     * @return Nome do tipo
     */
    public static String getNomeTipo(char tipo) {
        return nameTipos.get(tipo);
    }

    /**
     * Converte o nome de um tipo de coluna no código do tipo
     * @param tipo
     * @return Código do tipo
     */
    public static char parseTipo(String tipo){
        
        // The name is trimmed and lowercased first, so "  VARCHAR2 " is tested as "varchar2". Null
        // or blank input gives UNKNOWN.
        if(tipo == null || (tipo = tipo.trim().toLowerCase()).length() == 0){
            return UNKNOWN;
        }
        
        // The first matching test wins. "varchar2" and "ntext" give STRING, "bigint" gives
        // INTEGER, and "timestamp" gives DATE_TIME. Neither parser ever returns DATE or TIME.
        // "number" matches nothing here and gives UNKNOWN.
        if(tipo.indexOf("char") > -1 || tipo.indexOf("text") > -1){
            return STRING;
        }else if(tipo.indexOf("blob") > -1 || tipo.indexOf("image") > -1){
        	return BLOB;
        }else if(tipo.indexOf("int") > -1 || tipo.indexOf("smallint") > -1){
        	return INTEGER;
        }else if(tipo.indexOf("float") > -1 || tipo.indexOf("money") > -1 || tipo.indexOf("numeric") > -1 || tipo.indexOf("decimal") > -1){
        	return FLOAT;
        }else if( tipo.indexOf("time") > -1 || tipo.indexOf("date") > -1){
            return DATE_TIME;
        } else if(tipo.indexOf("clob") > -1){
        	return CLOB;
        }
        
        return UNKNOWN;
    }
    
    /**
     * Unlike parseTipo, this version tests clob before int and counts "number" as INTEGER. Because
     * that test comes before the decimal test, "NUMBER(10,2)" also yields 'I'.
     */
    public static char parseTipoDB(String tipo){
        
        if(tipo == null || (tipo = tipo.trim().toLowerCase()).length() == 0){
            return UNKNOWN;
        }
        
        if(tipo.indexOf("char") > -1 || tipo.indexOf("text") > -1){
            return STRING;
        } else if(tipo.indexOf("blob") > -1 || tipo.indexOf("image") > -1){
            return BLOB;
        } else if(tipo.indexOf("clob") > -1){
            return CLOB;
        } else if(tipo.indexOf("int") > -1 || tipo.indexOf("smallint") > -1 || tipo.indexOf("number") > -1){
            return INTEGER;
        } else if(tipo.indexOf("float") > -1 || tipo.indexOf("money") > -1 || tipo.indexOf("numeric") > -1 || tipo.indexOf("decimal") > -1){
            return FLOAT;
        } else if(tipo.indexOf("time") > -1 || tipo.indexOf("date") > -1){
            return DATE_TIME;
        }
        
        return UNKNOWN;
    }
	
}
