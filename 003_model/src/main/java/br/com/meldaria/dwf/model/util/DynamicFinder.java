/*
 * Builds a JPQL-style query string for an entity class from a where clause that uses Entity->field
 * paths and named ?name parameters. Those are turned into joined entities and positional
 * parameters numbered in order of appearance. The parans array is only stored, for the caller to
 * bind.
 */
package br.com.meldaria.dwf.model.util;

import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicFinder {
    
	private String where;
	
    private Class entityClass;
    private Object[] parans;
    
    public DynamicFinder(Class entityClass, String where, Object[] parans) {
		this.entityClass = entityClass;
        this.where = where;
        this.parans = parans;
	}
    
    public Class getEntityClass() {
        return entityClass;
    }
    
    public void setEntityClass(Class entityClass) {
        this.entityClass = entityClass;
    }
    
    public Object[] getParans() {
        return parans;
    }
    
    public void setParans(Object[] parans) {
        this.parans = parans;
    }
   
    
    
    public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * With entityClass Pedido and where "Item->codigo = ?cod AND this.x = ?val", the result is
	 * "SELECT this FROM Pedido AS this ,Item AS Item WHERE Item.codigo = ?1 AND this.x = ?2".
	 */
	public String getSQL(){
        
        String aliase = "this";
        StringBuilder builder = new StringBuilder("SELECT ");
        
        //Monta o select
        builder.append(aliase);
        
        //Monta o 'from'
        builder.append(" FROM ");
        builder.append(entityClass.getSimpleName());
        builder.append(" AS ").append(aliase).append(" ");
        
        String SQLwhere = "WHERE ";
        
        //Add os where
        Map<String, String > entidades = new HashMap<String, String>();
        
        // A null or empty where produces only "SELECT this FROM <Entity> AS this " with no WHERE.
        if(StringUtils.getEmptyAsNull(where) != null){
        

            Pattern p = Pattern.compile("\\w*->");
            Matcher m = p.matcher(where);
            
            while (m.find()) {
                String entityName = m.group().replace("->", "");
                
                // The map serves as a set, so an entity named several times is added to the FROM
                // list once.
                if(entidades.containsKey(entityName) == false){
                    builder.append(",").append(entityName).append(" AS ").append(entityName).append(" ");
                    entidades.put(entityName, null);
                }
            }
              
            builder.append(SQLwhere);
            // The where text is copied with every -> turned into a dot. A clause without arrows is
            // copied as written.
            builder.append(where.replaceAll("->", "."));
            
            Pattern paramPattern = Pattern.compile("\\?\\w+");
            Matcher paramMatcher = paramPattern.matcher(where);
            
            int cont = 1;
            while (paramMatcher.find()) {
                String paramName = paramMatcher.group();
                // indexOf finds the first remaining occurrence in the builder. A name used twice,
                // such as ?cod ... ?cod, becomes ?1 and then ?2, so it needs two values in parans.
                int index = builder.indexOf(paramName);
                builder.replace(index, (index + paramName.length()), new StringBuilder("?").append(cont++).toString());
            }
            
        }
        
        return builder.toString();
        
    }
    
}
