/*
 * Opens a report in two rounds through the session. In the first round there are no parameter
 * values, so it asks the report facade for the report's parameters. If there are any, it stores
 * matching ParametroTagBean entries under "parametrosTag" and answers "telaParam" so the client
 * shows a parameter form; if there are none, it builds the report at once. The next request sends
 * values keyed by those bean ids, which are read back in stored order and passed to the facade.
 * The generated bytes are kept in the session under "MGEReport", and the response names that key
 * in "openMGEReport".
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.ParametroTagBean;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.servlet.MgeContext;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.facades.MGEReportFacade;
import br.com.meldaria.modelcore.report.MGECriteriaParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class VisualizarMGEReportCommand implements Command {
	
	public static final String ID_INDICE_FILTRO = "indFiltro";
	
	public static final String DESATIVAR_FILTRO = "-1";

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {
		String codRel = (String)data.get("codRel");
		String idTela = (String) data.get("idTela");

		// Only the exact text "true" makes the facade rebuild its cached parameter list.
		boolean invalidaCache = (data.get("invalidaCache") != null ? "true".equals((String) data.get("invalidaCache")): false);

		AbstractCommandResponse commandResponse = new CommandResponseImpl(); 

		
		codRel = StringUtils.getEmptyAsNull(codRel);
		// The main session is preferred, so "parametrosTag" and "MGEReport" live there; the
		// thread's own session is used only when there is no main session.
		HttpSession mgeSession = MgeContext.getMainSession(ThreadLocalWrapper.getRequest());
        
        if(mgeSession == null){
        	mgeSession = ThreadLocalWrapper.getSession();
        }
        
        Collection paramsTagBean = (Collection) mgeSession.getAttribute("parametrosTag");

        Collection objectDados = new ArrayList();
        boolean algumValor = false;
        // Values are taken in the order of the parameter list stored by the previous call,
        // with null in the position of empty ones.
        if(paramsTagBean != null){
        	for(Iterator ite = paramsTagBean.iterator(); ite.hasNext();){
        		ParametroTagBean bean = (ParametroTagBean)ite.next();
        		if(StringUtils.getEmptyAsNull((String)data.get(bean.getId())) != null){
        			objectDados.add(data.get(bean.getId()));
        			algumValor = true;
        		}else{
        			objectDados.add(null);
        		}
        	}
        }
		
        if (codRel == null) {
	        throw new CommandException(
	                    "Relatório não informado.");
        }
	        
	    try {
	        MGEReportFacade facade = Facade.getMGEReportFacade();

	        // If every value came back empty, or no parameter list was stored, the parameters are
	        // fetched and the form is shown again instead of running the report.
	        if(algumValor){
	            byte[] reportPdf = facade.getReport(new BigDecimal(codRel), objectDados.toArray());
	            mgeSession.setAttribute("MGEReport", reportPdf);
	            commandResponse.addData("openMGEReport", "MGEReport");
	        }else{
	        	Collection paramReport = facade.getParamReport(new BigDecimal(codRel), invalidaCache, false);
	        	if(!paramReport.isEmpty()){
	        		Collection paramBeans = new ArrayList();
	        		int cont = 0;
	    			for(Iterator ite = paramReport.iterator(); ite.hasNext();){
	    				MGECriteriaParameter criteriaParameter = (MGECriteriaParameter)ite.next();

	    				ParametroTagBean tagBean = new ParametroTagBean();
	    				tagBean.setLabel(criteriaParameter.getRelatedExpression());
	    				
	    				// Ids are P0, P1 and so on in parameter order. These are the ids the value
	    				// loop above reads from the next request.
	    				tagBean.setId("P"+ (cont++));
	    				
	    				// Type codes 0 to 4 map to the letters S, D, I, H and F; any other code
	    				// leaves the type unset.
	    				switch (criteriaParameter.getType()) {
						case 0:
							tagBean.setType("S");
							break;
						case 1:
							tagBean.setType("D");
							break;
						case 2:
							tagBean.setType("I");
							break;
						case 3:
							tagBean.setType("H");
							break;
						case 4:
							tagBean.setType("F");
							break;
						default:
							break;
						}
	    				paramBeans.add(tagBean);
	    			}
	    			
	    			mgeSession.setAttribute("parametrosTag", paramBeans);
	    			Map result = new HashMap();
	    			result.put("tela", "true");
	    			result.put("idTela", idTela);
	    			result.put("codRel", codRel);
	    			commandResponse.addData("telaParam", result);

	        	}else{
		            // A report without parameters runs straight away with an empty argument array.
		            byte[] reportPdf = facade.getReport(new BigDecimal(codRel), new Object[0]);
		            mgeSession.setAttribute("MGEReport", reportPdf);
		            commandResponse.addData("openMGEReport", "MGEReport");
	        	}
	        	
	        }
	        
	    } catch (Exception e) {
	    	// The wrapped exception keeps the cause's message; for example, a non-numeric codRel
	    	// surfaces the NumberFormatException text.
	    	CommandException erro = new CommandException(e.getMessage());
	    	erro.initCause(e);
	    	throw erro;
	    }
		
	    return commandResponse;
	}
}
