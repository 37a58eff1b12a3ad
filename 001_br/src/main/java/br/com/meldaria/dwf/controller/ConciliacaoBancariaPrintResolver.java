/*
 * Supplies print parameters for a screen: the account code kept in the session's screen filter
 * selects ImplantacaoSaldoConta records by CODCTABCOINT, and the first one found, if any, gives a
 * subtitle built from its DESCRICAO.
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
		BigDecimal codCtaBco = (BigDecimal) filterFacade.getVariavelFiltro( "dataSaldoConciliacao", "codContaConciliacao" );
		Collection contas = crudFacade.runFinder(new FinderWrapper("ImplantacaoSaldoConta", "this.CODCTABCOINT = ?", new Object[]{ codCtaBco }));
		java.util.Map parameters = new java.util.HashMap();
		// With no matching record the map comes back empty, so SUBTITULO_TELA is absent.
		if ( !contas.isEmpty() ) {
			// Only the first record is used; for example a DESCRICAO of "Caixa" gives the subtitle
			// "Conta: Caixa".
			DynamicVO contaVO = (DynamicVO) contas.iterator().next();
			parameters.put( "SUBTITULO_TELA", "Conta: " + contaVO.getProperty("DESCRICAO") );
		}
		return parameters;
	}

}
