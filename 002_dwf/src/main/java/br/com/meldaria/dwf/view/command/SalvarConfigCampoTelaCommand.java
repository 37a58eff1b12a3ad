/*
 * Saves which form fields of a screen are visible and in what order. The "visiveis" value is a
 * comma-separated list of control:order pairs, parsed into CampoConfBean objects. The screen's
 * current field configuration from DWFFacade is then walked. A field whose control number appears
 * in the list is made visible with the given form index, and every other field is hidden. The
 * whole collection is written back with atualizaConfiguracaoCampos.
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

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String idTela = StringUtils.getEmptyAsNull((String) data.get("idTela"));
		String strVisiveis = StringUtils.getEmptyAsNull((String) data.get("visiveis"));

		if (idTela == null) {
			throw new CommandException("ID de tela não informado.");
		}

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
			// A non-numeric part such as "a:1" makes the CampoConfBean constructor throw
			// NumberFormatException, which is wrapped by the catch below.
			Collection visibleFieldsForm = parseVisiveis(strVisiveis);
			dwfFacade = Facade.getTelaFacade(session);
			Collection fieldsConf = dwfFacade.getConfiguracaoCampos(
					codigoTela,
					false
					);
			// The map is keyed by the BigDecimal control number. Lookups use BigDecimal.equals,
			// which also compares scale.
			Map fields = ReflectUtils.buildMapFromCollection(visibleFieldsForm, new ReflectUtils.KeyBuilder() {
				public Object build(Object item) {
					return ((CampoConfBean) item).getNumControle();
				}
			});
			// Fields missing from the list are hidden, so the list must name every field meant to
			// stay visible; it is not a set of changes.
			Iterator iter = fieldsConf.iterator();
			while (iter.hasNext()) {
				FieldConfig fieldConfig = (FieldConfig) iter.next();
				CampoConfBean cfb = (CampoConfBean) fields.get(fieldConfig.getNumeroControle());
				if (cfb != null) {
					fieldConfig.setVisible(true);
					fieldConfig.setFormIndex(cfb.getOrdem());
				} else {
					fieldConfig.setVisible(false);
				}
			}
			dwfFacade.atualizaConfiguracaoCampos(codigoTela, fieldsConf);
			commandResponse.addInfo("Campos atualizados com sucesso.");
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}

		return commandResponse;
	}

	/**
	 * Example: "10:1,12:2" gives beans (10, 1) and (12, 2). A piece such as "10" or "10:1:3"
	 * raises CommandException. StringTokenizer skips empty pieces, so "10:1,,12:2" still gives two
	 * beans.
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
	 * Holds one parsed pair of control number and form order. The constructor parses both strings
	 * and throws NumberFormatException on bad input.
	 */
	private class CampoConfBean {
		private BigDecimal numControle;

		private int ordem;

		public CampoConfBean(String sNumControle, String sOrdem) {
			numControle = new BigDecimal(sNumControle);
			ordem = Integer.parseInt(sOrdem);
		}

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
