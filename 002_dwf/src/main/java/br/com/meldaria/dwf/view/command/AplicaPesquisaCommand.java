/*
 * Runs the search held in the session for the field named by "idChave" with the typed "valor",
 * then renders the results as a grid and its navigator. Both are returned as HTML in the response
 * data. Before rendering, it sets two static variables on the table renderer: "nameFieldCod" and
 * "displayPath". These are the same key names that CampoDisplayPesquisaCommand later reads from
 * its request data. The code field comes from the link between the origin and presentation
 * instances when a presentation instance is set. Otherwise it comes from the origin field.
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

/**
 * Executa a pesquisa na base de dados.
 */
@SuppressWarnings("unchecked")
public class AplicaPesquisaCommand implements Command {
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		HttpSession session = ctx.getRequest().getSession();
		String nomeCampo = (String) data.get("idChave");

		// With no field name, the search is never run and the response carries only this error.
		if (nomeCampo == null || nomeCampo.length() == 0) {
			commandResponse.addErro("Nome do campo não informado.");
			return commandResponse;
		}

		DWFUtilsFacade telaFacade = null;
		Pesquisa pesquisa = Pesquisa.getPesquisa(session, false);

		Collection dadosPesquisa = null;
		try {
			telaFacade = Facade.getUtilsFacade();

			String valor = (String) data.get("valor");
			dadosPesquisa = pesquisa.execute(telaFacade, nomeCampo, valor);

			PesquisaTableManager pesquisaTableManager = PesquisaTableManager.getInstance(session);
			pesquisaTableManager.buildGrid(dadosPesquisa, pesquisa.getNomeInstancia());

			// With a presentation instance, the code field is resolved through the instance links.
			// The display path is the presentation field's name, or "" when there is none.
			if (pesquisa.getRelationshipMetadata().getInstApresentacao() != null) {
				pesquisaTableManager.getTableRender().setStaticVariable("nameFieldCod", this
						.getNomeCampoCodigo(pesquisa.getRelationshipMetadata()));

				String displayPath = "";
				if (pesquisa.getRelationshipMetadata().getCampoApresentacao() != null) {
					displayPath = pesquisa.getRelationshipMetadata().getCampoApresentacao().getNome();
				}
				pesquisaTableManager.getTableRender().setStaticVariable("displayPath", displayPath);
			} else {
				// Without a presentation instance, the origin field itself is the code field and
				// no display field is shown.
				pesquisaTableManager.getTableRender().setStaticVariable("nameFieldCod", pesquisa
						.getRelationshipMetadata().getCampoOrigem().getNome());
				pesquisaTableManager.getTableRender().setStaticVariable("displayPath", "");
			}
			String retGrid = pesquisaTableManager.getGridHtmlOutput();
			String retGridNav = pesquisaTableManager.getGridHtmlNavgadorOutput();
			DynamicLog.getLog().info("resultado:  " + dadosPesquisa.size());
			commandResponse.addData("gridPesquisa", retGrid);
			commandResponse.addData("gridPesquisaNavegador", retGridNav);
		} catch (Exception e) {
			commandResponse.addErro(e.getMessage());
			e.printStackTrace();
		}
		return commandResponse;
	}

	/**
	 * Retorna o nome do campo de código que será apresentado na grid. Sem
	 * ligações entre a instância de origem e a de apresentação, usa o campo de
	 * origem; caso contrário, usa o campo de destino da ligação do campo de
	 * origem.
	 */
	private String getNomeCampoCodigo(RelationshipMetadata relationshipMetadata) throws Exception {
		InstanciaVO instanciaOrigem = relationshipMetadata.getInstOrigem();
		InstanciaVO instanciaApres = relationshipMetadata.getInstApresentacao();
		DWFUtilsFacade telaFacade = Facade.getUtilsFacade();
		// Links are looked up by the numbers of the origin and presentation instances.
		Collection ligacoes = telaFacade.getLigacoes(instanciaOrigem.getNumero(), instanciaApres.getNumero());

		// With no links, the origin field is the code field, the same as in the branch without a
		// presentation instance.
		if (ligacoes.size() == 0) {
			return relationshipMetadata.getCampoOrigem().getNome();
		}

		BigDecimal numCampoOrigem = relationshipMetadata.getCampoOrigem().getNumero();

		Iterator iter = ligacoes.iterator();

		while (iter.hasNext()) {
			LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO) iter.next();

			// BigDecimal.equals also compares scale, so a link numbered 1 does not match an origin
			// field numbered 1.0.
			if (ligacaoCampoVO.getNumCampoOrigem().equals(numCampoOrigem)) {
				return ligacaoCampoVO.getCampoDestino().getNome();
			}
		}
		// When links exist but none starts at the origin field, the result is null, and null is
		// what gets set as "nameFieldCod".
		return null;
	}
}
