/*
 * Fills the search's code field and its "display-" companion from the grid row the user picked. It
 * parses the row index from the end of "idLinha" and reads that row's DynamicVO from the session's
 * grid. It then returns populate entries for the "receptor" component and, when a display path is
 * known, for "display-" plus that id. Both the grid and the search come from the session, so
 * AplicaPesquisaCommand must have built the grid first.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Pesquisa;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.controller.form.PesquisaTableManager;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.mbean.TableData;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Classe responsável por popular o campo de chave da pesquisa com o conteudo da
 * linha selecionada da grid e os campos de display da pesquisa.
 */
@SuppressWarnings("unchecked")
public class CampoDisplayPesquisaCommand implements Command {
	@SuppressWarnings("rawtypes")
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String linhaGrid = (String) data.get("idLinha");
		String idCampoPesquisa = (String) data.get("receptor");

		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		// Keeps the text after the last "_"; "linha_3" gives "3". With no "_", lastIndexOf gives
		// -1, so the whole string is parsed.
		linhaGrid = linhaGrid.substring(linhaGrid.lastIndexOf("_") + 1);
		int idLinha = 0;
		try {
			idLinha = Integer.parseInt(linhaGrid);
		} catch (Exception e) {
			commandResponse.addErro("Id da linha inválido.");
			return commandResponse;
		}
		try {
			String nomeCampoCodigo = StringUtils.getEmptyAsNull((String) data.get("nameFieldCod"));
			if (nomeCampoCodigo == null) {
				throw new CommandException("Nome do campo de código não informado.");
			}
			PesquisaTableManager pesquisaTableManager = PesquisaTableManager.getInstance(ctx
					.getRequest().getSession());
			TableData tableData = pesquisaTableManager.getTableRender().getTableData();
			Collection dadosGrid = tableData.getData();
			// An index outside 0 to the grid size minus one leaves the response empty, with no error.
			if (dadosGrid.size() >= 0 && idLinha < dadosGrid.size() && idLinha >= 0) {
				Pesquisa pesquisa = Pesquisa.getPesquisa(ctx.getRequest().getSession());

				DynamicVO vo = (DynamicVO) tableData.getRowByIndex(idLinha);

				Object objDisplay = null;
				String campoCodigo = "";

				// A display path set on the search takes precedence over the "displayPath" sent
				// with the request.
				String displayPath = StringUtils.getEmptyAsNull(pesquisa.getDisplayPath());
				if (displayPath == null) {
					displayPath = StringUtils
							.getEmptyAsNull((String) data.get("displayPath"));
				}
				// Only String and BigDecimal values are converted. Any other non-null type still
				// populates the field, but with "".
				Object valorCampo = vo.getProperty(nomeCampoCodigo);
				if (valorCampo != null) {
					if ((valorCampo instanceof String)) {
						campoCodigo = (String) valorCampo;
					} else if ((valorCampo instanceof BigDecimal)) {
						campoCodigo = ((BigDecimal) valorCampo).toString();
					}
					ComponenteViewBean comp = new ComponenteViewBean(idCampoPesquisa, campoCodigo,
							true, false, ComponenteViewBean.STATUS_NAO_ALTERAR);
					commandResponse.addRetPopulate(comp);
				}
				if (displayPath != null) {
					objDisplay = vo.getProperty(displayPath);
					// A null display value is allowed and shows as ""; a non-String value aborts
					// the whole request.
					if ((objDisplay != null) && (!(objDisplay instanceof String))) {
						throw new CommandException(
								"Somente campos String podem ser apresentados.");
					}
					String nomeCampoDisplay = "display-" + idCampoPesquisa;
					String valorCampoDisplay = "";
					if (objDisplay != null) {
						valorCampoDisplay = (String) objDisplay;
					}
					ComponenteViewBean comp = new ComponenteViewBean(nomeCampoDisplay,
							valorCampoDisplay, true, false, ComponenteViewBean.STATUS_NAO_ALTERAR);
					commandResponse.addRetPopulate(comp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			// The exception is printed, then rethrown as a CommandException, so no partial
			// populate entries reach the client.
			throw CommandException.build(e);
		}

		return commandResponse;
	}
}
