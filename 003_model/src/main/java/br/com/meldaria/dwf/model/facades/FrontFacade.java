/*
 * Declares the operations a front end uses on schema metadata and on the control and instance
 * model. These cover reading tables, columns and key names; proposing, saving and removing links
 * between instances together with their field links; reading a control's detail records and
 * options; moving a control under another parent; validating tables; and releasing changes by OS
 * number. Every method reports failures as DWFPersistenceException, except validaResourceID, which
 * declares plain Exception.
 */
package br.com.meldaria.dwf.model.facades;

import br.com.meldaria.dwf.model.entity.Campo;
import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.entity.ControleCampo;
import br.com.meldaria.dwf.model.entity.ControleEvento;
import br.com.meldaria.dwf.model.entity.ControleFilho;
import br.com.meldaria.dwf.model.entity.ControleGrid;
import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.LigCampoInstancia;
import br.com.meldaria.dwf.model.entity.LigInstancia;
import br.com.meldaria.dwf.model.entity.OpcaoCampo;
import br.com.meldaria.dwf.model.entity.Tabela;
import br.com.meldaria.dwf.model.entity.Tela;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.util.ValidadorTabela;

import java.math.BigDecimal;
import java.util.Collection;

public interface FrontFacade
{
	public abstract Collection<Tabela> getTablesShema()
			throws DWFPersistenceException;

	public abstract Collection<Campo> getColumns(Tabela tabela, String schema)
			throws DWFPersistenceException;

	/**
	 * Takes a link together with the field links that belong to it.
	 */
	public abstract void removeLigacao(LigInstancia ligacao, Collection<LigCampoInstancia> camposLigacao)
			throws DWFPersistenceException;

	public abstract void saveOrUpdateLigacoes(LigInstancia ligacao, Collection<LigCampoInstancia> camposLigacao)
			throws DWFPersistenceException;

	public abstract Collection<Instancia> getSugestLigInstacia(Instancia instancia)
			throws DWFPersistenceException;

	/**
	 * Takes the origin instance first and the destination instance second.
	 */
	public abstract Collection<LigCampoInstancia> getSugestLigCampoInst(Instancia instanciaOrigem, Instancia instanciaDestino)
			throws DWFPersistenceException;

	public abstract Collection<LigInstancia> getLigacoes(Instancia instancia)
			throws DWFPersistenceException;

	public abstract BigDecimal getUltimoNuCampo()
			throws DWFPersistenceException;

	public abstract int liberarAlteracoePorOS(BigDecimal numOs)
			throws DWFPersistenceException;

	public abstract void validaResourceID()
			throws Exception;

	public abstract Collection<Controle> getAllControlesDS(String filtro)
			throws DWFPersistenceException;

	public abstract String[] getTipoControle(Controle controle)
			throws DWFPersistenceException;

	public abstract Collection<OpcaoCampo> getOpcoesCampo(Controle controle)
			throws DWFPersistenceException;

	/**
	 * This getter and the three after it each return one per-type detail record of a control:
	 * grid, field, screen or event. These are the records CRUDFacadeBean looks up and deletes by
	 * control number.
	 */
	public abstract ControleGrid getControleGrid(Controle controle)
			throws DWFPersistenceException;

	public abstract ControleCampo getControleCampo(Controle controle)
			throws DWFPersistenceException;

	public abstract Tela getControleTela(Controle controle)
			throws DWFPersistenceException;

	public abstract ControleEvento getControleEvento(Controle controle)
			throws DWFPersistenceException;

	/**
	 * Takes the number of the new parent and the existing link record of the control being moved.
	 */
	public abstract void moverControle(BigDecimal nuControlePai, ControleFilho controleFilho)
			throws DWFPersistenceException;

	/**
	 * Results are ValidadorTabela.TableError entries.
	 */
	public abstract Collection<ValidadorTabela.TableError> validarTabelas()
			throws DWFPersistenceException;

	public abstract Collection<Controle> getControlesDS(BigDecimal codigo)
			throws DWFPersistenceException;

	/**
	 * This method and getForeignKeys take a table by name and return key names as strings.
	 */
	public abstract Collection<String> getPrimaryKeys(String tableName)
			throws DWFPersistenceException;

	public abstract Collection<String> getForeignKeys(String tableName)
			throws DWFPersistenceException;

	public abstract Controle getControleByName(String nome)
			throws DWFPersistenceException;

	public abstract Collection<Controle> getTelasByInstancia(BigDecimal nuInstancia)
			throws DWFPersistenceException;
}
