/*
 * Manages the per-session form layer of a screen: it loads the screen's control tree, converts
 * submitted browser text into typed values, and builds the view-component and grid maps sent back
 * to the browser. carregaDS runs first for a screen code; it fills ApplicationConext through the
 * recursive carregaCampos and stores paths and the control-to-view-id map in the session TelaBean.
 * processPopulate reads those structures to turn request values into a DataWrapper.
 * processPopulateForm and buildCleanDataForm go the other way, building ComponenteViewBean entries
 * keyed by generated field names, with status taken from conditional-field evaluation. Converters
 * are created lazily per field type and cached on the instance.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.FiltroBean;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.converter.CLobConverter;
import br.com.meldaria.dwf.controller.converter.ConvertUtil;
import br.com.meldaria.dwf.controller.converter.Converter;
import br.com.meldaria.dwf.controller.converter.ConverterException;
import br.com.meldaria.dwf.controller.converter.DataHoraToTimestampConverter;
import br.com.meldaria.dwf.controller.converter.HoraToTimestampConverter;
import br.com.meldaria.dwf.controller.converter.NumberConverter;
import br.com.meldaria.dwf.controller.converter.TimestampConverter;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.FormException;
import br.com.meldaria.dwf.view.command.StatusForm;
import br.com.meldaria.dwf.view.html.render.utils.TreeViewBuilder;
import br.com.meldaria.dwf.view.tags.ListScreenTag;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.InstancePathNode;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Classe controladora dos dados do formulário<br>
 */
public class FormManagerImpl implements FormManager, Serializable {
    /**
     * Set by setRequest and returned by getRequest; no other method here reads it.
     */
    private HttpServletRequest request; // Requisição sob atendimento

    /**
     * FieldConfig per control number, loaded by carregaDS only when the screen is not yet
     * initialized and read by carregaCampos to decide visibility; it holds the configuration of
     * the last screen loaded through this instance.
     */
    private Map configuracaoCampos;

    /**
     * Converter cache keyed by field type code and filled by getConverter. A type with no
     * converter is stored with a null value, and get then returns null again, so the branch chain
     * is rerun for it on each call.
     */
    private Map converters;

    /**
     * Session attribute name under which getInstance stores the single FormManagerImpl of an HTTP
     * session.
     */
    public final static String NOME_SESSION = "FormManagerImpl";

    private static FormManager formManager;

    public static final String NAME_SPACE_SEPARATOR = "%";

    /**
     * mapa dos campos que não serão convertidos para todo tipo de DS
     */
    private static volatile Map naoConverter;

    /**
     * The constructor is private, so instances only come from getInstance. It builds the
     * reserved-key map whose keys (dataWrapper, dataWrapperSemCampo, idTela) processPopulate skips
     * instead of converting; only key presence is checked, and the null values are never read. The
     * map is static, so each new instance replaces it with an equal set.
     */
    private FormManagerImpl() {
        converters = new HashMap();
        Map reservados = new HashMap();
        reservados.put("dataWrapper", null);
        reservados.put("dataWrapperSemCampo", null);
        reservados.put("idTela", null);
        naoConverter = reservados;
    }

    /**
     * Resolves the CampoTelaVO of one field of a loaded screen. Names that
     * DynamicUtil.ehCampoFiltro accepts are looked up among the filter fields together with the
     * screen code; all others are looked up among the ordinary fields. codigoDs is only used in
     * the error messages, and lookup goes by codigoTela. It throws when either the screen or the
     * field is not found.
     */
    public CampoTelaVO getCampoDs(BigDecimal codigoTela, BigDecimal codigoDs, String nomeCampo) throws Exception {
        ApplicationBean applicationBean = getDs(codigoTela);

        boolean ehCampoFiltro = DynamicUtil.ehCampoFiltro(nomeCampo);

        // getDs returns null rather than throwing when the screen is not loaded, so this check is
        // where an unloaded screen becomes an error.
        if (applicationBean == null)
            throw new Exception("Campo: " + nomeCampo + ", não encontrado no DS: " + codigoDs);

        FormField formField = null;
        if (ehCampoFiltro) {
            formField = applicationBean.getFieldFiltro(nomeCampo, codigoTela);

        } else {
            formField = applicationBean.getField(nomeCampo);

        }

        if (formField == null)
            throw new Exception("Campo: " + nomeCampo + " não encontrado no DS: " + codigoDs);

        return formField.getCampoTelaVo();
    }

    public void setComponentTree(UIComponentTree ui) throws FormException {
    }

    /**
     * Retorna a instância do formmanager.
     * 
     * @return FormManagerImpl
     * 
     * @throws Exception Exceção de sessão inválida
     */
    public static FormManagerImpl getInstance() throws Exception {
        // The session comes from the thread-local holder, so this works only on a thread that is
        // serving a request. The first call in a session creates the manager and stores it as an
        // attribute, and later calls return that same object.
        HttpSession session = ThreadLocalWrapper.getSession();
        if (session == null)
            throw new Exception("Sessão inválida.");
        FormManagerImpl formManager = (FormManagerImpl) session.getAttribute(NOME_SESSION);
        if (formManager == null) {
            formManager = new FormManagerImpl();
            session.setAttribute(NOME_SESSION, formManager);
        }
        return formManager;
    }

    /**
     * Delegates to the screen facade obtained for the current session, always passing false as the
     * second argument.
     */
    public Collection getConfCamposResumida(BigDecimal codigoTela) throws Exception {
        DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
        return facade.getConfiguracaoCampos(codigoTela, false);
    }

    /**
     * Wraps ApplicationConext.getScreenStatic so that any exception, for example for a screen that
     * carregaDS has not loaded, yields null. getFormFieldsByName, getGridsTela, buildCleanDataForm
     * and processPopulateForm use the result without a null check, so they require the screen to
     * be loaded.
     */
    public ApplicationBean getDs(BigDecimal codigoTela) {
        ApplicationBean applicationBean = null;
        try {
            applicationBean = ApplicationConext.getScreenStatic(codigoTela);
            return applicationBean;
        } catch (Exception e) {
            // Não faz nada, deve retornar null;
            return null;
        }
    }

    /**
     * Returns the screen's fields in the order given by names, not in the screen's own order. For
     * each name it scans all fields and takes the first one with an equal name. Names without a
     * match are dropped, and a repeated name yields the same field twice. Example: names [b, a]
     * over fields [a, b, c] gives [b, a].
     */
    public Collection getFormFieldsByName(BigDecimal idTela, Collection names) {
        ApplicationBean applicationBean = getDs(idTela);
        Collection fields = applicationBean.getFields();
        Collection fieldsRet = new ArrayList();
        // loop para acertar a ordem dos campos
        Iterator iter = names.iterator();
        while (iter.hasNext()) {
            String nomeCampo = (String) iter.next();
            Iterator iteField = fields.iterator();
            while (iteField.hasNext()) {
                FormField formField = (FormField) iteField.next();
                if (formField.getName().equals(nomeCampo)) {
                    fieldsRet.add(formField);
                    break;
                }
            }
        }
        return fieldsRet;
    }

