/*
 * Stores a context value for one field of a screen. The field id is the context name that
 * DynamicUtil.criaNomeCampoContexto builds from the screen code and a control number. execute maps
 * each child control of the screen's static ApplicationBean by that name and looks up idCampo. It
 * then passes the control's number and the value to the screen facade's atualizaValorContexto. All
 * three inputs are required, and empty strings count as missing.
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

	public AbstractCommandResponse execute(CommandContext ctx, Map data)			
			throws CommandException {
		String idTela = StringUtils.getEmptyAsNull((String)data.get("idTela"));
		String idCampo = StringUtils.getEmptyAsNull((String)data.get("idCampo"));
		String valor = StringUtils.getEmptyAsNull((String)data.get("valor"));

		if ((idTela == null) || (idCampo == null)) {
			throw new CommandException("ID de tela ou campo não informado.");
		}

		if (valor == null) 
			throw new CommandException("Valor da opção não informado.");

		BigDecimal codigoTela;
		try { 
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			throw new CommandException(
				"id da tela inválido.");
		}
		
		DWFFacade dwfFacade = null;
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		ApplicationBean appBean = null;
		try{ 
			appBean = ApplicationConext.getScreenStatic(codigoTela);
			
			Collection filhos = appBean.getControleTelaVOPropriedades().getFilhos();
			// Keys each child by its generated context name, so idCampo must use that form and not
			// the raw control number.
			Map camposFilhos = ReflectUtils.buildMapFromCollection(filhos, new ReflectUtils.KeyBuilder(){
				public Object build(Object o){
					return DynamicUtil.criaNomeCampoContexto(codigoTela, ((ControleFilhoVO)o).getControle().getNumero());
				}
			}
			);
			ControleFilhoVO filho = (ControleFilhoVO)camposFilhos.get(idCampo);
			// A missing entry and a child without a control are both treated as an unknown field.
			ControleTelaVO vo = filho != null ? filho.getControle() : null;
			
			if(vo == null){
				// This exception is caught below and becomes the cause of a new CommandException.
				throw new CommandException("Id de campo não encontrado na lista.");
			}
			
			dwfFacade = Facade.getTelaFacade(ctx.getRequest().getSession());
			dwfFacade.atualizaValorContexto(codigoTela, vo.getNumero(), valor);
			// On success the response carries no data.
			return commandResponse;
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}

}
