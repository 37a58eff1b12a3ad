package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class RecarregarGridCommand implements Command {
	public RecarregarGridCommand() {
	}

	/**
	 * Carrega um grid ja populado (masters).
	 *
	 * @param commandResponse
	 *            Resposta do comando
	 * @param codigoMaster
	 *            Codigo da tela master.
	 * @param codigoGrid
	 *            Codigo do grid.
	 * @param crudEntityFacade
	 *            Facade para operaçoes com entidades.
	 * @throws Exception
	 *             Problemas ao carregar o VO para construir o grid.
	 */
	public static void carregarGrid(AbstractCommandResponse commandResponse, BigDecimal codigoMaster, BigDecimal codigoGrid, DWFCRUDFacade crudEntityFacade)
			throws Exception {
		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		TelaBean telaBean = screenSessionCache.getTelaBean(codigoMaster);

		DynamicLog.getLog().info("telaBean: " + telaBean.getNomeInstancia() + "  master: " + codigoMaster);

		FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
		DynamicVO dynamicVO = telaBean.getDynamicVO();

		if (dynamicVO == null) {
			commandResponse.addData(formManagerImpl.processPopulateEmptyGrid(codigoGrid));
		} else {
			EntityPrimaryKey entityPrimaryKey = (EntityPrimaryKey) dynamicVO.getPrimaryKey();

			dynamicVO = (DynamicVO) crudEntityFacade.loadFormEntity(codigoMaster, entityPrimaryKey);
			telaBean.setDynamicVO(dynamicVO);

			GridTelaVO gridTelaVO = RecarregarGridCommand.getGrid(telaBean.getGrids(), codigoGrid);

			DynamicLog.getLog().info("grid: " + gridTelaVO);
			Map gridPopulated = new HashMap();

			formManagerImpl.processPopulateOneGrid(dynamicVO, gridPopulated, gridTelaVO, codigoMaster);
			commandResponse.addData(gridPopulated);

			// limpa o VO do BEAN
			TelaBean telaBeanGrid = screenSessionCache.getTelaBean(codigoGrid);

			telaBeanGrid.setDynamicVO(null);
		}
	}

	/**
	 * Comando que recarrega o grid de uma tela.
	 *
	 * @param ctx
	 *            Contexto do commando para carga dos objetos necessários.
	 * @param data
	 *            Mapa com as informaçoes da chamada.
	 *
	 * @return A resposta do comando.
	 *
	 * @throws CommandException
	 *             Problemas para construir a tabela ou executar o commando.
	 */
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String idTela = (String) data.get("idTela");
		String idGrid = (String) data.get("codGrid");

		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		if ((idTela == null) || (idTela.length() == 0)) {
			throw new CommandException("ID de tela não informado.");
		}

		if ((idGrid == null) || (idGrid.length() == 0)) {
			throw new CommandException("ID do grid não informado.");
		}

		BigDecimal codigoTela = null;
		BigDecimal codigoGrid = null;

		try {
			codigoTela = new BigDecimal(idTela);
			codigoGrid = new BigDecimal(idGrid);
		} catch (Exception e) {
			throw new CommandException("Código da tela ou do grid inválido.");
		}

		HttpSession session = ctx.getRequest().getSession();
		DWFCRUDFacade crudEntityFacade = null;

		try {
			crudEntityFacade = Facade.getCrudEntityFacade(session);
			RecarregarGridCommand.carregarGrid(commandResponse, codigoTela, codigoGrid, crudEntityFacade);

			return commandResponse;
		} catch (Exception e) {
			CommandException commandException = new CommandException();

			commandException.initCause(e);

			throw commandException;
		}
	}

	/**
	 * Metodo que recupera o VO necessário para carga do grid.
	 *
	 * @param grid
	 *            Coleção de grids da tela atual.
	 * @param codigo
	 *            Codigo de apresentação do grid.
	 *
	 * @return <code>null</code> se não eventualmente o grid não seja encontrado.
	 */
	private static GridTelaVO getGrid(Collection grid, BigDecimal codigo) {
		Iterator iter = grid.iterator();

		while (iter.hasNext()) {
			GridTelaVO gridTelaVO = (GridTelaVO) iter.next();

			DynamicLog.getLog().info("controle: " + gridTelaVO.getNumeroControle() + " apres: " + gridTelaVO.getNumeroControleApres());

			if (gridTelaVO.getNumeroControleApres().equals(codigo)) {
				return gridTelaVO;
			}
		}

		return null;
	}
}
