/*
 * Saves the default value and the fixed flag of one screen field, held as a FieldConfig in the
 * session's "ConfiguracaoCampos" collection, and can also save the visibility and order of all
 * fields. execute parses the ids, finds the field with getFieldFromCollection and sets its default
 * value. It then either saves the whole collection after setOrderFields applies the "visiveis"
 * list, or saves only that field and swaps the returned object into the session collection. The
 * collection must already be in the session from an earlier request.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.util.FieldConfig;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

public class SalvarValorPadraoCommand implements Command {

    /**
     * Finds a field by control number in the session collection. It fails when the collection is
     * missing or empty or has no match. Matching uses BigDecimal.equals, which also compares
     * scale, so an id of 10 does not match 10.0.
     */
    public static FieldConfig getFieldFromCollection(BigDecimal idCampo) throws Exception {

        Collection fields = (Collection) ThreadLocalWrapper.getSession()
                .getAttribute("ConfiguracaoCampos");

        if (fields == null || fields.size() == 0) {
            throw new CommandException(
                    "Lista de campos não carregada anteriormente");
        }

        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            FieldConfig element = (FieldConfig) iter.next();

            if (element.getNumeroControle().equals(idCampo)) {
                return element;
            }
        }

        throw new CommandException("Campo com ID " + idCampo
                + " não encontrado.");

    }

    public AbstractCommandResponse execute(CommandContext ctx, Map data)
            throws CommandException {
        String idTela = StringUtils.getEmptyAsNull((String) data.get("idTela"));
        String idCampoPar = StringUtils.getEmptyAsNull((String) data
                .get("idCampo"));
        String valor = StringUtils
                .getEmptyAsNull((String) data.get("valor"));
        String fixed = StringUtils.getEmptyAsNull((String) data.get("fieldFixed"));
        String strategyPar = StringUtils.getEmptyAsNull((String) data
                .get("strategy"));

        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        boolean fecharTela = false;

        if (idTela == null || idCampoPar == null) {
            throw new CommandException(
                    "ID de tela ou id do campo não informado.");
        }

        BigDecimal codigoTela = null;
        BigDecimal idCampo = null;
        int strategy = -1;
        try {
            codigoTela = new BigDecimal(idTela);
            idCampo = new BigDecimal(idCampoPar);
            // strategy is required too. A missing value makes Integer.parseInt(null) throw, and
            // that is reported with the same invalid-id message as a non-numeric id.
            strategy = Integer.parseInt(strategyPar);
        } catch (Exception e) {
            throw new CommandException("id da tela ou id de campo inválido.");
        }

        HttpSession session = ctx.getRequest().getSession();
        DWFFacade telaFacade = null;
        try {
            telaFacade = Facade.getTelaFacade(session);

            // This is the same session collection that getFieldFromCollection searches, so
            // fieldConfig below is one of its elements and changes to it already show in fields.
            Collection fields = (Collection) ThreadLocalWrapper.getSession()
                    .getAttribute("ConfiguracaoCampos");

            FieldConfig fieldConfig = getFieldFromCollection(idCampo);

            FieldConfig.DefaultFieldValue defaultValue = new FieldConfig.DefaultFieldValue(
                    strategy, valor);

            fieldConfig.setDefaultValue(defaultValue);
            // Boolean.valueOf gives true only for "true", in any letter case; a missing or other
            // value clears the fixed flag.
            fieldConfig.setFixed(Boolean.valueOf(fixed));
            String visiveis = (String) data.get("visiveis");
            // As with fixed, only "true" counts. A missing "fechar" means the screen stays open
            // and gets the success message.
            boolean fechar = Boolean.valueOf((String)data.get("fechar"));
            // When "visiveis" is sent, the whole collection is saved in one call, including the
            // default value just set on fieldConfig. Otherwise only this field is saved.
            if (visiveis != null) {
                setOrderFields(visiveis,fields);
                telaFacade.atualizaConfiguracaoCampos(codigoTela, fields);
            } else {
                FieldConfig fieldNew = telaFacade.atualizaConfiguracaoCampo(codigoTela,
                            fieldConfig);
                // The facade returns a FieldConfig for the stored field, so the old element is
                // removed and the returned one added, keeping the session collection in step with
                // what was saved.
                fields.remove(fieldConfig);
                fields.add(fieldNew);    
            }
            
            // When the client asks to close ("fechar" is true), no success message is added.
            if (!fechar) {
                commandResponse.addInfo("Configuração alterada com sucesso");    
            }
            
        } catch (Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }

        return commandResponse;
    }

    /**
     * Checks every field in fieldsConf against the visiveis list. A field whose control number is
     * listed becomes visible and takes the listed form index; any other field becomes invisible
     * and keeps its previous form index. For example, "10:1,30:2" shows fields 10 and 30 at
     * positions 1 and 2 and hides all the rest.
     */
    private void setOrderFields(String visiveis, Collection fieldsConf) throws Exception {
        Map fields;
        Collection visibleFieldsForm = parseVisiveis(visiveis);
        fields = ReflectUtils.buildMapFromCollection(visibleFieldsForm, new ReflectUtils.KeyBuilder(){
            public Object build(Object item){
                return ((CampoConfBean)item).getNumControle();
            }
        });
        
        Iterator iter = fieldsConf.iterator();
        while(iter.hasNext()){
            FieldConfig fieldConfig = (FieldConfig)iter.next();
            CampoConfBean cfb = (CampoConfBean) fields.get(fieldConfig.getNumeroControle());
            if(cfb != null){
                fieldConfig.setVisible(true);
                fieldConfig.setFormIndex(cfb.getOrdem()); 
            }else{
                fieldConfig.setVisible(false);
            }
        }
    }
    
    /**
     * Splits comma-separated "number:order" pairs into CampoConfBean objects. A pair without
     * exactly two colon-separated parts, such as "10" or "10:1:2", fails. Non-numeric parts throw
     * NumberFormatException from the constructor, which execute wraps.
     */
    private Collection parseVisiveis(String strSelecionados) throws CommandException {
        Collection ret = new ArrayList();

        StringTokenizer tokenV = new StringTokenizer(strSelecionados, ",");
        while(tokenV.hasMoreElements()){
            StringTokenizer tokenD = new StringTokenizer(tokenV.nextToken(),":");
            if(tokenD.countTokens() != 2){
                throw new CommandException("Formato de dados inválido");    
            }
            ret.add(new CampoConfBean(tokenD.nextToken(),tokenD.nextToken()));
        }
        return ret;
    }
            
    /**
     * Holds one parsed entry of the visiveis list: the field's control number and its position in
     * the form.
     */
    private class CampoConfBean {
        private BigDecimal numControle;
        private int ordem;
        public CampoConfBean(String sNumControle, String sOrdem) {
            numControle = new BigDecimal(sNumControle);
            ordem = Integer.parseInt(sOrdem);
        }
        
        public void setNumControle(BigDecimal numControle) {
            this.numControle = numControle;
        }
        public BigDecimal getNumControle() {
            return numControle;
        }
        public void setOrdem(int ordem) {
            this.ordem = ordem;
        }
        public int getOrdem() {
            return ordem;
        }
    }
}
