/*
 * Applies and clears the filter of one screen, chosen by the screen id given to the constructor.
 * aplicar finds that screen's TelaBean in the session screen cache. It then either loads a filter
 * from a descriptor, when a filter id is given, or reuses the filter already set on the screen. It
 * fills that filter with the filter field values, the posted data and the static parameters, then
 * reloads the main grid and adds the grid data to the command response. buildCampoFiltros turns
 * the posted form data into a map from each filter field's control number to its value.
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

public class DynamicDWFFilter extends AbstractDWFFilter {
	public DynamicDWFFilter(BigDecimal idTela) throws Exception {
		this.idTela = idTela;
	}

	@Override
	public void desativarFiltro() throws Exception {
		// When the screen has no TelaBean in the session cache, nothing happens, so clearing a
		// screen that was never loaded is silent.
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		TelaBean telaBean = screenSessionCache.getTelaBean(this.idTela);

		if (telaBean != null) {
			telaBean.desativarFiltro();
		}
	}

	@Override
  protected void aplicar(AbstractCommandResponse commandResponse, PopulateManager populateManager, BigDecimal idFiltro, Map data,
      Map staticParam, boolean filtroBuildIn) throws Exception, FiltroParamNaoInformadoException {
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		FiltroBean filtroBean = null;
		FormManagerImpl formManagerImpl = null;
		// A null TelaBean is not caught here; it fails inside the try block below and comes out as
		// a CommandException.
		TelaBean telaBean = screenSessionCache.getTelaBean(this.idTela);

		formManagerImpl = FormManagerImpl.getInstance();

		try {
			// With an id, a filter is loaded from its descriptor, its parameters are read, and it
			// becomes the screen's current filter. Without an id, the filter already on the screen
			// is reused, so an earlier call with an id must have set one.
			if (idFiltro != null) {
				filtroBean = telaBean.carregarFiltro(getFilterDescriptor(idFiltro, filtroBuildIn));

				filtroBean.loadParameters();

				telaBean.setFiltroBean(filtroBean);
			} else {
				filtroBean = telaBean.getFiltroBean();
			}

			// A descriptor set on this filter object replaces the one the FiltroBean already
			// carries.
			if (getDescriptor() != null) {
				filtroBean.setFilterDescriptor(getDescriptor());
			}

			Map camposFiltros = buildCampoFiltros(formManagerImpl, data);

			// Filter field values go in first, then the posted data, then the static parameters.
			// The grid is loaded from the TelaBean only after the filter has been filled.
			filtroBean.setVarsFiltroTela(camposFiltros);
			filtroBean.carregaParametros(data);
			filtroBean.setValoresParametros(staticParam);

			Map gridDados = GridTelaPrincipal.carregaDadosGrid(telaBean);

			commandResponse.addData(gridDados);
		} catch (final FiltroParamNaoInformadoException e) {
			throw new FiltroParamNaoInformadoException(e.getMessage());
		} catch (final Exception e) {
			final CommandException erro = new CommandException(e.getMessage());
			erro.initCause(e);

			throw erro;
		}
	}

	private Map buildCampoFiltros(FormManagerImpl formManagerImpl, Map data) throws Exception {
		// processPopulate turns the raw request map into screen values. Every filter field of the
		// screen then gets a key (its control number), and the value is null when nothing was
		// posted for that field.
		DataWrapper dataWrapper = formManagerImpl.processPopulate(data, true);

		ApplicationBean applicationBean = formManagerImpl.getDs(this.idTela);
		Collection campos = applicationBean.getFieldsFiltro();
		Map ret = new HashMap();

		for (Iterator iter = campos.iterator(); iter.hasNext();) {
			FormField formField = (FormField) iter.next();
			ValorCampoTela valorCampoTela = dataWrapper.getValorCampoTela(formField.getCampoTelaVo().getNumeroControle());

			if (valorCampoTela != null) {
				ret.put(formField.getCampoTelaVo().getNumeroControle(), valorCampoTela.getValue());
			} else {
				ret.put(formField.getCampoTelaVo().getNumeroControle(), null);
			}
		}

		DynamicLog.getLog().info(new StringBuilder().append("filtrosCmp: ").append(ret).toString());

		return ret;
	}

	@Override
	public void makeActiveFilter(DWFFilterFacade facade, FilterDescriptor descriptor, BigDecimal idTela) throws Exception {
		if (descriptor != null) {
			facade.makeActive(idTela, descriptor);
		} else
			facade.desativarFiltro(idTela);
	}
}
