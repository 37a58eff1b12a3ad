/*
 * Resets a screen to a blank new record. After checking "idTela" and "nroDs", it clears the cached
 * screen's data source, builds an empty form, marks it with the include status, and returns the
 * populated form and an empty grid. Input problems come back as response errors, while any failure
 * during the reset is rethrown as a CommandException.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Limpa o formulário e coloca a tela em status de inclusão (setStatusIncluir).
 */
public class NovoRegistroCommand implements Command {

	public NovoRegistroCommand() {
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {
		String idTela = (String) data.get("idTela");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		if (idTela == null || idTela.length() == 0) {
			commandResponse.addErro("ID de tela não informado.");
			return commandResponse;
		}

		// nroDs must parse as a BigDecimal, and a missing value also makes the constructor throw,
		// so both null and "1a" end here with the same error.
		BigDecimal nroDs = null;
		try {
			nroDs = new BigDecimal((String) data.get("nroDs"));
		} catch (Exception e) {
			commandResponse
					.addErro("Número do DS não informado ou inválido.");
			return commandResponse;
		}

		ScreenSessionCache screenSessionCache = ScreenSessionCache
				.getInstance();
		ControleTelaVO controleTelaVO = null;
		FormManagerImpl formManagerImpl = null;
		Map dataForm = null;

		try {
			// The control is found by its String id, and its number then keys the cached TelaBean
			// and every form manager call below.
			controleTelaVO = screenSessionCache.getControleTelaVO(idTela);
			TelaBean telaBean = screenSessionCache.getTelaBean(controleTelaVO
					.getNumero());
			// Limpando o datasource da tela...
			telaBean.setDynamicVO(null);
			formManagerImpl = FormManagerImpl.getInstance();
			dataForm = formManagerImpl.buildCleanDataForm(controleTelaVO
					.getNumero(), true);
			// Setando status para incluir.
			StatusForm.setStatusIncluir(dataForm, nroDs);
			commandResponse.addData(DWRController
					.buildRetornoPopulate(dataForm));

			// Processa a grid.
			commandResponse.addData(formManagerImpl
					.processPopulateEmptyGrid(controleTelaVO.getNumero()));

			// Grid data is cleared last, after the empty grid has already been added to the
			// response.
			telaBean.clearGridData();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandException(e.getMessage());
		}

		return commandResponse;
	}

}
