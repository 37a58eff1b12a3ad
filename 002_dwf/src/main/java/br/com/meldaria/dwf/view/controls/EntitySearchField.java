/*
 * Builds a row made of a code field, a read-only description field and a search button, used to
 * look up a related entity record. The row is configured from the entity, fieldName and
 * entity.description attributes of a DOM element. Typing a code and pressing Enter or leaving the
 * field runs doSimpleSearch, which asks EntitySearchWindow for that code's description and clears
 * both fields when none comes back. The button instead fetches the entity's searchable fields from
 * the server through requestFieldMetadata and opens a reused EntitySearchWindow that lists their
 * labels. The invokable must be set before either path runs, since both use it to reach the
 * server.
 */
package br.com.meldaria.dwf.view.controls;

import br.com.meldaria.dwf.view.applets.cube.CubeBaseApplet;
import br.com.meldaria.dwf.view.applets.cube.EntitySearchWindow;
import br.com.meldaria.dwf.view.applets.util.ServiceInvokerUtil;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Classe que representa um campo de pesquisa de uma entidade.
 * </p>
 * 
 */
public class EntitySearchField extends JPanel {
    private static final String ICON_PATH = "icon.png";
    private static final String PESQUISA_GET_RELATION_SHIP_METADATA = "Pesquisa.getRelationShipMetadata";
    private static final long serialVersionUID = -5414554236778458783L;

    private JTextField codeTextField = new JTextField();
    private JTextField descriptionTextField= new JTextField();
    private JButton searchButton = new JButton();

    private String entity = "";
    private String fieldName = "";
    private String description = "";
    private String code = "";
    
    private String[] selectedRow;
    
    /**
     * Server access used by code lookups, by the metadata request's session cookie and by the
     * search window; it is supplied through setInvokable.
     */
    private CubeBaseApplet.ServiceInvokable invokable;

    /**
     * Created on the first button click and reused on later clicks.
     */
    private EntitySearchWindow searchWindow;

    /**
     * The same object as this, kept so it can be handed to the search window as the component that
     * started the search.
     */
    private EntitySearchField searchField;

    private ImageIcon search_icon;
    
    /**
     * Counts doSimpleSearch calls that have not yet reset it; see doSimpleSearch.
     */
    private int searchCount = 0;

	private String entityDescription;



