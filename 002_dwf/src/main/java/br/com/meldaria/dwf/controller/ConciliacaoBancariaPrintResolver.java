/*
 * Supplies print parameters for the bank reconciliation screen. It reads the account code from the
 * screen filter's "dataSaldoConciliacao" variable and looks up matching ImplantacaoSaldoConta
 * rows. If any match, it sets SUBTITULO_TELA to "Conta: " plus the description.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ConciliacaoBancariaPrintResolver implements PrintResolver {
	
	public Map getParameters(HttpSession session) throws Exception {
		DWFCRUDFacade crudFacade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();
		DWFFilterFacade filterFacade = Facade.getFiltroTelaFacade(session);
		BigDecimal codCtaBco = (BigDecimal)filterFacade.getVariavelFiltro("dataSaldoConciliacao", "codContaConciliacao");
		
		Collection contas = crudFacade.runFinder(new FinderWrapper("ImplantacaoSaldoConta"
				, "this.CODCTABCOINT = ?" , new Object[]{codCtaBco}) );
		Map parameters = new HashMap();
		// With no match the map is returned empty; with several matches only the first row's
		// DESCRICAO is used.
		if (!contas.isEmpty()) {
			DynamicVO contaVO = (DynamicVO) contas.iterator().next();
			parameters.put("SUBTITULO_TELA", "Conta: "+contaVO.getProperty("DESCRICAO"));
		}
		return parameters;
	}

}
