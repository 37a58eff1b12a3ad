/*
 * Generates a report as bytes stored in the session or, when the report needs parameters, prepares
 * the parameter prompt. A request with no parameter values fetches the report's parameters; if any
 * exist, they are stored as ParametroTagBean entries under "parametrosTag" and the response
 * carries "telaParam". A later request carrying values for those ids fills an argument array in
 * the stored order and generates the report, and a report without parameters is generated at once.
 * The bytes go under "MGEReport", and the response asks the client to open them.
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
	
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String codRel = (String) data.get("codRel"); 
		String idTela = (String) data.get("idTela");
		// Only the exact text "true" turns cache invalidation on; a missing value or any other
		// text gives false.
		boolean invalidaCache = data.get("invalidaCache")!=null?("true".equals((String)data.get("invalidaCache"))?true:false):false;
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		codRel = StringUtils.getEmptyAsNull(codRel);
		// The main session is preferred, and the thread's session is used when none is found; both
		// the parameter list and the report bytes live in whichever session is chosen.
		HttpSession mgeSession = MgeContext.getMainSession(ThreadLocalWrapper.getRequest());
		if (mgeSession == null)
		    mgeSession = ThreadLocalWrapper.getSession();
		Collection paramsTagBean = (Collection) mgeSession.getAttribute("parametrosTag");	
		Collection objectDados = new ArrayList();
		boolean algumValor = false;
		// One slot is added per stored parameter, in list order, with null for blank values, so
		// positions line up with the P0, P1, … ids assigned below. A single non-blank value is
		// enough to generate the report instead of prompting.
		if (paramsTagBean != null) {
			Iterator ite = paramsTagBean.iterator();
			while (ite.hasNext()) {
				ParametroTagBean bean = (ParametroTagBean) ite.next(); 
				
				if (StringUtils.getEmptyAsNull((String)data.get(bean.getId())) != null) {
					objectDados.add(data.get(bean.getId()));
					algumValor = true;
				} else {
					objectDados.add(null);
				}
			}
		}
		
		// A missing report id is rejected here, before any facade call.
		if (codRel == null) throw new CommandException("Relatório não informado.");
		
		try {
			MGEReportFacade facade = Facade.getMGEReportFacade();
			if (algumValor) {
				byte[] reportPdf = facade.getReport(new BigDecimal(codRel),objectDados.toArray());
				mgeSession.setAttribute("MGEReport", reportPdf);
				commandResponse.addData( "openMGEReport", "MGEReport");
				return commandResponse;
			}
			Collection paramReport = facade.getParamReport(new BigDecimal(codRel),invalidaCache,false);
				// Ids are P0, P1, … in the facade's order, which the argument array above relies
				// on. Type codes 0 to 4 map to S, D, I, H and F; for any other code setType is not
				// called.
				if (!paramReport.isEmpty()) {
					// Relatório com parâmetros: monta a tela de parâmetros antes de gerar
					Collection paramBeans = new ArrayList();
					int cont = 0;
					Iterator ite = paramReport.iterator();
					while (ite.hasNext()) {
						MGECriteriaParameter criteriaParameter = (MGECriteriaParameter) ite.next();
						ParametroTagBean tagBean = new ParametroTagBean();
						tagBean.setLabel(criteriaParameter.getRelatedExpression());
						tagBean.setId("P"+(cont++));
						switch (criteriaParameter.getType()) {
							case 0: tagBean.setType("S");break;
							case 1: tagBean.setType("D");break;
							case 2: tagBean.setType("I");break;
							case 3: tagBean.setType("H");break;
							case 4: tagBean.setType("F");break;
						}
						paramBeans.add(tagBean);
					}
					mgeSession.setAttribute("parametrosTag", paramBeans);
					Map result = new HashMap();
					result.put("tela","true");
					result.put("idTela",idTela);
					result.put("codRel",codRel);
					commandResponse.addData( "telaParam", result);
					return commandResponse;
				}
				
				// Reports without parameters are generated at once with an empty argument array.
				byte[] reportPdf = facade.getReport(new BigDecimal(codRel),new Object[] {});
				mgeSession.setAttribute("MGEReport", reportPdf);
				commandResponse.addData( "openMGEReport", "MGEReport");
				return commandResponse;
			
		} catch (Exception e) {
			// The wrapper keeps both the original message and the cause.
			CommandException erro = new CommandException(e.getMessage());
			erro.initCause(e);
			throw erro; 
		}
	}
	
}