    /**
     * Layout, sizes, icon and listeners are all set here, while invokable stays unset until
     * setInvokable is called.
     */
    public EntitySearchField(Element element) {
    	searchField = this;
        FlowLayout flow = new FlowLayout();
        flow.setAlignment(7);
        flow.setVgap(1);
        flow.setHgap(1);
        setLayout(flow);
        
        codeTextField.setPreferredSize(new Dimension(75,20));
        descriptionTextField.setPreferredSize(new Dimension(200,20));
        searchButton.setPreferredSize(new Dimension(45,22));
        
		try {
			// The icon is looked up relative to this class's package; on an IOException the stack
			// trace is printed and the button is left without an icon.
			search_icon= new ImageIcon(ImageIO.read(getClass().getResource(ICON_PATH)));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		searchButton.setIcon(search_icon);        
		
        if (element.getAttribute("entity") == null) {
            throw new IllegalStateException();
        }
        if (element.getAttribute("fieldName") == null) {
            throw new IllegalStateException();
        }

        setFieldName(element.getAttribute("fieldName"));
        setEntity(element.getAttribute("entity"));
        setEntityDescription(element.getAttribute("entity.description"));
        
        setBackground(Color.WHITE);
        
        // The description is filled only by lookups, so it is neither editable nor focusable, and
        // keyboard focus skips past it.
        descriptionTextField.setEditable(false);
        descriptionTextField.setFocusable(false);
        searchButton.setFocusable(false);

        
        searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buildSearcWindow();
            }
        });

		 Action enterAction = new AbstractAction() {
		            private static final long serialVersionUID = -6510067453046070211L;

		            @Override
		            public void actionPerformed(ActionEvent e) {
		                doSimpleSearch();
		
		            }
		        };
		// Enter in the code field and losing focus both run the lookup, so a single edit can
		// trigger two calls in a row.
		codeTextField.addActionListener(enterAction);
		
		codeTextField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				
				doSimpleSearch();
				
			}

			@Override
			public void focusGained(FocusEvent e) {
				// Selecting all the text on focus lets a newly typed code replace the old one.
				JTextField source = (JTextField) e.getSource();
				source.selectAll();
				
			}
		});
		
		codeTextField.setHorizontalAlignment(JTextField.RIGHT);
		
        add(codeTextField);
        add(descriptionTextField);
        add(searchButton);
    }


	private void doSimpleSearch() {
		
		// Evita buscas repetidas quando ENTER e perda de foco disparam em sequência
		searchCount +=1;
		
		// After a failed lookup both fields are cleared and the counter goes back to 0, so the
		// following trigger finds an empty code and only clears the description.
		if(searchCount<=1){
		
			// A non-empty code is looked up with EntitySearchWindow.performSimpleSearch, while a
			// blank code only clears the description.
			String codeText = codeTextField.getText();
            if (StringUtils.getEmptyAsNull(codeText) != null) {
                String descriptionText = null;
                descriptionText = EntitySearchWindow.performSimpleSearch(codeText, entity,invokable);
                // A non-empty description counts as a hit, and the code stays as typed.
                if (StringUtils.getEmptyAsNull(descriptionText) != null) {
                    descriptionTextField.setText(descriptionText);
                    
                    searchCount = 0;
                    
                }else {
                	descriptionTextField.setText("");
                	codeTextField.setText("");
                	searchCount = 0;
                }
            }else {
            		descriptionTextField.setText("");
                	searchCount = 0;
            }
		 }else {
			// Every branch above resets the counter to 0, so this branch is reached only by a call
			// that arrives before an earlier one has reset it; such a call does no lookup.
			searchCount = 0;
		 }
	}

	private void setEntityDescription(String entityDescription) {
		this.entityDescription = entityDescription;		
	}

	/**
	 * Collects the searchable fields from the metadata response, then opens the window even if the
	 * request failed, in which case the option list is empty or partial.
	 */
	private void buildSearcWindow() {
        List<String> fieldDescriptions = new ArrayList<String>();
        List<String> fieldNames = new ArrayList<String>();
        // Este Map é usado para mapear as descrições para os nomes
        Map<String, String> nameDescriptionMap = new HashMap<String, String>();
        try {
            // Faz a requisição aos metadados
            final String response = ServiceInvokerUtil.getStringFromDocument(requestFieldMetadata(PESQUISA_GET_RELATION_SHIP_METADATA));
            final org.jdom.Element rooElement = XMLUtils.buildDocumentFromString(response).getRootElement();
            // Each field element supplies a label, shown as an option, and a name, which is what
            // the search uses.
            final List<org.jdom.Element> elements = (List<org.jdom.Element>) XMLUtils.SimpleXPath.selectNodes(rooElement, ".//field/");

            // Labels are the map keys, so when two fields share a label the option list keeps both
            // entries but the map keeps only the last name.
            for (final org.jdom.Element element : elements) {
                final String label = element.getAttributeValue("label");
                final String name = element.getAttributeValue("name");
                // Adiciona o label para a janela de combo
                fieldDescriptions.add(label);
                // Adiciona o nome em paralelo à adição das descrições para a janela de combo
                fieldNames.add(name);
                // Este Map é usado para mapear as descrições para os nomes
                nameDescriptionMap.put(label, name);
            }

        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        // Options keep the order in which the fields appear in the response.
        final String[] optionsStringArray = fieldDescriptions.toArray(new String[fieldDescriptions.size()]);
        showSearchWindow(searchField, optionsStringArray, nameDescriptionMap);
    
	}


    /**
     * Faz uma requisição aos metadados do serviço especificado.
     * 
     * @return Documento XML do metadata.
     */
    private Document requestFieldMetadata(String serviceName) throws Exception {
        URLConnection conn = null;
        ObjectOutputStream outputStream = null;
        InputStream input = null;
        Document doc = null;

        // The server base URL comes from a system property. The service name and entity go in the
        // query string, and the session is passed as a JSESSIONID cookie taken from invokable.
        String host = System.getProperty("sankhyaw.host.url");

        try {
            URL url = new URL(host + "/mge/service.sbr?serviceName=" + serviceName + "&entityName=" + entity);
            conn = url.openConnection();
            conn.setRequestProperty("Cookie", "JSESSIONID=" + invokable.getJsessionId());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            
            // Creating the ObjectOutputStream writes its stream header and flush sends it, so that
            // header is the whole request body; reading the input stream then completes the
            // exchange.
            outputStream = new ObjectOutputStream(conn.getOutputStream());
            outputStream.flush();
            input = conn.getInputStream();
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off and entity references are not
            // expanded, so parsing the response cannot pull in outside content.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            NodeList nodes = null;
            try {
                doc = db.parse(input);
                nodes = doc.getElementsByTagName("serviceResponse");
                // A response with no serviceResponse element is rejected. That case and any parse
                // error reach the caller as one wrapping exception, with the original as its
                // cause.
                if ((nodes == null) || (nodes.getLength() == 0)) {
                    throw new Exception("XML de resposta n\u00e3o possui um elemento de resposta");
                }
            } catch (Exception e) {
                Exception error = new Exception("Erro ao interpretar resposta do servidor");
                error.initCause(e);
                throw error;
            }
            
        } finally {
            // Both streams are closed however the method ends, and errors while closing are
            // swallowed so they cannot replace an exception already thrown.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        
        return doc;
    }

    /**
     * Mostra a janela de pesquisa ao usuário
     * 
     * @param searchField
     *            Componente que irá desencadear a ação de pesquisa.
     * @param options
     *            Opções de campos que podem ser pesquisados.
     */
    private void showSearchWindow(EntitySearchField searchField, String[] options, Map<String, String> nameDescriptionMap) {
        // The window is created only once, and only when entity is non-empty. Later clicks reuse
        // it but still refresh its invokable, options and name map before showing it.
        if (searchWindow == null && StringUtils.getEmptyAsNull(entity)!=null) {
            searchWindow = new EntitySearchWindow(entity, SwingUtilities.getWindowAncestor(this), entityDescription);
        }
        searchWindow.setInvokable(invokable);
        searchWindow.buildSearchWindow(searchField);
        searchWindow.setfieldsToSearchOptions(options);
        searchWindow.setNameDescriptionMap(nameDescriptionMap);
        searchWindow.showWindow();
    }


    /**
     * Reads the text field directly, so the result reflects both typing and lookups, passed
     * through StringUtils.getEmptyAsNull.
     */
    public String getCode() {
        return StringUtils.getEmptyAsNull(codeTextField.getText());
    }


    /**
     * Copies the visible text into the stored code.
     */
    public void setCode() {
        this.code = codeTextField.getText();
    }


    /**
     * Updates both the stored code and the visible text.
     */
    public void setCode(String code) {
        this.code = code;
        this.codeTextField.setText(code);
    }


    public String getEntity() {
        return entity;
    }


    public void setEntity(String entity) {
        this.entity = entity;
    }


    /**
     * Returns the stored field. setDescription updates it, but doSimpleSearch writes only the text
     * field, so a lookup result does not appear here.
     */
    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
        this.descriptionTextField.setText(description);
    }


    public JButton getSearchButton() {
        return searchButton;
    }


    public void setSearchButton(JButton searchButton) {
        this.searchButton = searchButton;
    }


    public CubeBaseApplet.ServiceInvokable getInvokable() {
        return invokable;
    }


    public void setInvokable(CubeBaseApplet.ServiceInvokable invokable) {
        this.invokable = invokable;
    }


    public String[] getSelectedRow() {
        return selectedRow;
    }


    public void setSelectedRow(String[] selectedRow) {
        this.selectedRow = selectedRow;
    }


    public String getFieldName() {
        return fieldName;
    }


    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }


	public ImageIcon getSearch_icon() {
		return search_icon;
	}

}
