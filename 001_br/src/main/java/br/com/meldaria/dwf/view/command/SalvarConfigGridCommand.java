/*
 * Saves a user's column layout for a grid. The client sends a comma-separated list of name=width
 * pairs, which is split, matched against the grid's current column setup for the logged-in user,
 * and saved back as the new setup. execute uses the nameStaticGrid parameter to choose between two
 * storage paths, then returns either the rebuilt grid or an info message, depending on the aplicar
 * flag. parseSelecionados must run before criaNovoColumnSetup, which resolves each name through
 * getColumnSetup.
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
     * Indexes of the field name and of the width in the two-part array made by splitting a
     * name=width pair on '='.
     */
    private static final int NOME_CAMPO = 0;

    private static final int WIDTH_CAMPO = 1;

    public AbstractCommandResponse execute(CommandContext ctx, Map data)
            throws CommandException {
        String idTela = (String) data.get("idTela");
        String strSelecionados = StringUtils.getEmptyAsNull((String) data
                .get("selecionados"));
        String aplicarFiltro = StringUtils
                .getEmptyAsNull((String) data.get("aplicar"));
        String nameStaticGrid = StringUtils
                .getEmptyAsNull((String) data.get("nameStaticGrid"));

        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        DynamicLog.getLog().info("executando salvar de grid...");
        // An empty idTela is turned into null here, so an empty value and a missing one both fail
        // the check below.
        idTela = StringUtils.getEmptyAsNull(idTela);

        if (idTela == null) {
            throw new CommandException("ID de tela não informado.");
        }

        if (strSelecionados == null) {
            throw new CommandException(
                    "Pelo menos um campo deve ser selecionado.");
        }

        HttpSession session = ctx.getRequest().getSession();
        GridTableRender gridTableRender = null;
        try {
            Collection columns = null;
            gridTableRender = GridTableRender.getInstance(session);
            // Only the literal text "null" selects the screen grid keyed by idTela. Any other
            // value, including a missing one, is treated as a static grid name. The load here and
            // the save below branch the same way, so the columns read and the columns written
            // belong to the same grid.
            if ("null".equals(nameStaticGrid)) {
                columns = gridTableRender.getColumnSetup(idTela,
                        DynamicUtil.getUsuarioLogado().getUserID().intValue());
            } else {
                columns = gridTableRender.getColumnSetupStaticGrid(
                        nameStaticGrid,
                        DynamicUtil.getUsuarioLogado().getUserID().intValue());
            }

            Collection novoColumnSetup = new ArrayList();
            Collection selecionados = parseSelecionados(strSelecionados);

            // Only the listed columns end up in novoColumnSetup, in the order they were sent.
            // Columns left out of the list are not carried over.
            criaNovoColumnSetup(selecionados, columns, novoColumnSetup);

            if ("null".equals(nameStaticGrid)) {
                gridTableRender.saveConfigGrid(idTela, DynamicUtil
                        .getUsuarioLogado().getUserID().intValue(),
                        novoColumnSetup);
            } else {
                gridTableRender.saveConfigStaticGrid(nameStaticGrid,
                        DynamicUtil.getUsuarioLogado().getUserID().intValue(),
                        novoColumnSetup);
            }

            // Only the exact text "true" rebuilds the grid for the response; any other value, or
            // none, just reports success.
            if ("true".equals(aplicarFiltro)) {
                if ("null".equals(nameStaticGrid)) {
                    commandResponse.addData(gridTableRender
                            .buildGridCommandRet(idTela));
                } else {
                    commandResponse.addData(gridTableRender
                            .buildGridCommandRetStatic(nameStaticGrid));
                }
            } else {
                commandResponse
                        .addInfo("Configuração alterada com sucesso");
            }
        } catch (NumberFormatException e) {
            // A width that is not an integer lands here; for example, "NOME=abc" makes
            // Integer.parseInt fail.
            throw new CommandException("Tamanho do campo inválido");
        } catch (Exception e) {
            // Any other failure is wrapped as the cause of a new CommandException that has no
            // message. This includes the CommandException that criaNovoColumnSetup throws for a
            // malformed pair or an unknown column.
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }

        return commandResponse;
    }

    /**
     * Linear search that returns the first column whose name equals nomeCampo exactly
     * (case-sensitive), or null when none matches.
     */
    private ColumnSetup getColumnSetup(Collection columns, String nomeCampo) {
        Iterator iter = columns.iterator();

        ColumnSetup element;
        while (iter.hasNext()) {
            element = (ColumnSetup) iter.next();
            if (element.getName().equals(nomeCampo)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Turns each name=width entry into a selected ColumnSetup. For example, "CODIGO=80" splits
     * into ["CODIGO","80"], finds the column named CODIGO, marks it selected with width 80 and
     * appends it. "CODIGO=" splits into one part and "A=1=2" into three, so both are rejected. The
     * ColumnSetup objects from columns are changed in place and added themselves, not copied.
     */
    private void criaNovoColumnSetup(Collection selecionados, Collection columns, Collection novoColumnSetup) throws CommandException, NumberFormatException {
        String campoEwidth;
        Iterator iter = selecionados.iterator();
        while (iter.hasNext()) {
            campoEwidth = (String)iter.next();
            String[] campo = campoEwidth.split("=");
            if (campo.length != 2) {
                throw new CommandException("Parametro em um formato inválido: " + campoEwidth);
            }

            ColumnSetup columnSetup = getColumnSetup(columns, campo[NOME_CAMPO]);

            if (columnSetup == null) {
                 throw new CommandException("Campo não encontrado na lista de configuração deste grid: " + campo[NOME_CAMPO]);
            }

            DynamicLog.getLog().info("campo: " + campo[NOME_CAMPO]);
            int width = Integer.parseInt(campo[WIDTH_CAMPO]);

            columnSetup.setSelected(true);
            columnSetup.setWidth(width);
            novoColumnSetup.add(columnSetup);
        }
    }

    /**
     * StringTokenizer skips empty tokens, so "A=10,,B=20," yields only "A=10" and "B=20".
     * Whitespace around entries is kept.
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
