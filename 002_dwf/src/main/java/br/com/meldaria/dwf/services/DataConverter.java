/*
 * Converts field values between text and database types using the entity metadata of a DWF
 * instance. getCamposEntidade returns the field map of the instance's main entity object, keyed by
 * field name. The other methods look up each field's EntityField type in such a map: dates map to
 * Timestamp, numbers to BigDecimal, and any other type stays a String. The list-based methods read
 * JDOM elements that carry a "nome" attribute, and they throw IllegalArgumentException when a name
 * is not in the metadata.
 */
package br.com.meldaria.dwf.services;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.util.InstanciaInfo;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class DataConverter {
    public static Map getCamposEntidade(DWFCRUDFacade crudFacade, String nomeInstancia)
        throws PersistenceException, RemoteException {
        InstanciaInfo info = crudFacade.getInstanciaInfo(nomeInstancia);
        return info.getEntityMetaData().getEntityObject(info.getEntityMetaData().getMainObject()).getFields();
    }

    /**
     * Blank input is turned into null first, so an empty string gives null for every type instead
     * of a parse error. For example, NUMERO with "12.50" gives BigDecimal 12.50, while "abc" makes
     * the BigDecimal constructor throw NumberFormatException.
     */
    public static Object converteCampo(int tipo, String valor) {
        Object valorConv = null;
        valor = StringUtils.getEmptyAsNull(valor);
        switch (tipo) {
            case EntityField.DATA:
                valorConv = valor == null ? null : TimeUtils.buildTimestamp(valor);
                break;
            case EntityField.NUMERO:
                valorConv = valor == null ? null : new BigDecimal(valor);
                break;
            default:
                valorConv = valor;
                break;
        }
        return valorConv;
    }

    /**
     * Reads each value from the element's text and converts it by the field's metadata type. The
     * list must hold org.jdom Element items, or the cast throws ClassCastException. The result is
     * a HashMap, so the input order is not kept.
     */
    public static Map converteCampoStringParaTipoDb(DWFCRUDFacade crudFacade, List campos, String nomeInstancia)
        throws Exception {
        Map camposMetadados = getCamposEntidade(crudFacade, nomeInstancia);
        Map camposConv = new HashMap();
        Iterator iter = campos.iterator();
        while (iter.hasNext()) {
            Element campoElement = (Element)iter.next();
            String nome = campoElement.getAttributeValue("nome");
            String valor = campoElement.getText();
            EntityField entityField = (EntityField)camposMetadados.get(nome);
            if (entityField == null) {
                throw new IllegalArgumentException("Campo de critério não encontrado nos metadados.");
            }
            Object valorConv = converteCampo(entityField.getType(), valor);
            camposConv.put(nome, valorConv);
        }
        return camposConv;
    }

    /**
     * Works in the reverse direction, from a typed value back to text. The value must be a
     * Timestamp for DATA, a BigDecimal for NUMERO and a String otherwise, or the cast fails. A
     * null number gives "", while a null value of another type stays null.
     */
    public static String converteCampoToString(Map campos, String nomeCampo, Object value) {
        EntityField entityField = (EntityField)campos.get(nomeCampo);
        if (entityField == null) {
            throw new IllegalArgumentException("Campo de critério não encontrado nos metadados.");
        }

        String ret = null;

        switch (entityField.getType()) {
            case EntityField.DATA:
                ret = DateUtil.dataFormat((Timestamp)value, DateUtil.DATAHORA);
                break;
            case EntityField.NUMERO:
                ret = (value == null) ? "" : ((BigDecimal)value).toString();
                break;
            default:
                ret = (String)value;
                break;
        }
        return ret;
    }

    /**
     * Unlike converteCampoStringParaTipoDb, this reads the value from the "valor" attribute,
     * rejects blank values, and keeps the criteria order through a LinkedHashMap. When a name
     * repeats, the last value wins but keeps the position of the first occurrence.
     */
    public static Map getCriteriosConvertidos(Map fields, List criterios) {
        Map fieldsConverted = new LinkedHashMap();
        Iterator iter = criterios.iterator();
        while (iter.hasNext()) {
            Element element = (Element)iter.next();
            String nome = element.getAttributeValue("nome");
            EntityField entityField = (EntityField)fields.get(nome);
            if (entityField == null) {
                throw new IllegalArgumentException("Campo de critério não encontrado nos metadados.");
            }
            String valor = StringUtils.getEmptyAsNull(element.getAttributeValue("valor"));
            if (valor == null) {
                throw new IllegalArgumentException("Critério com valor inválido.");
            }
            Object valorConv = converteCampo(entityField.getType(), valor);
            fieldsConverted.put(nome, valorConv);
        }
        return fieldsConverted;
    }

}
