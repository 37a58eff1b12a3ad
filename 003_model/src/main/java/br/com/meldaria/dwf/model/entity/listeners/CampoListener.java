/*
 * Entity listener for Campo: before insert it trims the name, fills a blank description, numbers a
 * Campo that has none, runs the shared validation and defaults the presentation type; before
 * update it only trims and fills.
 */
package br.com.meldaria.dwf.model.entity.listeners;

import br.com.meldaria.dwf.model.entity.Campo;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.DWFModelUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Query;

public class CampoListener {

    /**
     * The trim and description fill come first so the validation below sees the trimmed name and
     * filled description.
     */
    @PrePersist
    public void prePersist(Campo campo) throws Exception {
        campoSemDescricao(campo);

        BigDecimal nuCampo = campo.getNuCampo();
        // A number set by the caller is kept as is; only a null number is generated.
        if (nuCampo == null) {
            try {
                EntityManager manager = ServiceLocator.getInstance().getManager();

                // Numbers above 999999 are left out, so the next number comes from the range at or
                // below it: a highest value of 41 gives 42, and no rows gives 0.
                String querySQL = "SELECT MAX(C.nuCampo) FROM Campo C WHERE C.nuCampo <= 999999";
                Query query = manager.createQuery(querySQL);
                // No auto flush here: it would insert this Campo, still without its number.
                query.setFlushMode(FlushModeType.COMMIT);
                Number nuCampoDB = (Number) query.getSingleResult();
                int proximoNuCampo = 0;
                if (nuCampoDB != null) {
                    proximoNuCampo = nuCampoDB.intValue() + 1;
                }
                campo.setNuCampo(new BigDecimal(proximoNuCampo));
            } catch (Exception e) {
                e.printStackTrace();
                // The error is printed and then rethrown, so the insert still fails.
                throw e;
            }
        }

        DWFModelUtils.validateDataDictionaryEntity(campo);

        // A presentation type that getEmptyAsNull maps to null defaults to P.
        if (StringUtils.getEmptyAsNull(campo.getTipoApresentacao()) == null) {
            campo.setTipoApresentacao("P");
        }
    }

    @PreUpdate
    public void preUpdate(Campo campo) {
        campoSemDescricao(campo);
    }

    private void campoSemDescricao(Campo campo) {
        String descrCampo = campo.getDescrCampo();
        String nomeCampo = campo.getNomeCampo();
        // The name is trimmed before it is copied, so a name of ' VALOR ' with no description
        // leaves both fields as 'VALOR'.
        if (nomeCampo != null) {
			nomeCampo = nomeCampo.trim();
			campo.setNomeCampo(nomeCampo);
		}
        if (descrCampo == null || descrCampo.length() == 0) {
            System.out.println("Campo sem descrição. Alterando descrição para nome do campo: " + nomeCampo);
            campo.setDescrCampo(nomeCampo);
        }
    }

}