    public Collection getGridsTela(BigDecimal idTela) {
        // Requires the screen to be loaded; getDs returning null makes the next line fail.
        ApplicationBean applicationBean = getDs(idTela);
        return applicationBean.getGrids();
    }

    /**
     * Seta a requisição no gerenciador.
     * 
     * @param request http request
     */

    public void setRequest(HttpServletRequest request) {
        // Only stored here; none of the populate or load methods read this field.
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Map buildCamposCondicionais(BigDecimal codigoTela) throws Exception {
        // Evaluates the screen's conditional controls and maps each control's view id to "S" or
        // "N". The TelaBean must already be in the session cache, which carregaDS ensures. The
        // elapsed evaluation time is logged.
        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        TelaBean telaBean = null;
        DWFFacade dwfFacade = null;

        dwfFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
        telaBean = screenSessionCache.getTelaBean(codigoTela);

        DynamicVO vo = telaBean.getDynamicVO();
        DynamicLog.getLog().info("avalia...");
        long ini = System.currentTimeMillis();
        // The primary key of the TelaBean's current DynamicVO is passed when a VO exists; a screen
        // without a current record is evaluated with a null key.
        Map camposCond = dwfFacade.avaliaCamposCondicionais(codigoTela, vo == null ? null : (EntityPrimaryKey) vo.getPrimaryKey());
        DynamicLog.getLog().info("avaliaCamposCondicionais: " + (System.currentTimeMillis() - ini));

        Map retDados = new HashMap();
        ControleView controleView = telaBean.getControleView();

        Iterator iter = camposCond.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            BigDecimal numeroControle = (BigDecimal) entry.getKey();

            DynamicLog.getLog().info("k: " + entry.getKey() + " v: " + entry.getValue());

            // Translates the control number into the view id registered by carregaCampos, so the
            // keys of the result match the names used in the dataForm maps built below.
            String nomeCampoForm = controleView.getViewIDByControle(numeroControle);

            Boolean valorCampo = (Boolean) entry.getValue();

            // Anything other than Boolean.TRUE, including null, becomes "N". Example: {10: TRUE,
            // 11: null} yields {view id of 10: "S", view id of 11: "N"}.
            String valorCampoRet = "N";
            if ((valorCampo != null) && valorCampo.booleanValue())
                valorCampoRet = "S";

            retDados.put(nomeCampoForm, valorCampoRet);

        }
        return retDados;
    }

    public Map buildCleanDataForm(BigDecimal idTela) throws Exception {
        // Same as the two-argument form with geraValorPadrao false, so every field starts empty
        // apart from combo defaultOption values.
        return buildCleanDataForm(idTela, false);
    }

    public Map buildCleanDataForm(BigDecimal idTela, boolean geraValorPadrao) throws Exception {
        // Builds the component map for an empty form about to be inserted. Each field with a
        // database column or a databind expression gets a ComponenteViewBean under its JS name,
        // holding "" or, when geraValorPadrao is true, its converted default value. Lookup fields
        // of display types also get a "display-" entry whose text is loaded from the presentation
        // instance. The map is then marked with insert status and completed with the remaining
        // conditional controls.
        ApplicationBean applicationBean = getDs(idTela);
        FormField formField = null;
        Collection fields = applicationBean.getFields();
        Map dataForm = new HashMap();
        Map valoresPadroes = null;

        // Conditional statuses keyed by JS field name; each field reads its own status here, and
        // putCondicionais adds the rest at the end.
        Map camposCondicionais = buildCamposCondicionais(idTela);

        // colota as expressões databind para novo populate
        TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(idTela);
        // Databind expression values keyed by control number; a field without a column is only
        // kept in the form when it has such an expression.
        Map expressaoDataBind = telaBean.getExpressaoDataBind();

        if (geraValorPadrao) {
            valoresPadroes = getCamposValorPadrao(idTela);
        } else {
            valoresPadroes = new HashMap();
        }
        Iterator iter = fields.iterator();
        while (iter.hasNext()) {
            formField = (FormField) iter.next();

            CampoTelaVO campoTelaVO = formField.getCampoTelaVo();

            String nomeCampo = DynamicUtil.criaNomeCampoJs(idTela, campoTelaVO.getNumeroControle());

            // Starts as the empty string so that a field without any default still appears, with
            // "" as its text.
            Object valorPadrao = "";
            Object valorPadraoMap = null;
            // Fields with neither a column nor a databind expression are not part of the form data
            // at all.
            if (campoTelaVO.getCampo() == null && expressaoDataBind.get(campoTelaVO.getNumeroControle()) == null)
                continue;

            if (geraValorPadrao) {
                // Defaults are keyed by control number. For a field without a column and without a
                // stored default, the databind expression value is used as the default instead.
                valorPadraoMap = valoresPadroes.get(campoTelaVO.getNumeroControle());
                if (campoTelaVO.getCampo() == null && valorPadraoMap == null) {
                    valorPadraoMap = expressaoDataBind.get(campoTelaVO.getNumeroControle());

                    if (valorPadraoMap == null)
                        continue;
                }

                if (valorPadraoMap != null) {
                    // The raw default is turned into display text according to the field's type
                    // code through ConvertUtil.
                    valorPadrao = ConvertUtil.convertToText(formField.getTipo(), valorPadraoMap);
                }
            }

            // verifica se o combo está em branco e se existe defaultOption
            if (StringUtils.getEmptyAsNull((String) valorPadrao) == null && "C-R-O".indexOf(campoTelaVO.getTipoExibicao()) > -1) {
                ControleTelaVO vo = formField.getControleTelaVO();
                PropriedadeControleVO prop = vo.getPropriedades("defaultOption");
                if (null != prop) {
                    valorPadrao = prop.getValor();
                }
            }

            // The status stays STATUS_NAO_ALTERAR unless the field has a conditional result, where
            // "S" enables and any other value disables it.
            int statusCampo = ComponenteViewBean.STATUS_NAO_ALTERAR;

            String condicaoCampo = (String) camposCondicionais.get(nomeCampo);
            if (condicaoCampo != null) {
                statusCampo = "S".equals(condicaoCampo) ? ComponenteViewBean.STATUS_HABILITADO : ComponenteViewBean.STATUS_DESABILITADO;
            }

            // Filter fields are recognized here only by the "fil_" prefix of the generated name.
            boolean ehFiltro = nomeCampo.startsWith("fil_");

            dataForm.put(nomeCampo, new ComponenteViewBean(nomeCampo, (String) valorPadrao, true, ehFiltro, statusCampo));

            // "ECRO".indexOf matches each of E, C, R and O, so fields of those display types that
            // have a presentation field get a companion "display-" entry. Its text is only looked
            // up when a default value was found; otherwise it stays "".
            if ("ECRO".indexOf(campoTelaVO.getTipoExibicao()) >= 0 && campoTelaVO.getNumeroCampoApresentacao() != null) {
                InstanciaVO instApres = campoTelaVO.getInstanciaApresentacao();
                String valorPadraoPesq = "";
                if (valorPadraoMap != null) {
                    DWFCRUDFacade crude = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
                    // Finds the link between the field's instance and the presentation instance
                    // for this field number. The presentation entity is loaded using the link's
                    // destination field as key with the default value, and the presentation field
                    // is read from it. With no link or no entity, the display text stays "".
                    LigacaoCampoVO ligCamVO = getLigacaoCampo(campoTelaVO.getNumeroInstancia(), campoTelaVO.getNumeroInstanciaApresentacao(), campoTelaVO
                            .getNumeroCampo());
                    if (ligCamVO != null) {

                        Map keys = new HashMap();
                        keys.put(ligCamVO.getCampoDestino().getNome(), valorPadraoMap);
                        DynamicVO vo = (DynamicVO) crude.loadEntity(instApres.getNumero(), keys);
                        if (vo != null)
                            valorPadraoPesq = (String) vo.getProperty(campoTelaVO.getCampoApresentacao().getNome());
                    }
                }
                // The display entry always passes false for the filter flag and shares the status
                // of its field.
                dataForm.put("display-" + nomeCampo, new ComponenteViewBean("display-" + nomeCampo, valorPadraoPesq, true, false, statusCampo));
            }
        }
        // Grava status da tela como incluir
        StatusForm.setStatusIncluir(dataForm, idTela);
        // coloca os campos condicionais relacionados apenas aos campos que
        // ainda não foram inclusos
        putCondicionais(dataForm, camposCondicionais);
        return dataForm;
    }

