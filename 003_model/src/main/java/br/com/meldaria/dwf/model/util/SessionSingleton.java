/*
 * Process-wide holder for the current numOs and for up to 19 NOME values from TRDPCO. The NOME
 * list is read once, when the instance is first built.
 */
package br.com.meldaria.dwf.model.util;

import br.com.meldaria.dwf.model.facades.ServiceLocator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.LinkedList;

public class SessionSingleton {
    
    private static SessionSingleton instance;
    
    private BigDecimal numOs;
    private Collection<String> topFieldsProperties = new LinkedList<String>();
    
    /**
     * The instance is created lazily on first call, and its constructor query runs only then.
     * ServiceLocator must already be connected at that point, or the list stays empty for the life
     * of the process.
     */
    public static SessionSingleton getInstance(){
        if( instance == null ){
            instance = new SessionSingleton();
        }
        
        return instance;
    }
    
    private SessionSingleton(){
    	
    	Connection connection = null;
    	
    	try { 
    		connection = ServiceLocator.getInstance().getNewConnection();
    		// The inner query counts rows per NOME, most frequent first. ROWNUM < 20 keeps at most
    		// 19 of them, and the outer ORDER BY sorts the kept names alphabetically.
    		ResultSet rs = connection.createStatement().executeQuery("SELECT PCO.NOME FROM (SELECT COUNT(1), NOME FROM TRDPCO GROUP BY NOME ORDER BY 1 DESC) PCO WHERE ROWNUM < 20 ORDER BY PCO.NOME");
    		while(rs.next()){
    			topFieldsProperties.add(rs.getString(1));
    		}
    	} catch (Exception e) {
    		// A failure is only printed. The singleton is still created, with whatever names were
    		// read before the error.
    		e.printStackTrace();
    	} finally {
    		if(connection != null){
    			try {
    				connection.close();
    			} catch (Exception e) {    				
    			}
    		}
    	}
    }

    public BigDecimal getNumOs() {
        return numOs;
    }

    public void setNumOs(BigDecimal numOs) {
        this.numOs = numOs;
    }

    public Collection<String> getTopFieldsProperties() {
        return topFieldsProperties;
    }
    
    
    
}
