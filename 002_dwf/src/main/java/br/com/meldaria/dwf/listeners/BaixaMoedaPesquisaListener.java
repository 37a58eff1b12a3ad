/*
 * Looks up currency quotation records (CotacaoMoeda) for a search on a currency field:
 * loadCustomData builds a finder from the currency code and, for the COTACAO field, the typed
 * value, and afterLoad sends a message event to the client when nothing was found. Both finders
 * order by DTMOV descending, so the latest quotation comes first.
 */
package br.com.meldaria.dwf.listeners;

import br.com.meldaria.dwf.services.PesquisaSP;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class BaixaMoedaPesquisaListener implements PesquisaSP.PesquisaListener {
    @Override
    public void beforeLoad(CriterioPesquisa criterio)
            throws Exception {

    }

    @Override
    public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio)
            throws Exception {

        JapeSession.SessionHandle hnd = null;
        Collection<DynamicVO> result = new ArrayList<DynamicVO>();
        FinderWrapper finder = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            hnd = JapeSession.open();

            CampoVO campo = criterio.getCampoCriterio();
            // The currency code is taken from the literal criteria by stripping every non-digit,
            // e.g. this.CODMOEDA = 7 yields 7.
            BigDecimal codMoeda = BigDecimalUtil.valueOf(criterio.getLiteralCriteria().replaceAll("\\D", ""));

            if ("CODMOEDA".equals(campo.getNome())) {
                finder = new FinderWrapper("CotacaoMoeda",
                        "this.CODMOEDA = ? ", codMoeda);
            }
            else if ("COTACAO".equals(campo.getNome())) {
                // The typed value uses a comma as decimal separator; 3,75 becomes 3.75 before
                // conversion.
                BigDecimal valor = BigDecimalUtil.valueOf(criterio.getValor().replaceAll(",", "."));
                finder = new FinderWrapper("CotacaoMoeda",
                        "this.CODMOEDA = ? "
                        + "AND this.COTACAO = ? ",
                        new Object[]{codMoeda, valor});
                // Only the newest matching quotation is returned for a COTACAO search; a CODMOEDA
                // search returns all quotations of that currency.
                finder.setMaxResults(1);
            }
            finder.setOrderBy("DTMOV DESC");

            result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        } finally {
            JapeSession.close(hnd);
        }

        return result;
    }

    @Override
    public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio)
            throws Exception {

        // An empty result triggers a client-side message event asking the user to pick a value
        // registered in the currency quotation.
        if (result.isEmpty()) {
            Element mensagem = new Element("mensagem");
            mensagem.addContent(
                    "Valor não encontrado. Utilize um valor cadastrado na cotação de moeda.");
            ServiceContext.getCurrent().addClientEvent(
                    "br.com.meldaria.mgecom.pesquisamov.mensagem", mensagem);
        }
    }

    @Override
    public void visitMetadata(Collection<FieldMetadata> fieldsMetadata)
            throws Exception {

    }
}