    public Map buildMapPath(InstanciaVO instanciaVO, Collection instancias) throws Exception {
        // Returns an empty map when there is no root instance, so buildNomeCampo then leaves every
        // name unqualified. Otherwise the metadata facade returns path nodes for the given
        // instances relative to the root, keyed by instance number as buildNomeCampo reads them.
        DWFUtilsFacade facade = null;
        // guarda o path de todas as instâncias
        // para montagem do populate
        if (instanciaVO == null)
            return new HashMap();

        facade = Facade.getMDFacade(ThreadLocalWrapper.getSession());

        return facade.getInstancesPathNodes(instancias, instanciaVO.getNumero(), true);
    }

    public String buildNomeCampo(InstanciaVO instanciaVO, String nomeCampo, Map path) {
        // Qualifies a field name with its instance's path, joined by a dot. A null instance, a
        // missing node or an empty path leave the name unchanged. Example: path "a.b" for the
        // instance and name "x" give "a.b.x".
        if (instanciaVO == null)
            return nomeCampo;

        BigDecimal numInstancia = instanciaVO.getNumero();

        InstancePathNode pathNode = (InstancePathNode) path.get(numInstancia);

        if ((pathNode == null) || pathNode.getPath().length() == 0)
            return nomeCampo;

        StringBuffer buf = new StringBuffer();
        buf.append(pathNode.getPath()).append('.').append(nomeCampo);
        return buf.toString();
    }

    public static void buildPopulateTreeView(AbstractCommandResponse commandResponse, BigDecimal idTela) throws Exception {
        // Adds a "treeView" entry with the hierarchical text only when the loaded screen has a
        // tree-view control; otherwise the response is left untouched. getScreenStatic is called
        // directly here, so an unloaded screen raises its exception to the caller.
        ControleTelaVO telaVO = ApplicationConext.getScreenStatic(idTela).getControleTelaVoTreeView();
        if (telaVO != null) {
            Map treeView = new HashMap();
            treeView.put("treeView", TreeViewBuilder.buildCadastroHierarquicoText(telaVO, idTela.toString()));
            commandResponse.addData(treeView);
        }
    }

    public synchronized String buildScreenJavascript(ControleTelaVO controleTelaVO, HttpSession session, Map confCampos) throws Exception {
        // Emits one JavaScript statement that registers a Widget.Screen on the client, of the form
        // screens.addScreen(code, new Widget.Screen(code, ["ctl", "f1", ..., "_status-ctl"])).
        // Visible fields get names qualified by the screen code, and filter fields get names
        // qualified by the DS control number with a "fil_" prefix. It returns null when the screen
        // is not loaded. The method is synchronized on this session's manager.
        BigDecimal codigoTela = controleTelaVO.getNumero();
        // Recupera o contexto da aplicação..
        ApplicationConext appContext = ApplicationConext.getInstance();

        ApplicationBean applicationBean = null;
        try {
            // When the screen has not been loaded, getScreen throws; the exception is turned into
            // a null result rather than propagated.
            applicationBean = appContext.getScreen(codigoTela);
        } catch (Exception e) {
            // Caso a tela não tenha sido carregada então retorna null, para
            // não perder
            // tempo de processamento deste método
            return null;
        }

        if (applicationBean == null)
            return null;
        String nomeInstancia = DynamicUtil.getNomeInstancia(controleTelaVO);
        // Cria o java script que instancia objeto Screen no browser cliente
        StringBuffer js = new StringBuffer();
        js.append("screens.addScreen(");
        js.append(controleTelaVO.getNumero().toString());
        js.append(", new Widget.Screen(");
        js.append(codigoTela.toString().trim()).append(",");
        BigDecimal numControle = applicationBean.getControleTelaVO().getNumero();
        // Inicializa o vetor de campos
        js.append(" [\"").append(numControle).append("\", ");
        // Recupera todas as instâncias de campos da aplicação
        Collection campos = applicationBean.getFields();
        // Itera sobre a coleção de campos
        Iterator iterator = campos.iterator();
        while (iterator.hasNext()) {
            FormField formField = (FormField) iterator.next();
            // confCampos is keyed by control number; a field without a configuration counts as
            // visible.
            FieldConfig fcfg = (FieldConfig) confCampos.get(formField.getNumeroControle());
            // Não processa um campo se ele não está visível
            if ((fcfg != null) && (!fcfg.isVisible())) {
                continue;
            }
            // Cria o nome para o campo, este nome deve ser o mesmo usado pelo
            // application bean,
            // ou seja, inclui o código da tela no nome (qualificação do nome
            // do campo)
            js.append(criaCampoJs(formField.getName(), nomeInstancia, codigoTela, false, formField.getCampoTelaVo().getNumeroControle()));
        }

        // sao gerados também os campos filtro
        Collection camposFiltro = applicationBean.getFieldsFiltro();
        Iterator iter = camposFiltro.iterator();
        while (iter.hasNext()) {
            FormField formField = (FormField) iter.next();
            // Filter fields are emitted without a visibility check, unlike the ordinary fields
            // above.
            js.append(criaCampoJs(formField.getName(), nomeInstancia, numControle, true, formField.getCampoTelaVo().getNumeroControle()));
        }
        // Remove o final ", " da string
        js.delete(js.length() - 2, js.length());
        js.append(", \"_status-" + numControle.toString() + "\"");
        // finaliza a criação da instância de screen no lado do cliente
        js.append("]));");
        return js.toString();
    }

