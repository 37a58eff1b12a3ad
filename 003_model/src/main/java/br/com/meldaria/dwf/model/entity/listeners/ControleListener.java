/*
 * Entity listener that keeps TDDIAC rows, whose IDACESSO holds a control's name, in step with
 * Controle names over a JDBC connection from the service locator. It renames those rows when a DS
 * control's name changes, deletes them after removal, and before insert defaults the name and
 * validates.
 */
package br.com.meldaria.dwf.model.entity.listeners;

import br.com.meldaria.dwf.model.entity.Controle;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.DWFModelUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.persistence.PostRemove;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

public class ControleListener {

	private static final String QUERY_NOME = "SELECT NOME FROM TRDCON WHERE NUCONTROLE = ?";
	private static final String UPDATE_IDACESSO = "UPDATE TDDIAC SET IDACESSO = ? WHERE IDACESSO = ?";
	private static final String DELETE_IDACESSO = "DELETE TDDIAC WHERE IDACESSO = ?";

	@PreUpdate
	public void preUpdate(Controle controle) throws Exception {
		
		// Only controls of type DS have their access rows renamed; other types update without
		// touching TDDIAC.
		if ("DS".equals(controle.getTipoControle())) {
			
			Connection con = ServiceLocator.getInstance().getConnection();
			if (con.getAutoCommit()) {
				con.setAutoCommit(false);
			}
			
			PreparedStatement ps = con.prepareStatement(QUERY_NOME);
			try {
				ps.setBigDecimal(1, controle.getNuControle());
				ResultSet rs = ps.executeQuery();
				try {
					String nome = controle.getNome();
					// The old name is read before the update is written; a missing row or a null
					// new name leaves TDDIAC alone, and a change of case only, such as Venda to
					// VENDA, is not a rename.
					if (rs.next()) {
						String nomeAntigo = rs.getString("NOME");
						if (nome!=null && !nome.equalsIgnoreCase(nomeAntigo)) {
							PreparedStatement updIdacesso = con.prepareStatement(UPDATE_IDACESSO);
							try {
								updIdacesso.setString(1, nome);
								updIdacesso.setString(2, nomeAntigo);
								updIdacesso.execute();
							} finally {
								updIdacesso.close();
							}
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		}
	}

	/**
	 * After removal, access rows whose IDACESSO equals the control's name are deleted.
	 */
	@PostRemove
	public void posDelete(Controle controle) throws Exception {
		Connection con = ServiceLocator.getInstance().getConnection();
		if (con.getAutoCommit()) {
			con.setAutoCommit(false);
		}

		PreparedStatement ps = con.prepareStatement(DELETE_IDACESSO);

		try {
			ps.setString(1, controle.getNome());
			ps.execute();
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Validation exceptions are wrapped in IllegalStateException because this callback declares no
	 * checked exceptions.
	 */
	@PrePersist
	public void prePersist(Controle controle) {
		
		atualizaNomeControle(controle);
		
		try {
			DWFModelUtils.validateDataDictionaryEntity(controle);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A control without a name takes its number as text, so number 120 gives the name 120.
	 */
	private void atualizaNomeControle(Controle controle) {
		if (controle.getNome()==null) {
			controle.setNome(controle.getNuControle().toString());
		}
	}

}
