/*
 * Renders a search-edit field. It configures the text input composite and registers with
 * UtilRender an on-load script that builds a client-side Widget.SearchEdit for it. The normal path
 * gets the search action, field type and dependency lists from screen metadata through SearchBean,
 * the session screen cache and relationship links. The static path instead builds a control VO
 * from instance and field names given as renderable properties. Dependencies are turned from names
 * into view IDs through the parent screen's ControleView. render calls the script builders before
 * doRender because both can still change the widget: the mask widens the input, and the static
 * path gives the widget its control VO.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.form.ControleView;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.command.PesquisaStaticaCommand;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TextEditWidget;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.util.RelationshipMetadata;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SearchEdit Render
 */
public class SearchEditRender implements WidgetRender {

    /**
     * @see WidgetRender#render(Renderable)
     */
    public Element render(Renderable renderable) {
        TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");

        // Only the presence of the staticSearch property counts; any value, even Boolean false,
        // selects the static path.
        boolean isStaticSearch = renderable.getProperty("staticSearch") != null ? true : false;

        // Uses the UtilRender handed in by the caller; otherwise obtains one keyed by the parent
        // control number, so on-load scripts are added to that instance.
        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        if (utilRender == null) {
            utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        }

        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        String onkeypressString;
        String actionSearch = null;
        // When a control VO exists, its onkeypress and actionSearch properties win and the
        // renderable's own properties of those names are ignored; a property the VO lacks yields
        // null.
        if(telaVO != null){
        	onkeypressString = telaVO.getPropriedades("onkeypress") != null ? telaVO.getPropriedades("onkeypress").getValor() : null ;
        	actionSearch = telaVO.getPropriedades("actionSearch") != null ? telaVO.getPropriedades("actionSearch").getValor() : null ;
        }else{
        	onkeypressString = (String) renderable.getProperty("onkeypress");
			actionSearch = (String) renderable.getProperty("actionSearch");
        }
        
        
        // Default width of 9; buildOnLoadAttribute runs afterwards and replaces it when a mask is
        // set.
        textEditWidget.getComposite("input").setProperty("size", "9");

        if (isStaticSearch == false) {
            utilRender.addOnLoadAttribute(buildOnLoadAttribute(renderable, actionSearch));
        } else {
            // Checked exceptions from the static path, including the missing-parameter check, are
            // rethrown unchecked with the original kept as cause.
            try {
                utilRender.addOnLoadAttribute(buildOnLoadStaticAttribute(renderable, textEditWidget, actionSearch));
            } catch (Exception e) {
                IllegalStateException erro = new IllegalStateException();
                erro.initCause(e);
                throw erro;
            }
        }

        // onKeyPress is set only when there is a value, while onChange below is set even when
        // null.
        if(onkeypressString != null)
        	textEditWidget.getComposite("input").setProperty("onKeyPress", onkeypressString);
        
        String onchangeString = (String) renderable.getProperty("onchange");

        textEditWidget.getComposite("input").setProperty("onChange", onchangeString);
        // Gives the text edit widget the same UtilRender instance the search script was added to.
        textEditWidget.setProperty("utilRender", utilRender);

        return textEditWidget.doRender();
    }