    public ControleTelaVO carregaControleVO(String nomeControleVO) throws Exception {
        // Loads a control tree by its name through the screen facade of the current session.
        DWFFacade telaFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
        return telaFacade.getTela(nomeControleVO);
    }

    public ControleTelaVO carregaControleVO(BigDecimal codigoTela, DWFFacade telaFacade) throws Exception {
        // Loads a control tree by screen code through the facade supplied by the caller.
        return telaFacade.getTela(codigoTela);
    }

    public synchronized void carregaDS(BigDecimal codigoTela, HttpServletRequest request, DWFFacade telaFacade) throws Exception {

        // Recupera o contexto da aplicação..
        ApplicationConext appContext = ApplicationConext.getInstance();

        ApplicationBean applicationBean = null;

        ControleTelaVO controleTelaVO = null;

        boolean iniciaTelaBean = true;
        boolean noCache = false;

        if (!appContext.isInitializedScreen(codigoTela)) {
            // busca o ControleTelaVO, controle VO da tela;
            controleTelaVO = carregaControleVO(codigoTela, telaFacade);
        } else {
            applicationBean = appContext.getScreen(codigoTela);
            controleTelaVO = applicationBean.getControleTelaVO();
        }

        // verifica se a tela possui a propriedade no cache

        if ((controleTelaVO.getPropriedades("NOCACHE") != null) && "true".equals(controleTelaVO.getPropriedades("NOCACHE").getValor())) {
            noCache = true;
        }

        // verifica se a tela ja foi carregada na sessao do usuario
        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        // Removal happens between the two isInitializedScreen checks, so the later check and the
        // getTelaBean lookup below see the state after removal.
        if (noCache) {
            appContext.removeCache(controleTelaVO.getNumero());
            screenSessionCache.removeCache(controleTelaVO.getNumero());
        }

        TelaBean telaBean = null;
        EstruturaControle estruturaControle = null;
        // getTelaBean throwing is how an absent screen is detected: the catch builds the
        // EstruturaControle, registers a new TelaBean, and leaves iniciaTelaBean true so paths are
        // computed below.
        try {
            telaBean = screenSessionCache.getTelaBean(codigoTela);
            estruturaControle = telaBean.getEstruturaControle();
            iniciaTelaBean = false;
        } catch (Exception e) {
            // tela não carregada, gera a estrutura de controle
            estruturaControle = new EstruturaControle(controleTelaVO);
            // coloca a estrutura de controle da tela na sessao
            telaBean = screenSessionCache.addTela(estruturaControle);
        }

        // A fresh ControleView is filled and stored only when the screen is loaded in this call;
        // otherwise it is discarded and the TelaBean keeps its existing view.
        ControleView controleView = new ControleView();

        // carrega os campos para controle do formulário
        if (!appContext.isInitializedScreen(codigoTela)) {
            DynamicLog.getLog().info("carregando tela");

            // configuracaoCampos must be set before carregaCampos, which reads it for every
            // control in the tree.
            configuracaoCampos = DynamicUtil.getConfigCampos(codigoTela);

            // Carrega os campos da tela para serem montados os componentes de
            // controle dos dados
            carregaCampos(controleTelaVO, null, appContext, estruturaControle, controleView);

            // After carregaCampos has registered the DS control, the bean it created is read back
            // under the same control number.
            applicationBean = appContext.getScreen(controleTelaVO.getNumero());

            // atribui o objeto auxiliar de controle de componentes na tela
            telaBean.setControleView(controleView);
        }
        // é necessário que cada tela tenha seu path calculado
        if (iniciaTelaBean) {
            // Paths are computed from the root instance over the instances of all fields, stored
            // in the TelaBean, and then handed to each field through initPathCampo, which also
            // receives this manager.
            Map path = buildMapPath(estruturaControle.getInstRootVO(), applicationBean.getInstanciasAllFields());
            DynamicLog.getLog().info("path: " + path);

            telaBean.addPaths(path);
            telaBean.setMapDep(applicationBean.getMapDeps());
            telaBean.setGridsVirtuais(applicationBean.getGridVirtuais());

            // para cada campo o caminho atualizado
            applicationBean.initPathCampo(path, this);
        }

        // Atualiza o TelaVO corrente na página para ter a listagem
        // devidamente
        // carregada
        ListScreenTag.getInstance().setControleTelaVO(controleTelaVO);
    }

    public void generateView(Writer out) throws FormException {
    }

    public String makeIdForm(BigDecimal numeroDs) {
        // Example: 12 gives "idsForm12".
        String numeroDsStr = numeroDs.toString().trim();
        // Monta o nome do formulário no browser, usando o número da instância
        return "idsForm" + numeroDsStr;
    }

    public DataWrapper processPopulate(Map data) throws Exception {
        // Same as the three-argument form with filter fields and column-less controls both
        // excluded.
        return processPopulate(data, false, false);
    }

    public DataWrapper processPopulate(Map data, boolean processaCampoFiltro) throws Exception {
        // Same as the three-argument form with column-less controls excluded.
        return processPopulate(data, processaCampoFiltro, false);
    }

