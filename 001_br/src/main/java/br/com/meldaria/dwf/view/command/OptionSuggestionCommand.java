/*
 * Returns a client script that adds the stored options of one column, the column being named by a
 * path such as "A->B.C" in the instancia parameter. The path is split into its last instance and
 * the column. The options come from the screen facade as maps with "valor" and "opcao". Each
 * option becomes HTML with escaped value and text, and the joined markup is JavaScript-escaped
 * into an addOptions('...') call.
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

public class OptionSuggestionCommand implements Command{

	@Override
	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {
		String instancia = StringUtils.getEmptyAsNull((String) data.get("instancia"));
		Collection collectionRetorno = new ArrayList();
		StringBuffer optionElement = new StringBuffer("");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		
		collectionRetorno = getSuggestion(instancia);
		Iterator ite = collectionRetorno.iterator();
		while (ite.hasNext()) {
			Map map = (Map) ite.next();
			String valor = "\"" +  escapeHtml(String.valueOf(map.get("valor"))) + "\"";
			// Every option is marked selected; value and text are HTML-escaped, then the joined
			// markup is JS-escaped because it sits inside single quotes in the script.
			optionElement.append("<option selected value ="+  valor +">"+  escapeHtml(String.valueOf(map.get("opcao")))  + "</option> ");
		}
		
		commandResponse.addData("evalutionScript", "addOptions('"+escapeJs(optionElement.toString())+"')");
		
		return commandResponse;
	}
	
	/**
	 * Escapes the five HTML-special characters so option text and quoted attribute values stay
	 * literal text.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
	
	private static String escapeJs(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Splits on "->" while any remains, and only then on ".". "A->B.C" gives "A" and "B" and
	 * leaves "C", so instancia is "B" and coluna is "C". "A.B->C" splits once at "->", giving
	 * instancia "A.B". A path with no separator returns null.
	 */
	private Map getObjectInstancia(String instancia) {
		Map mapInstancia = new HashMap();
		
		int atualIndexOf = 0; 
		ArrayList arrayInstancias = new ArrayList();
		int jump = 0;
		
		while(atualIndexOf >=0 ){
			atualIndexOf = (instancia.indexOf("->") > -1)?instancia.indexOf("->"):instancia.indexOf(".");
			if(atualIndexOf >= 0){
				// jump skips the separator's length: 1 for "." and 2 for "->".
				if(".".equals(instancia.substring(atualIndexOf, atualIndexOf + 1))){
					jump = 1;
				}else{
					jump = 2;
				}
				arrayInstancias.add(instancia.substring(0, atualIndexOf));
				instancia = instancia.substring(atualIndexOf + jump , instancia.length());
			}
		}
		if (arrayInstancias.isEmpty()) {
			return null;
		}
		mapInstancia.put("instancia", arrayInstancias.get(arrayInstancias.size() - 1));
		mapInstancia.put("coluna", instancia);
		
		return mapInstancia;
	}
	
	private Collection getSuggestion(String instancia){
		Collection suggestion = new ArrayList();
		Map mapInstancia = getObjectInstancia(instancia);
		// A path that cannot be split yields no options rather than an error.
		if (mapInstancia == null){
			return suggestion;
		}
		
		try {
			DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
			suggestion = facade.getOpcoesCampo((String) mapInstancia.get("instancia"), (String) mapInstancia.get("coluna"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return suggestion;
	}

}