    /**
     * Retorna o VO de controle de tela, para ser usado na pesquisa.
     * 
     * @param codigoTela
     *            codigo da tela.
     * @return o VO do controle de tela.
     */
    private ControleTelaVO getControleTelaVo(BigDecimal codigoTela) {
        // The control VO in the thread-local slot is preferred; only when it is absent is the
        // principal control of the screen's TelaBean looked up in the session cache. Failures
        // there are printed and swallowed, so callers can receive null.
        ControleTelaVO controleTela = (ControleTelaVO) ThreadLocalWrapper.get("br.com.meldaria.dwf.view.ControleVoThread");
        if (controleTela == null) {

            try {
                ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
                TelaBean telaBean = screenSessionCache.getTelaBean(codigoTela);
                controleTela = telaBean.getEstruturaControle().getControlePrincipal();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return controleTela;
    }

    /**
     * Constroi a lista de dependencias a partir das propriedades de configuração.
     * 
     * @param controleTelaVO
     *            VO com informações do controle de tela
     * @param controleView
     *            Objeto que encapsula uma View
     * @return a colletion de dependencias
     */
    private Collection buildExtraControlValues(ControleTelaVO controleTelaVO, ControleView controleView) {

        // The property holds comma-separated control names such as a,b. Each token is used as it
        // stands, without trimming. Names the view does not know are skipped, so the result holds
        // view IDs of matching controls in list order.
        PropriedadeControleVO prop = controleTelaVO.getPropriedades("extraControlValues");

        Collection deps = new ArrayList();

        // A missing property or value gives an empty collection, not null.
        if (prop != null && prop.getValor() != null) {
            StringTokenizer token = new StringTokenizer(prop.getValor(), ",");

            while (token.hasMoreElements()) {
                String nomeCampo = token.nextToken();

                ControleTelaVO vo = controleView.getByNameControle(nomeCampo);

                if (vo != null) {
                    deps.add(controleView.getViewIDByControle(vo.getNumero()));
                }
            }
        }

        return deps;
    }

    /**
     * Create a JavaScript with information for use in search.
     * 
     * @param renderable
     *            Renderable for TextEditWidget.
     * @param actionSearch
     * 
     * @return the constructed string.
     */
    private String buildOnLoadAttribute(Renderable renderable, String actionSearch) {
        // showDisplay defaults to false when the property is absent.
        boolean showDisplay = (Boolean) renderable.getProperty("showDisplay") == null ? false : ((Boolean) renderable.getProperty("showDisplay")).booleanValue();
        // Only the presence of the telaGfg property selects the configuration-screen branch below.
        boolean isTelaCfg = renderable.getProperty("telaGfg") != null;
        // idTela arrives as a string and is parsed; a non-numeric value throws
        // NumberFormatException.
        BigDecimal codigoTela = renderable.getProperty("idTela") != null ? new BigDecimal((String) renderable.getProperty("idTela")) : null;
        String id = (String) renderable.getProperty("id");
        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        // Controls that are neither type CP nor display type E get a bean with empty action and
        // dependency lists and null type and parent code.
        SearchBean searchBean = buildSearchBean(telaVO, codigoTela, id);
        Collection deps = searchBean.getDependencias();
        Collection depsTela = searchBean.getDependCamposTela();
        String depsJsArray = "";
        String depsJSTela = "";

        // Serialises the dependency view IDs as a JavaScript array literal: IDs a and b give
        // ['a','b']. An empty list gives the literal null.
        if (!deps.isEmpty()) {
            depsJsArray = "[";

            for (Iterator iter = deps.iterator(); iter.hasNext();) {
                String dep = (String) iter.next();
                depsJsArray += "'" + dep + "'";
                depsJsArray += iter.hasNext() ? "," : "";
            }

            depsJsArray += "]";
        } else {
            depsJsArray += "null";
        }

        // Same serialisation for the screen dependencies. Here the empty case sets the Java
        // reference to null, which StringBuffer.append later writes as the text null, so the
        // script reads the same either way.
        if (!depsTela.isEmpty()) {
            depsJSTela = "[";

            for (Iterator ite = depsTela.iterator(); ite.hasNext();) {
                String depend = (String) ite.next();
                depsJSTela += "'" + depend + "'";
                depsJSTela += ite.hasNext() ? "," : "";
            }

            depsJSTela += "]";
        } else {
            depsJSTela = null;
        }

        StringBuffer script = new StringBuffer();

        // Boolean.valueOf makes any value other than true (ignoring case) false. The script key is
        // spelled dobleCriteria.
        boolean dobleCriteria = (telaVO.getPropriedades("doubleCriteria") != null) ? Boolean.valueOf(telaVO.getPropriedades("doubleCriteria").getValor()).booleanValue() : false;
        // The renderable's mask is replaced by the control's mask property when the control
        // defines one; an empty string counts as no mask.
        String mask = StringUtils.getEmptyAsNull((String) renderable.getProperty("mask"));

        if (telaVO != null) {
            PropriedadeControleVO propMaskVO = telaVO.getPropriedades("mask");

            if (propMaskVO != null) {
                mask = StringUtils.getEmptyAsNull(propMaskVO.getValor());
            }
        }

        // Configuration-screen branch: display is always true, idTela is the parsed screen code
        // and configField comes from fieldKey. No mask, dobleCriteria or depsTela is written.
        if (isTelaCfg == true) {
            String fieldKey = (String) renderable.getProperty("fieldKey");
            StringBuffer buf = new StringBuffer("new Widget.SearchEdit('").append(id);
            buf.append("', {display: true, action: '").append(searchBean.getAction());
            buf.append("', deps: ").append(depsJsArray);
            buf.append(",idTela:").append(codigoTela);
            buf.append(",configField: '").append(fieldKey);
            buf.append("',telaCfg: true");

            if (actionSearch != null) {
                buf.append(", actionSearch:'").append(actionSearch).append("'");
            }

            buf.append(",tipoCampo: '").append(searchBean.getTipo()).append("'});");
            script.append(buf);
        } else {
            TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");

            // The input width comes from the mask text between its first and second closing brace:
            // {n}99.99 gives 99.99, length 5, size 55. The mask needs a } followed by at least one
            // character, or split leaves no second element.
            if (mask != null) {
                String strMask = mask.split("}")[1];
                textEditWidget.getComposite("input").setProperty("size", String.valueOf(strMask.length() + 50));
            }

            StringBuffer buf = new StringBuffer("new Widget.SearchEdit('").append(id);
            buf.append("', {display: ").append(showDisplay ? "true" : "false");
            buf.append(", action: '").append(searchBean.getAction());
            buf.append("', deps: ").append(depsJsArray);
            // In this branch idTela is the parent control number held by the bean, not the screen
            // code parsed above, and configField is the widget id stored as nomeCampo.
            buf.append(", idTela:").append(searchBean.getCodigoPai());
            buf.append(", configField: '").append(searchBean.getNomeCampo());
            buf.append("', tipoCampo: '").append(searchBean.getTipo());
            buf.append("', dobleCriteria: ").append(dobleCriteria);
            buf.append(", depsTela:").append(depsJSTela);

            if (actionSearch != null) {
                buf.append(", actionSearch:'").append(actionSearch).append("'");
            }

            // The mask comes last, so the closing }); follows it or is written directly.
            if (mask != null) {
                buf.append(", mask: '").append(mask).append("'});");
            } else {
                buf.append("});");
            }

            script.append(buf);
        }

        return script.toString();
    }
	@SuppressWarnings("unchecked")
	private String buildOnLoadStaticAttribute(Renderable renderable, AbstractWidget txtEdit, String actionSearch) throws Exception {
        BigDecimal codigoTela = renderable.getProperty("idTela") != null ? new BigDecimal((String) renderable.getProperty("idTela")) : null;
        String id = (String) renderable.getProperty("id");
        StringBuffer script = new StringBuffer();
        // pin is read as a Boolean and defaults to false; automatic depends only on whether its
        // property is present.
        boolean pin = (renderable.getProperty("pin") != null ? ((Boolean) renderable.getProperty("pin")).booleanValue() : false);
        boolean automatic = (renderable.getProperty("automatic") != null);
        String nomInstOrig = (String) renderable.getProperty("nomInstOrig");
        String nomCampo = (String) renderable.getProperty("nomCampo");
        String nomInstDest = (String) renderable.getProperty("nomInstDest");
        String codCampoChaveDestino = (String) renderable.getProperty("codCampoChaveDestino");

        // Defaults to nomCampo, so the check below fails on it only when nomCampo is missing as
        // well.
        if (codCampoChaveDestino == null)
            codCampoChaveDestino = nomCampo;

        if ((nomInstOrig == null) || (nomCampo == null) || (nomInstDest == null) || (codCampoChaveDestino == null))
            throw new Exception("Parâmetros obrigatórios para criação de pesquisa estática: nomInstOrig, nomCampo, nomInstDest e codCampoChaveDestino!");

        // The control VO comes from the origin instance, field and destination instance through
        // the static cache, not from screen metadata.
        ControleTelaVO telaVO = PesquisaStaticaCommand.VoStaticCache.getInstance().createControleVO(nomInstOrig, nomCampo, nomInstDest);

        // Each key/value pair of the propriedades map becomes a PropriedadeControleVO proxy, and
        // the whole set replaces the control's properties. Keys and values must be strings or the
        // casts fail.
        Map prop = (Map)renderable.getProperty("propriedades");
        if(prop != null)
        {
            Map propVos = new HashMap();
            for(Iterator iter = prop.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry element = (Map.Entry)iter.next();     
                PropriedadeControleVO propVO = (PropriedadeControleVO) ValueObjectManager.getSingleton().getValueObjectProxy(PropriedadeControleVO.class);
                propVO.setNome((String)element.getKey());
                propVO.setValor((String)element.getValue());
                propVos.put(element.getKey(), propVO);
            }
            telaVO.setPropriedades(propVos);
        }

        // The field type is read through the subcontrol, which must be a CampoTelaVO.
        String tipoCampo = ((CampoTelaVO) telaVO.getSubControle()).getCampo().getTipo();

        // Number 1 and the controleVO property give the text edit widget a control to render with;
        // render calls doRender after this method returns.
        telaVO.setNumero(new BigDecimal(1));
        txtEdit.setProperty("controleVO", telaVO);

        String deps = (String) renderable.getProperty("dependencias");

        // With pin the widget is also assigned to a variable named search_ plus the id: id cli
        // gives search_cli = new Widget.SearchEdit('cli', ...
        StringBuffer buf = new StringBuffer(pin == true ? "search_" + id + " = " : "");
        buf.append("new Widget.SearchEdit('").append(id);
        buf.append("', {nomInstOrig:'").append(nomInstOrig);
        buf.append("', nomCampo:'").append(nomCampo);
        buf.append("', nomInstDest:'").append(nomInstDest);
        buf.append("', display: true, idTela:").append(codigoTela);
        buf.append(", tipoCampo: '").append(tipoCampo);
        // pin and automatic are written as quoted strings 'true' or 'false', not as booleans.
        buf.append("', pin:'").append(pin);
        buf.append("', automatic:'").append(automatic).append("'");

        if (actionSearch != null) {
            buf.append(", actionSearch:'").append(actionSearch).append("'");
        }

        // Unlike the other values, literalCriteria is wrapped in double quotes; an empty string
        // counts as absent.
        String literalCriteria = StringUtils.getEmptyAsNull((String) renderable.getProperty("literalCriteria"));

        if (literalCriteria != null) {
            buf.append(", literalCriteria:\"").append(literalCriteria).append("\"");
        }

        // The dependencias property goes into the script as one raw string.
        if (deps != null) {
            buf.append(", depsStatic: '").append(deps).append("'");
        }

        buf.append("});");
        script.append(buf);

        return script.toString();
    }

    /**
     * Build a search bean with parameters of screen.
     * 
     * @param controleTelaVO
     *            controle of screen.
     * @return an instance of SearchBean with parameters of screen.
     */
    private SearchBean buildSearchBean(ControleTelaVO controleTelaVO, BigDecimal codigoTela, String id) {
        CampoTelaVO campoTelaVO = (CampoTelaVO) controleTelaVO.getSubControle();
        SearchBean searchBean = new SearchBean();

        // A full bean is built only for controls of type CP or fields displayed as E; any other
        // control keeps the default bean.
        if ("CP".equals(controleTelaVO.getTipo()) || "E".equals(campoTelaVO.getTipoExibicao())) {
            DWFUtilsFacade utilsFacade = null;
            Collection ligacoes = null;
            String action = "fill";

            // Key fields (chave S) use action load, others fill.
            if ("S".equals(campoTelaVO.getChave())) {
                action = "load";
            }

            // Any failure, including a null parent control from getControleTelaVo once it is
            // dereferenced, is rethrown as IllegalStateException with the cause kept.
            try {
                utilsFacade = Facade.getUtilsFacade();
                ligacoes = utilsFacade.getLigacoes(RelationshipMetadata.buildFromCampoTelaVO(campoTelaVO));

                ControleTelaVO controleTelaVOPai = getControleTelaVo(codigoTela);
                Collection deps = buildSearchDeps(ligacoes, controleTelaVOPai, controleTelaVO);
                // The widget id becomes nomeCampo and the parent control number becomes codigoPai.
                searchBean = new SearchBean(action, id, campoTelaVO.getCampo().getTipo(), deps, controleTelaVOPai.getNumero());

                // Set separately because this constructor leaves the screen dependencies null.
                Collection depsTela = buildSearchDepsTela(controleTelaVOPai, controleTelaVO);
                searchBean.setDependCamposTela(depsTela);
            } catch (Exception e) {
                IllegalStateException erro = new IllegalStateException();
                erro.initCause(e);
                throw erro;
            }
        }

        return searchBean;
    }

    /**
     * Constroi a lista de dependencias a partir das proprieades de configuração.
     * 
     * @param ligacoes
     *            lista de ligações.
     * @param controleTelaVOPai
     *            VO de controle de tela pai.
     * @param controleTelaVOCampo
     *            VO de controle de tela do campo filho.
     * @return a colletion de dependencias.
     * @throws Exception.
     */
    private Collection buildSearchDeps(Collection ligacoes, ControleTelaVO controleTelaVOPai, ControleTelaVO controleTelaVOCampo) throws Exception {

        // Each link's destination field name is matched to a control on the parent screen and its
        // view ID collected; fields with no control there are skipped. Extra control values are
        // appended after, with no deduplication, so an ID can appear twice.
        Collection dep = new ArrayList();
        TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(controleTelaVOPai.getNumero());
        ControleView controleView = telaBean.getControleView();

        if (!ligacoes.isEmpty()) {

            for (Iterator iter = ligacoes.iterator(); iter.hasNext();) {
                LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO) iter.next();
                CampoVO campoDep = ligacaoCampoVO.getCampoDestino();
                // Logs each destination field name at info level.
                DynamicLog.getLog().info("nome campo: " + campoDep.getNome());

                ControleTelaVO controleCampoDep = controleView.getByNameCampo(campoDep.getNome());

                if (controleCampoDep != null) {
                    dep.add(controleView.getViewIDByControle(controleCampoDep.getNumero()));
                }
            }
        }

        dep.addAll(buildExtraControlValues(controleTelaVOCampo, telaBean.getControleView()));
        return dep;
    }

    /**
     * Constroi a lista de dependencias a partir do tag searchCriteria
     * 
     * @param controleTelaVOPai
     *            VO de controle de tela pai.
     * @param controleTelaVOCampo
     *            VO de controle de tela do campo filho.
     * @return a colletion de dependencias.
     * @throws Exception.
     */
    private Collection buildSearchDepsTela(ControleTelaVO controleTelaVOPai, ControleTelaVO controleTelaVOCampo) throws Exception {
        // The searchCriteria property is the source here, and names resolve as control names
        // rather than field names as in buildSearchDeps.
        PropriedadeControleVO prop = controleTelaVOCampo.getPropriedades("searchCriteria");
        TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(controleTelaVOPai.getNumero());
        ControleView controleView = telaBean.getControleView();
        Collection deps = new ArrayList();

        if (prop != null) {

            DynamicLog.getLog().info("prop: " + prop.getValor());
            // The lookbehind and lookahead capture the text inside each $C{...} without its
            // delimiters. The lazy match keeps placeholders separate, and DOTALL lets a name span
            // line breaks. For example, a = $C{x} and b = $C{y} yields x, then y.
            Pattern regex = Pattern.compile("(?<=\\$C\\{).*?(?=\\})", Pattern.DOTALL);
            Matcher m = regex.matcher(prop.getValor());

            while (m.find()) {
                String nomeControle = m.group();	

                ControleTelaVO controleCampoDep = controleView.getByNameControle(nomeControle);

                if (controleCampoDep != null) {
                    // Names with no matching control add nothing; no match at all gives an empty
                    // list.
                    deps.add(controleView.getViewIDByControle(controleCampoDep.getNumero()));
                }
            }

        }

        return deps;
    }

    /**
     * Bean with parameters for a search.
     */
    class SearchBean {

        /**
         * buildOnLoadAttribute writes these values into the script: action, nomeCampo (the widget
         * id), tipo, codigoPai and both dependency lists.
         */
        private BigDecimal codigoPai;
        private Collection dependCamposTela;
        private Collection dependencias;
        private String action;
        private String nomeCampo;
        private String nomeCampoApres;
        private String numCampo;
        private String tipo;

        /**
         * Creates a new SearchBean object.
         */
        public SearchBean() {
            // Empty strings and empty lists let the script builder iterate without null checks.
            // tipo and codigoPai stay null and appear as null in the script.
            this.action = "";
            this.nomeCampo = "";
            this.dependencias = new ArrayList();
            this.dependCamposTela = new ArrayList();
            this.nomeCampoApres = "";
            this.codigoPai = null;
            this.numCampo = null;
        }

        /**
         * Creates a new SearchBean object.
         * 
         * @param action
         *            qual action sera usada na requisição.
         * @param nomeCampo
         *            nome to campo.
         * @param tipo
         *            tipo do campo na tabela.
         * @param dependencias
         *            lista de dependencias do campor.
         * @param codigoPai
         *            codigo da tela pai.
         */
        public SearchBean(String action, String nomeCampo, String tipo, Collection dependencias, BigDecimal codigoPai) {
            // This constructor leaves dependCamposTela, nomeCampoApres and numCampo null, so
            // dependCamposTela must be set before getDependCamposTela is iterated.
            this.action = action;
            this.nomeCampo = nomeCampo;
            this.dependencias = dependencias;
            this.tipo = tipo;
            this.codigoPai = codigoPai;
        }

        /**
         * Set action. This attribute will be used for to build request in render with JSON.
         * 
         * @param action
         *            action para fazer a requisição.
         */
        public void setAction(String action) {
            this.action = action;
        }

        /**
         * Return action.
         * 
         * @return action usado para fazer a requisição.
         */
        public String getAction() {
            return this.action;
        }

        /**
         * Set codigo da tela pai.
         * 
         * @param codigoPai
         *            codigo da tela pai.
         */
        public void setCodigoPai(BigDecimal codigoPai) {
            this.codigoPai = codigoPai;
        }

        /**
         * Returns codigo da tela pai.
         * 
         * @return codigo da tela pai.
         */
        public BigDecimal getCodigoPai() {
            return this.codigoPai;
        }

        /**
         * Set dependencias da tela.
         * 
         * @param dependCamposTela
         *            lista de dependencias.
         */
        public void setDependCamposTela(Collection dependCamposTela) {
            this.dependCamposTela = dependCamposTela;
        }

        /**
         * Returns dependencias da tela.
         * 
         * @return dependencias da tela.
         */
        public Collection getDependCamposTela() {
            return this.dependCamposTela;
        }

        /**
         * Set dependencias do campo.
         * 
         * @param dependencias
         *            lista de dependencias.
         */
        public void setDependencias(Collection dependencias) {
            this.dependencias = dependencias;
        }

        /**
         * Returns dependencias do campo.
         * 
         * @return dependencias do campo.
         */
        public Collection getDependencias() {
            return this.dependencias;
        }

        /**
         * Set qual o nome do campo na tabela.
         * 
         * @param nomeCampo
         *            nome of campo.
         */
        public void setNomeCampo(String nomeCampo) {
            this.nomeCampo = nomeCampo;
        }

        /**
         * Returns qual o nome do campo na tabela.
         * 
         * @return qual o nome do campo na tabela.
         */
        public String getNomeCampo() {
            return this.nomeCampo;
        }

        /**
         * Set qual o nome a ser apresentado do campo.
         * 
         * @param nomeCampoApres
         *            nomeCampo a ser apresentado do campo.
         */
        public void setNomeCampoApres(String nomeCampoApres) {
            this.nomeCampoApres = nomeCampoApres;
        }

        /**
         * Returns qual o nome a ser apresentado do campo.
         * 
         * @return qual o nome a ser apresentado do campo.
         */
        public String getNomeCampoApres() {
            return this.nomeCampoApres;
        }

        /**
         * Set numero do campo.
         * 
         * @param numCampo
         *            numero do campo.
         */
        public void setNumCampo(String numCampo) {
            this.numCampo = numCampo;
        }

        /**
         * Returns numero do campo.
         * 
         * @return numCampo numero do campo.
         */
        public String getNumCampo() {
            return this.numCampo;
        }

        /**
         * Set tipo do campo na tabela.
         * 
         * @param tipo
         *            tipo do campo na tabela.
         */
        public void setTipo(String tipo) {
            this.tipo = tipo;
        }

        /**
         * Returns tipo do campo na tabela.
         * 
         * @return tipo do campo na tabela.
         */
        public String getTipo() {
            return this.tipo;
        }

        /**
         * Return a string representation of this bean.
         * 
         * @return String a representation of this bean.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("nomeCampo=").append(nomeCampo).append(" action=").append(action);

            // Each dependency is followed by a comma, the last one included: nomeCampo=x
            // action=load deps:a,b,
            if ((dependencias != null) && (dependencias.size() > 0)) {
                buf.append(" deps:");

                for (Iterator iter = dependencias.iterator(); iter.hasNext();) {
                    String element = (String) iter.next();
                    buf.append(element).append(",");
                }
            }

            return buf.toString();
        }
    }
}
