/*
 * Looks up the description that belongs to a code typed into a screen field. The request's param0
 * chooses between two lookups. The static lookup takes instance, field and type from param1 to
 * param5, converts the typed value and loads one entity by it. The dynamic lookup reads the
 * field's control, screen values and instance links from the cached screen, builds a key map from
 * linked field values and loads the presentation entity. Both reply with populate data for the
 * field's "display-" companion, and filter-panel fields go through the form manager's filter
 * populate instead.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.converter.ConvertUtil;
import br.com.meldaria.dwf.controller.converter.ConverterException;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormField;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.PopulateVO;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.form.VarsFiltroPopulateDatasource;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ObtemDescricaoCommand implements Command {

	@Override
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		// Blank becomes null; source names the screen field the request came from and is used to
		// find its control and to build the "display-" key.
		String nomeCampoOrigem = StringUtils.getEmptyAsNull((String) data.get("source"));

		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		BigDecimal codigoTela = (BigDecimal) data.get("idTela");
		// Only the exact string "staticSearch" selects the static lookup; any other or missing
		// param0 runs the dynamic one.
		if ("staticSearch".equals(data.get("param0"))) {
			commandResponse = this.executePesquisaEstatica(ctx, data, codigoTela, nomeCampoOrigem);
		} else {
			commandResponse = this.executePesquisaDinamica(ctx, data, codigoTela, nomeCampoOrigem);
		}
		return commandResponse;
	}

	/**
	 * A displayPath property on the control takes precedence: its non-empty value is the VO
	 * property read, and a present but empty displayPath gives "". Without the property, the
	 * field's presentation field name is read.
	 */
	private Object getCampoDescricao(ControleTelaVO controleVoCampo, DynamicVO vo, CampoTelaVO campoTelaVO) {
		// Obtém o atributo que contém a descrição
		Object ret = "";
		PropriedadeControleVO prop = controleVoCampo.getPropriedades("displayPath");
		if (prop != null) {
			String path = StringUtils.getEmptyAsNull(prop.getValor());
			if (path != null) {
				ret = vo.getProperty(path);
			}
		} else {
			ret = vo.getProperty(campoTelaVO.getCampoApresentacao().getNome());
		}

		return ret;

	}
	
	/**
	 * Populates only the one filter-panel field whose control number matches, feeding it a
	 * code/description pair taken from populateVO.
	 */
	private Map getDataFiltro(BigDecimal codigoTela, CampoTelaVO campoTelaVO, PopulateVO populateVO,FormManagerImpl formManagerImpl, String displayPath) throws Exception {

		Collection fields = formManagerImpl.getDs(codigoTela).getFieldsFiltro();
		FormField campo = null;
		Iterator iter = fields.iterator();
		// Linear search by control number where the first match wins; a field that is not in the
		// filter panel aborts with an exception.
		while (iter.hasNext()) {
			FormField element = (FormField) iter.next();
			if (element.getCampoTelaVo().getNumeroControle().equals(campoTelaVO.getNumeroControle())) {
				campo = element;
				break;
			}
		}
		if (campo == null) {
			throw new Exception("Campo não faz parte do painel de filtros.");
		}
		Collection campoApopular = new ArrayList();
		campoApopular.add(campo);
		Map dadosRet = new HashMap();
		Map codEdes = new HashMap();
		// cod is read under the field's own name and desc under displayPath, both set by
		// executePesquisaDinamica before this call; the pair is keyed by control number.
		codEdes.put("cod", populateVO.getProperty(campoTelaVO.getCampo().getNome())); // cod
		codEdes.put("desc", populateVO.getProperty(displayPath)); // desc
		dadosRet.put(campoTelaVO.getNumeroControle(), codEdes);
		return formManagerImpl.processPopulateForm(codigoTela, new VarsFiltroPopulateDatasource(dadosRet),
				campoApopular);
	}
	
	private void buildRetornoStaticPesq(AbstractCommandResponse commandResponse, Object campoDescricao, String source){
		String nomeCampoForm = "display-" + source;
		Map dataForm = new HashMap();
		// A null description is sent as "" so the client always receives a value for the display
		// field.
		campoDescricao = (campoDescricao == null) ? "" : campoDescricao; 
		dataForm.put(nomeCampoForm, new ComponenteViewBean(nomeCampoForm, campoDescricao, true, DynamicUtil.ehCampoFiltro(source), ComponenteViewBean.STATUS_NAO_ALTERAR));
		commandResponse.addData(
				DWRController.buildRetornoPopulate(dataForm));
	}

	private AbstractCommandResponse executePesquisaDinamica(CommandContext ctx, Map data, BigDecimal codigoTela, String nomeCampoOrigem)
			throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		CampoTelaVO campoTelaVO = null;
		DWFUtilsFacade telaFacade = null;
		// Decided from the source name alone; it chooses where the screen values come from and how
		// the reply is built at the end.
		boolean ehCampoFiltro = DynamicUtil.ehCampoFiltro(nomeCampoOrigem);
		TelaBean telaBean = null;
		try {
			telaBean = ScreenSessionCache.getInstance().getTelaBean(codigoTela);
			ControleTelaVO controleVoCampo = telaBean.getControleView().getControleByViewID(nomeCampoOrigem);
			// A source without a matching control yields an empty response, not an error.
			if (controleVoCampo == null) {
				return commandResponse;
			}
			DataWrapper dataWrapper = null;
			// Filter fields rebuild the screen values from the raw request data, while ordinary
			// fields expect a DataWrapper already placed in data under "dataWrapper".
			if (ehCampoFiltro) {
				FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
				dataWrapper = formManagerImpl.processPopulate(data, true);
			} else {
				dataWrapper = (DataWrapper) data.get("dataWrapper");
			}
			ValorCampoTela valorCampoTelaOrigem = dataWrapper.getValorCampoTela(controleVoCampo.getNumero());
			campoTelaVO = valorCampoTelaOrigem.getVo();

			String displayPath = DynamicUtil.getDisplayPath(controleVoCampo);

			// Proceeds only when the display type is found inside "ECRO" (e.g. "R" is at index 2,
			// while "L" gives -1 and an empty response) and there is a presentation field or a
			// displayPath to read from.
			if ("ECRO".indexOf(campoTelaVO.getTipoExibicao()) >= 0 && 
					(campoTelaVO.getNumeroCampoApresentacao() != null || displayPath != null)) {
				InstanciaVO instanciaOrigem = campoTelaVO.getInstancia();
				InstanciaVO instanciaApres = campoTelaVO.getInstanciaApresentacao();
				telaFacade = Facade.getUtilsFacade();
				Map chaves = new HashMap();
				// When the presentation entity is a different instance, its key is assembled from
				// the configured links: each link's origin field value on screen goes under the
				// link's destination field name.
				if (!instanciaOrigem.getNumero().equals( instanciaApres.getNumero() )) {
					Collection ligacoes = telaFacade.getLigacoes( instanciaOrigem.getNumero(), instanciaApres.getNumero() );
					Map criteriosOpcionais = this.parsePropriedadeCriterio(controleVoCampo);
					for (Iterator iter = ligacoes.iterator(); iter.hasNext();) {
						LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO) iter.next();
						String nomeCampo = ligacaoCampoVO.getCampoOrigem().getNome();
						ValorCampoTela valorCampoTela = dataWrapper.getValorCampoTela(nomeCampo);
						// A link whose origin field is absent from the screen is tolerated only
						// when its lowercased name is listed in optionalCriteria; otherwise the
						// outer catch rethrows this through CommandException.build.
						if (valorCampoTela == null && !criteriosOpcionais.containsKey(nomeCampo.toLowerCase())) {
							throw new CommandException("Parâmetro requerido para pesquisa não encontrado");
						}
						Object keyValue = null;
						if (valorCampoTela != null) {
							keyValue = valorCampoTela.getValue();
							// Null values are left out, so when every linked value is null chaves
							// stays empty and the load below is skipped.
							if (keyValue != null) {
								chaves.put(ligacaoCampoVO.getCampoDestino().getNome(), keyValue);
							}
						}
					}
				} else {
					// Same instance: the field's own name and screen value form the key, even when
					// that value is null.
					if(campoTelaVO.getCampo() != null){
						chaves.put(campoTelaVO.getCampo().getNome(), valorCampoTelaOrigem.getValue());
					}
				}
				PopulateVO populateVO = new PopulateVO();
				if (campoTelaVO.getCampo() != null) {
					populateVO.setProperty(campoTelaVO.getCampo().getNome(), valorCampoTelaOrigem.getValue());
				}
				Object campoDescricao = "";
				FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
				// With no key values the entity is not loaded and the description stays "".
				if (!chaves.isEmpty()) {
					DynamicVO vo = null;
					try {
						DWFCRUDFacade crud = Facade.getCrudEntityFacade(ctx.getRequest().getSession());
						vo = (DynamicVO) crud.loadEntity(instanciaApres.getNumero(), chaves);
						campoDescricao = getCampoDescricao(controleVoCampo, vo, campoTelaVO);
					} catch (Exception e) {
						campoDescricao = "";
					}
				}
				Map dataFormRet = null;
				// Without a configured displayPath the description goes under
				// instanceName.fieldName, e.g. instance "A" with presentation field "B" gives
				// "A.B", the path getDataFiltro then reads as desc.
				if(displayPath == null){
					displayPath = instanciaApres.getNome()
					+ "."
					+ campoTelaVO.getCampoApresentacao().getNome();
				}
				populateVO.setProperty(displayPath, campoDescricao); 
				if (ehCampoFiltro) {
					dataFormRet = getDataFiltro(codigoTela,campoTelaVO,populateVO,formManagerImpl,displayPath);
				} else {
					dataFormRet = new HashMap();
					// Ordinary fields get two beans marked STATUS_NAO_ALTERAR: the source field
					// echoing its current value and "display-" plus source holding the
					// description, with null sent as "".
					dataFormRet.put(nomeCampoOrigem, new ComponenteViewBean(
							nomeCampoOrigem,
							valorCampoTelaOrigem.getValue() != null ? valorCampoTelaOrigem.getValue() : "", true, false,
							ComponenteViewBean.STATUS_NAO_ALTERAR));
					dataFormRet.put(
									"display-" + nomeCampoOrigem,
									new ComponenteViewBean(
											"display-" + nomeCampoOrigem,
											(campoDescricao != null) ? campoDescricao : "",
														true, false, ComponenteViewBean.STATUS_NAO_ALTERAR));
				}
				// The screen's status entry is removed so the reply carries none; an empty result
				// adds nothing to the response.
				dataFormRet.remove(StatusForm.buildStatus(codigoTela));
				if (!dataFormRet.isEmpty()) {
					commandResponse.addData(DWRController.buildRetornoPopulate(dataFormRet));
				}
			}
		} catch (Exception e) {
			throw CommandException.build(e);
		}
		return commandResponse;
	}

	
	/**
	 * Parameters come by position: param1 origin instance field, param2 presentation field, param3
	 * presentation instance number, param4 destination key field, param5 value type. Of these,
	 * param1, param2, param3 and param5 are checked as required.
	 */
	private AbstractCommandResponse executePesquisaEstatica(CommandContext ctx, Map data, BigDecimal codigoTela, String nomeCampoOrigem)
			throws CommandException {
		String nomeCampoInstOrigem = StringUtils.getEmptyAsNull((String) data.get("param1"));
		String nomeCampoApres = StringUtils.getEmptyAsNull((String) data.get("param2"));
		String sNumInstanciaApres = StringUtils.getEmptyAsNull((String) data.get("param3"));
		String nomeCampoInstDestino = StringUtils.getEmptyAsNull((String) data.get("param4"));
		String tipo = StringUtils.getEmptyAsNull((String) data.get("param5"));

		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		if (nomeCampoInstOrigem == null
				|| nomeCampoApres == null
				|| sNumInstanciaApres == null
				|| tipo == null) {
			throw new CommandException("Parâmetro(s) obrigatório não informado.");
		}
		// A non-numeric param3 throws NumberFormatException here, outside the try blocks below.
		BigDecimal numInstanciaApres = new BigDecimal(sNumInstanciaApres);

		DynamicVO vo = null;
		Object campoDescricao = null;
		Map chaves = new HashMap();
		
		String source = (String) data.get("source");
		
		Object valor = null;
		// The typed value is read from data under the key named by source itself; when blank, an
		// empty display is returned without any load.
		String paramValor = StringUtils.getEmptyAsNull((String) data.get(source));
		if (paramValor == null){
			buildRetornoStaticPesq(commandResponse, "", source);
			return commandResponse;
		}
		
		try {
			// Converts the raw string to the type named by param5; a conversion failure becomes a
			// CommandException carrying the converter's message.
			valor = ConvertUtil.convert(tipo, paramValor);
		} catch (ConverterException e1) {
			throw new CommandException("Erro ao converter valor: " + e1.getMessage());
		}
		chaves.put(nomeCampoInstDestino, valor);
		DWFCRUDFacade crud;
		try {
			crud = Facade.getCrudEntityFacade(ctx.getRequest().getSession());
			vo = (DynamicVO) crud.loadEntity(numInstanciaApres, chaves);
			campoDescricao = vo.getProperty(nomeCampoApres);
			buildRetornoStaticPesq(commandResponse, campoDescricao, source);
			
		} catch (Exception e) {
			// Load failures do not throw: the message is added to the response errors and no
			// display data is added.
			commandResponse.addErro(e.getMessage());
			e.printStackTrace();
		}

		return commandResponse;
	}
	
	/**
	 * Reads the comma-separated optionalCriteria property into a map used only for its lowercased
	 * keys. Tokens are not trimmed, so "a, b" yields "a" and " b". Without the property the map is
	 * empty and every link is required.
	 */
	private Map parsePropriedadeCriterio(ControleTelaVO controleVoCampo){
		
		PropriedadeControleVO prop = controleVoCampo.getPropriedades("optionalCriteria");
		
		Map opcionais = new HashMap();
		if(prop != null){			
			StringTokenizer token = new StringTokenizer(prop.getValor(), ",");
			while (token.hasMoreElements()) {
				String opcional = token.nextToken();
				opcionais.put(opcional.toLowerCase(), null);
			}
			
			return opcionais;
		}
		
		return opcionais;
		
	}
	

}
