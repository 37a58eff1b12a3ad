/*
 * Mutable, serializable holder for one attachment's form state: description, file name, type,
 * content bytes, expiry date, link, and grid and paging settings, all exposed through plain
 * getters and setters. clear resets part of that state so the bean can be reused.
 */
package br.com.meldaria.dwf.helper;

import java.io.Serializable;

public class AnexoBean implements Serializable {

	private boolean editavel;

	private String acao;

	/**
	 * Kept as a string; nothing here parses or checks its format, and clear sets it to empty.
	 */
	private String dataExpiracao;

	private String descricao;

	private String nomeArquivo;

	private String tipo;

	private String tipoConteudo;

	private String gridAnexo;

	private String paginacaoAnexo;

	private String codAta;
	
	private String codEmp;
	
	private String codUsuLogado;
	
	/**
	 * The getter and setter pass the array reference straight through, so callers and the bean
	 * share the same bytes.
	 */
	private byte[] conteudo;
	
	private String descricaoDisabled;
	
	private String link;

	public String getAcao() {
		return acao;
	}

	public void setAcao(String acao) {
		this.acao = acao;
	}

	public String getDataExpiracao() {
		return dataExpiracao;
	}

	public void setDataExpiracao(String dataExpiracao) {
		this.dataExpiracao = dataExpiracao;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public boolean getEditavel() {
		return this.editavel;
	}

	public void setEditavel(boolean editavel) {
		this.editavel = editavel;
	}

	public String getGridAnexo() {
		return gridAnexo;
	}

	public void setGridAnexo(String gridAnexo) {
		this.gridAnexo = gridAnexo;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public String getPaginacaoAnexo() {
		return paginacaoAnexo;
	}

	public void setPaginacaoAnexo(String paginacaoAnexo) {
		this.paginacaoAnexo = paginacaoAnexo;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getTipoConteudo() {
		return tipoConteudo;
	}

	public void setTipoConteudo(String tipoConteudo) {
		this.tipoConteudo = tipoConteudo;
	}

	public String getCodAta() {
		return codAta;
	}

	public void setCodAta(String codAta) {
		this.codAta = codAta;
	}

	public String getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(String codEmp) {
		this.codEmp = codEmp;
	}

	public String getCodUsuLogado() {
		return codUsuLogado;
	}

	public void setCodUsuLogado(String codUsuLogado) {
		this.codUsuLogado = codUsuLogado;
	}

	public byte[] getConteudo() {
		return conteudo;
	}

	public void setConteudo(byte[] conteudo) {
		this.conteudo = conteudo;
	}

	public String getDescricaoDisabled() {
		return descricaoDisabled;
	}

	public void setDescricaoDisabled(String descricaoDisabled) {
		this.descricaoDisabled = descricaoDisabled;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Resets the editable flag and six text fields, leaving acao, tipo, tipoConteudo, gridAnexo,
	 * paginacaoAnexo, codAta, codEmp and conteudo as they were; a caller needing a fully blank
	 * bean must reset those separately.
	 */
	public void clear()
	{
		this.setEditavel(false);
		this.setDescricao("");
  		this.setNomeArquivo("");
  		this.setCodUsuLogado("");
  		this.setDataExpiracao("");
  		// Unlike the other text fields, this one is set to the text false rather than an empty
  		// string.
  		this.setDescricaoDisabled("false");
  		this.setLink("");
	}
}
