/*
 * Collects the state of one submitted form: a map of raw input data, a map of validation errors
 * keyed by field, and a collection of ValorCampoTela entries holding converted field values.
 * Entries come in through addField or addValorCampoTela and are found again by field name or by
 * control number. Each lookup scans the collection and returns the first match. Errors leave
 * either as URL-encoded "key=value" strings or as a message built by CommandViewFactory.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.view.CommandViewFactory;
import br.com.meldaria.modelcore.ValorCampoTela;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Fornece acesso aos dados digitados no formulário
 */
public class DataWrapper {
    /**
     * Each element must be a ValorCampoTela, because the lookups and toString cast every element
     * and other types raise ClassCastException.
     */
    Collection camposTela;
    Map dataForm;
    Map errors = new HashMap();
    
    
    public DataWrapper(){
        dataForm = new HashMap();
        camposTela = new ArrayList();
    }
    
    
    public void setCamposTela(Collection camposTela){
        this.camposTela = camposTela;
    }

    public Collection getCamposTela(){
        return camposTela;
    }
    
    
    /**
     * Retorna uma <code>Collection</code> de <code>String</code> com a string de consulta dos erros
     * 
     * @return
     */
	public Collection getCollectionErrors(){
		Collection ret = new ArrayList();
		Iterator iter = errors.entrySet().iterator();
		Map.Entry element;
		String campo=null;
		while(iter.hasNext()){
			element = (Map.Entry)iter.next();
			// The value is cast to String, so a non-String error value fails here. The key is
			// appended without encoding, and the order follows HashMap iteration, not insertion.
			campo = element.getKey()+"="+ DWRController.urlEncoder((String)element.getValue() );
			ret.add( campo );
		}
		return ret;		
	}

	public Object getData( Object key ){
		return dataForm.get( key );
	}
	
	public Object getError( Object key ){
		return errors.get( key );
	}
	
	/**
	 * Retorna true se encontrar erro ou false caso contrario
	 * 
	 * @return
	 */
	public boolean isError(){
		// This is true as soon as one error is put. A repeated putError on the same key replaces
		// the entry rather than adding one.
		if ( errors.size()!=0 ){
			return true;
		}
		return false;
	}
	
	public Map getMapDataForm(){
		return dataForm;
	}
	
	public Map getMapErrors(){
		return errors;
	}
	
	public ValorCampoTela getValorCampoTela( String nomeCampo ){
		Iterator iter = camposTela.iterator();
		ValorCampoTela valorCampoTela;
		while( iter.hasNext() ){
			valorCampoTela = (ValorCampoTela)iter.next();
			// Matching uses equals on the field's name, so the first entry in collection order
			// wins and any later duplicate is never returned.
			if( valorCampoTela.getVo().getCampo().getNome().equals( nomeCampo )){
				return valorCampoTela;
			}
		}
		return null;
	}
	
	public ValorCampoTela getValorCampoTela( BigDecimal codigoControleCampo ){
		Iterator iter = camposTela.iterator();
		ValorCampoTela valorCampoTela;
		while( iter.hasNext() ){
			valorCampoTela = (ValorCampoTela)iter.next();
			// BigDecimal.equals also compares scale, so a control numbered 5 is not found when
			// searching with 5.0.
			if( valorCampoTela.getVo().getNumeroControle().equals( codigoControleCampo )){
				return valorCampoTela;
			}
		}
		return null;
	}

	
    public void addField( FormField formField, Object fieldConverted ){
    	// Pairs the converted value with the field's CampoTelaVO, so the entry can later be found
    	// by field name or by control number.
    	ValorCampoTela valorCampoTela = new ValorCampoTela( formField.getCampoTelaVo(), fieldConverted );
    	camposTela.add( valorCampoTela );
    }

    public void addValorCampoTela( ValorCampoTela valorCampoTela ){
    	camposTela.add(valorCampoTela);
    }
    
    public void addValorCamposTela( Collection campos ){
    	camposTela.addAll(campos);
    }
    
    public String buildEncodedMsgError(){
		return CommandViewFactory.buildErrorValidacao(errors);
	}
	
	public Set entrySetData(){
		return dataForm.entrySet();
	}
	
	public Set entrySetError(){
		return errors.entrySet();
	}
	
    public Object putData( Object key, Object value ){
		return dataForm.put(key,value) ;
	}
	
    public Object putError( Object key, Object value ){
		return errors.put(key,value) ;
	}

   
	public int sizeData(){
		return dataForm.size();
	}
	
	public int sizeError(){
		return errors.size();
	}
	
		
	public String toString(){
		StringBuffer buf = new StringBuffer("[");
		Iterator iter = camposTela.iterator();
		ValorCampoTela  element;
		while(iter.hasNext()){
			element = (ValorCampoTela)iter.next();
			// Two fields give, for example, "[10: abc,11: 5,]", with the trailing comma kept.
			buf.append( element.getVo().getNumeroControle() ).append(": ").append( element.getValue() ).append(',');
		}
		buf.append(']');
		return buf.toString();
	}
}
