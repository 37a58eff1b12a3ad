/*
 * Carries one search request as plain state. The typed value, the chosen field, the search
 * relationship and the dependency map are fixed by the constructor, and every other setting is
 * optional and set afterwards. No method checks or copies what it stores, so the maps and
 * collections passed in or returned are the caller's own objects, and later changes to them show
 * through. Each boolean defaults to false except salvarEstadoPesquisa, which starts true.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Critério de uma pesquisa: o valor digitado para o campo escolhido, a relação de pesquisa, as dependências
 * (valores que restringem a instância de apresentação pelas ligações; chaves por número do controle ou, com
 * ligacoesPorNomeCampo, por nome do campo de origem) e um critério literal com seus parâmetros.
 */
public class CriterioPesquisa implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String valor;
	private final CampoVO campoCriterio;
	private final RelationshipMetadata relationshipMetadata;
	private final Map dependencias;
	/**
	 * Null until setNumeroControle is called, because the constructor never sets it.
	 */
	private BigDecimal numeroControle;
	private boolean ligacoesPorNomeCampo;
	private String literalCriteria;
	/**
	 * Starts as an empty list, so the getter returns a usable collection unless the setter is
	 * given null, which is stored as is.
	 */
	private Collection literalCriterioParameters = new ArrayList();
	/**
	 * Transient, so after serialization and reading back it is null and must be set again on the
	 * new copy.
	 */
	private transient AuthenticationInfo authInfo;
	private boolean ignoreEntityCriteria;
	private boolean ignoreFinderListener;
	private Map outrosCriterios;
	private boolean usaCampoSelecionadoPopUP;
	/**
	 * Defaults to true, so a caller must call the setter with false to turn it off.
	 */
	private boolean salvarEstadoPesquisa = true;

	/**
	 * Arguments are stored without checks, so dependencias may be null and getDependencias returns
	 * it unchanged.
	 */
	public CriterioPesquisa(String valor, CampoVO campoCriterio, RelationshipMetadata relationshipMetadata, Map dependencias) {
		this.valor = valor;
		this.campoCriterio = campoCriterio;
		this.relationshipMetadata = relationshipMetadata;
		this.dependencias = dependencias;
	}

	public String getValor() {
		return valor;
	}

	public CampoVO getCampoCriterio() {
		return campoCriterio;
	}

	public RelationshipMetadata getRelationshipMetadata() {
		return relationshipMetadata;
	}

	public Map getDependencias() {
		return dependencias;
	}

	public BigDecimal getNumeroControle() {
		return numeroControle;
	}

	public void setNumeroControle(BigDecimal numeroControle) {
		this.numeroControle = numeroControle;
	}

	public boolean isLigacoesPorNomeCampo() {
		return ligacoesPorNomeCampo;
	}

	public void setLigacoesPorNomeCampo(boolean ligacoesPorNomeCampo) {
		this.ligacoesPorNomeCampo = ligacoesPorNomeCampo;
	}

	public String getLiteralCriteria() {
		return literalCriteria;
	}

	public void setLiteralCriteria(String literalCriteria) {
		this.literalCriteria = literalCriteria;
	}

	public Collection getLiteralCriterioParameters() {
		return literalCriterioParameters;
	}

	/**
	 * Replaces the default list outright rather than adding to it.
	 */
	public void setLiteralCriterioParameters(Collection literalCriterioParameters) {
		this.literalCriterioParameters = literalCriterioParameters;
	}

	public AuthenticationInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(AuthenticationInfo authInfo) {
		this.authInfo = authInfo;
	}

	public boolean isIgnoreEntityCriteria() {
		return ignoreEntityCriteria;
	}

	public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
		this.ignoreEntityCriteria = ignoreEntityCriteria;
	}

	public boolean isIgnoreFinderListener() {
		return ignoreFinderListener;
	}

	public void setIgnoreFinderListener(boolean ignoreFinderListener) {
		this.ignoreFinderListener = ignoreFinderListener;
	}

	/**
	 * Outros valores por nome de campo da instância de apresentação que a pesquisa deve atender.
	 */
	public Map getOutrosCriterios() {
		return outrosCriterios;
	}

	/**
	 * Null until set, because no default map is created.
	 */
	public void setOutrosCriterios(Map outrosCriterios) {
		this.outrosCriterios = outrosCriterios;
	}

	public boolean isUsaCampoSelecionadoPopUP() {
		return usaCampoSelecionadoPopUP;
	}

	public void setUsaCampoSelecionadoPopUP(boolean usaCampoSelecionadoPopUP) {
		this.usaCampoSelecionadoPopUP = usaCampoSelecionadoPopUP;
	}

	public boolean isSalvarEstadoPesquisa() {
		return salvarEstadoPesquisa;
	}

	public void setSalvarEstadoPesquisa(boolean salvarEstadoPesquisa) {
		this.salvarEstadoPesquisa = salvarEstadoPesquisa;
	}
}