    /**
     * @param processCtlSemCampo Processa também os controles do tipo CP que não possuem campo associado
     */
    public DataWrapper processPopulate(Map data, boolean processaCampoFiltro, boolean processCtlSemCampo) throws Exception {

        // Converts a map of browser field values into a DataWrapper. Reserved keys and, unless
        // processaCampoFiltro is true, "fil_" keys are skipped; other keys resolve to a FormField
        // through the TelaBean's ControleView or the filter fields. Each resolved value is checked
        // for being required, converted by type and added. Consumed keys are removed from data
        // afterwards, leaving the caller only the entries that were not used. A missing idTela or
        // a negative screen id returns an empty wrapper.
        Object objIdTela = data.get("idTela");
        DataWrapper dataWrapper = new DataWrapper();

        if (objIdTela == null)
            return dataWrapper;

        BigDecimal idTela = null;

        // idTela may arrive as a BigDecimal or as text; another type fails with ClassCastException
        // and non-numeric text with NumberFormatException.
        if (objIdTela instanceof BigDecimal)
            idTela = (BigDecimal) objIdTela;
        else
            idTela = new BigDecimal((String) objIdTela);

        // tela iniciando ou finalizando
        if (idTela.intValue() < 0)
            return dataWrapper;

        ApplicationBean applicationBean = getDs(idTela);

        // The TelaBean's ControleView maps view ids back to controls for ordinary fields below.
        TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(idTela);

        if (applicationBean == null)
            throw new Exception("Tela: " + objIdTela + " não carregada.");

        Object fieldConverted = null;

        Converter converter = null;
        String fieldText = null;

        String fieldName = null;

        // Keys are collected and removed after the loop, because removing from the map while
        // iterating over its entrySet would break the iterator with
        // ConcurrentModificationException.
        Collection removeData = new ArrayList();

        Iterator iter = data.entrySet().iterator();
        while (iter.hasNext()) {
            FormField formField = null;
            Map.Entry entry = (Map.Entry) iter.next();
            fieldName = (String) entry.getKey();

            boolean ehCampoFiltro = fieldName.startsWith("fil_");

            // pega o objeto
            Object fieldObject = entry.getValue();

            // verifica se nao é um campo reservado ou campo filtro e se
            // aplica para processar campos filtros
            if (naoConverter.containsKey(fieldName) || (!processaCampoFiltro && ehCampoFiltro))
                continue;

            // Values are expected to be Strings; any other type raises ClassCastException here.
            fieldText = (String) fieldObject;

            if (ehCampoFiltro && processaCampoFiltro) {

                formField = applicationBean.getFieldFiltro(fieldName, idTela);
            } else {
                // Unknown view ids are skipped. A "CP" control whose CampoTelaVO has no column is
                // skipped unless processCtlSemCampo is true.
                ControleTelaVO conVO = telaBean.getControleView().getControleByViewID(fieldName);

                if (conVO != null) {

                    if ("CP".equals(conVO.getTipo()) && ((CampoTelaVO) conVO.getSubControle()).getCampo() == null && !processCtlSemCampo)
                        continue;
                } else {
                    continue;
                }

                formField = applicationBean.getField(conVO.getNumero());
            }

            // campos não encontrados são descartados
            if (formField == null)
                continue;

            // verifica se o campo é obrigatório e está ou não vazio
            if (formField.isRequired() && StringUtils.getEmptyAsNull(fieldText) == null) {
                // A missing required value records an error, but the value is still converted and
                // added to the wrapper.
                dataWrapper.putError(fieldName, "deve ser informado");
            }

            // converte de acordo com o tipo do campo
            converter = getConverter(formField.getTipo());
            // Types without a converter keep the raw text as their value.
            if (converter != null) {
                try {
                    fieldConverted = converter.toData(formField, fieldText);
                } catch (ConverterException e) {
                    // On a conversion failure the field is still added, with a null value, and the
                    // converter's message is stored as the field's error.
                    fieldConverted = null;
                    dataWrapper.putError(fieldName, e.getMessage());
                    e.printStackTrace();
                }

            } else {
                fieldConverted = fieldText;
            }
            dataWrapper.addField(formField, fieldConverted);
            // remove entrada do mapa de dados
            removeData.add(entry.getKey());
        }

        // print na coleção de entradas a remover e remove os elementos do
        // map
        Iterator iter1 = removeData.iterator();
        // Only keys of fields that reached addField are removed; skipped, reserved and unmatched
        // keys stay in data.
        while (iter1.hasNext()) {
            Object element = iter1.next();
            data.remove(element);
        }

        return dataWrapper;
    }

    public Map processPopulateEmptyGrid(BigDecimal idTela) throws Exception {
        // Renders every grid of the screen with no rows and returns the HTML under "grid-<ctl>"
        // and the navigator under "nav-<ctl>", where ctl is the grid's presentation control
        // number. The same empty list is passed for every grid. buildGrid must run before the two
        // output getters for the same id, since they read what it built for that id.
        Collection grids = getGridsTela(idTela);

        DynamicLog.getLog().info("grids.size=" + grids.size() + " " + grids);
        HttpSession session = ThreadLocalWrapper.getSession();

        Map mapGrids = new HashMap();
        Collection dados = new ArrayList();
        Iterator iter = grids.iterator();
        while (iter.hasNext()) {
            GridTelaVO gridTelaVO = (GridTelaVO) iter.next();
            GridTableRender.getInstance(session).buildGrid(dados, gridTelaVO.getNumeroControleApres().toString());

            String result = GridTableRender.getInstance(session).getGridHtmlOutput(gridTelaVO.getNumeroControleApres().toString());
            String navegador = GridTableRender.getInstance(session).getGridHtmlNavgadorOutput(gridTelaVO.getNumeroControleApres().toString());
            mapGrids.put("grid-" + gridTelaVO.getNumeroControleApres().toString(), result);
            mapGrids.put("nav-" + gridTelaVO.getNumeroControleApres(), navegador);
        }
        return mapGrids;
    }

    public Map processPopulateFiltro(TelaBean telaBean) throws Exception {
        // Returns an empty map when the screen has no FiltroBean or it has no default filter
        // variables. Otherwise the filter fields are populated from those variables, and the map
        // is marked with insert status after processPopulateForm has marked it with alter status.
        ApplicationBean applicationBean = getDs(telaBean.getCodigoTela());
        Collection fields = applicationBean.getFieldsFiltro();
        FiltroBean filtroBean = telaBean.getFiltroBean();
        Map populate = new HashMap();
        if (filtroBean != null) {
            Map camposFiltros = telaBean.getFiltroBean().getVarsFiltroTelaDefault();
            if (camposFiltros.size() > 0) {
                populate = processPopulateForm(telaBean.getCodigoTela(), new VarsFiltroPopulateDatasource(camposFiltros), fields);
                StatusForm.setStatusIncluir(populate, telaBean.getCodigoTela());
            }
        }
        return populate;
    }

    public Map processPopulateForm(BigDecimal idTela, PopulateDatasource populateDatasource) throws Exception {
        // A null field list makes the three-argument form use all ordinary fields of the screen.
        return processPopulateForm(idTela, populateDatasource, null);
    }

