/*
 * Prepares a lookup search for a screen field and returns the data the client needs to show it.
 * execute validates the request and converts the posted dependency values. It stores the
 * relationship metadata, dependencies, data source number, screen number and field control number
 * on the session's Pesquisa, then returns its combo fields and return fields. When "telaCfg" is
 * "true", the field comes from SalvarValorPadraoCommand's configuration by numeric id; otherwise
 * it is found on the screen by view id. Dependencies arrive as a comma-separated name=value
 * string, which parseDependencias reads and processPopulate converts, keyed by control number.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.Pesquisa;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.DataWrapper;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.RelationshipMetadata;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

public class PesquisaCommand implements Command {

    @SuppressWarnings("unchecked")
    public AbstractCommandResponse execute(CommandContext ctx,Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        HttpSession session = ctx.getRequest().getSession();
        // A non-empty "telaCfg" makes "idChave" a numeric field id; otherwise "idChave" is a view
        // id on the screen.
        String idTelaValorPadrao = StringUtils.getEmptyAsNull(StringUtils.getEmptyAsNull((String)data.get("telaCfg")));
        String nomeCampo = (String)data.get("idChave");
        BigDecimal nroDs = null;
        BigDecimal idCampo = null;

        try{
            // A missing or non-numeric "nroDs", or a non-numeric "idChave" while telaCfg is set,
            // is reported with the same message. A null idChave also fails here in that case, so
            // the check below only matters without telaCfg.
            nroDs = new BigDecimal((String)data.get("nroDs"));

            if(idTelaValorPadrao != null){
                idCampo = new BigDecimal(nomeCampo);
            }

        } catch (Exception e) {
            throw new CommandException("Id de tela ou id do campo inválido.");
        }

        if ((nomeCampo == null || nomeCampo.length() == 0)) {
            throw new CommandException("Nome do campo não informado.");
        } else {
            FormManagerImpl formManagerImpl = null;
            ControleTelaVO controleTelaVO = null;
            Pesquisa pesquisa = Pesquisa.getPesquisa(session, true);
            pesquisa.setPesqEstatica(false);
            Map dependencias = null;
            ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
            TelaBean telaBean = null;
            CampoTelaVO campoTelaVoOrigem = null;
         
            try {
                telaBean = screenSessionCache.getTelaBean(nroDs);
                controleTelaVO =  telaBean.getEstruturaControle().getControlePrincipal();
                DWFUtilsFacade utilsFacade = Facade.getMDFacade(session);
                
                formManagerImpl = FormManagerImpl.getInstance();
                // Dependencies are converted before either branch runs, keyed by control number.
                dependencias = obtemEconverteDep(data, formManagerImpl, nroDs,controleTelaVO.getNumero());

                DynamicLog.getLog().info("MapDep: " + dependencias);
                
                RelationshipMetadata relationshipMetadata = null;
                BigDecimal codigoControleCampo = null;
                
                // Only the exact text "true" takes the field-configuration path; any other
                // non-empty telaCfg still needed a numeric idChave above but falls through to the
                // view-id lookup.
                if("true".equals(idTelaValorPadrao)){
                    if(idCampo == null){
                        throw new CommandException("id de campo deve ser informado.");
                    }
                    
                    FieldConfig fieldConfig = SalvarValorPadraoCommand.getFieldFromCollection(idCampo);
                    
                    relationshipMetadata = fieldConfig.getRelationshipMetadata();
                    codigoControleCampo = fieldConfig.getCampoTelaVO().getNumeroControle();
                    
                } else {                    
                    // This path also records the originating control on the Pesquisa and builds
                    // the relationship from the field's instance, display instance, field and
                    // display field.
                    ControleTelaVO controleVoCampo = telaBean.getControleView().getControleByViewID(nomeCampo);
                    pesquisa.setControleTelaOrigem(controleVoCampo);
                    campoTelaVoOrigem = (CampoTelaVO) controleVoCampo.getSubControle();
                                        
                    relationshipMetadata = new RelationshipMetadata(campoTelaVoOrigem.getInstancia(), campoTelaVoOrigem.getInstanciaApresentacao(), campoTelaVoOrigem.getCampo(), campoTelaVoOrigem.getCampoApresentacao());
                    
                    codigoControleCampo = campoTelaVoOrigem.getNumeroControle();                    
                }

                
                // Only the configuration path can leave this null, since the other path always
                // constructs a new object.
                if (relationshipMetadata == null) {
                    throw new Exception("Campo de origem da pesquisa inválido.");
                } 
                
                // All search settings are stored on the Pesquisa before the combo and return
                // fields are requested from it.
                pesquisa.setRelationshipMetadata(relationshipMetadata);

                pesquisa.setDependencias(dependencias);
                pesquisa.setNroDs(nroDs);
                pesquisa.setNroTela(controleTelaVO.getNumero());
                pesquisa.setNumeroControleCampo(codigoControleCampo);
                
                Map mapCampos = pesquisa.getCamposCombo(utilsFacade);
                commandResponse.addData("comboPesquisa", mapCampos);
                
                Map ret = pesquisa.getCamposRetorno(utilsFacade);

                // The receptor is the JavaScript field name built from the screen and control
                // numbers, given a "fil_" prefix when ehCampoFiltro accepts the requested name.
                String nomeCampoReceptor = DynamicUtil.criaNomeCampoJs(controleTelaVO.getNumero(), codigoControleCampo);
                nomeCampoReceptor =  (DynamicUtil.ehCampoFiltro(nomeCampo) ? "fil_" : "") + nomeCampoReceptor;

                // "displayPath" and "default" are added only when the Pesquisa has them, so the
                // client must treat both as optional.
                if (pesquisa.getDisplayPath() != null) {
                    ret.put("displayPath", "true");
                }

                ret.put("receptor", nomeCampoReceptor);

                if (pesquisa.getCampoVoDefault() != null) {
                    ret.put("default", pesquisa.getCampoVoDefault().getNome());
                }                

                commandResponse.addData("retorno", ret);
                
            } catch (Exception e) {
                commandResponse.addErro(e.getMessage());
                e.printStackTrace();                 
            }
        }
        
        return commandResponse;
    } // end execute

    /**
     * Parses the dependency string and returns a map from control number to converted value. The
     * parsed names, plus nroDs and idTela, go to processPopulate as one request map. Each
     * resulting field's value is then stored under its control number, so the map holds the values
     * processPopulate produced rather than the posted text.
     */
    @SuppressWarnings("unchecked")
    private Map obtemEconverteDep(Map data, FormManagerImpl formManagerImpl, BigDecimal nroDs, BigDecimal nroTela) throws Exception {
        DynamicLog.getLog().info("dep: " + data.get("dependencias"));

        HashMap map = new HashMap();

        Map dep = parseDependencias((String) data.get("dependencias"));
        // No dependency string, or one without tokens, returns an empty map without calling
        // processPopulate.
        if (dep == null || dep.isEmpty()) {
            return map;
        }

        Collection nomesDeps = new ArrayList();
        Iterator iter = dep.entrySet().iterator();
        Map.Entry element;

        while (iter.hasNext()) {
            element = (Map.Entry) iter.next();
            nomesDeps.add(element.getKey());
        }
                
        // nroDs and idTela travel in the same map handed to processPopulate, next to the
        // dependency values.
        dep.put("nroDs", nroDs.toString());
        dep.put("idTela",nroTela.toString());
        
        DataWrapper dataWrapper = formManagerImpl.processPopulate(dep, true);

        iter = dataWrapper.getCamposTela().iterator();

        while (iter.hasNext()) {
            ValorCampoTela valorCampoDep = (ValorCampoTela) iter.next();
            Object dadoConvertido = valorCampoDep.getValue();
            DynamicLog.getLog().info("campo: " + valorCampoDep.getVo().getCampo().getNome() + " v: " + dadoConvertido);
            map.put(valorCampoDep.getVo().getNumeroControle(), dadoConvertido);

        }
        
        map.remove("nroDs");
        map.remove("idTela");
        return map;
    }

    /**
     * Splits a comma-separated name=value list into a map with URL-decoded values. For
     * "a=1,b=x%20y,c", a maps to decoded 1, b to decoded x%20y, and c to the result of decoding
     * null. StringTokenizer skips empty tokens between commas, and a later duplicate name replaces
     * the earlier one.
     */
    private Map parseDependencias(String post) {
        Map parametros = new HashMap();
        if (post == null || post.length() == 0) {
            return parametros;
        }

        StringTokenizer tokenE = new StringTokenizer(post, ",");
        String[] nomeValor = null;
        String parametro = null;
        String nome = null;
        String valor = null;
        

        while (tokenE.hasMoreTokens()) {
            parametro = tokenE.nextToken();
            // Only the text between the first and second "=" is kept, so "a=b=c" stores b for a.
            nomeValor = parametro.split("=");            
            nome = nomeValor[0];
            
            if (nome != null) {
                
                if(nomeValor.length > 1){
                    valor = nomeValor[1];    
                } else {
                	valor = null;
                }
                
                parametros.put(nome, DWRController.urlDecoder(valor));

            }
        }

        return parametros;
    }
    
}// end class
