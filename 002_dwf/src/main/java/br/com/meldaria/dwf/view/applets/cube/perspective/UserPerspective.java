/*
 * A Perspective whose layout is a saved pivot-table XML document rather than field lists. The
 * document comes from a config element's component child, or from saving a live PivotTablePane
 * with PivotTablePersistenceUtils. getConfigElement wraps it with the display and name attributes
 * for storage, and apply loads it back into a pane.
 */
package br.com.meldaria.dwf.view.applets.cube.perspective;

import br.com.meldaria.dwf.view.applets.cube.Perspective;
import br.com.meldaria.dwf.view.applets.util.AppletUtil;

import com.jidesoft.pivot.PivotDataModel;
import com.jidesoft.pivot.PivotTablePane;
import com.jidesoft.pivot.PivotTablePersistenceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserPerspective extends Perspective {

  private Document source;

  public UserPerspective() throws Exception {
  }

  public UserPerspective(Element config) throws Exception {
    setDisplay(config.getAttribute("display"));
    setName(config.getAttribute("name"));

    Element componentElement = AppletUtil.getElement(config, "component");
    source = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // adoptNode detaches the component element from the config tree and moves it into the new
    // document, so the caller's config loses that child.
    source.adoptNode(componentElement);
    source.appendChild(componentElement);
  }

  public UserPerspective(PivotTablePane tablePane) throws Exception {
    loadConfig(tablePane);
  }

  public void loadConfig(PivotTablePane tablePane) throws Exception {
    // Cleared first so that if saving or parsing throws, no old layout remains; getConfigElement
    // then returns null and apply does nothing.
    source = null;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    try {
      PivotTablePersistenceUtils.save(tablePane, outputStream);

      byte[] array = outputStream.toByteArray();

      ByteArrayInputStream inputStream = new ByteArrayInputStream(array);

      source = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
    } finally {
      outputStream.close();
    }
  }

  public Element getConfigElement() {
    return getConfigElement("userView");
  }

  public Element getConfigElement(String elementName) {
    Element configElem = null;

    if (source != null) {
      configElem = source.createElement(elementName);
      configElem.setAttribute("display", getDisplay());
      configElem.setAttribute("name", getName());
      // The root is deep-cloned so the stored document keeps its own root for later calls. The
      // returned element belongs to that document but is not attached to it.
      configElem.appendChild(source.getDocumentElement().cloneNode(true));
    }
    return configElem;
  }

  @Override
  public void apply(PivotTablePane tablePane, PivotDataModel dataModel) throws Exception {
    if (source != null)
      PivotTablePersistenceUtils.load(tablePane, source);
  }
}
