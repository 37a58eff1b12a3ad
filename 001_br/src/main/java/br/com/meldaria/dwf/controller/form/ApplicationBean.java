/*
 * Holds the layout of one screen, built from control metadata: plain fields, filter fields, grids
 * and their virtual-grid entries, actions, and the property and tree-view controls. Builders call
 * addField, addFieldFiltro, addGrid and addAction as controls are read. The two field adders also
 * record the lookup instance a field displays, and addGrid stores, through addDep, the links
 * between the grid's instance and the owning instance in mapDeps. Callers then look fields up by
 * form key, control number or filter form name, and getInstanciasAllFields gives the instances
 * needed to build a query.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * aplicação tela
 */
public class ApplicationBean implements Serializable {
  private Collection actions = new ArrayList();
  private Collection fields = new ArrayList();
  private Collection fieldsFiltro = new ArrayList();
  private Collection grids = new ArrayList();
  private ControleTelaVO controleTelaVO;
  private ControleTelaVO controleTelaVOPropriedades;
  private ControleTelaVO controleTelaVoTreeView;
  /**
   * Built field name to FormField, filled by initPathCampo.
   */
  private Map campoPath;
  /**
   * Lookup-display instances keyed by instance number, filled by addFieldPesq.
   */
  private Map fieldsPesq;
  /**
   * Controls of virtual grids, keyed by the name of the grid's control.
   */
  private Map gridVirtuais;
  private Map mapDeps; // mapa de dependencia "instancia do grid" => Collection com ligacoes

  public ApplicationBean(ControleTelaVO controleTelaVO) {
    mapDeps = new HashMap();
    fieldsPesq = new HashMap();
    campoPath = new HashMap();
    gridVirtuais = new HashMap();
    this.controleTelaVO = controleTelaVO;
  }

  /**
   * @param actions O actions a ser configurado.
   */
  public void setActions(Collection actions) {
    this.actions = actions;
  }

  /**
   * @return Retorna o actions.
   */
  public Collection getActions() {
    return actions;
  }

  /**
   * @param controleTelaVO O controleTelaVO a ser configurado.
   */
  public void setControleTelaVO(ControleTelaVO controleTelaVO) {
    this.controleTelaVO = controleTelaVO;
  }

  /**
   * @return Retorna o controleTelaVO.
   */
  public ControleTelaVO getControleTelaVO() {
    return controleTelaVO;
  }

  /**
   * @param controleTelaVOPropriedades O controleTelaVOPropriedades a ser configurado.
   */
  public void setControleTelaVOPropriedades(ControleTelaVO controleTelaVOPropriedades) {
    this.controleTelaVOPropriedades = controleTelaVOPropriedades;
  }

  /**
   * @return Retorna o controleTelaVOPropriedades.
   */
  public ControleTelaVO getControleTelaVOPropriedades() {
    return controleTelaVOPropriedades;
  }

  /**
   * @param vo vo a configurar
   */
  public void setControleTelaVoPropriedade(ControleTelaVO vo) {
    this.controleTelaVOPropriedades = vo;
  }

  /**
   * @param controleTelaVoTreeView O controleTelaVoTreeView a ser configurado.
   */
  public void setControleTelaVoTreeView(ControleTelaVO controleTelaVoTreeView) {
    this.controleTelaVoTreeView = controleTelaVoTreeView;
  }

  /**
   * @return Retorna o controleTelaVoTreeView.
   */
  public ControleTelaVO getControleTelaVoTreeView() {
    return controleTelaVoTreeView;
  }

  /**
   * retorna campo pela key (Não o nome original, mas o instancia-Path_do_campo)
   */
  public FormField getField(String key) {
    // Everything after the first hyphen is matched against each field's name; for example
    // "12-PRICE" matches a field named PRICE. With no hyphen, indexOf gives -1 and the whole key
    // is used. Every field checked along the way is logged.
    int pos = key.indexOf("-");
    String nomeCampo = key.substring(pos + 1);

    for (Iterator iter = fields.iterator(); iter.hasNext();) {
      FormField campo = (FormField) iter.next();
      DynamicLog.getLog().info(new StringBuilder().append("c: ").append(campo.getName()).toString());

      if (nomeCampo.equals(campo.getName())) {
        return campo;
      }
    }

    return null;
  }

  public FormField getField(BigDecimal numero) {
    for (Iterator iter = fields.iterator(); iter.hasNext();) {
      FormField campo = (FormField) iter.next();

      // numero must not be null. A field whose control number is null never matches.
      if (numero.equals(campo.getNumeroControle())) {
        return campo;
      }
    }

    return null;
  }

