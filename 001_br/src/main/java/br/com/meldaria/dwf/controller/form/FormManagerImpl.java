/*
 * Turns screen metadata into form data and back, for one HTTP session. carregaDS has to run first
 * for a screen. It loads the control tree, and the recursive carregaCampos registers fields,
 * filters, actions, grids and tree views in ApplicationConext. It also prepares the session's
 * TelaBean with instance paths. The build and populate methods read those registrations and
 * produce maps from view ID to ComponenteViewBean, adding display companions and conditional
 * enable states, while processPopulate goes the other way and converts submitted text into a
 * DataWrapper. Grids are rendered to HTML through GridTableRender, and buildScreenJavascript
 * writes the client-side screen declaration.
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
 * One instance lives in each HTTP session, stored under NOME_SESSION by getInstance; the converter
 * cache and the field configuration it holds are therefore per session.
 */
public class FormManagerImpl implements FormManager, Serializable {

   private HttpServletRequest request;
   /**
    * Field configuration keyed by control number with FieldConfig values. carregaDS fills it just
    * before it calls carregaCampos, which reads it to decide visibility, so carregaCampos cannot
    * run before this is set.
    */
   private Map configuracaoCampos;
   /**
    * Converter cache keyed by field type code. For an unknown code a null value is stored, so the
    * next lookup misses again and rebuilds the same null result.
    */
   private Map converters = new HashMap();

   public static final String NOME_SESSION = "FormManagerImpl";

   private static FormManager formManager;

   // tipo de caracter de separacao da paste
   public static final String NAME_SPACE_SEPARATOR = "%";

   /**
    * Submitted keys that processPopulate never converts; only the keys are read, through
    * containsKey. Every constructor call replaces this shared map with one holding the same three
    * keys.
    */
   private static volatile Map naoConverter;

   /**
    * Private: instances are created only through getInstance, which also stores them in the
    * session.
    */
   private FormManagerImpl() {
      Map mapaNaoConverter = new HashMap();
      mapaNaoConverter.put("dataWrapper", null);
      mapaNaoConverter.put("dataWrapperSemCampo", null);
      mapaNaoConverter.put("idTela", null);
      naoConverter = mapaNaoConverter;
   }

   /**
    * The lookup uses only codigoTela; codigoDs only appears in the error messages. Names
    * recognised as filter fields are resolved through the filter lookup, which also needs the
    * screen code. An exception is thrown both when the screen is not loaded and when the name is
    * not registered on it.
    */
   public CampoTelaVO getCampoDs(BigDecimal codigoTela, BigDecimal codigoDs, String nomeCampo) throws Exception {
      ApplicationBean applicationBean = getDs(codigoTela);

      boolean ehCampoFiltro = DynamicUtil.ehCampoFiltro(nomeCampo);

      if (applicationBean == null) {
         throw new Exception("Campo: " + nomeCampo + ", não encontrado no DS: " + codigoDs);
      }

      FormField formField = null;

      if (ehCampoFiltro) {
         formField = applicationBean.getFieldFiltro(nomeCampo, codigoTela);
      } else {
         formField = applicationBean.getField(nomeCampo);
      }

      if (formField == null) {
         throw new Exception("Campo: " + nomeCampo + " não encontrado no DS: " + codigoDs);
      }

      return formField.getCampoTelaVo();

   }

   public void setComponentTree(UIComponentTree ui) throws FormException {
   }

   /**
    * The session comes from the thread-bound wrapper, so this works only inside a request thread
    * that has set it. The manager is created lazily on first use in each session.
    */
   public static FormManagerImpl getInstance() throws Exception {
      HttpSession session = ThreadLocalWrapper.getSession();
      if (session == null) {
         throw new Exception("Sessão inválida.");
      }
      FormManagerImpl formManager = (FormManagerImpl) session.getAttribute(NOME_SESSION);
      if (formManager == null) {
         formManager = new FormManagerImpl();
         session.setAttribute(NOME_SESSION, formManager);
      }
      return formManager;
   }

   public Collection getConfCamposResumida(BigDecimal codigoTela) throws Exception {
      DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
      return facade.getConfiguracaoCampos(codigoTela, false);
   }

   /**
    * Any exception from the static screen lookup is turned into null. getFormFieldsByName,
    * getGridsTela, buildCleanDataForm and processPopulateForm use the result directly, so they
    * expect carregaDS to have loaded the screen already.
    */
   public ApplicationBean getDs(BigDecimal codigoTela) {
      ApplicationBean applicationBean = null;
      try {
         applicationBean = ApplicationConext.getScreenStatic(codigoTela);
      } catch (Exception e) {
         return null;
      }
      return applicationBean;
   }

   /**
    * Returns the screen fields in the order of the requested names, taking the first field whose
    * name matches each one. Names with no matching field are dropped, and a name requested twice
    * adds its field twice. Example: names [b, x, a] over fields [a, b] give [b, a].
    */
   public Collection getFormFieldsByName(BigDecimal idTela, Collection names) {
      ApplicationBean applicationBean = getDs(idTela);
      Collection fields = applicationBean.getFields();
      Collection fieldsRet = new ArrayList();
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
      ApplicationBean applicationBean = getDs(idTela);
      return applicationBean.getGrids();
   }

   public void setRequest(HttpServletRequest request) {
      this.request = request;
   }