    public Map processPopulateForm(BigDecimal idTela, PopulateVO dynamicVO) throws Exception {

        // The field list is built from the VO's keys, so only fields present in the VO are
        // populated, in the VO's iteration order; values are then read through a
        // VOPopulateDatasource.
        Collection nomeCampos = new ArrayList();
        Iterator iter = dynamicVO.iterator();
        while (iter.hasNext()) {
            Map.Entry element = (Map.Entry) iter.next();
            nomeCampos.add(element.getKey());

            DynamicLog.getLog().info("nome> " + element.getKey());
        }

        Collection fields = getFormFieldsByName(idTela, nomeCampos);
        return processPopulateForm(idTela, new VOPopulateDatasource(dynamicVO), fields);
    }

    public Map processPopulateForm(BigDecimal idTela, PopulateDatasource populateDatasource, Collection fields) throws Exception {

        // For each field with a CampoTelaVO, reads its value from the datasource, converts it to
        // text and stores a ComponenteViewBean under the JS name prefixed by the datasource's
        // prefix. Column fields read a path-qualified property and can be excluded through the
        // populate property. Column-less fields are used only when they are scripted or filter
        // controls. Display types get a "display-" entry, and the map ends with alter status plus
        // the remaining conditionals.
        ApplicationBean applicationBean = getDs(idTela);
        FormField formField = null;

        String fieldConverted = null;

        Object dataVo = null;

        // Without an explicit list, all ordinary fields of the screen are populated.
        if (fields == null)
            fields = applicationBean.getFields();

        Map dataForm = new HashMap();

        Map camposCondicionais = buildCamposCondicionais(idTela);

        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        // Paths keyed by instance number, used by buildNomeCampo to qualify the property names
        // read from the datasource.
        Map path = screenSessionCache.getPathScreen(idTela);

        DynamicLog.getLog().info("tela: " + idTela + " path: " + path);
        TelaBean telaBean = screenSessionCache.getTelaBean(idTela);

        // carrega Map com campos calculados
        Map camposCalculados = telaBean.getEstruturaControle().getScriptedDatabindControls();

        // carrega os campos filtros
        Map filtroControls = telaBean.getEstruturaControle().getFilterControls();

        // carrega os expressões TemplateDatabind
        Map expressaoDataBind = telaBean.getExpressaoDataBind();

        Iterator iter = fields.iterator();
        while (iter.hasNext()) {
            formField = (FormField) iter.next();

            CampoTelaVO campoTelaVO = formField.getCampoTelaVo();

            ControleTelaVO vo = formField.getControleTelaVO();

            // Information are not inserted in the map if this field is not
            // related with some db column.
            if (campoTelaVO == null) {
                continue;
            }

            InstanciaVO instanciaVO = campoTelaVO.getInstancia();

            dataVo = null;

            // Map putInfo = armazenar dados da tela.
            String nomeCampoForm = DynamicUtil.criaNomeCampoJs(idTela, campoTelaVO.getNumeroControle());

            // if is fil_ field
            nomeCampoForm = populateDatasource.getPrefixFieldName() + nomeCampoForm;

            // verifica se o campo deve ser populado ou não
            PropriedadeControleVO propPopulate = vo.getPropriedades("populate");

            // Column-less fields default to enabled; scripted ones are switched to disabled below.
            int statusControleSemCampo = ComponenteViewBean.STATUS_HABILITADO;

            boolean ehCampoCalculado = false;
            // Without a populate property the field is populated; with one, Boolean.valueOf makes
            // any value other than "true" (ignoring case) false.
            boolean ehPopulado = (propPopulate == null) ? true : Boolean.valueOf(propPopulate.getValor()).booleanValue();

            // For a column-less field, scripted databind controls take the expression value and
            // become disabled, filter controls ask the datasource with a null property name, and
            // any other control is skipped.
            if (campoTelaVO.getCampo() == null) {
                ehCampoCalculado = true;

                // Verifica se este campo está em avaliação por expressão
                // databind
                if (camposCalculados.containsKey(campoTelaVO.getNumeroControle())) {
                    dataVo = expressaoDataBind.get(campoTelaVO.getNumeroControle());

                    statusControleSemCampo = ComponenteViewBean.STATUS_DESABILITADO;

                    // Verifica se está no map de campos filtros
                } else if (filtroControls.containsKey(campoTelaVO.getNumeroControle())) {

                    // verifica se o valor está no map
                    dataVo = populateDatasource.getProperty(null, campoTelaVO, "cod");
                } else
                    continue;
            } else {
                // não popula o campo de acordo com a propriedade populate
                if (!ehPopulado)
                    continue;

                // Example: a field "x" whose instance has path "a.b" is read from the datasource
                // as "a.b.x".
                String nomeCampo = buildNomeCampo(instanciaVO, formField.getName(), path);
                dataVo = populateDatasource.getProperty(nomeCampo, campoTelaVO, "cod");

                // verifica se o combo está em branco e se existe
                // defaultOption
                if ((dataVo == null) && ("R-O".indexOf(campoTelaVO.getTipoExibicao()) > -1)) {

                    // Only R and O (and "-") match here, unlike the "C-R-O" test in
                    // buildCleanDataForm.
                    PropriedadeControleVO prop = vo.getPropriedades("defaultOption");

                    if (null != prop) {
                        dataVo = prop.getValor();
                    }
                }
            }
            // The value passed as fieldConverted is always overwritten; a conversion failure
            // aborts the whole populate with PopulateFormException.
            fieldConverted = getConvertedField(formField, fieldConverted, dataVo);
            // atributos de exibição do componente
            int statusCampo = ComponenteViewBean.STATUS_NAO_ALTERAR;

            // Conditional results apply only to column fields; calculated fields take
            // statusControleSemCampo and ignore any condition.
            String condicaoCampo = (String) camposCondicionais.get(nomeCampoForm);
            // verifica o status do campo
            if ((condicaoCampo != null) && !ehCampoCalculado) {
                // tranforma o estado de visibilidade para o dwfa
                statusCampo = "S".equals(condicaoCampo) ? ComponenteViewBean.STATUS_HABILITADO : ComponenteViewBean.STATUS_DESABILITADO;
                // caso seja campo calculado (sem campo) obtem seu status na
                // populacao
            } else if (ehCampoCalculado) {
                statusCampo = statusControleSemCampo;
            }

            // The filter flag is true only when the datasource's prefix is exactly "fil_".
            boolean ehFiltro = "fil_".equals(populateDatasource.getPrefixFieldName());

            dataForm.put(nomeCampoForm, new ComponenteViewBean(nomeCampoForm, fieldConverted, true, ehFiltro, statusCampo));

            // When a display path is defined it replaces the presentation field's name as the
            // property read for the display text, qualified by the presentation instance's path.
            String displayPath = DynamicUtil.getDisplayPath(vo);
            // coloca o campo de display caso o campo combomatico
            // ou o caminho para exibição esteja definido
            if ("ECRO".indexOf(campoTelaVO.getTipoExibicao()) >= 0 && (campoTelaVO.getNumeroCampoApresentacao() != null || displayPath != null)) {
                InstanciaVO instApres = campoTelaVO.getInstanciaApresentacao();

                String nomeCampoApesPath = null;
                if (displayPath == null) {
                    nomeCampoApesPath = buildNomeCampo(instApres, campoTelaVO.getCampoApresentacao().getNome(), path);
                } else {
                    nomeCampoApesPath = buildNomeCampo(instApres, displayPath, path);
                }

                // The display value is requested with "desc" where the field value above used
                // "cod"; a null result becomes "".
                dataVo = populateDatasource.getProperty(nomeCampoApesPath, campoTelaVO, "desc");

                dataForm.put("display-" + nomeCampoForm, new ComponenteViewBean("display-" + nomeCampoForm,
                        (dataVo == null ? "" : (String) dataVo), true, ehFiltro, statusCampo));
            }
        }

        // Grava status da tela como alterar
        StatusForm.setStatusAlterar(dataForm, idTela);

        // coloca os campos condicionais relacionados apenas aos campos que
        // ainda não foram inclusos
        putCondicionais(dataForm, camposCondicionais);

        return dataForm;
    }

