/*
 * Keeps the state of one lookup search in the HTTP session under PESQUISA_SESSION: the
 * relationship searched, the origin control, dependencies and an optional literal criterion.
 * getCamposCombo asks DWFUtilsFacade for the searchable fields and caches them in camposCombo.
 * execute then picks one of those fields by name and builds a CriterioPesquisa for the facade. For
 * that reason getCamposCombo must run before execute, or the field will not be found.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.RelationshipMetadata;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class Pesquisa implements Serializable {

	private BigDecimal nroDs;

	private BigDecimal nroTela;

	private BigDecimal numeroControleCampo;

	private CampoVO campoPesquisa;

	private CampoVO campoVoDefault;

	/**
	 * Starts empty and is replaced only by getCampos. Until then, execute finds no field and
	 * passes null as the criterion's field.
	 */
	private Collection camposCombo;

	private ControleTelaVO controleTelaOrigem;

	/**
	 * Dependencies handed to every CriterioPesquisa. It begins as an empty map, but the setter
	 * accepts any value, null included.
	 */
	private Map dependencias = new HashMap();

	private RelationshipMetadata relationshipMetadata;

	private String criterio;

	private String displayPath;

	private String nomeInstancia;

	private boolean pesqEstatica;

	private static Pesquisa pesquisa;

	public static final String PESQUISA_SESSION = "pesquisa";

	private Pesquisa() {
		super();
		camposCombo = new ArrayList();
		pesqEstatica = false;
	}

	/**
	 * With nova true the stored search is removed first, so the caller gets a fresh instance.
	 */
	public static Pesquisa getPesquisa(HttpSession session, boolean nova) {
		if (nova) session.removeAttribute(PESQUISA_SESSION);
		return getPesquisa(session);
	}

	public static Pesquisa getPesquisa(HttpSession session) {
		Pesquisa pesquisa = (Pesquisa) session.getAttribute(PESQUISA_SESSION);
		if (pesquisa == null) {
			pesquisa = new Pesquisa();
			session.setAttribute(PESQUISA_SESSION, pesquisa);
		}
		return pesquisa;
	}

	public void setCampoPesquisa(CampoVO campoPesquisa) {
		this.campoPesquisa = campoPesquisa;
	}

	public CampoVO getCampoPesquisa() {
		return campoPesquisa;
	}

	public void setCampoVoDefault(CampoVO campoVoDefault) {
		this.campoVoDefault = campoVoDefault;
	}

	public CampoVO getCampoVoDefault() {
		return campoVoDefault;
	}

	public Map getCamposCombo(DWFUtilsFacade utilFacade) throws Exception {
		return getCamposMap(getCampos(utilFacade));
	}

	public Map getCamposRetorno(DWFUtilsFacade utilFacade) throws Exception {
		return utilFacade.getDadosTransferenciaPesquisa(relationshipMetadata);
	}

	/**
	 * displayPath is reset on every call. It is set again only when the control has a displayPath
	 * property whose value is non-null after getEmptyAsNull.
	 */
	public void setControleTelaOrigem(ControleTelaVO controleTelaOrigem) {
		this.controleTelaOrigem = controleTelaOrigem;
		setDisplayPath(null);
		if (controleTelaOrigem != null) {
			PropriedadeControleVO prop = controleTelaOrigem.getPropriedades("displayPath");
			if (prop != null) {
				String path = StringUtils.getEmptyAsNull(prop.getValor());
				if (path != null) setDisplayPath(path);
			}
		}
	}

	public ControleTelaVO getControleTelaOrigem() {
		return controleTelaOrigem;
	}

	public void setCriterio(String criterio) {
		this.criterio = criterio;
	}

	public String getCriterio() {
		return criterio;
	}

	public void setDependencias(Map dependencias) {
		this.dependencias = dependencias;
	}

	public Map getDependencias() {
		return dependencias;
	}

	public void setDisplayPath(String displayPath) {
		this.displayPath = displayPath;
	}

	public String getDisplayPath() {
		return displayPath;
	}

	public void setNomeInstancia(String nomeInstancia) {
		this.nomeInstancia = nomeInstancia;
	}

	public String getNomeInstancia() {
		return nomeInstancia;
	}

	public void setNroDs(BigDecimal nroDs) {
		this.nroDs = nroDs;
	}

	public BigDecimal getNroDs() {
		return nroDs;
	}

	public void setNroTela(BigDecimal nroTela) {
		this.nroTela = nroTela;
	}

	public BigDecimal getNroTela() {
		return nroTela;
	}

	public void setNumeroControleCampo(BigDecimal numeroControleCampo) {
		this.numeroControleCampo = numeroControleCampo;
	}

	public BigDecimal getNumeroControleCampo() {
		return numeroControleCampo;
	}

	public void setPesqEstatica(boolean pesqEstatica) {
		this.pesqEstatica = pesqEstatica;
	}

	public boolean isPesqEstatica() {
		return pesqEstatica;
	}

	public void setRelationshipMetadata(RelationshipMetadata relationshipMetadata) {
		this.relationshipMetadata = relationshipMetadata;
	}

	public RelationshipMetadata getRelationshipMetadata() {
		return relationshipMetadata;
	}

	/**
	 * Builds the criterion from the typed value, the chosen field, the relationship and
	 * dependencias. Only a static search turns on linking by field name, and it adds the literal
	 * criterio only when criterio is non-null. Authentication info is attached last.
	 */
	public Collection execute(DWFUtilsFacade utilFacade, String nomeCampoCombo, String valor) throws Exception {
		CampoVO campoOpcaoCombo = getCampo(nomeCampoCombo);
		DynamicLog.getLog().info("dep: " + dependencias);
		CriterioPesquisa criterioPesquisa = new CriterioPesquisa(valor, campoOpcaoCombo, relationshipMetadata, dependencias);
		criterioPesquisa.setNumeroControle(getNumeroControleCampo());
		if (isPesqEstatica()) {
			criterioPesquisa.setLigacoesPorNomeCampo(true);
			if (criterio != null) {
				criterioPesquisa.setLiteralCriteria(criterio);
			}
		}
		criterioPesquisa.setAuthInfo(Facade.getMgeFrontFacade().getAuthenticationInfo());
		return utilFacade.aplicaPesquisa(criterioPesquisa);
	}

	/**
	 * Scans camposCombo in order and returns the first element whose name equals nomeCampoCombo,
	 * or null when none does.
	 */
	private CampoVO getCampo(String nomeCampoCombo) {
		Iterator iter = camposCombo.iterator();
		while (iter.hasNext()) {
			CampoVO element = (CampoVO) iter.next();
			if (element.getNome().equals(nomeCampoCombo)) return element;
		}
		return null;
	}

	/**
	 * Uses the presentation instance when the metadata has one, otherwise the origin instance, and
	 * records its name in nomeInstancia. Fields are fetched for that instance's parent if it has
	 * one, otherwise for the instance itself. For example, presentation instance X with parent Y
	 * sets nomeInstancia to X but lists Y's fields.
	 */
	private Collection getCampos(DWFUtilsFacade utilFacade) throws Exception {
		InstanciaVO instanciaVOPai = null;
		if (relationshipMetadata.getInstApresentacao() != null) {
			setNomeInstancia(relationshipMetadata.getInstApresentacao().getNome());
			instanciaVOPai = relationshipMetadata.getInstApresentacao().getInstanciaPai();
		} else {
			setNomeInstancia(relationshipMetadata.getInstOrigem().getNome());
			instanciaVOPai = relationshipMetadata.getInstOrigem().getInstanciaPai();
		}
		String nomeInstanciaCampos = nomeInstancia;
		if (instanciaVOPai != null) {
			nomeInstanciaCampos = instanciaVOPai.getNome();
		}
		camposCombo = utilFacade.getCamposCriterioPesquisa(nomeInstanciaCampos, Facade.getMgeFrontFacade().getAuthenticationInfo());
		return camposCombo;
	}

	/**
	 * Maps name to description in the collection's order. A repeated name keeps its first position
	 * but takes the last description. campoVoDefault is reset to null here and not set again.
	 */
	private Map getCamposMap(Collection campos) {
		Map combo = new LinkedHashMap();
		setCampoVoDefault(null);
		Iterator iter = campos.iterator();
		while (iter.hasNext()) {
			CampoVO element = (CampoVO) iter.next();
			combo.put(element.getNome(), element.getDescricao());
			DynamicLog.getLog().info("apresentação: " + element.getApresentacao() + " n: " + element.getNome());
		}
		return combo;
	}

}