   public HttpServletRequest getRequest() {
      return this.request;
   }

   /**
    * Evaluates the screen's conditional controls against the primary key of the record now held in
    * the TelaBean, passing null when no record is loaded. Each control number is turned into its
    * view ID through the ControleView. Each Boolean becomes "S" when true and "N" when false or
    * null, so callers test only for "S".
    */
   public Map buildCamposCondicionais(BigDecimal codigoTela) throws Exception {

      ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
      TelaBean telaBean = null;
      DWFFacade dwfFacade = null;
      dwfFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
      telaBean = screenSessionCache.getTelaBean(codigoTela);
      DynamicVO vo = telaBean.getDynamicVO();
      DynamicLog.getLog().info("avalia...");
      long ini = System.currentTimeMillis();
      Map camposCond = dwfFacade.avaliaCamposCondicionais(codigoTela, vo == null ? null : (EntityPrimaryKey) vo.getPrimaryKey());
      DynamicLog.getLog().info("avaliaCamposCondicionais: " + (System.currentTimeMillis() - ini));
      Map retDados = new HashMap();

      ControleView controleView = telaBean.getControleView();

      Iterator iter = camposCond.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry entry = (Map.Entry) iter.next();

         BigDecimal numeroControle = (BigDecimal) entry.getKey();
         DynamicLog.getLog().info("k: " + entry.getKey() + " v: " + entry.getValue());
         String nomeCampoForm = controleView.getViewIDByControle(numeroControle);
         Boolean valorCampo = (Boolean) entry.getValue();
         String valorCampoRet = "N";
         if (valorCampo != null && valorCampo.booleanValue()) {
            valorCampoRet = "S";
         }
         retDados.put(nomeCampoForm, valorCampoRet);
      }
      return retDados;
   }

   /**
    * Builds an empty form without defaults: every value starts blank, apart from the defaultOption
    * of combo, radio and option controls.
    */
   public Map buildCleanDataForm(BigDecimal idTela) throws Exception {
      return buildCleanDataForm(idTela, false);
   }

   /**
    * Builds the form used for an insert. A field whose control has no bound field and no data-bind
    * expression is left out. With geraValorPadrao, each field's stored default is converted to
    * text by the field type. A control without a bound field falls back to its data-bind
    * expression. The status starts as "no change" and follows the conditional result when there is
    * one.
    */
   public Map buildCleanDataForm(BigDecimal idTela, boolean geraValorPadrao) throws Exception {

      ApplicationBean applicationBean = getDs(idTela);
      FormField formField = null;
      Collection fields = applicationBean.getFields();
      Map dataForm = new HashMap();
      Map campoValorPadrao = null;
      Map camposCondicionais = buildCamposCondicionais(idTela);
      TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(idTela);
      Map expressaoDataBind = telaBean.getExpressaoDataBind();

      if (geraValorPadrao) {
         campoValorPadrao = getCamposValorPadrao(idTela);
      } else {
         campoValorPadrao = new HashMap();
      }

      Iterator iter = fields.iterator();
      while (iter.hasNext()) {
         formField = (FormField) iter.next();
         CampoTelaVO campoTelaVO = formField.getCampoTelaVo();

         // View ID for the field. It keys both dataForm and the conditional map, so it has to
         // match what carregaCampos registered in the ControleView.
         String nomeCampo = DynamicUtil.criaNomeCampoJs(idTela, campoTelaVO.getNumeroControle());

         Object valorPadrao = "";
         Object valorPadraoMap = null;

         // se o campo por nulo
         if (campoTelaVO.getCampo() == null && expressaoDataBind.get(campoTelaVO.getNumeroControle()) == null) {
            continue;
         }

         if (geraValorPadrao) {
            valorPadraoMap = campoValorPadrao.get(campoTelaVO.getNumeroControle());
            // For a control with no bound field, a stored default wins; otherwise the data-bind
            // expression value is used as the default.
            if (campoTelaVO.getCampo() == null && valorPadraoMap == null) {
               valorPadraoMap = expressaoDataBind.get(campoTelaVO.getNumeroControle());
               if (valorPadraoMap == null) {
                  continue;
               }
            }

            if (valorPadraoMap != null) {
               valorPadrao = ConvertUtil.convertToText(formField.getTipo(), valorPadraoMap);
            }
         }

         // When no default text came out, display types found in the literal "C-R-O" by indexOf
         // (C, R or O) take the control's defaultOption property, if it has one.
         if (StringUtils.getEmptyAsNull((String) valorPadrao) == null) {
            if ("C-R-O".indexOf(campoTelaVO.getTipoExibicao()) > -1) {
               ControleTelaVO vo = formField.getControleTelaVO();
               PropriedadeControleVO prop = vo.getPropriedades("defaultOption");
               if (prop != null) {
                  valorPadrao = prop.getValor();
               }
            }
         }

         int statusCampo = ComponenteViewBean.STATUS_NAO_ALTERAR;
         String condicaoCampo = (String) camposCondicionais.get(nomeCampo);
         if (condicaoCampo != null) {
            // A conditional result of "S" enables the field and anything else disables it; without
            // a result the status is "no change".
            statusCampo = "S".equals(condicaoCampo) ? ComponenteViewBean.STATUS_HABILITADO : ComponenteViewBean.STATUS_DESABILITADO;
         }

         boolean ehFiltro = nomeCampo.startsWith("fil_");

         dataForm.put(nomeCampo, new ComponenteViewBean(nomeCampo, (String) valorPadrao, true, ehFiltro, statusCampo));

         // Display types E, C, R and O that have a presentation field also get a "display-" entry.
         // When a default value exists, the presentation entity is loaded by matching the link's
         // target field to that value, and its presentation property fills the display text.
         // Otherwise the display text stays empty.
         if ("ECRO".indexOf(campoTelaVO.getTipoExibicao()) >= 0 && campoTelaVO.getNumeroCampoApresentacao() != null) {
            InstanciaVO instApres = campoTelaVO.getInstanciaApresentacao();
            String valorPadraoPesq = "";

            if (valorPadraoMap != null) {
               DWFCRUDFacade crude = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
               // Finds the link from the field's instance to its presentation instance whose
               // origin field is this field, or null when there is none. Without a link the
               // display value stays empty.
               LigacaoCampoVO ligCamVO = getLigacaoCampo(campoTelaVO.getNumeroInstancia(), campoTelaVO.getNumeroInstanciaApresentacao(), campoTelaVO.getNumeroCampo());
               if (ligCamVO != null) {
                  Map keys = new HashMap();
                  keys.put(ligCamVO.getCampoDestino().getNome(), valorPadraoMap);
                  DynamicVO vo = (DynamicVO) crude.loadEntity(instApres.getNumero(), keys);
                  if (vo != null) {
                     valorPadraoPesq = (String) vo.getProperty(campoTelaVO.getCampoApresentacao().getNome());
                  }
               }
            }
            dataForm.put("display-" + nomeCampo, new ComponenteViewBean("display-" + nomeCampo, valorPadraoPesq, true, false, statusCampo));
         }
      }

      // Marks the whole form as being in insert state; processPopulateForm marks the change state
      // instead.
      StatusForm.setStatusIncluir(dataForm, idTela);

      // Runs after all fields are placed, so it only adds conditional controls that got no field
      // entry above.
      putCondicionais(dataForm, camposCondicionais);
      return dataForm;

   }

   /**
    * With no root instance this gives an empty map, so buildNomeCampo then leaves every name
    * unqualified. Otherwise the facade maps each instance number to its path node relative to the
    * root.
    */
   public Map buildMapPath(InstanciaVO instanciaVO, Collection instancias) throws Exception {
      DWFUtilsFacade facade = null;

      if (instanciaVO == null) {
         return new HashMap();
      }

      facade = Facade.getMDFacade(ThreadLocalWrapper.getSession());

      return facade.getInstancesPathNodes(instancias, instanciaVO.getNumero(), true);

   }

   /**
    * Prefixes the field name with the instance's path from the root. Example: a path node "a.b"
    * and name "x" give "a.b.x". With no instance, no node, or an empty path, the name is returned
    * as is.
    */
   public String buildNomeCampo(InstanciaVO instanciaVO, String nomeCampo, Map path) {
      if (instanciaVO == null) {
         return nomeCampo;
      }

      BigDecimal numInstancia = instanciaVO.getNumero();
      String nomeCampoLocal = null;

      InstancePathNode pathNode = (InstancePathNode) path.get(numInstancia);
      if (pathNode == null || pathNode.getPath().length() == 0) {
         nomeCampoLocal = nomeCampo;
      } else {
         StringBuffer buf = new StringBuffer();
         buf.append(pathNode.getPath()).append(".").append(nomeCampo);
         nomeCampoLocal = buf.toString();
      }

      return nomeCampoLocal;
   }

   /**
    * Adds a "treeView" entry to the response only when the screen has a tree view control. An
    * unloaded screen makes the static lookup throw, and the exception propagates from here.
    */
   public static void buildPopulateTreeView(AbstractCommandResponse commandResponse, BigDecimal idTela) throws Exception {
      ControleTelaVO telaVO = ApplicationConext.getScreenStatic(idTela).getControleTelaVoTreeView();

      if (telaVO != null) {
         Map treeView = new HashMap();
         treeView.put("treeView", TreeViewBuilder.buildCadastroHierarquicoText(telaVO, idTela.toString()));
         commandResponse.addData(treeView);
      }
   }

   /**
    * Writes one JavaScript statement that declares the screen and its field IDs. Example with
    * screen 10, one visible field f1 and no filters: screens.addScreen(10, new Widget.Screen(10,
    * ["10", "f1", "_status-10"]));. Fields whose FieldConfig marks them invisible are left out.
    * Filter fields get the fil_ prefix and are named with the screen's root control number.
    * Returns null when the screen is not registered. Synchronized on this session's manager, as is
    * carregaDS.
    */
   public synchronized String buildScreenJavascript(ControleTelaVO controleTelaVO, HttpSession session, Map confCampos) throws Exception {
      BigDecimal codigoTela = controleTelaVO.getNumero();
      ApplicationConext appContext = ApplicationConext.getInstance();
      ApplicationBean applicationBean = null;
      try {
         applicationBean = appContext.getScreen(codigoTela);
      } catch (Exception e) {
         return null;
      }
      if (applicationBean == null) {
         return null;
      }
      String nomeInstancia = DynamicUtil.getNomeInstancia(controleTelaVO);
      StringBuffer js = new StringBuffer();
      js.append("screens.addScreen(");
      js.append(controleTelaVO.getNumero().toString());
      js.append(", new Widget.Screen(");
      js.append(codigoTela.toString().trim());
      js.append(",");
      BigDecimal numControle = applicationBean.getControleTelaVO().getNumero();
      js.append(" [\"");
      js.append(numControle);
      js.append("\", ");

      Collection campos = applicationBean.getFields();
      Iterator iterator = campos.iterator();
      while (iterator.hasNext()) {
         FormField formField = (FormField) iterator.next();
         FieldConfig fcfg = (FieldConfig) confCampos.get(formField.getNumeroControle());
         if (fcfg != null && !fcfg.isVisible()) {
            continue;
         }
         js.append(criaCampoJs(formField.getName(), nomeInstancia, codigoTela, false, formField.getCampoTelaVo().getNumeroControle()));
      }

      Collection camposFiltro = applicationBean.getFieldsFiltro();

      Iterator iter = camposFiltro.iterator();
      while (iter.hasNext()) {
         FormField formField = (FormField) iter.next();
         js.append(criaCampoJs(formField.getName(), nomeInstancia, numControle, true, formField.getCampoTelaVo().getNumeroControle()));
      }

      // Every entry added above ends with ", ". Cutting the last two characters removes the
      // trailing separator, whether the last entry is a field or, with no fields, the opening
      // control number.
      js.delete(js.length() - 2, js.length());

      js.append(", \"_status-" + numControle.toString() + "\"");

      js.append("]));");

      return js.toString();
   }

   /**
    * Loads the control tree by its name through the session's screen facade.
    */
   public ControleTelaVO carregaControleVO(String nomeControleVO) throws Exception {
      DWFFacade telaFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
      return telaFacade.getTela(nomeControleVO);
   }

   public ControleTelaVO carregaControleVO(BigDecimal codigoTela, DWFFacade telaFacade) throws Exception {
      return telaFacade.getTela(codigoTela);
   }

   /**
    * Loads a screen into the application context and the session cache. It reuses the registered
    * controls when present, otherwise it loads them from the facade. A NOCACHE property equal to
    * "true" drops both caches first. A missing TelaBean, signalled by an exception, is created
    * from a new EstruturaControle and later gets its paths, dependencies and virtual grids.
    * Registration through carregaCampos happens only when the context reports the screen as not
    * initialized.
    */
   public synchronized void carregaDS(BigDecimal codigoTela, HttpServletRequest request, DWFFacade telaFacade) throws Exception {
      ApplicationConext appContext = ApplicationConext.getInstance();
      ApplicationBean applicationBean = null;
      ControleTelaVO controleTelaVO = null;
      boolean iniciaTelaBean = true;
      boolean noCache = false;

      if (!appContext.isInitializedScreen(codigoTela)) {
         controleTelaVO = carregaControleVO(codigoTela, telaFacade);
      } else {
         applicationBean = appContext.getScreen(codigoTela);
         controleTelaVO = applicationBean.getControleTelaVO();
      }

      // Only the exact text "true" turns caching off; a missing property or any other value keeps
      // the caches.
      if (controleTelaVO.getPropriedades("NOCACHE") != null) {
         if ("true".equals(controleTelaVO.getPropriedades("NOCACHE").getValor())) {
            noCache = true;
         }
      }

      ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();

      if (noCache) {
         appContext.removeCache(controleTelaVO.getNumero());
         screenSessionCache.removeCache(controleTelaVO.getNumero());
      }
      TelaBean telaBean = null;
      EstruturaControle estruturaControle = null;
      try {
         telaBean = screenSessionCache.getTelaBean(codigoTela);
         estruturaControle = telaBean.getEstruturaControle();
         iniciaTelaBean = false;
      } catch (Exception e) {
         // Reached when the session cache has no bean for the screen; iniciaTelaBean stays true so
         // the path setup below runs for the new bean.
         estruturaControle = new EstruturaControle(controleTelaVO);
         telaBean = screenSessionCache.addTela(estruturaControle);
      }
      ControleView controleView = new ControleView();
      if (!appContext.isInitializedScreen(codigoTela)) {
         DynamicLog.getLog().info("carregando tela");
         // Must be set before carregaCampos, which reads it for each control's visibility.
         configuracaoCampos = DynamicUtil.getConfigCampos(codigoTela);
         carregaCampos(controleTelaVO, null, appContext, estruturaControle, controleView);
         applicationBean = appContext.getScreen(controleTelaVO.getNumero());
         telaBean.setControleView(controleView);
      }

      if (iniciaTelaBean) {
         // Uses the root instance of the control structure and every instance used by the fields.
         // The resulting paths are stored in the TelaBean and passed to the ApplicationBean, so
         // the populate methods can later qualify field names.
         Map path = buildMapPath(estruturaControle.getInstRootVO(), applicationBean.getInstanciasAllFields());

         DynamicLog.getLog().info("path: " + path);

         telaBean.addPaths(path);
         telaBean.setMapDep(applicationBean.getMapDeps());
         telaBean.setGridsVirtuais(applicationBean.getGridVirtuais());

         applicationBean.initPathCampo(path, this);
      }
      // The shared list tag receives the last screen loaded by any session.
      ListScreenTag.getInstance().setControleTelaVO(controleTelaVO);
   }

   public void generateView(Writer out) throws FormException {
   }

   /**
    * Example: 25 gives "idsForm25"; surrounding spaces in the number's text are trimmed.
    */
   public String makeIdForm(BigDecimal numeroDs) {
      String numeroDsStr = numeroDs.toString().trim();
      return "idsForm" + numeroDsStr;
   }

   public DataWrapper processPopulate(Map data) throws Exception {
      return processPopulate(data, false, false);
   }

   public DataWrapper processPopulate(Map data, boolean processaCampoFiltro) throws Exception {
      return processPopulate(data, processaCampoFiltro, false);
   }

   /**
    * Converts submitted text into typed values. idTela may be a BigDecimal or numeric text. It
    * returns an empty wrapper when idTela is missing or below zero, and throws when the screen is
    * not loaded. Entries are resolved to fields by view ID, or by filter name when filters are
    * processed. Values must be Strings. Each converted entry is removed from data.
    */
   public DataWrapper processPopulate(Map data, boolean processaCampoFiltro, boolean processCtlSemCampo) throws Exception {
      Object objIdTela = data.get("idTela");

      DataWrapper dataWrapper = new DataWrapper();

      if (objIdTela == null) {
         return dataWrapper;
      }
      BigDecimal idTela = null;

      if (objIdTela instanceof BigDecimal) {
         idTela = (BigDecimal) objIdTela;
      } else {
         idTela = new BigDecimal((String) objIdTela);
      }

      if (idTela.intValue() < 0) {
         return dataWrapper;
      }

      ApplicationBean applicationBean = getDs(idTela);

      TelaBean telaBean = ScreenSessionCache.getInstance().getTelaBean(idTela);

      if (applicationBean == null) {
         throw new Exception("Tela: " + objIdTela + " não carregada.");
      }

      Object fieldConverted = null;
      Converter converter = null;
      String fieldText = null;
      String fieldName = null;
      Collection removeData = new ArrayList();
      Iterator iter = data.entrySet().iterator();

      while (iter.hasNext()) {
         FormField formField = null;
         Map.Entry entry = (Map.Entry) iter.next();
         fieldName = (String) entry.getKey();
         boolean ehCampoFiltro = fieldName.startsWith("fil_");

         Object fieldObject = entry.getValue();
         // Wrapper keys are always skipped; filter keys (fil_ prefix) are skipped unless
         // processaCampoFiltro is set.
         if (naoConverter.containsKey(fieldName) || (!processaCampoFiltro && ehCampoFiltro)) {
            continue;
         }

         fieldText = (String) fieldObject;

         if (ehCampoFiltro && processaCampoFiltro) {
            formField = applicationBean.getFieldFiltro(fieldName, idTela);
         } else {
            ControleTelaVO conVO = telaBean.getControleView().getControleByViewID(fieldName);
            if (conVO != null) {
               if ("CP".equals(conVO.getTipo())) {
                  // A field control with no bound field is skipped unless processCtlSemCampo is
                  // set; keys that match no control are skipped below.
                  if (((CampoTelaVO) conVO.getSubControle()).getCampo() == null && !processCtlSemCampo) {
                     continue;
                  }
               }
               formField = applicationBean.getField(conVO.getNumero());
            }
         }

         if (formField == null) {
            continue;
         }

         // A blank required field records an error but is still converted and added, so the
         // wrapper holds both the error and the value.
         if (formField.isRequired()) {
            if (StringUtils.getEmptyAsNull(fieldText) == null) {
               dataWrapper.putError(fieldName, "deve ser informado");
            }
         }

         converter = getConverter(formField.getTipo());
         if (converter != null) {
            try {
               fieldConverted = converter.toData(formField, fieldText);
            } catch (ConverterException e) {
               fieldConverted = null;
               dataWrapper.putError(fieldName, e.getMessage());
               e.printStackTrace();
            }
         } else {
            fieldConverted = fieldText;
         }

         dataWrapper.addField(formField, fieldConverted);
         removeData.add(entry.getKey());
      }

      // Removal happens after the loop because removing from the map while iterating its entry set
      // would throw ConcurrentModificationException. Unconverted keys stay in data for the caller.
      Iterator iter1 = removeData.iterator();
      while (iter1.hasNext()) {
         Object element = iter1.next();
         data.remove(element);
      }

      return dataWrapper;
   }

   /**
    * Renders every grid of the screen with no rows. Results are keyed "grid-N" for the table HTML
    * and "nav-N" for the navigator, where N is the grid's presentation control number.
    */
   public Map processPopulateEmptyGrid(BigDecimal idTela) throws Exception {
      Collection grids = getGridsTela(idTela);
      DynamicLog.getLog().info("grids.size=" + grids.size() + " " + grids);
      HttpSession session = ThreadLocalWrapper.getSession();
      Map mapGrids = new HashMap();
      String result;
      String navegador;
      Collection dados = new ArrayList();

      Iterator iter = grids.iterator();
      while (iter.hasNext()) {
         GridTelaVO gridTelaVO = (GridTelaVO) iter.next();
         GridTableRender.getInstance(session).buildGrid(dados, gridTelaVO.getNumeroControleApres().toString());
         result = GridTableRender.getInstance(session).getGridHtmlOutput(gridTelaVO.getNumeroControleApres().toString());
         navegador = GridTableRender.getInstance(session).getGridHtmlNavgadorOutput(gridTelaVO.getNumeroControleApres().toString());
         mapGrids.put("grid-" + gridTelaVO.getNumeroControleApres().toString(), result);
         mapGrids.put("nav-" + gridTelaVO.getNumeroControleApres(), navegador);
      }
      return mapGrids;
   }

   /**
    * Returns an empty map unless the screen has a filter bean with at least one default filter
    * value. In that case only the filter fields are populated from those values. The insert status
    * is applied after processPopulateForm has already set the change status, so insert is the last
    * one written.
    */
   public Map processPopulateFiltro(TelaBean telaBean) throws Exception {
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

   /**
    * Passing null fields makes the general overload populate every field of the screen.
    */
   public Map processPopulateForm(BigDecimal idTela, PopulateDatasource populateDatasource) throws Exception {
      return processPopulateForm(idTela, populateDatasource, null);
   }

   /**
    * Limits the population to the fields named by the value object's keys, resolved through
    * getFormFieldsByName, then reads the values through a VOPopulateDatasource.
    */
   public Map processPopulateForm(BigDecimal idTela, PopulateVO dynamicVO) throws Exception {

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

   /**
    * Builds the form for an existing record. Each field's view ID gets the datasource prefix and
    * its value is read through the instance path. The value is converted to text, and the field is
    * enabled or disabled by its conditional result or by its computed status. Display-type fields
    * also get a "display-" entry read with the "desc" property, so the caller receives both code
    * and description.
    */
   public Map processPopulateForm(BigDecimal idTela, PopulateDatasource populateDatasource, Collection fields) throws Exception {
      ApplicationBean applicationBean = getDs(idTela);
      FormField formField = null;
      String fieldConverted = null;
      Object dataVo = null;
      if (fields == null) {
         fields = applicationBean.getFields();
      }
      Map dataForm = new HashMap();
      Map camposCondicionais = buildCamposCondicionais(idTela);

      ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
      Map path = screenSessionCache.getPathScreen(idTela);
      DynamicLog.getLog().info("tela: " + idTela + " path: " + path);
      TelaBean telaBean = screenSessionCache.getTelaBean(idTela);
      Map camposCalculados = telaBean.getEstruturaControle().getScriptedDatabindControls();
      Map filtroControls = telaBean.getEstruturaControle().getFilterControls();
      Map expressaoDataBind = telaBean.getExpressaoDataBind();

      Iterator iter = fields.iterator();
      while (iter.hasNext()) {
         formField = (FormField) iter.next();
         CampoTelaVO campoTelaVO = formField.getCampoTelaVo();
         ControleTelaVO vo = formField.getControleTelaVO();
         if (campoTelaVO == null) {
            continue;
         }

         InstanciaVO instanciaVO = campoTelaVO.getInstancia();

         dataVo = null;
         String nomeCampoForm = DynamicUtil.criaNomeCampoJs(idTela, campoTelaVO.getNumeroControle());
         nomeCampoForm = populateDatasource.getPrefixFieldName() + nomeCampoForm;

         PropriedadeControleVO propPopulate = vo.getPropriedades("populate");

         int statusControleSemCampo = ComponenteViewBean.STATUS_HABILITADO;
         boolean ehCampoCalculado = false;
         // Without a populate property the field is filled; with one, only a value Boolean.valueOf
         // reads as true (case-insensitive "true") keeps it filled.
         boolean ehPopulado = propPopulate == null ? true : Boolean.valueOf(propPopulate.getValor()).booleanValue();

         // Controls with no bound field are computed. Scripted data-bind controls take their
         // expression value and are disabled. Filter controls are read from the datasource by
         // control, with no name. Every other unbound control is skipped.
         if (campoTelaVO.getCampo() == null) {
            ehCampoCalculado = true;
            if (camposCalculados.containsKey(campoTelaVO.getNumeroControle())) {
               dataVo = expressaoDataBind.get(campoTelaVO.getNumeroControle());
               statusControleSemCampo = ComponenteViewBean.STATUS_DESABILITADO;
            } else if (filtroControls.containsKey(campoTelaVO.getNumeroControle())) {
               dataVo = populateDatasource.getProperty(null, campoTelaVO, "cod");
            } else {
               continue;
            }
         } else if (ehPopulado) {
            String nomeCampo = buildNomeCampo(instanciaVO, formField.getName(), path);
            dataVo = populateDatasource.getProperty(nomeCampo, campoTelaVO, "cod");

            // When the record has no value, display types found in "R-O" (R or O) fall back to the
            // control's defaultOption.
            if (dataVo == null && "R-O".indexOf(campoTelaVO.getTipoExibicao()) > -1) {
               PropriedadeControleVO prop = vo.getPropriedades("defaultOption");
               if (prop != null) {
                  dataVo = prop.getValor();
               }
            }

         } else {
            continue;
         }

         // A converter error is raised as PopulateFormException.
         fieldConverted = getConvertedField(formField, fieldConverted, dataVo);

         int statusCampo = ComponenteViewBean.STATUS_NAO_ALTERAR;
         String condicaoCampo = (String) camposCondicionais.get(nomeCampoForm);
         // Computed controls keep their own status, enabled for filter controls and disabled for
         // scripted ones, whatever the conditional result; bound fields follow "S" for enabled and
         // anything else for disabled.
         if (condicaoCampo != null && !ehCampoCalculado) {
            statusCampo = "S".equals(condicaoCampo) ? ComponenteViewBean.STATUS_HABILITADO : ComponenteViewBean.STATUS_DESABILITADO;
         } else if (ehCampoCalculado) {
            statusCampo = statusControleSemCampo;
         }

         boolean ehFiltro = "fil_".equals(populateDatasource.getPrefixFieldName());

         dataForm.put(nomeCampoForm, new ComponenteViewBean(nomeCampoForm, fieldConverted, true, ehFiltro, statusCampo));

         String displayPath = DynamicUtil.getDisplayPath(vo);

         // The control's display path, when present, replaces the presentation field's name; both
         // are qualified with the presentation instance's path. A missing description becomes an
         // empty string.
         if ("ECRO".indexOf(campoTelaVO.getTipoExibicao()) >= 0 && (campoTelaVO.getNumeroCampoApresentacao() != null || displayPath != null)) {
            InstanciaVO instApres = campoTelaVO.getInstanciaApresentacao();
            String nomeCampoApesPath = null;
            if (displayPath == null) {
               nomeCampoApesPath = buildNomeCampo(instApres, campoTelaVO.getCampoApresentacao().getNome(), path);
            } else {
               nomeCampoApesPath = buildNomeCampo(instApres, displayPath, path);
            }
            dataVo = populateDatasource.getProperty(nomeCampoApesPath, campoTelaVO, "desc");
            dataForm.put("display-" + nomeCampoForm, new ComponenteViewBean("display-" + nomeCampoForm, dataVo == null ? "" : (String) dataVo, true, ehFiltro, statusCampo));
         }
      }
      // Marks the form as being in change state, then adds conditional controls that have no field
      // entry.
      StatusForm.setStatusAlterar(dataForm, idTela);

      putCondicionais(dataForm, camposCondicionais);
      return dataForm;
   }

   /**
    * Renders every grid of the screen into one shared map with the grid-N and nav-N keys of
    * processPopulateOneGrid.
    */
   public Map processPopulateGrid(BigDecimal idTela, DynamicVO dynamicVO) throws Exception {

      Collection grids = getGridsTela(idTela);
      Map mapGrids = new HashMap();
      Iterator iter = grids.iterator();
      while (iter.hasNext()) {
         GridTelaVO gridTelaVO = (GridTelaVO) iter.next();
         processPopulateOneGrid(dynamicVO, mapGrids, gridTelaVO, idTela);
      }
      return mapGrids;
   }

   /**
    * Rows come from the virtual datasource for virtual grids, named by the virtualDatasourceName
    * property or else by the control number. With no record the grid gets an empty list; otherwise
    * the rows are the record property named after the grid's instance, which must be a Collection.
    * The rows are stored in the TelaBean before the grid is rendered.
    */
   public void processPopulateOneGrid(DynamicVO dynamicVO, Map mapGrids, GridTelaVO gridTelaVO, BigDecimal idTela) throws Exception {
      ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
      TelaBean telaBean = screenSessionCache.getTelaBean(idTela);
      HttpSession session = ThreadLocalWrapper.getSession();
      String nomeInstancia = gridTelaVO.getInstancia().getNome();
      BigDecimal numControleGrid = gridTelaVO.getNumeroControleApres();
      Collection dados = null;
      // The presentation control is loaded from the facade on every call, not taken from the
      // application context.
      ControleTelaVO controleTelaApres = carregaControleVO(numControleGrid, Facade.getTelaFacade(ThreadLocalWrapper.getSession()));

      if (DynamicUtil.ehGridVirtual(controleTelaApres)) {
         DWFCRUDFacade facade = Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());

         if (controleTelaApres.getPropriedades("virtualDatasourceName") != null) {
            dados = facade.getVirtualDatasourceRows(controleTelaApres.getPropriedades("virtualDatasourceName").getValor());
         } else {
            dados = facade.getVirtualDatasourceRows(numControleGrid);
         }
      } else if (dynamicVO == null) {
         dados = new ArrayList();
      } else {
         dados = (Collection) dynamicVO.getProperty(nomeInstancia);
      }

      telaBean.addGridData(numControleGrid, dados);
      GridTableRender gridTableRender = GridTableRender.getInstance(session);
      gridTableRender.buildGrid(dados, numControleGrid.toString());
      String result = gridTableRender.getGridHtmlOutput(numControleGrid.toString());
      String navegador = gridTableRender.getGridHtmlNavgadorOutput(numControleGrid.toString());
      mapGrids.put("grid-" + numControleGrid.toString(), result);
      mapGrids.put("nav-" + numControleGrid, navegador);
   }

   /**
    * Default values keyed by control number, as buildCleanDataForm reads them.
    */
   private Map getCamposValorPadrao(BigDecimal idTela) throws Exception {
      DWFFacade telaFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
      return telaFacade.getValoresPadraoCampos(idTela);
   }

   /**
    * Converts a stored value to form text. With a converter for the field type its toText result
    * is returned, and a ConverterException becomes a PopulateFormException. Without one, null
    * gives "" and any non-String value makes the cast fail, which is also rethrown as a
    * PopulateFormException.
    */
   private String getConvertedField(FormField formField, String fieldConverted, Object dataVo) throws PopulateFormException {
      Converter converter = getConverter(formField.getTipo());
      if (converter != null) {
         try {
            fieldConverted = converter.toText(formField, dataVo);
         } catch (ConverterException e) {
            e.printStackTrace();
            throw new PopulateFormException("O campo: " + formField.getName() + " não pode ser convertido.");
         }
      } else {
         if (dataVo == null) {
            fieldConverted = "";
         } else {
            try {
               fieldConverted = (String) dataVo;
            } catch (ClassCastException e) {
               e.printStackTrace();
               throw new PopulateFormException("O campo: " + formField.getName() + " não pode ser convertido.");
            }
         }
      }
      return fieldConverted;
   }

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

   /**
    * Keys the links between the origin and destination instances by origin field number and
    * returns the one for campoOrig, or null when that field has no link. The facade is queried
    * again on every call.
    */
   private LigacaoCampoVO getLigacaoCampo(BigDecimal instOrig, BigDecimal instDest, BigDecimal campoOrig) throws Exception {
      DWFUtilsFacade facade = Facade.getMDFacade(ThreadLocalWrapper.getSession());

      Map ligacoesPorCampoOrigem = ReflectUtils.buildMapFromCollection(facade.getLigacoes(instOrig, instDest), new ReflectUtils.KeyBuilder() {
         public Object build(Object item) {
            return ((LigacaoCampoVO) item).getNumCampoOrigem();
         }
      });

      return (LigacaoCampoVO) ligacoesPorCampoOrigem.get(campoOrig);
   }

   /**
    * Walks the control tree depth first. A DS control registers a screen and becomes the owner
    * passed to its subtree only. Visible CP controls become fields, or filter fields when listed
    * among the filter controls. BT and LK controls add their event as an action, GR controls add a
    * grid under the root instance, and TV controls become the tree view. A property panel is
    * registered and ends the walk for that branch.
    */
   private void carregaCampos(ControleTelaVO controleTelaVO, BigDecimal numDsPai, ApplicationConext appContext, EstruturaControle estruturaControle, ControleView controleView) throws Exception {
      String tipoControle = controleTelaVO.getTipo();
      boolean ehFilhoPainelFiltro = false;

      FieldConfig fieldConfig = (FieldConfig) configuracaoCampos.get(controleTelaVO.getNumero());
      // A control with no FieldConfig counts as visible.
      boolean ehVisivel = fieldConfig == null ? true : fieldConfig.isVisible();

      if (tipoControle.equals("DS")) {
         appContext.addScreen(controleTelaVO);
         numDsPai = controleTelaVO.getNumero();
      } else if (tipoControle.equals("CP") && ehVisivel) {
         if (estruturaControle.getFilterControls().containsKey(controleTelaVO.getNumero())) {
            appContext.addFieldFiltro(numDsPai, controleTelaVO);
            ehFilhoPainelFiltro = true;
         } else {
            appContext.addField(numDsPai, controleTelaVO);
         }
      } else if (tipoControle.equals("BT") || tipoControle.equals("LK")) {
         appContext.addAction(numDsPai, controleTelaVO.getEvento());
      } else if (tipoControle.equals("GR")) {
         appContext.addGrid(numDsPai, controleTelaVO, estruturaControle.getInstRootVO().getNumero());
      } else if (tipoControle.equals("TV")) {
         appContext.setControleTreeView(numDsPai, controleTelaVO);
      } else if (tipoControle.equals("PL") && DynamicUtil.ehPainelPropriedade(controleTelaVO, tipoControle)) {
         appContext.setControleVOPropriedades(numDsPai, controleTelaVO);
         return;
      }

      boolean ehCampo = tipoControle.equals("CP");

      // Visible controls get a view ID, with fil_ added for filter fields. Invisible non-field
      // controls still get one, while invisible field controls get none, so processPopulate cannot
      // resolve them by view ID.
      if (ehVisivel) {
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

      // The children are walked after the parent is registered, so the screen exists in the
      // context before its fields are added to it.
      Collection filhos = controleTelaVO.getFilhos();
      Iterator iter = filhos.iterator();
      while (iter.hasNext()) {
         ControleFilhoVO controleFilhoVO = (ControleFilhoVO) iter.next();
         carregaCampos(controleFilhoVO.getControle(), numDsPai, appContext, estruturaControle, controleView);
      }
   }

   /**
    * Returns the quoted view ID with a trailing ", ", for example "fil_f1", ;
    * buildScreenJavascript removes the final separator.
    */
   private String criaCampoJs(String nomeCampo, String nomeInstancia, BigDecimal codigoTela, boolean ehFiltro, BigDecimal numControleCampo) {
      StringBuffer js = new StringBuffer();
      js.append("\"");
      if (ehFiltro) {
         js.append("fil_");
      }
      js.append(DynamicUtil.criaNomeCampoJs(codigoTela, numControleCampo));
      js.append("\", ");
      return js.toString();
   }

   /**
    * Adds an entry with a null value for each conditional control that has no entry in the form
    * yet, so the client still gets its enabled state. Existing entries are left as they are.
    * Status follows the same "S"-enables rule as the fields.
    */
   private void putCondicionais(Map dataForm, Map camposCondicionais) {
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