  public FormField getFieldFiltro(String key, BigDecimal codigoTela) {
    for (Iterator iter = fieldsFiltro.iterator(); iter.hasNext();) {
      FormField campo = (FormField) iter.next();
      campo.getCampoTelaVo().getInstancia().getNome();
      // The form sends a filter field as "fil_" followed by the JavaScript field name built from
      // the screen code and the control number. So the name is rebuilt for each filter field and
      // compared with the key.
      String nomeCampoForm = new StringBuilder().append("fil_").append(DynamicUtil.criaNomeCampoJs(codigoTela, campo.getCampoTelaVo().getNumeroControle())).toString();

      if (key.equals(nomeCampoForm)) {
        return campo;
      }
    }

    return null;
  }

  public FormField getFieldFiltro(BigDecimal codigoControleCampo) {
    for (Iterator iter = fieldsFiltro.iterator(); iter.hasNext();) {
      FormField campo = (FormField) iter.next();

      // Matches on the control number held by the filter field's CampoTelaVO.
      if (codigoControleCampo.equals(campo.getCampoTelaVo().getNumeroControle())) {
        return campo;
      }
    }

    return null;
  }

  /**
   * @param fields O fields a ser configurado.
   */
  public void setFields(Collection fields) {
    this.fields = fields;
  }

  /**
   * @return Retorna o fields.
   */
  public Collection getFields() {
    return fields;
  }

  /**
   * @return Retorna o fieldsFiltro.
   */
  public Collection getFieldsFiltro() {
    return fieldsFiltro;
  }

  /**
   * @param gridVirtuais O gridVirtuais a ser configurado.
   */
  public void setGridVirtuais(Map gridVirtuais) {
    this.gridVirtuais = gridVirtuais;
  }

  /**
   * @return Retorna o gridVirtuais.
   */
  public Map getGridVirtuais() {
    return gridVirtuais;
  }

  /**
   * @param grids O grids a ser configurado.
   */
  public void setGrids(Collection grids) {
    this.grids = grids;
  }

  /**
   * @return Retorna o grids.
   */
  public Collection getGrids() {
    return grids;
  }

  /**
   * @return Retorna lista de instancias para criar query
   */
  public Collection getInstanciasAllFields() {
    Collection allFields = new ArrayList(fields);
    allFields.addAll(fieldsPesq.values());

    // Keyed by instance number, so an instance used by several fields is returned only once.
    Map inst = new HashMap();

    for (Iterator iter = fields.iterator(); iter.hasNext();) {
      FormField formField = (FormField) iter.next();
      CampoTelaVO campoTelaVO = formField.getCampoTelaVo();
      String tipoExibicao = campoTelaVO.getTipoExibicao();

      // add campo + campo apresentação
      if (campoTelaVO.getInstancia() != null) {
        inst.put(campoTelaVO.getInstancia().getNumero(), campoTelaVO.getInstancia());

        // For a display type found in "ECRO" that has a presentation field or a display path, the
        // presentation instance is added as well, so the query can also read the displayed
        // description.
        if ((("ECRO".indexOf(tipoExibicao) >= 0) && ((campoTelaVO.getNumeroCampoApresentacao() != null) || (DynamicUtil.getDisplayPath(formField.getControleTelaVO()) != null)))) {
          inst.put(campoTelaVO.getInstanciaApresentacao().getNumero(), campoTelaVO.getInstanciaApresentacao());
        }
      }
    }

    // Returns a new list, so callers may change it without changing this bean's data.
    return new ArrayList(inst.values());
  }

  /**
   * @param mapDeps mapa de dependencia "instancia do grid" => Collection com ligacoes a configurar.
   */
  public void setMapDeps(Map mapDeps) {
    this.mapDeps = mapDeps;
  }

  /**
   * @return mapa de dependencia "instancia do grid" => Collection com ligacoes. Retorna o mapDeps.
   */
  public Map getMapDeps() {
    return mapDeps;
  }

  public void addAction(EventoControleVO eventoControleVO) {
    actions.add(eventoControleVO);
  }

  // armazena dependencias pai-filho
  public void addDep(BigDecimal instDest, BigDecimal instOrigem) throws Exception {
    // Asks the utils facade for the links from the origin instance to the destination instance and
    // stores them under the destination. A second call for the same destination replaces the
    // earlier links.
    DWFUtilsFacade telaFacade = Facade.getUtilsFacade();

    Collection deps = telaFacade.getLigacoes(instOrigem, instDest);
    DynamicLog.getLog().info(new StringBuilder().append("dep: ").append(instOrigem).append(" des: ").append(instDest).append(" lig: ").append(deps.size()).toString());
    mapDeps.put(instDest, deps);
  }

