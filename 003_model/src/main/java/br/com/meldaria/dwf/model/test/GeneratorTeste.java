/*
 * Connects to an Oracle database through ServiceLocator and inserts one Campo row in a single JPA
 * transaction. Any exception is caught and printed, so the program ends normally either way.
 */
package br.com.meldaria.dwf.model.test;

import br.com.meldaria.dwf.model.entity.Campo;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.DBConfig;

import javax.persistence.EntityManager;

public class GeneratorTeste {
	
    public static void main(String[] args) {
        try {
            // The host is read from the system property dwf.model.host and falls back to localhost
            // when that property is unset.
            ServiceLocator.getInstanceConection(new DBConfig(DBConfig.ORACLE, DBConfig.ORACLE_PORT, System.getProperty("dwf.model.host", "localhost"), "JAVA_TESTE", "<password>", "ORCL"), null);
            
            EntityManager manager = ServiceLocator.getInstance().getManager();
            Campo campo = new Campo();
            
            campo.setApresentacao("S");
            campo.setNomeCampo("CAMPO_TESTE");
            campo.setNomeTab("TGFRES");
            campo.setTipCampo("I");
            campo.setPermitePesquisa("N");
            campo.setCalculado("N");
            campo.setPermitePadrao("N");

            // Persist and commit share one begin/commit pair. If persist throws, control jumps to
            // the catch, which prints the trace without committing.
            manager.getTransaction().begin();
            manager.persist(campo);
            manager.getTransaction().commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
