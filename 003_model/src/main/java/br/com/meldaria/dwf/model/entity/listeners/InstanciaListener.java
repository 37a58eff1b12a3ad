/*
 * Entity listener for Instancia that fills a blank description from the instance name on insert
 * and update, and keeps TDDIAC rows keyed by that name in step over a JDBC connection from the
 * service locator. On update it renames those rows when the name changes, after removal it deletes
 * them, and before insert it numbers an unnumbered instance and runs the shared validation.
 */
package br.com.meldaria.dwf.model.entity.listeners;

import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.DWFModelUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.persistence.PostRemove;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

public class InstanciaListener {
	
	private static final String QUERY_NOME = "SELECT NOMEINSTANCIA FROM TDDINS WHERE NUINSTANCIA = ?";
	private static final String UPDATE_IDACESSO = "UPDATE TDDIAC SET IDACESSO = ? WHERE IDACESSO = ?";
	private static final String DELETE_IDACESSO = "DELETE TDDIAC WHERE IDACESSO = ?";
	
	@PreUpdate
	public void preUpdate(Instancia instancia) throws Exception {
	
		// The description fill runs before the name comparison, on update as on insert.
		descricaoInstancia(instancia);
		
		Connection con = ServiceLocator.getInstance().getConnection();
		// Auto-commit is switched off so the following statements stay in an open transaction on
		// this connection instead of each committing on its own.
		if (con.getAutoCommit()) {
			con.setAutoCommit(false);
		}
		
		PreparedStatement ps = con.prepareStatement(QUERY_NOME);
		
		ps.setBigDecimal(1, instancia.getNuInstancia());
		ResultSet rs = ps.executeQuery();
		String nome = instancia.getNomeInstancia();
		if (rs.next()) {
			String nomeAntigo = rs.getString("NOMEINSTANCIA");
			// The comparison ignores case, so renaming Loja to LOJA leaves TDDIAC untouched.
			if (!nome.equalsIgnoreCase(nomeAntigo)) {
				PreparedStatement updIdacesso = con.prepareStatement(UPDATE_IDACESSO);
				updIdacesso.setString(1, nome);
				updIdacesso.setString(2, nomeAntigo);
				updIdacesso.execute();
				updIdacesso.close();
			}
		}
		rs.close();
		ps.close();
	}
	
	/**
	 * After removal, access rows whose IDACESSO equals the instance name are deleted.
	 */
	@PostRemove
	public void posDelete(Instancia instancia) throws Exception {
		Connection con = ServiceLocator.getInstance().getConnection();
		if (con.getAutoCommit()) {
			con.setAutoCommit(false);
		}
		
		PreparedStatement ps = con.prepareStatement(DELETE_IDACESSO);
		
		ps.setString(1, instancia.getNomeInstancia());
		ps.execute();
		ps.close();
	} 
	
	@PrePersist
	public void prePersist(Instancia instancia) throws Exception {
		
		descricaoInstancia(instancia);
		
		// Only a null number is generated; the SQL adds one to the highest value at or below
		// 999999, so 57 gives 58, and an empty table falls back to 1.
		if (instancia.getNuInstancia()==null) {
			Connection conn = ServiceLocator.getInstance().getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT MAX(NUINSTANCIA)+1 FROM TDDINS WHERE NUINSTANCIA <= 999999");
			ResultSet rs = ps.executeQuery();
			BigDecimal nuInstancia = null;
			if (rs.next()) {
				nuInstancia = rs.getBigDecimal(1);
			}
			rs.close();
			ps.close();
			// MAX over an empty table yields a row holding NULL
			if (nuInstancia == null) {
				nuInstancia = new BigDecimal(1);
			}
			instancia.setNuInstancia(nuInstancia);
		}	
		
		// Validation runs after numbering, so it sees the generated number.
		DWFModelUtils.validateDataDictionaryEntity(instancia);		
	}

	/**
	 * A description that getEmptyAsNull maps to null is replaced by the instance name.
	 */
	private void descricaoInstancia(Instancia instancia) {
		if (StringUtils.getEmptyAsNull(instancia.getDescrInstancia())==null) {
			System.out.println("Instancia sem descrição. Alterando descrição para nome da Instancia: " + instancia.getNomeInstancia());
			instancia.setDescrInstancia(instancia.getNomeInstancia());
		}  
	}

}
