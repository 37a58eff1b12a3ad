/*
 * Turns the suggested values for one field into HTML option tags and returns them as a JavaScript
 * call. execute reads the field path from "instancia" and the value kind from "typeField".
 * getSuggestion has getObjectInstancia split that path into its last entity segment and its
 * column, then asks the session's facade for the options. Each returned map supplies "valor" and
 * "opcao"; these are HTML-escaped into tags, and the joined markup is escaped again to sit inside
 * addOptions('...'). When the path has no separator or the lookup fails, the list is empty and the
 * script adds no options.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.facades.DWFFacade;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OptionSuggestionCommand implements Command {

    /* (non-Javadoc)
     * @see br.com.meldaria.dwf.controller.command.Command#execute(br.com.meldaria.dwf.controller.command.CommandContext, java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        String instancia = StringUtils.getEmptyAsNull((String)data.get("instancia"));
        String typeField = StringUtils.getEmptyAsNull((String)data.get("typeField"));
        Collection collectionRetorno = new ArrayList();
        StringBuffer optionElement = new StringBuffer("");
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        
        collectionRetorno = getSuggestion(instancia);

        Iterator ite = collectionRetorno.iterator();

        while(ite.hasNext()) {
            Map map = (Map) ite.next();
            String valor = "";
            // Type "I" writes the value unquoted; any other type, including a missing one, wraps
            // it in double quotes, so valor 7 gives value =7 or value ="7". A null value comes out
            // as the text null through String.valueOf.
            if("I".equals(typeField)){
                valor = escapeHtml(String.valueOf(map.get("valor")));
            } else {
                valor = "\"" + escapeHtml(String.valueOf(map.get("valor"))) + "\"";
            }
            // Every option is marked selected, and a space follows each tag.
            optionElement.append("<option selected value ="+ valor +">"+escapeHtml(String.valueOf(map.get("opcao")))+"</option> ");
        }

        // HTML escaping runs first and JavaScript escaping last, because the markup is then placed
        // inside a single-quoted literal that backslashes, quotes or line breaks would otherwise
        // end or alter.
        commandResponse.addData("evalutionScript", "addOptions('"+escapeJsString(optionElement.toString())+"')");
        
        return commandResponse;
    } //end execute

    /**
     * Replaces the five HTML-special characters so values stay inside the attribute or the option
     * text. Example: a<b"c becomes a&lt;b&quot;c.
     */
    private static String escapeHtml(String texto) {
        StringBuffer sb = new StringBuffer(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes backslash, single quote, CR, LF and the two Unicode line separators so the text
     * stays one JavaScript literal; for example a\b'c becomes a\\b\'c.
     */
    private static String escapeJsString(String texto) {
        StringBuffer sb = new StringBuffer(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Splits the path at "->" or "." and keeps the last entity segment and the trailing column.
	 * For "Pedido->Cliente.nome", "->" at index 6 stores Pedido, then "." at index 7 stores
	 * Cliente, then no separator is left, so instancia is Cliente and coluna is nome.
	 */
	private Map getObjectInstancia(String instancia){
		
		if (instancia == null) return null;
		Map mapInstancia = new HashMap();
		int atualIndexOf = 0;
		ArrayList arrayInstancias = new ArrayList();
		int jump = 0;
		
		while (atualIndexOf >= 0) {
			// "->" is searched for first, so in "a.b->c" the segment stored is "a.b", not "a".
			atualIndexOf = instancia.indexOf("->") > -1 ? instancia.indexOf("->") : instancia.indexOf(".");
			
			if (atualIndexOf > 0) {
				if(".".equals(instancia.substring(atualIndexOf, atualIndexOf+1))){
					jump = 1;
				} else {
					jump = 2;
				}
				arrayInstancias.add(instancia.substring(0, atualIndexOf));
				instancia = instancia.substring(atualIndexOf+jump, instancia.length());
			}
		} // end while
		
		
		// A path with no separator yields null, and getSuggestion then returns an empty list
		// without calling the facade.
		if (arrayInstancias.isEmpty()) return null;
		mapInstancia.put("instancia",arrayInstancias.get(arrayInstancias.size()-1));
		mapInstancia.put("coluna",instancia);
		
		return mapInstancia;
	}//end getObjectInstancia
    
	private Collection getSuggestion(String instancia){
		Collection suggestion = new ArrayList();		
		Map mapInstancia = getObjectInstancia(instancia);
		
		if(mapInstancia == null) return suggestion;
				
		try{			
			DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
			suggestion = facade.getOpcoesCampo((String)mapInstancia.get("instancia"),(String) mapInstancia.get("coluna"));		
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return suggestion;
	}
}