  public void addField(ControleTelaVO controleTelaVO) {
    FormFieldImpl formFieldImpl = new FormFieldImpl(controleTelaVO, controleTelaVO.getNumero());

    fields.add(formFieldImpl);

    // Also records the field's lookup instance, if it has one, in fieldsPesq.
    addFieldPesq(formFieldImpl);
  }

  public void addFieldFiltro(ControleTelaVO controleTelaVO) {
    FormFieldImpl formFieldImpl = new FormFieldImpl(controleTelaVO, controleTelaVO.getNumero());
    fieldsFiltro.add(formFieldImpl);
    addFieldPesq(formFieldImpl);
    DynamicLog.getLog().info(new StringBuilder().append("campoFiltro: ").append(formFieldImpl.getLabel()).toString());
  }

  public void addGrid(ControleTelaVO controleTelaVO, BigDecimal numInstancia) throws Exception {
    // The control's sub-control must be a GridTelaVO; anything else makes this cast throw
    // ClassCastException.
    GridTelaVO gridTelaVO = (GridTelaVO) controleTelaVO.getSubControle();

    grids.add(gridTelaVO);

    DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());

    // se o grid for virtual (configurado pela objeto programacao)
    ControleTelaVO controleGrid = facade.getTela(gridTelaVO.getNumeroControleApres());

    if (DynamicUtil.ehGridVirtual(controleGrid)) {
      gridVirtuais.put(controleTelaVO.getNome(), controleGrid);
      DynamicLog.getLog().info(new StringBuilder().append("addGridVirtual: ").append(controleTelaVO.getNome()).append(" n: ").append(gridTelaVO.getNumeroControleApres()).toString());
    }

    // Links the grid's instance, as destination, to numInstancia, the instance that owns the grid.
    addDep(gridTelaVO.getInstancia().getNumero(), numInstancia);
  }

  // inicializa hashmap nome do campo -> campo
  public void initPathCampo(Map path, FormManagerImpl form) {
    // Only plain fields are mapped. The form manager builds each name from the field's instance,
    // its name and the given path, and a later field with the same built name replaces the earlier
    // one.
    Iterator iter = fields.iterator();

    while (iter.hasNext()) {
      FormField formField = (FormField) iter.next();
      CampoTelaVO campoTelaVO = formField.getCampoTelaVo();
      InstanciaVO instanciaVO = campoTelaVO.getInstancia();

      String nomeCampo = form.buildNomeCampo(instanciaVO, formField.getName(), path);
      campoPath.put(nomeCampo, formField);
    }
  }

  public void printActions() {
    DynamicLog.getLog().info(" acoes:");

    for (Iterator iter = actions.iterator(); iter.hasNext();) {
      EventoControleVO element = (EventoControleVO) iter.next();
      DynamicLog.getLog().info(new StringBuilder().append("  acao: ").append(element.getOnClick()).toString());
    }
  }

  public void printAll() {
    DynamicLog.getLog().info("Dados de tela----------------------- ");
    printFields();
    printActions();
    printGrids();
    DynamicLog.getLog().info("fim--------------------------------- ");
  }

  public void printFields() {
    DynamicLog.getLog().info(" campos:");

    for (Iterator iter = fields.iterator(); iter.hasNext();) {
      FormFieldImpl element = (FormFieldImpl) iter.next();
      DynamicLog.getLog().info(new StringBuilder().append("  campo: ").append(element.getName()).toString());
    }
  }

  public void printGrids() {
    DynamicLog.getLog().info(" grids:");

    for (Iterator iter = grids.iterator(); iter.hasNext();) {
      GridTelaVO element = (GridTelaVO) iter.next();
      DynamicLog.getLog().info(new StringBuilder().append("  grid: ").append(element.getInstancia().getNome()).toString());
    }
  }

  public boolean temCamposPropriedades() {
    // True only when a properties control is set and has at least one child.
    if ((controleTelaVOPropriedades != null) && (controleTelaVOPropriedades.getFilhos() != null) && (controleTelaVOPropriedades.getFilhos().size() > 0)) {
      return true;
    }

    return false;
  }

  /**
   * adiciona a lista de campos de pesquisa (no caso do campo ter registros)
   */
  private void addFieldPesq(FormField formField) {
    CampoTelaVO campoTelaVO = formField.getCampoTelaVo();

    String tipoExibicao = campoTelaVO.getTipoExibicao();

    // Applies only to display types found in "ECRO" that have a presentation field number. The
    // presentation instance is keyed by its number, so repeated instances end up in a single
    // entry.
    if ("ECRO".indexOf(tipoExibicao) >= 0) {
      if (campoTelaVO.getNumeroCampoApresentacao() != null) {
        fieldsPesq.put(campoTelaVO.getInstanciaApresentacao().getNumero(), campoTelaVO.getInstanciaApresentacao());
      }
    }
  }
}