    public Map processPopulateGrid(BigDecimal idTela, DynamicVO dynamicVO) throws Exception {
        // Renders every grid of the screen from the same dynamicVO, collecting all outputs into
        // one map.
        Collection grids = getGridsTela(idTela);
        Map mapGrids = new HashMap();
        Iterator iter = grids.iterator();

        while (iter.hasNext()) {
            GridTelaVO gridTelaVO = (GridTelaVO) iter.next();
            processPopulateOneGrid(dynamicVO, mapGrids, gridTelaVO, idTela);
        }
        return mapGrids;
    }

    public void processPopulateOneGrid(DynamicVO dynamicVO, Map mapGrids, GridTelaVO gridTelaVO, BigDecimal idTela) throws Exception {

        // Picks the grid's rows and renders them. Virtual grids read rows from the CRUD facade, by
        // the virtualDatasourceName property when present or else by control number. Other grids
        // read the dynamicVO property named after the grid's instance, or use an empty list when
        // there is no VO. The rows are stored in the TelaBean before rendering, and the output
        // keys follow processPopulateEmptyGrid.
        ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
        TelaBean telaBean = screenSessionCache.getTelaBean(idTela);
        HttpSession session = ThreadLocalWrapper.getSession();
        String nomeInstancia = gridTelaVO.getInstancia().getNome();

        BigDecimal numControleGrid = gridTelaVO.getNumeroControleApres();

        Collection dados = null;

        // The presentation control is loaded through the facade on every call to decide whether
        // the grid is virtual.
        ControleTelaVO controleTelaApres = carregaControleVO(numControleGrid, Facade.getTelaFacade(ThreadLocalWrapper.getSession()));
        if (DynamicUtil.ehGridVirtual(controleTelaApres)) {
            DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
            if (controleTelaApres.getPropriedades("virtualDatasourceName") != null) {
                dados = facade.getVirtualDatasourceRows(controleTelaApres.getPropriedades("virtualDatasourceName").getValor());
            } else {
                dados = facade.getVirtualDatasourceRows(numControleGrid);
            }
        } else {
            if (dynamicVO == null) {
                dados = new ArrayList();
            } else {
                dados = (Collection) dynamicVO.getProperty(nomeInstancia);
            }
        }
        telaBean.addGridData(numControleGrid, dados);

        GridTableRender gridTableRender = GridTableRender.getInstance(session);

        gridTableRender.buildGrid(dados, numControleGrid.toString());

        String result = gridTableRender.getGridHtmlOutput(numControleGrid.toString());

        String navegador = gridTableRender.getGridHtmlNavgadorOutput(numControleGrid.toString());

        mapGrids.put("grid-" + numControleGrid.toString(), result);
        mapGrids.put("nav-" + numControleGrid, navegador);

    }

    private Map getCamposValorPadrao(BigDecimal idTela) throws Exception {

        // Default values keyed by control number, as buildCleanDataForm reads them.
        DWFFacade telaFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
        return telaFacade.getValoresPadraoCampos(idTela);
    }

    /**
     * Turns a value from the datasource into display text. A converter failure raises
     * PopulateFormException. Without a converter, null becomes "" and
     * any non-String value raises PopulateFormException.
     */
    private String getConvertedField(FormField formField, String fieldConverted, Object dataVo) throws PopulateFormException {
        // Every path overwrites the incoming fieldConverted, so only dataVo and the field's type
        // determine the result.
        Converter converter;
        converter = getConverter(formField.getTipo());
        if (converter != null) {
            try {
                fieldConverted = converter.toText(formField, dataVo);
            } catch (ConverterException e) {
                e.printStackTrace();
                throw new PopulateFormException("O campo: " + formField.getName() + " não pode ser convertido.");
            }
        } else // Caso o dataVo seja nulo, então o valor do campo deve ser
            // "" (String vazia)
            if (dataVo == null) {
                fieldConverted = "";
            } else { // ou seja não há nenhum conversor e não é uma string nula
                // então assume que é uma string normal.
                try {
                    fieldConverted = (String) dataVo;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    throw new PopulateFormException("O campo: " + formField.getName() + " não pode ser convertido.");
                }

            }
        return fieldConverted;
    }

    /**
     * Retorna o conversor adequado ao tipo do campo, uma vez que ele não será culpa do campo saber converter seu tipo.
     * 
     * @return Conversor do campo
     */
    private Converter getConverter(String tipo) {
        Converter converter = (Converter) converters.get(tipo);
        if (converter == null) {
            if ("I".equals(tipo)) {
                converter = new NumberConverter();
            } else if ("F".equals(tipo)) {
                converter = new NumberConverter();
            } else if ("D".equals(tipo)) {
                converter = new TimestampConverter();
            } else if ("H".equals(tipo)) {
                converter = new DataHoraToTimestampConverter();
            } else if ("T".equals(tipo)) {
                converter = new HoraToTimestampConverter();
            } else if ("C".equals(tipo)) {
                converter = new CLobConverter();
            }
            converters.put(tipo, converter);
        }
        return converter;
    }

