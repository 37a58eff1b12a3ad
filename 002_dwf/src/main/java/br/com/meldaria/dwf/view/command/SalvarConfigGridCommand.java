/*
 * Saves the current user's column selection and widths, either for a screen's grid or for a named
 * static grid. The "selecionados" value is split into name=width pieces. The user's current
 * ColumnSetup list for the grid is fetched, and each named column is marked selected with its
 * width and collected in list order into a new setup. That setup is saved for the user. When
 * "aplicar" is "true", the rebuilt grid data is returned; otherwise an info message is returned.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.mge.table.client.ColumnSetup;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

public class SalvarConfigGridCommand implements Command {

	/**
	 * Indexes into the two-part result of splitting "name=width" on "=".
	 */
	private static final int NOME_CAMPO = 0;

	private static final int WIDTH_CAMPO = 1;

	public AbstractCommandResponse execute(CommandContext ctx,
			Map data) throws CommandException {
		String idTela = (String) data.get("idTela");
		String strSelecionados = StringUtils
				.getEmptyAsNull((String) data.get("selecionados"));

		String aplicarFiltro = StringUtils
				.getEmptyAsNull((String) data.get("aplicar"));
		String nameStaticGrid = StringUtils
				.getEmptyAsNull((String) data.get("nameStaticGrid"));
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		DynamicLog.getLog().info("executando salvar de grid...");
		idTela = StringUtils.getEmptyAsNull(idTela);
		if (idTela == null) {
			throw new CommandException("ID de tela não informado.");
		}

		if (strSelecionados == null) {
			throw new CommandException("Pelo menos um campo deve ser selecionado.");
		}

		HttpSession session = ctx.getRequest().getSession();
		GridTableRender gridTableRender = null;

		try {
			Collection columns = null;
			gridTableRender = GridTableRender.getInstance(session);
			// The screen grid is used only when nameStaticGrid is the text "null". Any other value
			// is handled as the name of a static grid, both here and in the save and reply steps
			// below.
			if ("null".equals(nameStaticGrid)) {
				columns = gridTableRender.getColumnSetup(idTela, DynamicUtil.getUsuarioLogado()
						.getUserID().intValue());
			} else {
				columns = gridTableRender.getColumnSetupStaticGrid(nameStaticGrid, DynamicUtil
						.getUsuarioLogado().getUserID().intValue());
			}
			// Only the columns named in the request go into the new setup, in request order;
			// columns not named are not added.
			Collection novoColumnSetup = new ArrayList();

			// The named ColumnSetup objects are changed in place, then collected.
			Collection selecionados = parseSelecionados(strSelecionados);
			criaNovoColumnSetup(selecionados, columns, novoColumnSetup);

			if ("null".equals(nameStaticGrid)) {
				gridTableRender.saveConfigGrid(idTela, DynamicUtil.getUsuarioLogado().getUserID()
						.intValue(), novoColumnSetup);
			} else {
				gridTableRender.saveConfigStaticGrid(nameStaticGrid, DynamicUtil.getUsuarioLogado()
						.getUserID().intValue(), novoColumnSetup);
			}

			if ("true".equals(aplicarFiltro)) {
				if ("null".equals(nameStaticGrid)) {
					commandResponse.addData(gridTableRender.buildGridCommandRet(idTela));
				} else {
					commandResponse.addData(gridTableRender.buildGridCommandRetStatic(nameStaticGrid));
				}

			} else {
				commandResponse.addInfo("Configuração alterada com sucesso");
			}

		} catch (NumberFormatException e) {
			throw new CommandException("Tamanho do campo inválido");
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
		return commandResponse;
	}

	/**
	 * Linear search by exact name that returns the first match, or null when no column has that
	 * name.
	 */
	private ColumnSetup getColumnSetup(Collection columns, String nomeCampo) {
		Iterator iter = columns.iterator();
		while (iter.hasNext()) {
			ColumnSetup element = (ColumnSetup) iter.next();
			if (element.getName().equals(nomeCampo)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Example: "NOME=120" splits into ["NOME", "120"], so column NOME is found, set selected and
	 * given width 120. "NOME", "A=1=2" or "NOME=" (split drops the trailing empty part) raise
	 * CommandException, as does a name absent from the columns.
	 */
	private void criaNovoColumnSetup(Collection selecionados, Collection columns, Collection novoColumnSetup) throws CommandException, NumberFormatException {
		Iterator iter = selecionados.iterator();
		while (iter.hasNext()) {
			String campoEwidth = (String) iter.next();
			String[] campo = campoEwidth.split("=");
			if (campo.length != 2) {
				throw new CommandException("Parametro em um formato inválido: " + campoEwidth);
			}
			ColumnSetup columnSetup = getColumnSetup(columns, campo[NOME_CAMPO]);

			if (columnSetup == null) {
				throw new CommandException("Campo não encontrado na lista de configuração deste grid: " + campo[NOME_CAMPO]);
			}
			DynamicLog.getLog().info("campo: "+campo[NOME_CAMPO]);
			int width = Integer.parseInt(campo[WIDTH_CAMPO]);
			columnSetup.setSelected(true);
			columnSetup.setWidth(width);
			novoColumnSetup.add(columnSetup);
		}
	}

	/**
	 * Splits on commas. Empty pieces are skipped, so "A=1,,B=2" gives two entries.
	 */
	private Collection parseSelecionados(String strSelecionados) {
		Collection sel = new ArrayList();

		StringTokenizer token = new StringTokenizer(strSelecionados, ",");

		while (token.hasMoreElements()) {
			sel.add(token.nextToken());
		}

		return sel;
	}
}
