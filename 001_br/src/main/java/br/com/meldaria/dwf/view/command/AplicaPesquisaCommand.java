/*
 * Runs a lookup search for the field named by idChave and returns the result grid as HTML. The
 * search object is kept in the HTTP session, and its value list is passed to the session's
 * PesquisaTableManager. Before the grid is rendered, the table renderer receives two static
 * variables: nameFieldCod and displayPath. These come from the search's relationship metadata. The
 * grid and its navigator are returned as gridPesquisa and gridPesquisaNavegador.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.Pesquisa;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.PesquisaTableManager;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.util.RelationshipMetadata;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class AplicaPesquisaCommand implements Command {

	public AplicaPesquisaCommand() {
		super();
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		HttpSession session = ctx.getRequest().getSession();
		String nomeCampo = (String) data.get("idChave");
		// A missing or empty idChave ends the command with an error response, before any search
		// runs.
		if (nomeCampo == null
				|| nomeCampo.length() == 0) {
			commandResponse.addErro("Nome do campo n\u00e3o informado.");
			return commandResponse;
		}
		DWFUtilsFacade telaFacade = null;
		Pesquisa pesquisa = Pesquisa.getPesquisa(session, false);
		Collection dadosPesquisa = null;
		try {

			telaFacade = Facade.getUtilsFacade();

			// The value is passed to the search exactly as read from the request, with no null or
			// empty check here.
			String valor = (String) data.get("valor");

			dadosPesquisa = pesquisa.execute(telaFacade, nomeCampo, valor);

			PesquisaTableManager pesquisaTableManager = PesquisaTableManager
					.getInstance(session);

			// The grid must be built before the static variables are set and before the HTML is
			// read below, because both calls act on the same renderer.
			pesquisaTableManager.buildGrid(dadosPesquisa, pesquisa
					.getNomeInstancia());
			// When a presentation instance exists, the code field is resolved through the field
			// links. In this case displayPath is the presentation field's name, or an empty string
			// when there is none.
			if (pesquisa.getRelationshipMetadata().getInstApresentacao() != null) {
				pesquisaTableManager.getTableRender().setStaticVariable(
						"nameFieldCod", getNomeCampoCodigo(pesquisa
								.getRelationshipMetadata()));
				String displayPath = "";
				if (pesquisa.getRelationshipMetadata()
						.getCampoApresentacao() != null) {
					displayPath = pesquisa.getRelationshipMetadata()
							.getCampoApresentacao().getNome();
				}
				pesquisaTableManager.getTableRender().setStaticVariable(
						"displayPath", displayPath);
			} else {
				// With no presentation instance, the origin field itself is the code field, and
				// nothing is displayed beside it.
				pesquisaTableManager.getTableRender().setStaticVariable(
						"nameFieldCod",
						pesquisa.getRelationshipMetadata().getCampoOrigem()
								.getNome());
				pesquisaTableManager.getTableRender().setStaticVariable(
						"displayPath", "");

			}

			String retGrid = pesquisaTableManager.getGridHtmlOutput();
			String retGridNav = pesquisaTableManager.getGridHtmlNavgadorOutput();
			DynamicLog.getLog().info(
					"resultado:  " + dadosPesquisa.size());
			commandResponse.addData("gridPesquisa", retGrid);
			commandResponse.addData("gridPesquisaNavegador", retGridNav);

		} catch (Exception e) {
			// Any failure goes back as an error message in the response instead of an exception,
			// so the caller always receives a response object.
			commandResponse.addErro(e.getMessage());
			e.printStackTrace();
		}
		return commandResponse;
	}

	/**
	 * Looks up the links between the origin and presentation instances by their numbers. It
	 * returns the destination field of the link whose origin field number matches the
	 * relationship's origin field. For example, with origin field 5 and links 3→A and 5→B, it
	 * returns B's name. With no links at all, it returns the origin field's own name.
	 */
	private String getNomeCampoCodigo(RelationshipMetadata relationshipMetadata)
			throws Exception {

		InstanciaVO instanciaOrigem = relationshipMetadata.getInstOrigem();
		InstanciaVO instanciaApres = relationshipMetadata.getInstApresentacao();
		DWFUtilsFacade telaFacade = Facade.getUtilsFacade();
		Collection ligacoes = telaFacade.getLigacoes(instanciaOrigem
				.getNumero(), instanciaApres.getNumero());
		if (ligacoes.size() == 0) {
			return relationshipMetadata.getCampoOrigem().getNome();
		} else {
			BigDecimal numCampoOrigem = relationshipMetadata.getCampoOrigem()
					.getNumero();

			for (Iterator iter = ligacoes.iterator(); iter.hasNext();) {
				LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO) iter.next();
				if (ligacaoCampoVO.getNumCampoOrigem().equals(numCampoOrigem)) {

					return ligacaoCampoVO.getCampoDestino().getNome();

				}
			}
		}
		// This is reached only when links exist but none matches the origin field; null is then
		// stored as nameFieldCod.
		return null;
	}

}
