/*
 * Holds the state of one lookup search, kept as a single instance per HTTP session under the
 * "pesquisa" attribute. Callers get it through getPesquisa, which creates the instance on demand,
 * and with nova=true it first drops the old one. Callers fill in the relationship metadata,
 * dependencies and the related fields, then call getCamposCombo. That call loads the searchable
 * fields of the relevant instance into camposCombo and returns them as a name-to-description map.
 * execute then looks up the chosen field by name in that cached list and sends a CriterioPesquisa
 * to the utils facade.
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
	 * Fields loaded by the last getCampos call; empty until then, so execute before getCamposCombo
	 * finds no field.
	 */
	private Collection camposCombo;

	private ControleTelaVO controleTelaOrigem;

	/**
	 * Passed as-is into every CriterioPesquisa built by execute.
	 */
	private Map dependencias;

	private RelationshipMetadata relationshipMetadata;

	/**
	 * Only applied when pesqEstatica is true.
	 */
	private String criterio;

	private String displayPath;

	private String nomeInstancia;

	private boolean pesqEstatica;

	private static Pesquisa pesquisa;

	public static final String PESQUISA_SESSION = "pesquisa";

	/**
	 * Private, so instances come only from getPesquisa and are always stored in the session.
	 */
	private Pesquisa() {
		dependencias = new HashMap();
		camposCombo = new ArrayList();
		pesqEstatica = false;
	}

	public static Pesquisa getPesquisa(HttpSession session, boolean nova) {
		if (nova) {
			// Removing the session attribute makes the lookup below create and store a fresh
			// instance.
			session.removeAttribute(PESQUISA_SESSION);
		}

		return getPesquisa(session);
	}

	public static Pesquisa getPesquisa(HttpSession session) {

		// Returns the instance already in the session if there is one, otherwise creates one and
		// stores it for later requests.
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

	public void setControleTelaOrigem(ControleTelaVO controleTelaOrigem) {
		this.controleTelaOrigem = controleTelaOrigem;
		// Reset first, so a null control or one without a non-blank "displayPath" property leaves
		// displayPath null rather than keeping an old value.
		setDisplayPath(null);
		if (controleTelaOrigem != null) {
			PropriedadeControleVO prop = controleTelaOrigem.getPropriedades("displayPath");
			if (prop != null) {
				String path = StringUtils.getEmptyAsNull(prop.getValor());
				if (path != null) {
					setDisplayPath(path);
				}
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

	public Collection execute(DWFUtilsFacade utilFacade, String nomeCampoCombo, String valor) throws Exception {
		// Null when no cached field has that exact name, and that null goes into the criterion as
		// it is.
		CampoVO campoOpcaoCombo = getCampo(nomeCampoCombo);

		DynamicLog.getLog().info("dep: " + dependencias);

		CriterioPesquisa criterioPesquisa = new CriterioPesquisa(valor, campoOpcaoCombo, relationshipMetadata, dependencias);
		criterioPesquisa.setNumeroControle(getNumeroControleCampo());
		// Only static searches link by field name and add the literal criterio; a non-static
		// search ignores criterio.
		if (isPesqEstatica()) {
			criterioPesquisa.setLigacoesPorNomeCampo(true);
			if (criterio != null) {
				criterioPesquisa.setLiteralCriteria(criterio);
			}
		}

		// Authentication info from the front facade goes with every search request.
		criterioPesquisa.setAuthInfo(Facade.getMgeFrontFacade().getAuthenticationInfo());
		return utilFacade.aplicaPesquisa(criterioPesquisa);
	}

	private CampoVO getCampo(String nomeCampoCombo) {
		// Linear scan with exact equals on the name; the first match wins.
		Iterator iter = camposCombo.iterator();
		while (iter.hasNext()) {
			CampoVO element = (CampoVO) iter.next();
			if (element.getNome().equals(nomeCampoCombo)) {
				return element;
			}
		}
		return null;
	}

	private Collection getCampos(DWFUtilsFacade utilFacade) throws Exception {
		InstanciaVO instanciaVOPai = null;

		// relationshipMetadata must be set before this. The presentation instance is preferred,
		// and the origin instance is used only when there is none.
		if(relationshipMetadata.getInstApresentacao() != null) {
			setNomeInstancia(relationshipMetadata.getInstApresentacao().getNome());
			instanciaVOPai = relationshipMetadata.getInstApresentacao().getInstanciaPai();
		} else {
			setNomeInstancia(relationshipMetadata.getInstOrigem().getNome());
			instanciaVOPai = relationshipMetadata.getInstOrigem().getInstanciaPai();
		}

		String nomeInstanciaCampos = nomeInstancia;
		// Fields come from the parent instance when one exists, while nomeInstancia keeps the
		// child's name. For example, a presentation instance whose parent is named P records its
		// own name but loads P's fields.
		if (instanciaVOPai != null) {
			nomeInstanciaCampos = instanciaVOPai.getNome();
		}

		// Replaces the cached list, and every later execute looks fields up in this list.
		camposCombo = utilFacade.getCamposCriterioPesquisa(nomeInstanciaCampos, Facade.getMgeFrontFacade().getAuthenticationInfo());

		return camposCombo;
	}

	private Map getCamposMap(Collection campos) {

		// A LinkedHashMap keeps the facade's field order for the combo; a repeated name keeps its
		// first position but takes the later description.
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
