/*
 * Applies a saved or current filter to the dynamic screen identified by idTela and adds the
 * resulting grid data to the command response. The screen's TelaBean comes from
 * ScreenSessionCache. aplicar either loads a FiltroBean or reuses the one on the screen, then
 * fills it with the form's filter field values, the request data and the static parameters, and
 * then asks GridTelaPrincipal for the grid data. buildCampoFiltros maps each filter field's
 * control number to its submitted value, using the filter fields cached in the screen's
 * ApplicationBean. desativarFiltro and makeActiveFilter switch filtering off, or change the active
 * filter through the facade.
 */
package br.com.meldaria.dwf.controller.filter;

import br.com.meldaria.dwf.controller.FiltroBean;
import br.com.meldaria.dwf.controller.FiltroParamNaoInformadoException;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.form.ApplicationBean;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormField;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.PopulateManager;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.view.command.GridTelaPrincipal;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;
import br.com.meldaria.modelcore.filter.FilterDescriptor;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Executa o filtro para uma tela dinâmica.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DynamicDWFFilter extends AbstractDWFFilter {

    // idTela is inherited from the superclass, and every method here uses it to find the screen,
    // so it is set once at construction.
    public DynamicDWFFilter(final BigDecimal idTela) throws Exception {
        this.idTela = idTela;
    }

    @Override
    public void desativarFiltro() throws Exception {
        try {
            // When the cache holds no TelaBean for this screen, nothing happens and no error is
            // raised.
            final TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(idTela);
            if ( telaBean != null ) {
                telaBean.desativarFiltro();
            }
        } catch (final Exception e) {
            // The exception is rethrown unchanged, so callers see the original failure from the
            // cache or the bean.
            throw e;
        }

    }

    /**
     * Aplica um filtro salvo no Controle.
     */
    @Override
    protected void aplicar(final AbstractCommandResponse commandResponse, final PopulateManager populateManager,
            final BigDecimal idFiltro, final Map data, final Map staticParam, final boolean filtroBuildIn)
            throws Exception, FiltroParamNaoInformadoException {

        final ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();

        FiltroBean filtroBean = null;
        FormManagerImpl formManagerImpl = null;
        // telaBean is not checked here; if the screen is not cached, its first use inside the try
        // fails, and the generic catch wraps that failure in a CommandException.
        final TelaBean telaBean = screenSessionCache.getTelaBean(idTela);
        formManagerImpl = FormManagerImpl.getInstance();

        try {

            // With an id, the filter is loaded from its descriptor, its parameters are loaded, and
            // it is stored on the screen so that a later call with a null id reuses it; with no
            // id, the filter already on the screen is used.
            if ( idFiltro != null ) {
                filtroBean = telaBean.carregarFiltro(getFilterDescriptor(idFiltro, filtroBuildIn));
                filtroBean.loadParameters();
                telaBean.setFiltroBean(filtroBean);
            } else {
                filtroBean = telaBean.getFiltroBean();
            }

            // A descriptor held by the superclass replaces the one on the loaded or reused filter.
            if ( getDescriptor() != null ) {
                filtroBean.setFilterDescriptor(getDescriptor());
            }

            // Values are applied in this order: form filter fields, then request data, then static
            // parameters.
            final Map camposFiltros = buildCampoFiltros(formManagerImpl, data);
            filtroBean.setVarsFiltroTela(camposFiltros);
            filtroBean.carregaParametros(data);
            filtroBean.setValoresParametros(staticParam);

            // The grid is read from telaBean only after the filter is fully configured, so this
            // call must stay after the setters.
            final Map gridDados = GridTelaPrincipal.carregaDadosGrid(telaBean);

            commandResponse.addData(gridDados);

        } catch (final FiltroParamNaoInformadoException e) {
            // A new instance is thrown with only the message, so the original stack trace is lost.
            // This catch keeps a missing parameter from being wrapped as a CommandException.
            throw new FiltroParamNaoInformadoException(e.getMessage());
        } catch (final Exception e) {
            // Every other failure becomes a CommandException that keeps the original exception as
            // its cause.
            final CommandException erro = new CommandException(e.getMessage());
            erro.initCause(e);
            throw erro;
        }

    }

    /**
     * Monta o mapa número do controle --> valor informado para cada campo de filtro da tela.
     */
    private Map buildCampoFiltros(final FormManagerImpl formManagerImpl, final Map data) throws Exception {

        // The raw request map is turned into a DataWrapper so that values can be looked up by
        // control number.
        final DataWrapper dataWrapper = formManagerImpl.processPopulate(data, true);

        final ApplicationBean applicationBean = formManagerImpl.getDs(idTela);

        // Filter fields come from the cached structure of this screen, not from the request.
        final Collection campos = applicationBean.getFieldsFiltro();
        final Map ret = new HashMap();

        for ( final Iterator iter = campos.iterator(); iter.hasNext(); ) {
            final FormField formField = (FormField) iter.next();
            final ValorCampoTela valorCampoTela = dataWrapper.getValorCampoTela(formField
                    .getCampoTelaVo().getNumeroControle());
            // Every filter field gets an entry, with null when no value was sent. Example: filter
            // fields 10 and 11 with only 10 filled as "A" give {10=A, 11=null}. Two fields with
            // the same number collapse into one entry.
            if ( valorCampoTela != null ) {
                ret.put(formField.getCampoTelaVo().getNumeroControle(), valorCampoTela.getValue());
            } else {
                ret.put(formField.getCampoTelaVo().getNumeroControle(), null);
            }
        }

        DynamicLog.getLog().info("filtrosCmp: " + ret);
        return ret;
    }

    /**
     * Torna o filtro ativo, ou desativa o filtro da tela quando não há descritor.
     */
    @Override
    public void makeActiveFilter(final DWFFilterFacade facade, final FilterDescriptor descriptor,
            final BigDecimal idTela) throws Exception {

        // The idTela argument is used here, not the field. A null descriptor turns filtering off
        // instead of activating one.
        if ( descriptor != null ) {
            facade.makeActive(idTela, descriptor);
        } else {
            facade.desativarFiltro(idTela);
        }
    }

}