    private LigacaoCampoVO getLigacaoCampo(BigDecimal instOrig, BigDecimal instDest, BigDecimal campoOrig) throws Exception {
        // Loads all links between the two instances, indexes them by origin field number and
        // returns the link for campoOrig, or null; the index holds at most one link per origin
        // field.
        DWFUtilsFacade facade = Facade.getMDFacade(ThreadLocalWrapper.getSession());

        // indexa as ligações pelo número do campo de origem
        Map ligacoesPorCampoOrigem = ReflectUtils.buildMapFromCollection(facade.getLigacoes(instOrig, instDest), new ReflectUtils.KeyBuilder() {
            public Object build(Object item) {
                return ((LigacaoCampoVO) item).getNumCampoOrigem();
            }
        });

        return (LigacaoCampoVO) ligacoesPorCampoOrigem.get(campoOrig);
    }

    private void carregaCampos(ControleTelaVO controleTelaVO, BigDecimal numDsPai, ApplicationConext appContext, EstruturaControle estruturaControle,
            ControleView controleView) throws Exception {
        // Depth-first walk over the control tree. DS starts a screen and becomes the parent for
        // its descendants; visible CP controls become filter or ordinary fields; BT and LK add
        // their event as an action; GR adds a grid with the root instance number; TV sets the tree
        // view. A property panel (PL) is registered and its subtree is not walked. numDsPai is
        // passed by value, so a nested DS affects only its own subtree.
        String tipoControle = controleTelaVO.getTipo();

        // Indica se o controle é filho de um Painel Filtro
        boolean ehFilhoPainelFiltro = false;

        // Read from configuracaoCampos, which carregaDS must set first; a control without a
        // configuration is visible.
        FieldConfig fieldConfig = (FieldConfig) configuracaoCampos.get(controleTelaVO.getNumero());

        boolean ehVisivel = (fieldConfig == null) ? true : fieldConfig.isVisible();

        if (tipoControle.equals("DS")) {
            appContext.addScreen(controleTelaVO);
            numDsPai = controleTelaVO.getNumero();

        } else if (tipoControle.equals("CP") && ehVisivel) {
            // Verifica se o campo é um campo filtro
            if (estruturaControle.getFilterControls().containsKey(controleTelaVO.getNumero())) {
                // ehFilhoPainelFiltro is set only here, for the current CP control, so the "fil_"
                // prefix below applies to that field's own view id.
                appContext.addFieldFiltro(numDsPai, controleTelaVO);
                ehFilhoPainelFiltro = true;
            } else {
                appContext.addField(numDsPai, controleTelaVO);
            }

        } else if (tipoControle.equals("BT") || tipoControle.equals("LK")) {
            appContext.addAction(numDsPai, controleTelaVO.getEvento());

        } else if (tipoControle.equals("GR")) {

            // Cacheia a instância raiz para ser utilizada pela grade
            appContext.addGrid(numDsPai, controleTelaVO, estruturaControle.getInstRootVO().getNumero());

        } else if (tipoControle.equals("TV")) {
            appContext.setControleTreeView(numDsPai, controleTelaVO);

        } else if (tipoControle.equals("PL")) {
            // The early return means the panel's children are not registered and the panel itself
            // gets no view id.
            if (DynamicUtil.ehPainelPropriedade(controleTelaVO, tipoControle)) {
                appContext.setControleVOPropriedades(numDsPai, controleTelaVO);
                return;
            }
        }

        boolean ehCampo = tipoControle.equals("CP");

        // Instancia um objeto para controle de associação de components de
        // tela
        // com tag ID de html
        if (ehVisivel) {
            // A visible field's view id is built from its CampoTelaVO's control number, with
            // "fil_" for filter fields; other controls use their own number. Invisible non-field
            // controls still get an id and invisible fields do not, so processPopulate skips the
            // invisible fields.
            String nomeCampo = null;
            if (ehCampo) {
                EntityVO subControle = controleTelaVO.getSubControle();
                CampoTelaVO campoTelaVO = (CampoTelaVO) subControle;
                nomeCampo = DynamicUtil.criaNomeCampoJs(numDsPai, campoTelaVO.getNumeroControle());
                nomeCampo = (ehFilhoPainelFiltro ? "fil_" : "") + nomeCampo;
            } else {
                nomeCampo = DynamicUtil.criaNomeCampoJs(numDsPai, controleTelaVO.getNumero());
            }

            controleView.addControle(controleTelaVO, nomeCampo);
        } else if (!ehCampo) {
            controleView.addControle(controleTelaVO, DynamicUtil.criaNomeCampoJs(numDsPai, controleTelaVO.getNumero()));
        }

        Collection filhos = controleTelaVO.getFilhos();
        Iterator iter = filhos.iterator();
        while (iter.hasNext()) {
            ControleFilhoVO controleFilhoVO = (ControleFilhoVO) iter.next();
            carregaCampos(controleFilhoVO.getControle(), numDsPai, appContext, estruturaControle, controleView);
        }
    }

    /**
     * Método auxiliar que cria uma entrada javascript para o vetor de campos de um formulário
     * 
     * @param nomeCampo Nome do campo
     * @param nomeInstancia Nome da instância
     * @return Entrada na forma "nome js do campo", (com o prefixo fil_ para campos filtro)
     */
    private String criaCampoJs(String nomeCampo, String nomeInstancia, BigDecimal codigoTela, boolean ehFiltro, BigDecimal numControleCampo) {
        // The entry is built from codigoTela, numControleCampo and ehFiltro. Example: ehFiltro
        // true gives "fil_" + generated name inside quotes, followed by ", ", which
        // buildScreenJavascript trims after the last entry.
        StringBuffer js = new StringBuffer();
        js.append("\"");

        if (ehFiltro)
            js.append("fil_");

        js.append(DynamicUtil.criaNomeCampoJs(codigoTela, numControleCampo));
        js.append("\", ");
        return js.toString();
    }

    /**
     * Coloca no mapa de dados os componentes condicionais relacionados apenas aos campos que ainda não foram inclusos.
     */
    private void putCondicionais(Map dataForm, Map camposCondicionais) {
        // Entries added here carry a null value and false for both flags, unlike field entries,
        // which pass true. Status follows the same rule as elsewhere: "S" enables, any other
        // non-null value disables, and null keeps STATUS_NAO_ALTERAR. Example: {"x": "S"} with no
        // "x" in dataForm adds an enabled bean for "x".
        Iterator iter = camposCondicionais.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry cond = (Map.Entry) iter.next();
            String nomeCampo = (String) cond.getKey();
            if (!dataForm.containsKey(nomeCampo)) {
                int statusCampo = ComponenteViewBean.STATUS_NAO_ALTERAR;
                String condicaoCampo = (String) cond.getValue();
                if (condicaoCampo != null) {
                    statusCampo = "S".equals(condicaoCampo) ? ComponenteViewBean.STATUS_HABILITADO : ComponenteViewBean.STATUS_DESABILITADO;
                }
                dataForm.put(cond.getKey(), new ComponenteViewBean(nomeCampo, null, false, false, statusCampo));
            }
        }
    }

}
