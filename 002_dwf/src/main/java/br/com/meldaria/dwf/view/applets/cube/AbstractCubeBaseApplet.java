/*
 * Provides the shared base for a Swing applet that shows a data cube as a pivot with named
 * perspectives, using a card panel that switches between error, wait, info and cube cards. A run
 * starts either from a parameters panel, where refresh wraps the query and filled parameters in a
 * cube XML element, or from a Base64 string that aplicar decodes into the same kind of element on
 * the applet thread; both paths end in the abstract aplicar(Element). loadMetadata reads
 * perspectives and per-field properties from that element into shared maps. Saving user views,
 * generic perspectives and date grouping is handed to the CubeMetadataProvider when one is set.
 * The panels, cubePanel and dataProvider are used without null checks, so subclasses must create
 * them before these methods run.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.cube.perspective.UserPerspective;
import br.com.meldaria.dwf.view.applets.util.AppletBase;
import br.com.meldaria.dwf.view.applets.util.AppletUtil;
import br.com.meldaria.dwf.view.applets.util.I18nUtils;

import com.jidesoft.utils.Base64;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the CubeConfigSaver callbacks by delegating to metadataProvider when one is set;
 * without a provider, saves do nothing and allowSaveAsGenericPerspective answers false.
 */
public abstract class AbstractCubeBaseApplet extends AppletBase implements CubePanel.CubeConfigSaver {

    private static final long serialVersionUID = -7477357168160225219L;

    /**
     * Calls a named service at a URL with either a parameter map or raw XML and returns the reply
     * as a DOM Document; this class only stores it through the setter and getter.
     */
    public interface ServiceInvokable {
        Document call(String serviceUrl, String serviceName, Map<String, String> params);
        Document call(String serviceUrl, String serviceName, String xmldata);
        String getJsessionId();
    }

    public interface ContextInfo {
        String getDataBaseInfo();
    }

    /**
     * May be null: every use here checks for it, and when it is null saves are skipped and refresh
     * does nothing.
     */
    protected CubeMetadataProvider metadataProvider;
    protected String title;
    /**
     * Shared by saveConfig, saveAsGenericPerspective and parseStringToDocument; buildCubeElement
     * makes a separate factory when it needs a new document.
     */
    protected final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
            .newInstance();
    protected JTextArea textAreaErro;
    protected JPanel errorPanel;
    protected CardLayout cardLayout;
    protected JPanel cardPanel;
    protected CubePanel cubePanel;
    protected Perspective defaultPerspective;
    protected TableDataProvider dataProvider;
    /**
     * Keyed by display name and kept sorted by it; a later view with the same display replaces the
     * earlier one, and loadMetadata adds to this map without clearing it.
     */
    protected final Map<String, Perspective> perspectives = new TreeMap<>();
    /**
     * Keyed by resource file name, so each image is loaded at most once per applet.
     */
    protected final Map<String, ImageIcon> imageCache = new HashMap<>();
    /**
     * Read once when createInfoPanel builds its label; assigning a new string afterwards does not
     * change the label already shown.
     */
    protected String infoText = " Aplique o filtro para visualizar o cubo. ";

    public interface CubeMetadataProvider {
        char getDateGroupingType() throws Exception;

        String getParameter(String name);

        boolean allowSaveAsGenericPerspective();
        void saveGenericPerspective(Element config) throws Exception;

        String getDateGroupingTypeOptimize() throws Exception;

        Collection<Element> getParams() throws Exception;

        List<Map<String, String>> getFieldsMetadata();

        String getQuery() throws Exception;

        Element getUserConfig() throws Exception;

        void persistDateGrouper(String groupType, boolean optimize,
                Runnable afterSave) throws Exception;

        void saveUserConfig(Element userConfig) throws Exception;

        TableDataProvider.QueryMetadataInterceptor getQueryMetadataInterceptor();

        TableDataProvider buildTableDataProvider();

        boolean useRemoteMetadata();

        Map requestServlet(String servlet, Map requestMap) throws Exception;
    }

