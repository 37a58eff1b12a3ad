/*
 * Reflection and JPA helpers for the model. They find an entity's key field value, load a record
 * by nuControle from a named entity, stamp a dictionary entity with the session's numOs and
 * liberado "N", and flush then close arbitrary objects while ignoring every failure.
 */
package br.com.meldaria.dwf.model.util;

import br.com.meldaria.dwf.model.entity.DataDictionaryEntity;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.facades.ServiceLocator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;

import javax.persistence.EmbeddedId;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.Query;

public class DWFModelUtils {
    
    public static Object findPK(Object obj) throws Exception {
        
        Class dynamicClass = obj.getClass();
        // getDeclaredFields sees only fields of the object's own class, so a key declared in a
        // superclass gives null. The first field carrying @Id or @EmbeddedId is returned.
        Field [] att = dynamicClass.getDeclaredFields();
        
        for(Field field : att){
            if(field.getAnnotation(Id.class) != null || field.getAnnotation(EmbeddedId.class) != null){
                field.setAccessible(true);
                
                return field.get(obj);
            }
        }
        
        return null;
    }
    
    public static Object getControle(BigDecimal nuControle, String entity) throws DWFPersistenceException {
        
    	EntityManager manager = null;
        Object resultado = null;
        
        try {    
            manager = ServiceLocator.getInstance().getManager();
            
            // The entity name is concatenated into the JPQL, so it must be a mapped entity name
            // such as a NameEntity constant. Only the first row is returned, or null when there
            // are none, and any failure is wrapped in DWFPersistenceException.
            Query query = manager.createQuery(new StringBuilder("select c from ").append(entity).append(" c where c.nuControle = ?1").toString());
            query.setParameter(1, nuControle);
            
            Collection controles = query.getResultList();
            
            if(controles.isEmpty() == false){
                resultado = controles.iterator().next();
            }
            
        } catch (Exception e) {
        	throw new DWFPersistenceException(e);    
        }
       
        return resultado;
    }
    
    public static void validateDataDictionaryEntity(DataDictionaryEntity entity) throws Exception {
        
        // The first call to SessionSingleton.getInstance also runs its TRDPCO query. Without a
        // numOs set beforehand the entity is left untouched and the method throws.
        BigDecimal numOs = SessionSingleton.getInstance().getNumOs();
        
        if(numOs == null){
            throw new IllegalStateException("Número de O.S. é obrigatório para esta operação.");
        }
        
        entity.setNumOs(numOs);
        entity.setLiberado("N");
        
        
    }
    
    /**
     * Each element is passed to close(Object), so null elements are simply skipped.
     */
    public static void close(Object... objectCloseable){
    	
    	for(Object o : objectCloseable){
    		close(o);
    	}
    	
    }
    
    // Invoca flush() e close() por reflexão, ignorando falhas
    public static void close(Object o){
    	
    	if(o == null){
    		return;
    	}
    	
        // flush runs before close so buffered data is written out first. getMethod finds only
        // public no-argument methods, so an object lacking flush or close just skips that step.
        // Exceptions thrown by either call are swallowed.
        try {
        	Method flush = o.getClass().getMethod("flush");
        	flush.invoke(o);
        } catch (Exception e) {
        	
        }
    	
    	try {
    		Method close = o.getClass().getMethod("close");
        	close.invoke(o);
    	} catch (Exception e) {
    		
    	}
    }
    
    
}
