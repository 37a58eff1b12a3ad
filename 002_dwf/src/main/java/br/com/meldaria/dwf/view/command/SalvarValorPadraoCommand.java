/*
 * Saves a default value and a fixed flag for one field of a screen, and can also re-apply the
 * visible-field order. It works on the field configuration list cached in the session under
 * "ConfiguracaoCampos". execute parses the screen id, the field id and the strategy, finds the
 * matching FieldConfig through getFieldFromCollection, and changes that object in place. When a
 * "visiveis" string is sent, parseVisiveis turns it into CampoConfBean entries, setOrderFields
 * marks each cached field visible or hidden and sets its form index, and then the whole list is
 * persisted. Otherwise only the single field is persisted and swapped into the cached list.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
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

public class SalvarValorPadraoCommand implements Command {
	
	
	/**
	 * Searches the session list one entry at a time, comparing NumeroControle with
	 * BigDecimal.equals, which also compares scale, so an id of 5 does not match 5.0. It throws
	 * when the list is missing or empty, or when no entry matches, so it never returns null.
	 */
	public static FieldConfig getFieldFromCollection(BigDecimal idCampo) throws Exception {
		Collection fields = (Collection) ThreadLocalWrapper.getSession().getAttribute("ConfiguracaoCampos");
		if (fields == null || fields.size() == 0) throw new CommandException("Lista de campos não carregada anteriormente");
		
		Iterator iter = fields.iterator();
		while (iter.hasNext()) {
			FieldConfig element = (FieldConfig) iter.next();
			if (element.getNumeroControle().equals(idCampo))
				return element;
		}
		throw new CommandException("Campo com ID "+idCampo+" não encontrado.");
	}



	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		final String idTela = StringUtils.getEmptyAsNull((String) data.get("idTela"));
		final String idCampoPar = StringUtils.getEmptyAsNull((String) data.get("idCampo"));
		final String valor = StringUtils.getEmptyAsNull((String) data.get("valor"));
		final String fixed = StringUtils.getEmptyAsNull((String) data.get("fieldFixed"));
		final String strategyPar = StringUtils.getEmptyAsNull((String) data.get("strategy"));
		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		final boolean fecharTela = false;
		
		if (idTela == null || idCampoPar == null) throw new CommandException("ID de tela ou id do campo não informado.");
		
		BigDecimal codigoTela = null;
		BigDecimal idCampo = null;
		int strategy = -1;
		// Any parse failure here is reported as an invalid id; for example idTela "12", idCampo
		// "7" and strategy "1" give 12, 7 and 1.
		try {
			codigoTela = new BigDecimal(idTela);
			idCampo = new BigDecimal(idCampoPar);
			strategy = Integer.parseInt(strategyPar);
		} catch (Exception e) {
			throw new CommandException("id da tela ou id de campo inválido.");
		}
		
		final HttpSession session = ctx.getRequest().getSession();
		DWFFacade telaFacade = null;

		try {
			telaFacade = Facade.getTelaFacade(session);

				
			Collection fields = (Collection) ThreadLocalWrapper.getSession().getAttribute("ConfiguracaoCampos");
			
			FieldConfig fieldConfig = getFieldFromCollection(idCampo);
			
			// The FieldConfig found is the same object held in the session list, so these setters
			// change the cached configuration before anything is persisted. Boolean.valueOf gives
			// true only for "true", ignoring case; null or any other text gives false.
			FieldConfig.DefaultFieldValue defaultValue = new FieldConfig.DefaultFieldValue(strategy,valor);
			fieldConfig.setDefaultValue(defaultValue);
			fieldConfig.setFixed(Boolean.valueOf(fixed));

				
				
			String visiveis = (String) data.get("visiveis");
			boolean fechar = Boolean.valueOf((String) data.get("fechar"));
			// With a visibility list, the whole cached collection is reordered and saved in one
			// call. Without it, only this field is saved, and the returned object replaces the old
			// one in the cached list so later lookups see the persisted version.
			if (visiveis != null) {
				setOrderFields(visiveis,fields);	
				telaFacade.atualizaConfiguracaoCampos(codigoTela,fields); 
			} else {
				FieldConfig fieldNew = telaFacade.atualizaConfiguracaoCampo(codigoTela,fieldConfig);
				fields.remove(fieldConfig);
				fields.add(fieldNew);
			}
			// The success message is left out when the request says the screen is closing.
			if (! fechar)
				commandResponse.addInfo("Configuração alterada com sucesso");
	
			return commandResponse;	
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}
	
	/**
	 * Fields whose control number appears in the parsed list become visible, with the list's order
	 * as their form index; all others are hidden. Example: "10:1,20:2" shows fields 10 and 20 in
	 * positions 1 and 2 and hides the rest.
	 */
	private void setOrderFields(String visiveis, Collection fieldsConf ) throws Exception {
		final Collection visibleFieldsForm = parseVisiveis(visiveis);
		final Map fields = ReflectUtils.buildMapFromCollection(visibleFieldsForm,new ReflectUtils.KeyBuilder() {
			public Object build(Object item) {
				return ((CampoConfBean) item).getNumControle();
			}
		});
		
		final Iterator iter = fieldsConf.iterator();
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
	}



	// Formato esperado: "numControle:ordem,numControle:ordem,..."
	private Collection parseVisiveis(String strSelecionados) throws CommandException {
		// Each comma-separated token must split into exactly two colon parts, or the whole string
		// is rejected. A string with no tokens gives an empty list, which makes setOrderFields
		// hide every field. Non-numeric parts fail inside CampoConfBean with a
		// NumberFormatException rather than a CommandException.
		final Collection ret = new ArrayList();
		final StringTokenizer tokenV = new StringTokenizer(strSelecionados, ",");
		while (tokenV.hasMoreElements()) {
			StringTokenizer tokenD = new StringTokenizer(tokenV.nextToken(), ":");
			if (tokenD.countTokens() != 2) throw new CommandException("Formato de dados inválido");
			ret.add(new CampoConfBean(tokenD.nextToken(), tokenD.nextToken()));
		}
		return ret;
	}

	/**
	 * Holds one parsed pair of control number and order; the constructor parses both strings at
	 * once, so bad numbers fail while parsing.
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