    public AbstractCubeBaseApplet() {
    }

    /**
     * Builds a config element holding an optional defaultView copy, the cube panel's user views
     * and any calculated columns, then passes it to the provider; any Throwable is shown on the
     * error card instead of propagating.
     */
    @Override
    public void saveConfig() {
        try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element config = doc.createElement("config");
            Element userViews = cubePanel.getUserViewConfig();
            Perspective p = cubePanel.getSelectedPerspective();
            // When no perspective is selected, or the selected one is not marked default, the
            // subclass default is used; only a UserPerspective contributes a defaultView element.
            if (p == null || !p.isDefault())
                p = getDefaultPerspective();
            if (p instanceof UserPerspective) {
                UserPerspective up = (UserPerspective) p;
                Element defPerspectiveElem = up.getConfigElement("defaultView");
                if (defPerspectiveElem != null) {
                    // Adoption moves the element into doc and detaches it from any parent in its
                    // old document; appending a node owned by another document would be rejected
                    // by the DOM.
                    doc.adoptNode(defPerspectiveElem);
                    config.appendChild(defPerspectiveElem);
                }
            }
            doc.adoptNode(userViews);
            config.appendChild(userViews);
            Collection<CalculatedColumnContext> columns = dataProvider.getCalculatedColumns();
            // The calculatedColumns element is written only when the provider returns a
            // collection; an empty collection still yields an empty element.
            if (columns != null) {
                Element calculatedColumns = doc.createElement("calculatedColumns");
                for (CalculatedColumnContext col : columns) {
                    calculatedColumns.appendChild(col.buildElement(doc));
                }
                config.appendChild(calculatedColumns);
            }
            // Without a provider the config built above is discarded.
            if (metadataProvider != null)
                metadataProvider.saveUserConfig(config);
        } catch (Throwable e) {
            showErrorPanel(e);
        }
    }

    protected abstract Perspective getDefaultPerspective();

    @Override
    public abstract void start();

    public abstract void refreshByQueryProvider();

    public void tableChanged() {
        updateDescription(cubePanel.getSelectedPerspective());
    }

    /**
     * Example: title "Vendas [Mensal]" gives "Vendas [Mensal].xls" in the user's home folder; if
     * updateDescription has never run, title is null and concatenation gives "null.xls".
     */
    public File getExcelFile() {
    	String fileName = title;
        return new File(System.getProperty("user.home"), fileName + ".xls");
    }

    @Override
    public boolean allowSaveAsGenericPerspective() {
        if (metadataProvider != null) {
            return metadataProvider.allowSaveAsGenericPerspective();
        }

        return false;
    }

    @Override
    public void saveAsGenericPerspective(UserPerspective userPerspective) {
        try {
            Document doc = documentBuilderFactory.newDocumentBuilder()
                    .newDocument();
            Element config = doc.createElement("genericPerspective");

            Element elem = (Element) userPerspective.getConfigElement()
                    .cloneNode(true);
            doc.adoptNode(elem);
            config.appendChild(elem);
            if (metadataProvider != null) {
                metadataProvider.saveGenericPerspective(config);
            }
        } catch (Throwable e) {
            showErrorPanel(e);
        }
    }

    @Override
    public void perspectiveChange(Perspective perspective) {
        updateDescription(perspective);
    }

    /**
     * Unlike the other saves, exceptions from the provider propagate to the caller here.
     */
    @Override
    public void saveDateGrouper(String groupType, boolean optimize,
            Runnable afterSave) throws Exception {
        if (metadataProvider != null) {
            metadataProvider.persistDateGrouper(groupType, optimize, afterSave);
        }
    }

    /**
     * A Throwable without a message, such as many NullPointerExceptions, gets a localized fallback
     * text, and the text is formatted into the messageErro template; createErrorPanel must have
     * run so textAreaErro exists.
     */
    protected void showErrorPanel(Throwable e) {
        String msg = e.getMessage();
        if (msg == null) {
            msg = I18nUtils.getString("messageValorInesperadoNPE");
        }
        textAreaErro.setText(String.format(I18nUtils.getString("messageErro"), msg));
        showCardPanel(errorPanel);
        e.printStackTrace();
    }

    /**
     * CardLayout.show picks a card by the name it was added under, and this passes the component's
     * own name, so each card must be added to cardPanel under its getName() value (errorCard,
     * waitCard, infoCard); a null component is ignored.
     */
    protected void showCardPanel(JComponent c) {
        if (c != null) {
            cardLayout.show(cardPanel, c.getName());
        }
    }

    /**
     * Example: descricao "Vendas" and a non-default perspective displayed as "Mensal" give the
     * title "Vendas [Mensal]"; a missing descricao becomes "", giving " [Mensal]", and a default
     * or null perspective adds nothing.
     */
    protected void updateDescription(Perspective selectedPerspective) {
        String descricao = getParameter("descricao");
        if (descricao == null) {
            descricao = "";
        }
        StringBuffer buf = new StringBuffer(descricao);
        if (selectedPerspective != null && !selectedPerspective.isDefault()) {
            buf.append(" [");
            buf.append(selectedPerspective.getDisplay());
            buf.append("]");
        }
        title = buf.toString();
    }

    /**
     * standAlone is read while the panel is built, so setStandAlone must be called before this for
     * the back button to appear; the button returns to the cube card.
     */
    protected void createErrorPanel() {
        errorPanel = new JPanel(new BorderLayout());
        errorPanel.setName("errorCard");

        Box headerBox = new Box(BoxLayout.Y_AXIS);
        headerBox.setAlignmentX(2.0F);

        if (standAlone) {
            JButton btnVoltar = new JButton("Voltar");
            btnVoltar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showCardPanel(cubePanel);
                }
            });
            headerBox.add(btnVoltar);
        }

        headerBox.add(new JLabel("Mensagem:"));
        errorPanel.add(headerBox, BorderLayout.NORTH);

        textAreaErro = new JTextArea();
        textAreaErro.setEditable(false);
        errorPanel.add(textAreaErro);
    }

    protected JPanel pnGauge;

    /**
     * dataProvider must already be set, because it both chooses the wait text by provider type and
     * receives the progress bar; pnGauge starts hidden and is shown elsewhere.
     */
    protected void createWaitPanel() {
        waitPanel = new JPanel(new BorderLayout());
        waitPanel.setName("waitCard");
        waitPanel.setOpaque(true);
        waitPanel.setBackground(Color.WHITE);

        JPanel pnWait = new JPanel(new BorderLayout());
        pnWait.setOpaque(true);
        pnWait.setBackground(Color.WHITE);
        if (dataProvider instanceof JavaScriptTableDataProvider) {
            labWaitPanel = new JLabel(I18nUtils.getString("labelConstruindoCubo"));
        } else {
            labWaitPanel = new JLabel(I18nUtils.getString("labelAplicandoConsultaServidor"));
        }
        pnWait.add(labWaitPanel, BorderLayout.NORTH);
        JPanel pnBtn = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JProgressBar pBar = new JProgressBar();
        pBar.setMaximum(100);
        pBar.setMinimum(0);
        pBar.setValue(0);
        pBar.setIndeterminate(true);
        dataProvider.setProgressBar(pBar);
        pnBtn.add(pBar, BorderLayout.CENTER);

        JButton btnCancelar = new JButton(I18nUtils.getString("buttonCancelar"));
        btnCancelar.addActionListener(new ActionListener() {
            // Cancelling stops the query and moves to the error card with a cancellation message;
            // a failure while cancelling is only printed and the card stays as it was.
            public void actionPerformed(ActionEvent e) {
                try {
                    dataProvider.cancelExecuteQuery();
                    textAreaErro.setText(I18nUtils.getString("messageOperacaoCancelada"));
                    showCardPanel(errorPanel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        pnBtn.setOpaque(true);
        pnBtn.setBackground(Color.WHITE);
        pnBtn.add(btnCancelar);
        pnWait.add(pnBtn, BorderLayout.SOUTH);
        pnGauge = new JPanel(new FlowLayout());
        pnGauge.setBackground(Color.WHITE);
        pnGauge.add(pnWait);
        pnGauge.setVisible(false);
        waitPanel.add(pnGauge);
    }

    protected void createInfoPanel() {
        infoPanel = new JPanel(new BorderLayout());
        infoPanel.setName("infoCard");
        infoPanel.setOpaque(true);
        infoPanel.setBackground(Color.WHITE);
        labInfoPanel = new JLabel(infoText, createImageIcon("cubo-icon.png"),
                SwingConstants.CENTER);
        Font f = labInfoPanel.getFont();
        // XOR flips the bold bit, so a plain font becomes bold and an already bold font becomes
        // plain.
        labInfoPanel.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
        infoPanel.add(labInfoPanel, BorderLayout.CENTER);
    }

    /**
     * Resources are resolved relative to CubeBaseApplet's package; a missing file throws a
     * RuntimeException with a localized message and nothing is cached for it.
     */
    protected Icon createImageIcon(String fileName) {
        ImageIcon image = imageCache.get(fileName);
        if (image == null) {
            URL urlImage = CubeBaseApplet.class.getResource(fileName);
            if (urlImage == null) {
                throw new RuntimeException(
                        String.format(I18nUtils.getString("messageArquivoInexistente"), fileName));
            }
            image = new ImageIcon(urlImage);
            imageCache.put(fileName, image);
        }
        return image;
    }

    protected Container container;

    /**
     * When required parameters are missing, only a warning dialog is shown and no query runs.
     */
    protected void aplicarExecutarCubo(ParametersPanel paramsPanel) {
        if (paramsPanel.isComplete()) {
        	refresh(paramsPanel.getFilledParams());
        } else {
            JOptionPane.showMessageDialog(container,
                    I18nUtils.getString("messagePreenchaParametrosAntesAplicar"),
                    I18nUtils.getString("msgtitleParametrosVariaveis"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Gathers the filled parameter elements under a single parameters element created in the first
     * element's document; appendChild does not adopt nodes, so all of them must share that owner
     * document. A null or empty collection leaves parametersElem null and the cube is built
     * without parameters.
     */
    private void refresh(Collection<Element> filledParameters) {
        if (metadataProvider != null) {
            try {
            	Element parametersElem = null;
            	if(filledParameters != null && !filledParameters.isEmpty()){
	            	for (Element paramElem : filledParameters) {
	            		if(parametersElem == null){
	            			parametersElem = paramElem.getOwnerDocument().createElement("parameters");
	            		}
	            		parametersElem.appendChild(paramElem);
	            	}
            	}
                aplicar(buildCubeElement(
                		metadataProvider.getQuery(), parametersElem));
            } catch (Exception e) {
                showErrorPanel(e);
            }
        }
    }
    
    /**
     * Produces cube > paramsConfig(resourceID) with copies of each parameter, followed by query >
     * select(CDATA query) plus the parameters element; the cube element is created in the document
     * but not attached to it. Example: resourceID "R1" gives the attribute "R1.parametros".
     */
    private Element buildCubeElement(String query, Element paramsElement) throws Exception{
    	Document dom = null;
    	if(paramsElement == null){
    		dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    	} else {
    		dom = paramsElement.getOwnerDocument();
    	}
    	Element cubeElem = dom.createElement("cube");
    	Element queryElem = dom.createElement("query");
		Element selectElem = dom.createElement("select");
		CDATASection cdata = dom.createCDATASection(query);
		selectElem.appendChild(cdata);
		queryElem.appendChild(selectElem);
		if(paramsElement != null){
			queryElem.appendChild(paramsElement);
			Element paramsConfigElem = dom.createElement("paramsConfig");
			paramsConfigElem.setAttribute("resourceID", getParameterResourceID());
			NodeList children = paramsElement.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if(n instanceof Element){
					Element paramElement = (Element)n;
					// Clones are used because the originals remain under the parameters element
					// inside query; appending them directly would move them out of it.
					paramsConfigElem.appendChild(paramElement.cloneNode(true));
				}
			}
			cubeElem.appendChild(paramsConfigElem);
		}		
		cubeElem.appendChild(queryElem);
		return cubeElem;
    }

    /**
     * Runs on the applet thread; unless the system property standalone.cube is "true", getSnapshot
     * is called first. A null or empty string raises IllegalArgumentException, and that and any
     * other Throwable end on the error card.
     */
    public void aplicar(final String paramBase64) {
        execOnAppletThread(new AppletThreadTask(
                new Runnable() {
                    public void run() {
                        try {
                            if (!"true".equals(System
                                    .getProperty("standalone.cube"))) {
                                getSnapshot();
                            }
                            if (paramBase64 == null || paramBase64.isEmpty()) {
                                throw new IllegalArgumentException(
                                        I18nUtils.getString("messageParametrosInvalidosFaltaQuery"));
                            }
                            // The decoded bytes become text through the platform default charset
                            // before being parsed as XML.
                            Element cubeElem = base64StringToElement(paramBase64);
                            AbstractCubeBaseApplet.this.aplicar(cubeElem);
                        } catch (Throwable e) {
                            showErrorPanel(e);
                        }
                    }
                }){});
    }

    /**
     * Receives a cube element built either by refresh or by decoding a Base64 string in
     * aplicar(String).
     */
    protected abstract void aplicar(Element cubeElem);

    /**
     * Reads the perspectives from "views" and per-field properties from "fields-property". A view
     * marked default replaces any earlier choice. The first view element becomes the default
     * only until a view marked default appears.
     */
    protected void loadMetadata(Element cubeElem) throws Exception {
        Element aux = AppletUtil.getElement(cubeElem, "views");
        if (aux != null) {
            NodeList views = aux.getChildNodes();
            boolean firstView = true;
            for (int i = 0; i < views.getLength(); i++) {
                if (views.item(i) instanceof Element) {
                    Perspective persp = buildPerspectiveFromXML((Element) views
                            .item(i));
                    // Trace: views A, B marked default, then C give A, then B, and C leaves B in
                    // place.
                    if (persp.isDefault() || firstView) {
                        defaultPerspective = persp;
                    }
                    firstView = false;
                    perspectives.put(persp.getDisplay(), persp);
                }
            }
        }
        Element fieldsPropertiesElem = AppletUtil.getElement(cubeElem, "fields-property");
        if(fieldsPropertiesElem != null){
        	NodeList fieldList = fieldsPropertiesElem.getChildNodes();
        	for (int j = 0; j < fieldList.getLength(); j++) {
        		if(fieldList.item(j) instanceof Element){
        			Element fieldElem = (Element) fieldList.item(j);
        			// A missing name attribute throws before any properties for that field are
        			// read; the same rule applies to each property's name and value.
        			String fieldName = fieldElem.getAttribute("name");
        			if(!fieldElem.hasAttribute("name")){
        				throw new Exception(I18nUtils.getString("messageFaltaNameField"));
        			}
        			NodeList propertiesNode = fieldElem.getChildNodes();
        			Map<String, String> fieldProperty = new HashMap<String, String>();
        			if(propertiesNode != null){
        				for (int l = 0; l < propertiesNode.getLength(); l++) {
        		        	if(propertiesNode.item(l) instanceof Element){
        		        		Element propertyElem = (Element) propertiesNode.item(l);
        		        		String name = propertyElem.getAttribute("name");
        		        		if(!propertyElem.hasAttribute("name")){
        		        			throw new Exception(I18nUtils.getString("messageFaltaNameProperty"));
        		        		}
        		        		String value = propertyElem.getAttribute("value");
        		        		if(!propertyElem.hasAttribute("value")){
        		        			throw new Exception(I18nUtils.getString("messageFaltaValueProperty"));
        		        		}
        		        		fieldProperty.put(name, value);
        		        	}
        		        }
        				// propertiesByFieldName must already hold a map when this runs; a later
        				// field element with the same name replaces the earlier field's
        				// properties.
        				propertiesByFieldName.put(fieldName, fieldProperty);
        			}
        		}
        	}
        }

    }

    /**
     * The default flag is true only when the attribute equals "true" ignoring case, so a missing
     * attribute gives false. The name attributes of element children under dataFields, rowFields
     * and colFields are added in document order, and a missing section adds nothing.
     */
    private Perspective buildPerspectiveFromXML(Element viewElem) {

        Perspective perspective = new Perspective();
        perspective.setName(viewElem.getAttribute("name"));
        perspective.setDisplay(viewElem.getAttribute("display"));
        perspective
                .setDefault(Boolean.valueOf(viewElem.getAttribute("default")));

        Element dataFieldsElem = AppletUtil.getElement(viewElem, "dataFields");
        if (dataFieldsElem != null) {
            NodeList fields = dataFieldsElem.getChildNodes();
            for (int j = 0; j < fields.getLength(); j++) {
                if (fields.item(j) instanceof Element) {
                    Element elem = (Element) fields.item(j);
                    perspective.addDataFields(elem.getAttribute("name"));
                }
            }
        }

        Element rowFieldsElem = AppletUtil.getElement(viewElem, "rowFields");
        if (rowFieldsElem != null) {
            NodeList fields = rowFieldsElem.getChildNodes();
            for (int j = 0; j < fields.getLength(); j++) {
                if (fields.item(j) instanceof Element) {
                    Element elem = (Element) fields.item(j);
                    perspective.addRowFields(elem.getAttribute("name"));
                }
            }
        }

        Element colFieldsElem = AppletUtil.getElement(viewElem, "colFields");
        if (colFieldsElem != null) {
            NodeList fields = colFieldsElem.getChildNodes();
            for (int j = 0; j < fields.getLength(); j++) {
                if (fields.item(j) instanceof Element) {
                    Element elem = (Element) fields.item(j);
                    perspective.addColFields(elem.getAttribute("name"));
                }
            }
        }

        return perspective;
    }

    private Element base64StringToElement(String paramBase64) throws Exception {
        byte[] paramsByteArray = Base64.decode(paramBase64);
        String decodedString = new String(paramsByteArray);
        Document document = parseStringToDocument(decodedString);
        return document.getDocumentElement();
    }

    /**
     * Parses with the shared factory's settings and returns the whole document;
     * base64StringToElement keeps only its root element.
     */
    private Document parseStringToDocument(String decodedString) throws Exception {
        StringReader reader = new StringReader(decodedString);
        InputSource inputSource = new InputSource(reader);

        DocumentBuilder documentBuilder = documentBuilderFactory
                .newDocumentBuilder();
        // external entities are resolved to empty content
        documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return documentBuilder.parse(inputSource);
    }

    protected JLabel labWaitPanel;
    protected JLabel labInfoPanel;
    protected JPanel waitPanel;
    protected JPanel infoPanel;
    protected Map<String, Map<String, String>> propertiesByFieldName;
    protected String resourceID;
    protected ContextInfo contextInfo;
    protected ServiceInvokable serviceInvokable;
    private boolean standAlone;

    protected void setContextInfo(ContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }

    protected void setServiceInvokable(ServiceInvokable serviceInvokable) {
        this.serviceInvokable = serviceInvokable;
    }

    protected ServiceInvokable getServiceInvokable() {
        return this.serviceInvokable;
    }

    protected boolean isStandAlone() {
        return this.standAlone;
    }

    protected void setStandAlone(boolean standAlone) {
        this.standAlone = standAlone;
    }
	
	/**
	 * Example: resourceID "R1" gives "R1.parametros"; an unset resourceID gives "null.parametros".
	 */
	protected String getParameterResourceID(){
		return resourceID + ".parametros";
	}
}
