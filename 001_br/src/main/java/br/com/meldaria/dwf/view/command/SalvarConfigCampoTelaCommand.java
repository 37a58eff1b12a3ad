/*
 * Saves which fields a screen shows and in what order. The "visiveis" text is parsed into pairs of
 * control number and order. The screen's current field configuration is then loaded from the
 * facade. Each configured field found in the list is marked visible and given its order as form
 * index; every other field is hidden. The whole collection is written back.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.util.FieldConfig;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

public class SalvarConfigCampoTelaCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx, Map data)			
	throws CommandException {
		String idTela = StringUtils.getEmptyAsNull((String)data.get("idTela"));
		String strVisiveis = StringUtils.getEmptyAsNull((String)data.get("visiveis"));
		
		if (idTela == null) {
				throw new CommandException("ID de tela não informado.");
		}

		// An empty selection is rejected instead of hiding every field.
		if (strVisiveis == null) {
			throw new CommandException("Pelo menos um campo deve ser selecionado.");
		}

		BigDecimal codigoTela = null;
		try { 
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandException("id da tela não informado ou inválido.");
		}

		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		HttpSession session = ctx.getRequest().getSession();
		DWFFacade dwfFacade = null;
		try {
			Collection visibleFieldsForm = parseVisiveis(strVisiveis);

			dwfFacade = Facade.getTelaFacade(session);
			
			Collection fieldsConf = dwfFacade.getConfiguracaoCampos(codigoTela, false);
			
			// Indexes the parsed entries by control number so each configured field can be matched
			// directly.
			Map fields = ReflectUtils.buildMapFromCollection(visibleFieldsForm, new ReflectUtils.KeyBuilder() {
				public Object build(Object item) {
					return ((CampoConfBean)item).getNumControle();
				}
			});

			// Every configured field is updated, so any field not named in "visiveis" ends up
			// hidden.
			Iterator iter = fieldsConf.iterator();
			while (iter.hasNext()) {
				FieldConfig fieldConfig = (FieldConfig)iter.next();
				CampoConfBean cfb = (CampoConfBean)fields.get(fieldConfig.getNumeroControle());
				if (cfb != null) {
					fieldConfig.setVisible(true);
					fieldConfig.setFormIndex(cfb.getOrdem());
				} else {
					fieldConfig.setVisible(false);
				}
			}

			// Writes back the full collection, hidden fields included.
			dwfFacade.atualizaConfiguracaoCampos(codigoTela, fieldsConf);

			commandResponse.addInfo("Campos atualizados com sucesso.");
			return commandResponse;
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}

	/**
	 * Turns "12:1,15:2" into two entries: control 12 at order 1 and control 15 at order 2. A
	 * segment without exactly two ':'-separated parts aborts with a CommandException, and
	 * StringTokenizer skips empty segments. Non-numeric parts throw NumberFormatException from the
	 * bean constructor, which execute wraps.
	 */
	private Collection parseVisiveis(String strSelecionados) throws CommandException {
		Collection ret = new ArrayList();

		StringTokenizer tokenV = new StringTokenizer(strSelecionados, ",");
		
		while (tokenV.hasMoreElements()) {
			StringTokenizer tokenD = new StringTokenizer(tokenV.nextToken(), ":");
			
			if (tokenD.countTokens() != 2) {
				throw new CommandException("Formato de dados inválido");
			}
			
			ret.add(new CampoConfBean(tokenD.nextToken(), tokenD.nextToken()));
		
		}
		
		return ret;
	}
	
	/**
	 * Holds one parsed entry; the constructor converts the control number to BigDecimal and the
	 * order to int.
	 */
	private class CampoConfBean {

		public CampoConfBean(String sNumControle, String sOrdem) {
			 numControle = new BigDecimal(sNumControle);
			 ordem = Integer.parseInt(sOrdem);
		}

		private BigDecimal numControle;
		private int ordem;
		
		public void setNumControle(BigDecimal numControle) {
			this.numControle = numControle;
		}

		public BigDecimal getNumControle() {
			return numControle;
		}

		public void setOrdem(int ordem) {
			this.ordem = ordem;
		}

		public int getOrdem() {
			return ordem;
		}
	}

}
