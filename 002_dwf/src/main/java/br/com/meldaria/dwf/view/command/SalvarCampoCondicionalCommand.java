/*
 * Stores a value in the context of one conditional field of a screen. The three request values are
 * checked first. The screen's static ApplicationBean is then loaded, and its child controls are
 * indexed by the context field name built from the screen code and the control number. idCampo is
 * looked up in that index, and the control's number and the value are passed to
 * DWFFacade.atualizaValorContexto. On success an empty response is returned.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ApplicationBean;
import br.com.meldaria.dwf.controller.form.ApplicationConext;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFFacade;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class SalvarCampoCondicionalCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx,
			Map data) throws CommandException {
		String idTela = StringUtils.getEmptyAsNull((String) data.get("idTela"));

		String idCampo = StringUtils
				.getEmptyAsNull((String) data.get("idCampo"));
		String valor = StringUtils
				.getEmptyAsNull((String) data.get("valor"));

		// All three values are required, and empty strings count as missing.
		if ((idTela == null) || (idCampo == null)) {
			throw new CommandException("ID de tela ou campo não informado.");
		}

		if (valor == null) {
			throw new CommandException("Valor da opção não informado.");
		}

		BigDecimal codigoTela = null;

		try {
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			throw new CommandException("id da tela inválido.");
		}

		DWFFacade dwfFacade = null;
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		ApplicationBean appBean = null;
		try {
			appBean = ApplicationConext.getScreenStatic(codigoTela);
			Collection filhos = appBean.getControleTelaVOPropriedades()
					.getFilhos();

			// A final copy is needed so the anonymous key builder below can capture the screen
			// code.
			final BigDecimal finalCodigoTela = codigoTela;
			// Each child is keyed by DynamicUtil.criaNomeCampoContexto(screen code, control
			// number), so idCampo has to arrive in that same generated form to be found.
			ReflectUtils.KeyBuilder keyBuilder = new ReflectUtils.KeyBuilder() {
				public Object build(Object o) {
					return DynamicUtil.criaNomeCampoContexto(
							finalCodigoTela, ((ControleFilhoVO) o).getControle()
									.getNumero());
				}
			};

			Map camposFilhos = ReflectUtils.buildMapFromCollection(filhos,
					keyBuilder);

			// An unknown idCampo, or a child without a control, raises a CommandException. Because
			// the throw sits inside the try, the catch below wraps it, and its message ends up
			// only on the cause.
			ControleFilhoVO filho = (ControleFilhoVO) camposFilhos.get(idCampo);
			ControleTelaVO vo = filho != null ? filho.getControle() : null;

			if (vo == null) {
				throw new CommandException(
						"Id de campo não encontrado na lista.");
			}

			dwfFacade = Facade.getTelaFacade(ctx.getRequest().getSession());
			dwfFacade.atualizaValorContexto(codigoTela, vo.getNumero(), valor);

		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}

		return commandResponse;
	}

}
