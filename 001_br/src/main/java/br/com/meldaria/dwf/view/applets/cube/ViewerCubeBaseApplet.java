/*
 * Lets the user choose which cube fields act as dimensions and which as values, save, reload and
 * delete those choices as named views on the server, and then load and show the cube data. start()
 * loads the saved views, picks a data provider and registers an observer whose loadDataFinish
 * rebuilds the CubePanel card; in standalone mode it also starts the first load. The selection
 * screen keeps three JLists backed by SortedListModel: fetchFieldsMetadata fills the available
 * list, checkConfigIntegrity rebuilds all three from a saved view, and compileFieldsToSave and
 * prepareFieldsToSend read them back for saving or for the request sent by aplicar. The view
 * requests getViewsData, saveCubeVision, removeCubeVision and setLastUsed all go through
 * metadataProvider.requestServlet with a configKey built from CONFIG_KEY. fetchFieldsMetadata must
 * install the list models before any method that casts them to SortedListModel runs.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.cube.perspective.UserPerspective;
import br.com.meldaria.dwf.view.applets.util.AppletUtil;
import br.com.meldaria.dwf.view.applets.util.I18nUtils;
import br.com.meldaria.dwf.view.applets.util.W3CElementUtils;
import br.com.meldaria.util.cube.DateGrouping;

import com.jidesoft.grid.CalculatedTableModel;
import com.meldaria.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the whole selection screen as instance state. The combo, the three lists and
 * savedFieldsMetadata must stay in step, because every handler reads the current combo item or the
 * list contents rather than keeping its own copy.
 */
public class ViewerCubeBaseApplet extends AbstractCubeBaseApplet {
	private static final long	serialVersionUID	= 3197200956148325134L;
	/**
	 * Sent as configKey with every view request. getSavedCubeVisions, removeCubeVision and
	 * saveCubeVision send codRel separately as COD_REL, while aplicar appends "_" plus codRel to
	 * the key itself.
	 */
	private static final String CONFIG_KEY = "br.com.meldaria.cubo.userConf.visions"; 
	/**
	 * Written as the tipo attribute of the config element that saveCubeVision builds.
	 */
	private static final String CONFIG_TYPE = "T";
	/**
	 * The first entry put into the combo list, meaning no saved view. Selecting it shows every
	 * field as available, and it can never be deleted.
	 */
	private static final String VIEW_PADRAO = "[Padr\u00e3o]";
	/**
	 * Form without brackets, used only by isViewPadrao, so that a selected name matching either
	 * form is treated as the default view.
	 */
	private static final String VIEW_PADRAO_COMPARE = "Padr\u00e3o";
	
	// holders
	private JPanel				paramsContainer;
	
	private JPanel				pnGauge;
	
	private JPanel				waitPanel;
	
	private JPanel tabsPanel;
	private JPanel configCubePanel;
	
	private JButton aplicarButton;
	
	/**
	 * Its selected item drives checkConfigIntegrity, saving, deleting and the visionName sent by
	 * aplicar. Its model is replaced whenever the list of views changes.
	 */
	private JComboBox savedConfigs = new JComboBox();
	/**
	 * Offers the DateGrouping types. A change is applied to the single selected dimension field
	 * through groupByDate.
	 */
	private final JComboBox groupingOptions = new JComboBox();
	/**
	 * Array behind the savedConfigs model. removeCubeVision rebuilds the model from it after
	 * dropping a name, so it must always mirror the combo contents.
	 */
	private String[] savedConfigsOptions = new String[0];
	/**
	 * Enabled by every list edit and by a grouping change. Disabled again after a valid save or
	 * whenever the combo selection changes.
	 */
	private JButton saveButton = new JButton("Salvar sele\u00e7\u00e3o");
	
	/**
	 * Every field fetched by fetchFieldsMetadata. resetLists puts each of them back into the
	 * available list.
	 */
	private List<FieldMetaData> originalFieldMetadata;
	/**
	 * Maps a view name to its fields. It is loaded from the server and updated locally on save and
	 * remove. The last used view may be stored under its name with "_true" appended, which is why
	 * getSelectedFieldsMetadata retries with that suffix.
	 */
	private Map<String, List<FieldMetaData>> savedFieldsMetadata;
	/**
	 * One list reused by getSelectedFieldsMetadata, which clears it before refilling it, so a
	 * returned list is only valid until the next call.
	 */
	private List<FieldMetaData> selectedFieldsMetadata;
	/**
	 * sqlName of each fetched field. checkConfigIntegrity uses it to detect saved views that refer
	 * to fields that are no longer available.
	 */
	private List<String> fieldNames = new ArrayList<String>();
	
	/**
	 * The available fields, and the dimension and value fields below it. Fields move between these
	 * lists through addSelectedToList.
	 */
	private final JList fieldList = new JList();
	private final JList dimensionFieldList = new JList();
	private final JList valueFieldList = new JList();
	
	private final JScrollPane fieldListPane = new JScrollPane(fieldList);
	private final JScrollPane valueListPane = new JScrollPane(valueFieldList);
	private final JScrollPane dimensionListPane = new JScrollPane(dimensionFieldList);
	
	/**
	 * Lets unselectOthers clear the other lists, so that a click leaves a selection in only one of
	 * the three lists.
	 */
	private List<JList> listsList = new ArrayList<JList>();
	
	/**
	 * Shown by checkConfigIntegrity when a saved view names a field missing from fieldNames.
	 */
	private JLabel invalidVisionLabel = new JLabel();
	
	/**
	 * Takes the place of dateGroupingControlPanel while that panel is hidden.
	 * toggleDateGroupingVisibility always shows exactly one of the two.
	 */
	private JPanel fillerPanel = new JPanel();
	private JPanel dateGroupingControlPanel;

	private JTabbedPane tabsMainNavigation;

	/**
	 * Name of the view that the server flagged as last used, with the suffix removed.
	 * showTabsNavigation preselects it in the combo.
	 */
	private String lastViewedString;

	/**
	 * Only sets the look of the lists. Their models are installed later by fetchFieldsMetadata. A
	 * fixed cell height lets JList skip measuring each rendered cell.
	 */
	public ViewerCubeBaseApplet() {
		invalidVisionLabel.setText("Alguns campos dessa sele\u00e7\u00e3o n\u00e3o est\u00e3o disponíveis para visualiza\u00e7\u00e3o");
		invalidVisionLabel.setVisible(false);
		EmptyBorder listBorder = new EmptyBorder(0, 5, 5, 5);
		fieldList.setBorder(listBorder);
		valueFieldList.setBorder(listBorder);
		dimensionFieldList.setBorder(listBorder);
		
		fieldList.setFixedCellHeight(20);
		valueFieldList.setFixedCellHeight(20);
		dimensionFieldList.setFixedCellHeight(20);
		
		listsList.add(fieldList);
		listsList.add(valueFieldList);
		listsList.add(dimensionFieldList);
		
		// Nothing has been edited yet, so there is nothing to save.
		saveButton.setEnabled(false);
	}

	@Override
	public void saveConfig() {
		try {
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.newDocument();
			Element config = doc.createElement("config");

			Element userViews = cubePanel.getUserViewConfig();
			
			Perspective perspective = cubePanel.getSelectedPerspective();
			// The selected perspective is stored only when it is the default one; otherwise
			// getDefaultPerspective supplies the defaultView element.
			if(perspective==null || !perspective.isDefault()){
				perspective = getDefaultPerspective();				
			}
			
			if(perspective instanceof UserPerspective){
				Element defPerspectiveElem = ((UserPerspective) perspective).getConfigElement("defaultView");	
				if( defPerspectiveElem != null) {
					// adoptNode moves the element out of its owning document into doc. Without
					// this, appendChild would reject a node from another document.
					doc.adoptNode(defPerspectiveElem);
					config.appendChild(defPerspectiveElem);				
				}	
			}
			doc.adoptNode(userViews);
			config.appendChild(userViews);
			
			// Each column is written as a child element. On the next start, standalone mode
			// rebuilds columns from every element named calculatedColumn in the user config.
			Collection<CalculatedColumnContext> columns = dataProvider.getCalculatedColumns();
			if (columns != null) {
				Element calculatedColumns = doc.createElement("calculatedColumns");
				for (CalculatedColumnContext col : columns) {
					calculatedColumns.appendChild(col.buildElement(doc));
				}
				config.appendChild(calculatedColumns);
			}

			if (metadataProvider != null) {
				metadataProvider.saveUserConfig(config);
			}
		} catch (Throwable e) {
			showErrorPanel(e);
		}
	}
	
	/**
	 * Hook used both when saving the configuration and when creating each new CubePanel.
	 */
	protected Perspective getDefaultPerspective(){
		return defaultPerspective;
	}

	@Override
	public void start() {
		try {	
			getSavedCubeVisions();
			String loc = getParameter("LOCALE");
			I18nUtils.loadBundle(loc, CubeBaseApplet.class, this);
			title = I18nUtils.getString("titleCubo");
			infoText = I18nUtils.getString("messageApliqueFiltroCubo");
			
			CubePanel.refreshLocalizedStrings();

			final URL codeBaseUrl = getCodeBase();

			// A provider built by metadataProvider takes precedence. Otherwise a TableDataProvider
			// is used, pointing at /mge/cubo.mge on the same protocol, host and port as the applet
			// code base.
			if (metadataProvider != null) {
				dataProvider = metadataProvider.buildTableDataProvider();
			}

			if (dataProvider == null) {
				URL url = new URL(codeBaseUrl.getProtocol(), codeBaseUrl.getHost(), codeBaseUrl.getPort(), "/mge/cubo.mge");
				dataProvider = new TableDataProvider(url);
			}

			if (metadataProvider != null) {
				dataProvider.setQueryMetadataInterceptor(metadataProvider.getQueryMetadataInterceptor());
			}
			
			// Inside the anonymous observer, this would refer to the observer itself, so the
			// applet is captured here to be passed to setConfigSaver.
			final AbstractCubeBaseApplet thisRef = this;

			dataProvider.addObserver(new TableDataObserver() {

				public void afterLoadData() throws Exception {
				}

				public void errorExecuteQuery(Exception param) {
					showErrorPanel(param);
				}

				public void errorLoadData(Exception param) {
					showErrorPanel(param);
				}

				// Delegates with a null groupDateType, so date grouping then comes only from
				// metadataProvider, if there is one.
				public void loadDataFinish(TableModel tableModel, CalculatedTableModel calculatedTableModel)
						throws Exception {
					loadDataFinish(tableModel, calculatedTableModel, null);
				}

				public void loadDataFinish(final TableModel tableModel, final CalculatedTableModel calculatedTableModel,
						String groupDateType) throws Exception {
					// The old panel's state is captured and the panel is dropped, so a fresh
					// CubePanel is always built. The captured state is reapplied in loadTableData,
					// and it is null on the first load.
					CubePanel.CubeState currentState = null;

					if (cubePanel != null) {
						currentState = cubePanel.getCurrentState();
						cardPanel.remove(cubePanel);
						cubePanel = null;
					}

					if (cubePanel == null) {
						cubePanel = new CubePanel(getDefaultPerspective(), perspectives, dataProvider, false);
						cubePanel.setTableChangeAction(new Runnable() {
							public void run() {
								tableChanged();
							}
						});

						// A grouping from metadataProvider wins, with the optimize flag true when
						// an optimize type is present. Otherwise only the first character of
						// groupDateType is passed, so "ABC" becomes 'A'.
						if (metadataProvider != null) {
							cubePanel.setDateGroupType(metadataProvider.getDateGroupingType(), (metadataProvider
									.getDateGroupingTypeOptimize() != null));
						} else if (groupDateType != null) {
							cubePanel.setDateGroupType(groupDateType.charAt(0), false);
						}

						// Only in standalone mode: the refresh button re-runs
						// refreshByQueryProvider unless metadata is remote, several perspectives
						// are allowed, the applet is the config saver, and stored userViews are
						// restored.
						if (isStandAlone()) {
							if (!metadataProvider.useRemoteMetadata()) {
								cubePanel.setRefreshBtnClickListener(new ActionListener() {
									
									@Override
									public void actionPerformed(ActionEvent e) {
										refreshByQueryProvider();
									}
								});
							}
							
							cubePanel.setSuportMultPerspective(true);
							cubePanel.setConfigSaver(thisRef);

							Element userConfig = null;
							if (metadataProvider != null) {
								userConfig = metadataProvider.getUserConfig();
							}

							if (userConfig != null) {
								cubePanel.setUserViewConfig(AppletUtil.getElement(userConfig, "userViews"));
							}
						}

						cubePanel.setCodeBaseUrl(codeBaseUrl);
						cubePanel.buildContent();
						cubePanel.setName("cubePanel");
						cardPanel.add(cubePanel, cubePanel.getName());
					}

					// When the row limit is reached, the warning is formatted with that limit and
					// posted to the event queue, so the dialog does not block this callback before
					// the table is loaded.
					if (dataProvider.isMaxRowsMatch()) {
						final String msg = String.format(I18nUtils.getString("messageRetornoExcessoLinhas"), dataProvider.getMaxRowsLimit());
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(configCubePanel, msg, I18nUtils.getString("messageResultadoMaiorMaximo"), JOptionPane.WARNING_MESSAGE);
							}
						});
					}

					cubePanel.loadTableData(currentState, tableModel, calculatedTableModel);

					showCardPanel(cubePanel);

					cubePanel.repaint();
					cardPanel.repaint();
				}

				// Every load first switches to the wait card. loadDataFinish or an error callback
				// then replaces it.
				public void loadDataInit() {
					showCardPanel(waitPanel);
					pnGauge.setVisible(true);
				}
			});

			// Each card is registered under its component name. The tabs and cube cards are added
			// to the same cardPanel later.
			container.setLayout(new BorderLayout());
			AppletUIUtils.setLookAndFeel();
			SwingUtilities.updateComponentTreeUI(this);
			cardLayout = new CardLayout();
			cardPanel = new JPanel(cardLayout);
			createInfoPanel();
			createWaitPanel();
			createErrorPanel();

			cardPanel.add(infoPanel, infoPanel.getName());
			cardPanel.add(waitPanel, waitPanel.getName());
			cardPanel.add(errorPanel, errorPanel.getName());
			container.add(cardPanel, BorderLayout.CENTER);

			// Deferred to the event queue so that the white colour pass runs after the components
			// above have been added.
			EventQueue.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					AppletUtil.setColorComponentsInContainer(getContentPane(), Color.WHITE);
				}
			});
			
			// Calculated columns are registered before the first load so they take part in it.
			// Remote metadata then loads directly with a null element; otherwise
			// refreshByQueryProvider asks for parameters first.
			if (isStandAlone()) {
				Element userConfig = metadataProvider != null ? metadataProvider.getUserConfig() : null;
				if (userConfig != null) {
					NodeList list = userConfig.getElementsByTagName("calculatedColumn");
					for (int i = 0; i < list.getLength(); i++) {
						Node calcFieldNode = list.item(i);
						if (calcFieldNode instanceof Element) {
							dataProvider.addCalculatedColumn(CalculatedColumnContext.buildFromXML((Element) calcFieldNode));
						}
					}
				}
				if (metadataProvider != null) {
					if (metadataProvider.useRemoteMetadata()) {
						dataProvider.loadData((Element) null);
					} else {
						refreshByQueryProvider();
					}
				}
			}
			fieldList.setBackground(Color.WHITE);
			fieldListPane.setBackground(Color.WHITE);
			valueListPane.setBackground(Color.WHITE);
			dimensionListPane.setBackground(Color.WHITE);
			cardPanel.setBackground(Color.WHITE);
			errorPanel.setBackground(Color.WHITE);
			infoPanel.setBackground(Color.WHITE);
			paramsContainer.setBackground(Color.WHITE);
			pnGauge.setBackground(Color.WHITE);
			waitPanel.setBackground(Color.WHITE);
			tabsPanel.setBackground(Color.WHITE);
			configCubePanel.setBackground(Color.WHITE);
			fillerPanel.setBackground(Color.WHITE);
			dateGroupingControlPanel.setBackground(Color.WHITE);

		} catch (Exception e) {
			// A failure anywhere in start is printed and shown in a dialog built from
			// messageErroIniciarCubo and the exception message.
			e.printStackTrace();
			JOptionPane.showMessageDialog(configCubePanel, String.format(I18nUtils.getString("messageErroIniciarCubo"), e.getMessage()), "Applet", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Asks the server for getViewsData, a map from view name to field maps, and turns it into
	 * savedFieldsMetadata and a new combo model. If the request fails or returns null, both the
	 * map and the combo keep their previous contents. Called by start and again after each save.
	 */
	private void getSavedCubeVisions() {
		Map aditionalParams = new HashMap();
		try {
			aditionalParams.put("configKey", CONFIG_KEY);
			String codRel = metadataProvider.getParameter("codRel");
			if(codRel!=null){
				aditionalParams.put("COD_REL", codRel);
			}
			Map<String, List<Map<String,String>>> savedVisionsData = null;
			try {
				savedVisionsData = (Map<String, List<Map<String, String>>>) metadataProvider.requestServlet("getViewsData", aditionalParams);
			} catch(Exception e) {
				e.printStackTrace();
			}
			List<String> viewsList = new ArrayList<String>();
			// VIEW_PADRAO is added before any server view, so the combo always contains it even
			// when no views are saved.
			viewsList.add(VIEW_PADRAO);
			
			if(savedVisionsData!=null) {
				Map<String, List<FieldMetaData>> metadataMap = new HashMap<String, List<FieldMetaData>>();
				for(Map.Entry<String, List<Map<String, String>>> entry: savedVisionsData.entrySet()) {
					String viewName = entry.getKey();
					List<Map<String, String>> fieldList = entry.getValue();
					
					List<FieldMetaData> metatadaList = new ArrayList<FieldMetaData>();
					for(Map<String, String> field: fieldList) {
						FieldMetaData data = new FieldMetaData(field);
						metatadaList.add(data);
					}
					
					metadataMap.put(viewName, metatadaList);
				}
				
				// The whole map is replaced, so views deleted elsewhere disappear on the next
				// reload.
				savedFieldsMetadata = metadataMap;
				for(Map.Entry<String, List<Map<String, String>>> map: savedVisionsData.entrySet()) {
					viewsList.add(map.getKey());
				}
				
				// the last used view comes with the "_true" suffix
				ListIterator iterator = viewsList.listIterator();
				while(iterator.hasNext()) {
					String viewName = (String)iterator.next();
					if(viewName.endsWith("_true")) {
						iterator.remove();
						String novo = viewName.substring(0, viewName.indexOf("_true"));
						iterator.add(novo);	
						lastViewedString = novo;
					}
				}
				
				// copyOf with String[].class turns the Object[] from toArray into the String[]
				// that the combo model takes.
				savedConfigsOptions = Arrays.copyOf(viewsList.toArray(), viewsList.toArray().length, String[].class);
				savedConfigs.setModel(new SortedComboBoxModel(savedConfigsOptions));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void refreshByQueryProvider() {
		if (metadataProvider != null) {
			try {
				Collection<Element> params = metadataProvider.getParams();
				showParametersPanel(params);
			} catch (Exception e) {
				showErrorPanel(e);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private void showParametersPanel(Collection<Element> params) throws Exception {
	}


	/**
	 * Builds the tabs card. buildCubeConfigPanel must run first because it installs the list
	 * models that checkConfigIntegrity casts. The last used view is preselected before the combo
	 * listeners are attached, and checkConfigIntegrity(null) then loads it into the lists.
	 */
	private void showTabsNavigation() {
		tabsPanel = new JPanel(new BorderLayout());
		tabsPanel.setName("tabsPanel");
		configCubePanel = buildCubeConfigPanel();
		
		tabsMainNavigation = new JTabbedPane();			
		tabsMainNavigation.setBorder(new EmptyBorder(5, 5, 0, 0));
		tabsMainNavigation.setName("mainNav");
		
		tabsMainNavigation.addTab("Parâmetros", paramsContainer);
		tabsMainNavigation.addTab("Sele\u00e7\u00e3o de campos", configCubePanel);
		
		JButton execButton = new JButton("Executar");
		
		Icon playIcon = createImageIcon("rsz_play_icon.png");
		execButton.setIcon(playIcon);
		execButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		execButton.setToolTipText("Abre a sele\u00e7\u00e3o selecionada");
		execButton.setBackground(Color.GREEN);
		
		execButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Switches to the first tab, then calls every aplicarButton listener with this
				// same event, which gives the same result as clicking that button.
				if(tabsMainNavigation.getSelectedIndex() != 0) {
					tabsMainNavigation.setSelectedIndex(0);
				}
				for (ActionListener listener : aplicarButton.getActionListeners()) {
					listener.actionPerformed(e);
				}
					
			}
		});
		
		Icon saveIcon = createImageIcon("rsz_save_icon.png");
		saveButton.setIcon(saveIcon);
		saveButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		saveButton.setToolTipText("Salva a sele\u00e7\u00e3o atual");
		saveButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passes no follow-up action, so nothing runs after the save.
				saveButtonAction(null);
				
			}
		});
		
		final JButton excluirButton = new JButton("Excluir");
		excluirButton.setToolTipText("Exclui a sele\u00e7\u00e3o selecionada");
		Icon minusIcon = createImageIcon("rsz_minus_icon.png");
		excluirButton.setIcon(minusIcon);
		excluirButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		excluirButton.setEnabled(false);
		excluirButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// After deletion the combo has a new model and selection, so the lists are rebuilt
				// from that selection and the remove button state is recomputed.
				removeCubeVision();
				checkConfigIntegrity(null);
				disableRemoveButton(excluirButton);
			}	
		});
		
		JPanel buttonsPane = new JPanel();
		buttonsPane.setBackground(Color.WHITE);
		buttonsPane.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonsPane.setBorder(new EmptyBorder(0,5,5,0));
		
		if(StringUtils.getEmptyAsNull(lastViewedString) != null) {
			savedConfigs.setSelectedItem(lastViewedString);
		}
		
		disableRemoveButton(excluirButton);
		checkConfigIntegrity(null);
		// A fixed prototype gives the combo a width that does not depend on the view names.
		savedConfigs.setPrototypeDisplayValue("Placeholder             here");
		// Reloads the lists for the chosen view on each selection.
		savedConfigs.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				checkConfigIntegrity(null);
				disableRemoveButton(excluirButton);
			}
		});
		// Any selection change means the lists will match a saved view again, so save is disabled
		// and the grouping controls are hidden.
		savedConfigs.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				saveButton.setEnabled(false);
				disableRemoveButton(excluirButton);
				toggleDateGroupingVisibility(false);
			}	
		});	
		
		buttonsPane.add(savedConfigs);
		buttonsPane.add(Box.createHorizontalStrut(5));
		buttonsPane.add(saveButton);
		buttonsPane.add(Box.createHorizontalStrut(5));
		buttonsPane.add(excluirButton);
		buttonsPane.add(Box.createHorizontalStrut(5));
		buttonsPane.add(execButton);	
		buttonsPane.add(Box.createHorizontalStrut(5));
		buttonsPane.add(invalidVisionLabel);
		
		
		tabsPanel.add(buttonsPane, BorderLayout.NORTH);
		tabsPanel.add(tabsMainNavigation, BorderLayout.CENTER);
		
		cardPanel.add(tabsPanel, tabsPanel.getName());
	}

	/**
	 * The left side comes first because buildLeftPanel calls fetchFieldsMetadata, which installs
	 * the list models.
	 */
	private JPanel buildCubeConfigPanel() {
		JPanel basePanel = new JPanel();
		basePanel.setBackground(Color.WHITE);
		basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.X_AXIS));

		basePanel.add(buildLeftPanel());
		basePanel.add(buildRigthPanel());	
		
		return basePanel;
	}
	
	/**
	 * Despite its name, it both disables and enables. Disabled when the combo has a single entry
	 * or when VIEW_PADRAO is selected, enabled otherwise.
	 */
	private void disableRemoveButton(JButton excluirButton) {
		if(savedConfigs.getModel().getSize() == 1) {
			excluirButton.setEnabled(false);
		} else if(VIEW_PADRAO.equals(savedConfigs.getSelectedItem())) {
			excluirButton.setEnabled(false);
		} else {
			excluirButton.setEnabled(true);
		}
	}
	
	/**
	 * For the default view, prompts for a new name; any other view is overwritten under its
	 * current name. A cancelled or empty name leaves save enabled so the user can retry. The
	 * action runs after any valid selection, whether or not anything was saved.
	 */
	private void saveButtonAction(Runnable action) {
		String viewName = null;
		if(isValidSelection()) {
			if(isViewPadrao()) {
				viewName = promptViewName();
			} else {
				viewName = (String)savedConfigs.getSelectedItem();
			}
			if(StringUtils.getEmptyAsNull(viewName) != null) {
				if(saveCubeVision(viewName)) {
					saveButton.setEnabled(false);
				}else {		
					saveButton.setEnabled(true);
				}
			} else {	
				saveButton.setEnabled(true);
			}
			if(action != null) {
				action.run();
			}
		}
	}	
		
	
	/**
	 * A null or empty name falls back to the combo selection. The lists are first reset to all
	 * fields. For a named view, each saved field moves into dimensions or values. Example: a view
	 * with 3 fields, one of them missing from fieldNames, moves 2 fields and shows
	 * invalidVisionLabel.
	 */
	private void checkConfigIntegrity(String viewName) {
		if(StringUtils.getEmptyAsNull(viewName) == null) {
			viewName = (String)savedConfigs.getSelectedItem();
		}
		boolean validConfig = true;
		resetLists();
		if(!viewName.equals(VIEW_PADRAO)) {
			savedConfigs.setSelectedItem(viewName);
			List<FieldMetaData> visionFields = getSelectedFieldsMetadata(viewName);
			SortedListModel listModel = (SortedListModel) fieldList.getModel();
			SortedListModel valueListModel = (SortedListModel) valueFieldList.getModel();
			SortedListModel dimentionListModel = (SortedListModel) dimensionFieldList.getModel();
			for(FieldMetaData data: visionFields) {
				String fieldName = data.getSqlName();
				if(!fieldNames.contains(fieldName)) {
					validConfig = false;
					continue;
				}
				// Any cubeType other than "dimension" goes to the value list.
				if("dimension".equals(data.getCubeType())) {
					if(!dimentionListModel.contains(data)) {
						dimentionListModel.addElement(data);
					}
				} else {
					if(!valueListModel.contains(data)) {
						valueListModel.addElement(data);
					}
				}
				// The saved object is built from the server's maps, so it leaves the available
				// list only if the model treats it as the same element as the fetched field.
				listModel.removeElement(data);
			}
			invalidVisionLabel.setVisible(!validConfig);
		} else {
			invalidVisionLabel.setVisible(false);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void resetLists() {
		SortedListModel listModel = (SortedListModel) fieldList.getModel();
		SortedListModel valueListModel = (SortedListModel) valueFieldList.getModel();
		SortedListModel dimentionListModel = (SortedListModel) dimensionFieldList.getModel();
		listModel.clear();
		valueListModel.clear();
		dimentionListModel.clear();
		for(FieldMetaData metadata: originalFieldMetadata) {
			metadata.setDateGrouping(null);
			listModel.addElement(metadata);
		}
	}
	
	/**
	 * Asks for confirmation and ignores the default view. On confirmation the local map, array and
	 * combo change first and the server call follows, so a failed request is only printed.
	 */
	private void removeCubeVision() {
		String viewToRemove = (String) savedConfigs.getSelectedItem();
		int excluir = JOptionPane.showConfirmDialog(configCubePanel, new StringBuilder("Deseja realmente excluir a sele\u00e7\u00e3o [").append(viewToRemove).append("] ?").toString(), "Confirma\u00e7\u00e3o", JOptionPane.YES_NO_OPTION);
		// The local map and combo are updated before the server call,
		// and a failed request is only printed.
		if(excluir == JOptionPane.YES_OPTION && !VIEW_PADRAO.equals(viewToRemove)) {
			savedFieldsMetadata.remove(viewToRemove);
			savedConfigsOptions = removeStringFromArray(savedConfigsOptions, viewToRemove);
			savedConfigs.setModel(new SortedComboBoxModel(savedConfigsOptions));
			Map aditionalParams = new HashMap();
			aditionalParams.put("configKey", CONFIG_KEY);
			aditionalParams.put("visionName", viewToRemove);
			String codRel = metadataProvider.getParameter("codRel");
			if(codRel!=null){
				aditionalParams.put("COD_REL", codRel);
			}
			try {
				metadataProvider.requestServlet("removeCubeVision", aditionalParams);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}	
	}

	/**
	 * With no name, reads the current lists and stamps each field's cubeType. If both lists are
	 * empty, it returns originalFieldMetadata itself. With a name, it copies the saved list stored
	 * under that name or under name plus "_true". An empty or absent map yields an empty list.
	 */
	private List<FieldMetaData> getSelectedFieldsMetadata(String visionName) {
		SortedListModel dimFieldsModel = (SortedListModel) dimensionFieldList.getModel();
		SortedListModel valueFieldsModel = (SortedListModel) valueFieldList.getModel();
		if(selectedFieldsMetadata == null) {
			selectedFieldsMetadata = new ArrayList<FieldMetaData>();
		} else {
			selectedFieldsMetadata.clear();
		}
		if(StringUtils.getEmptyAsNull(visionName) == null) {
			if(dimFieldsModel.isEmpty() && valueFieldsModel.isEmpty()) {
				selectedFieldsMetadata = originalFieldMetadata;
			} else {
				if(savedFieldsMetadata == null) {
					savedFieldsMetadata = new HashMap<String, List<FieldMetaData>>();
				}	
				if(!dimFieldsModel.isEmpty()) {
					FieldMetaData[] dimFieldsArray = Arrays.copyOf(dimFieldsModel.toArray(), dimFieldsModel.toArray().length, FieldMetaData[].class);
					for(FieldMetaData metadata: dimFieldsArray) {
						metadata.setCubeType("dimension");
						selectedFieldsMetadata.add(metadata);
					}
				}
				if(!valueFieldsModel.isEmpty()) {
					FieldMetaData[] valueFieldsArray = Arrays.copyOf(valueFieldsModel.toArray(), valueFieldsModel.toArray().length, FieldMetaData[].class);
					for(FieldMetaData metadata: valueFieldsArray) {
						metadata.setCubeType("value");
						selectedFieldsMetadata.add(metadata);
					}
				}
			}
		} else {
			if(savedFieldsMetadata != null && !savedFieldsMetadata.isEmpty()) {
				List<FieldMetaData> metadata = null;
				if(savedFieldsMetadata.containsKey(visionName)) {
					metadata = savedFieldsMetadata.get(visionName);
				} else {
					metadata = savedFieldsMetadata.get(visionName + "_true");
				}
				for(FieldMetaData data: metadata) {
					selectedFieldsMetadata.add(data);
				}
			} else {
				savedFieldsMetadata = new HashMap<String, List<FieldMetaData>>();
			}
		}
		return selectedFieldsMetadata;
	}

	/**
	 * Builds config (chave, tipo) > view (order 0, name) > one field element per selected field,
	 * stores the list locally, and sends the marshalled XML as CONFIG. It then reloads the views
	 * and reapplies this one to the lists. Returns true for any valid selection, even when the
	 * request fails.
	 */
	private boolean saveCubeVision(String visionName) {
		boolean isValid = false;
		if(isValidSelection()) {
			isValid = true;
			Document doc = null;
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Element config = doc.createElement("config");
			config.setAttribute("chave", CONFIG_KEY);
			config.setAttribute("tipo", CONFIG_TYPE);
			
			Element view = doc.createElement("view");
			view.setAttribute("order", "0");
			view.setAttribute("name", visionName);	
			
			List<FieldMetaData> savedFieldsList = compileFieldsToSave(doc, view);
			if(savedFieldsMetadata == null) {
				savedFieldsMetadata = new HashMap<String, List<FieldMetaData>>();
			}
			savedFieldsMetadata.put(visionName, savedFieldsList);
			
			config.appendChild(view);
			doc.appendChild(config);
			
			Map aditionalParams = new HashMap();
			try {		
				aditionalParams.put("CONFIG", W3CElementUtils.marshal(doc.getDocumentElement()));
				aditionalParams.put("configKey", CONFIG_KEY);
				String codRel = metadataProvider.getParameter("codRel");
				if(codRel!=null){
					aditionalParams.put("COD_REL", codRel);
				}
				metadataProvider.requestServlet("saveCubeVision", aditionalParams);
				getSavedCubeVisions();
				checkConfigIntegrity(visionName);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return isValid;
	}

	/**
	 * Saving needs at least one dimension and at least one value. Otherwise a message explains
	 * this and false is returned.
	 */
	private boolean isValidSelection() {
		boolean valid = true;
		if(((SortedListModel)dimensionFieldList.getModel()).isEmpty() || ((SortedListModel)valueFieldList.getModel()).isEmpty()) {
			JOptionPane.showMessageDialog(configCubePanel, "Não é possível salvar seleção sem nenhum campo de dimensão ou de valor", "Mensagem", JOptionPane.INFORMATION_MESSAGE);
			valid = false;
		}
		return valid;
	}

	/**
	 * Returns null when the dialog is cancelled; saveButtonAction treats that like an empty name.
	 */
	private String promptViewName() {
		return JOptionPane.showInputDialog(configCubePanel, "Qua o nome da sele\u00e7\u00e3o?", "Salvar sele\u00e7\u00e3o", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Dimensions are written before values. Each field is stamped with its cubeType so that
	 * checkConfigIntegrity can put it back in the right list. The attributes are the entries of
	 * FieldMetaData.getMap.
	 */
	private List<FieldMetaData> compileFieldsToSave(Document doc, Element view) {
		List<FieldMetaData> savedFieldsList = new ArrayList<FieldMetaData>();
		SortedListModel dimModel = (SortedListModel) dimensionFieldList.getModel();
		SortedListModel valueModel = (SortedListModel) valueFieldList.getModel();
		for (Object obj : dimModel.toArray()) {
			FieldMetaData metadata = (FieldMetaData)obj;
			metadata.setCubeType("dimension");
			savedFieldsList.add(metadata);
			Element field = doc.createElement("field");
			for (Map.Entry<String, String> entry : FieldMetaData.getMap(metadata).entrySet()) {
				field.setAttribute(entry.getKey(), entry.getValue());
			}
			view.appendChild(field);
		}
		for(Object obj: valueModel.toArray()) {
			FieldMetaData metadata = (FieldMetaData)obj;
			metadata.setCubeType("value");
			savedFieldsList.add(metadata);
			Element field = doc.createElement("field");
			for (Map.Entry<String, String> entry : FieldMetaData.getMap(metadata).entrySet()) {
				field.setAttribute(entry.getKey(), entry.getValue());
			}
			view.appendChild(field);
		}
		return savedFieldsList;
	}

	@Override
	protected void aplicar(final Element cubeElem) {
		try {
			textAreaErro.setText("");

			pnGauge.setVisible(true);
			showCardPanel(waitPanel);

			loadMetadata(cubeElem);

			dataProvider.setFieldProperties(propertiesByFieldName);

			Set<Map<String, String>> fieldMetadataSet = prepareFieldsToSend();

			Map<String, Object> aditionalParams = new HashMap<String, Object>();
			if(fieldMetadataSet!=null){
				aditionalParams.put("fieldMetaData", fieldMetadataSet);
			}
			
			aditionalParams.put("visionName", (String)savedConfigs.getSelectedItem());
			aditionalParams.put("configKey", new StringBuilder(CONFIG_KEY).append("_").append(metadataProvider.getParameter("codRel")).toString());
			
			metadataProvider.requestServlet("setLastUsed", aditionalParams);

			dataProvider.loadData(cubeElem, aditionalParams);
		} catch (Throwable e) {
			showErrorPanel(e);
		}
	}

	/**
	 * Returns null when both lists are empty, so aplicar sends no fieldMetaData. Because the
	 * result is a HashSet, two fields that produce equal maps are sent once.
	 */
	private Set<Map<String, String>> prepareFieldsToSend() {
		Set<Map<String, String>> fieldMetadataSet = new HashSet<Map<String,String>>();
		SortedListModel dimModel = (SortedListModel) dimensionFieldList.getModel();
		SortedListModel valueModel = (SortedListModel) valueFieldList.getModel();
		if(!dimModel.isEmpty() || !valueModel.isEmpty()) {
			for(Object obj: dimModel.toArray()) {
				FieldMetaData data = (FieldMetaData)obj;
				data.setCubeType("dimension");
				fieldMetadataSet.add(FieldMetaData.getMap(data));
			}
			
			for(Object obj: valueModel.toArray()) {
				FieldMetaData data = (FieldMetaData)obj;
				data.setCubeType("value");
				fieldMetadataSet.add(FieldMetaData.getMap(data));
			}
		} else {
			fieldMetadataSet = null;
		}	
		
		return fieldMetadataSet;
	}
	
	/**
	 * Collator PRIMARY strength ignores case and accents, so "padrao" matches VIEW_PADRAO_COMPARE.
	 * equalsIgnoreCase covers exact matches that differ only in case.
	 */
	private boolean isSameVisionName(String newVisionName, String oldVisionName) {
		Collator collator = Collator.getInstance(Locale.US);
		collator.setStrength(Collator.PRIMARY);
		if(oldVisionName.equalsIgnoreCase(newVisionName) || collator.compare(oldVisionName, newVisionName) == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The brackets are not ignored, so a name matches only the bracketed form or the plain form,
	 * in either case and with or without accents.
	 */
	private boolean isViewPadrao() {
		String visionName = ((String) savedConfigs.getSelectedItem());
		if(isSameVisionName(visionName, VIEW_PADRAO) || isSameVisionName(visionName, VIEW_PADRAO_COMPARE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * List.remove(Object) drops only the first equal entry. A name that is absent leaves an
	 * unchanged copy.
	 */
	private String[] removeStringFromArray(String[] stringArray, String stringToRemove) {
		List<String> arrayAsList = new ArrayList<String>(Arrays.asList(stringArray));
		arrayAsList.remove(stringToRemove);
		return Arrays.copyOf(arrayAsList.toArray(), arrayAsList.toArray().length, String[].class);
	}
	
	/**
	 * Shows the grouping controls or the filler, never both, so the row keeps its size.
	 */
	private void toggleDateGroupingVisibility(boolean visible) {
		dateGroupingControlPanel.setVisible(visible);
		fillerPanel.setVisible(!visible);
	}
	
	/**
	 * ItemListener receives a deselect event and a select event for every change, so groupByDate
	 * runs twice. The second call is a no-op because the field already has the new type.
	 */
	private JPanel buildTopRigthControlsPanel() {
		JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		controlPanel.setBackground(Color.WHITE);
		controlPanel.setBorder(new EmptyBorder(0,0,5,0));
		
		groupingOptions.setPrototypeDisplayValue("                          ");
		groupingOptions.setModel(new SortedComboBoxModel(DateGrouping.toArray()));
		groupingOptions.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				groupByDate();
			}
		});
		
		JLabel labelAgrupar = new JLabel("Agrupado por: ");
		controlPanel.add(labelAgrupar);
		controlPanel.add(groupingOptions);
		controlPanel.add(Box.createHorizontalStrut(10));
		
		return controlPanel;
	}
	
	@SuppressWarnings("unchecked")
	private void groupByDate() {
		DateGrouping groupingType = DateGrouping.getDateGroupingByType((String)groupingOptions.getSelectedItem());
		

		SortedListModel listModel = (SortedListModel) dimensionFieldList.getModel();
		FieldMetaData fieldToGroup = (FieldMetaData) dimensionFieldList.getSelectedValue();
		if(!groupingType.getType().equals(fieldToGroup.getDateGrouping().getType())) {
			listModel.removeElement(fieldToGroup);
			fieldToGroup.setDateGrouping(groupingType);
			listModel.addElement(fieldToGroup);
			saveButton.setEnabled(true);
		}
		
	}
	
	/**
	 * A single click clears the selection in the other lists. A double click moves a dimension or
	 * value field back to the available list. For dimensions the grouping becomes
	 * DateGrouping.NONE, whereas the remove button sets it to null.
	 */
	private void prepareListEvents() {
		dimensionFieldList.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent evt) {
				JList list = (JList) evt.getSource();
				if (evt.getClickCount() == 1) {
					unselectOthers(list);
				} else if (evt.getClickCount() == 2) {
					FieldMetaData value = (FieldMetaData) dimensionFieldList.getSelectedValue();
					value.setDateGrouping(DateGrouping.NONE);	
					addSelectedToList(value, dimensionFieldList, fieldList);
					saveButton.setEnabled(true);
				}
			}
		});

		valueFieldList.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent evt) {
				JList list = (JList) evt.getSource();
				if (evt.getClickCount() == 1) {
					unselectOthers(list);
					toggleDateGroupingVisibility(false);
				} else if (evt.getClickCount() == 2) {
					FieldMetaData value = (FieldMetaData) valueFieldList.getSelectedValue();
					addSelectedToList(value, valueFieldList, fieldList);
					saveButton.setEnabled(true);
				}
			}
		});

		fieldList.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent evt) {
				JList list = (JList) evt.getSource();
				if (evt.getClickCount() == 1) {
					unselectOthers(list);
					toggleDateGroupingVisibility(false);
				} 
			}
		});
		
		// When exactly one dimension row is selected, the grouping panel is shown for type "D" and
		// the combo is synced to that field's grouping, or to NONE. Any other selection hides the
		// panel.
		ListSelectionModel dimensionSelectionModel = dimensionFieldList.getSelectionModel();
		dimensionSelectionModel.addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				int minIndex = lsm.getMinSelectionIndex();
				int maxIndex = lsm.getMaxSelectionIndex();
				if(minIndex == maxIndex && minIndex >= 0) {
					prepareDateGrouping(minIndex);
					FieldMetaData selected = (FieldMetaData) dimensionFieldList.getModel().getElementAt(minIndex);
					if(selected.isDateGrouped()) {
						groupingOptions.setSelectedItem(selected.getDateGrouping().getType());
					} else {
						groupingOptions.setSelectedItem(DateGrouping.NONE.getType());
					}
				} else {
					toggleDateGroupingVisibility(false);
				}
			}
		});
	}
	
	/**
	 * Compares lists with equals and clears every list except the one that was clicked.
	 */
	protected void unselectOthers(JList list) {
		for(JList l : listsList) {
			if(!list.equals(l)) {
				l.clearSelection();
			}
		}
	}
	
	/**
	 * The bounds check skips selection indexes that are no longer inside the model.
	 */
	private void prepareDateGrouping(int index) {
		SortedListModel listModel = (SortedListModel) dimensionFieldList.getModel();
		if(index < listModel.getSize()) {
			FieldMetaData metadata = (FieldMetaData) listModel.getElementAt(index);
			String fieldType = metadata.getType();
			if("D".equals(fieldType)) {
				toggleDateGroupingVisibility(true);
			} else {
				toggleDateGroupingVisibility(false);
			}
		}
	}

	/**
	 * Parameters are ordered add-dimension, add-value, remove-dimension, remove-value, and
	 * buildRigthPanel passes them in that order. Any field can become a dimension, but addToValue
	 * accepts only numeric types.
	 */
	public void prepareControlButtons(JButton addToDimension, JButton addToValue, JButton removeDimension, JButton removeValue) {


		Icon addIcon = createImageIcon("add_icon.png");
		Icon removeIcon = createImageIcon("remove_icon.png");
		
		addToDimension.setIcon(addIcon);
		removeDimension.setIcon(removeIcon);
		addToValue.setIcon(addIcon);
		removeValue.setIcon(removeIcon);
		
		addToDimension.setToolTipText("Adiciona campo como dimens\u00e3o");
		removeDimension.setToolTipText("Remove campo de dimens\u00e3o");
		addToValue.setToolTipText("Adiciona campo como valor");
		removeValue.setToolTipText("Remove campo de valor");
		
		addToDimension.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// getSelectedValues returns a copy, so calling clearAllSelection inside the loop
				// does not cut the loop short.
				for(Object value : fieldList.getSelectedValues()) {
					addSelectedToList((FieldMetaData)value, fieldList, dimensionFieldList);
					saveButton.setEnabled(true);
					clearAllSelection();
				}
				
			}
		});
		
		removeDimension.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				for(Object value: dimensionFieldList.getSelectedValues()) {
					FieldMetaData metadata = (FieldMetaData)value;
					// A field removed from dimensions returns to the available list with no
					// grouping.
					metadata.setDateGrouping(null);
					addSelectedToList(metadata, dimensionFieldList, fieldList);
					saveButton.setEnabled(true);
					clearAllSelection();
				}
				
			}
		});
		
		removeValue.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				for(Object value : valueFieldList.getSelectedValues()) {
					FieldMetaData metadata = (FieldMetaData)value;
					metadata.setDateGrouping(null);
					addSelectedToList(metadata, valueFieldList, fieldList);
					clearAllSelection();
					saveButton.setEnabled(true);
				}
				
			}
		});
		
		addToValue.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				addToValue();
				clearAllSelection();
				saveButton.setEnabled(true);
				
			}
		});
	}
	
	protected void clearAllSelection() {
		valueFieldList.clearSelection();
		dimensionFieldList.clearSelection();
		fieldList.clearSelection();
	}

	@SuppressWarnings("unchecked")
	private void fetchFieldsMetadata() {
		List<Map<String, String>> fieldsMetadataList = null;
		originalFieldMetadata = new ArrayList<FieldMetaData>();
		SortedListModel dimensionListModel = new SortedListModel();
		SortedListModel valueListModel = new SortedListModel();
		dimensionFieldList.setModel(dimensionListModel);
		valueFieldList.setModel(valueListModel);
		try {
			fieldsMetadataList = metadataProvider.getFieldsMetadata();
		} catch(Exception e) {
			e.printStackTrace();
			fieldsMetadataList = new ArrayList<Map<String, String>>();
		}
		for(Map<String, String> map: fieldsMetadataList) {
			FieldMetaData metadata = new FieldMetaData(map);
			originalFieldMetadata.add(metadata);
			fieldNames.add(map.get("sqlName"));
		}
	
		SortedListModel fieldListModel = new SortedListModel();
		for(FieldMetaData metadata : originalFieldMetadata) {
			fieldListModel.add(metadata);
		}
	
		fieldList.setModel(fieldListModel);
	}

	/**
	 * Adiciona o(s) campo(s) selecionado(s) na lista de campos como campo de valor
	 */
	@SuppressWarnings("unchecked")
	private void addToValue() {
		
		for(Object value: fieldList.getSelectedValues()) {
			FieldMetaData metadata = (FieldMetaData) value;
			// Only the types "I", "F" and "$" are accepted. Any other field shows a message with
			// its name, and the rest of the selection is still processed.
			if(!"I".equals(metadata.getType()) && !"F".equals(metadata.getType()) && !"$".equals(metadata.getType())) {
				JOptionPane.showMessageDialog(configCubePanel, new StringBuilder("O campo [").append(metadata).append("] não é do tipo numérico e não pode ser usado como valor").toString(), "Mensagem", JOptionPane.INFORMATION_MESSAGE);
			} else {
				addSelectedToList(metadata, fieldList, valueFieldList);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addSelectedToList(FieldMetaData value, JList originList, JList listToAdd){
		
		SortedListModel listToAddModel = (SortedListModel) listToAdd.getModel();
		SortedListModel originListModel = (SortedListModel) originList.getModel();
		
		// Moves the value only when the target list lacks it. If it is already there, the origin
		// list is left unchanged.
		if(!listToAddModel.contains(value)) {
			listToAddModel.addElement(value);
			originListModel.removeElement(value);
		}
	
	}

	/**
	 * Constrói o painel esquerdo com a lista de campos disponíveis para seleção
	 */
	private JPanel buildLeftPanel() {
		
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setBackground(Color.WHITE);
		leftPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		JLabel fieldsListLabel = new JLabel("Campos disponíveis");
		
		JPanel topLeftFillerPanel = new JPanel();
		topLeftFillerPanel.setBackground(Color.WHITE);
		topLeftFillerPanel.setLayout(new BoxLayout(topLeftFillerPanel, BoxLayout.Y_AXIS));
		
		JPanel fieldsListPanel = new JPanel(new BorderLayout());
		fieldsListPanel.setBackground(Color.WHITE);
		
		fieldsListPanel.setPreferredSize(new Dimension(200, 25));
		
		// Loads the fields here, so building this panel resets originalFieldMetadata and all three
		// list models.
		fetchFieldsMetadata();
		
		fieldsListPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
		fieldsListPanel.add(fieldListPane, BorderLayout.CENTER);
		
		JPanel topLeftLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		topLeftLabelPanel.setBackground(Color.WHITE);
		topLeftLabelPanel.add(fieldsListLabel);
		topLeftFillerPanel.add(topLeftLabelPanel);
		
		leftPanel.add(topLeftFillerPanel, BorderLayout.NORTH);
		leftPanel.add(fieldsListPanel, BorderLayout.CENTER);
		
		// In the base panel's X_AXIS BoxLayout, the maximum size caps this side at 400 pixels
		// wide.
		Dimension dim = new Dimension(400, 1000);
		leftPanel.setPreferredSize(dim);
		leftPanel.setMaximumSize(dim);
		

		
		return leftPanel;
	}
	
	/**
	 * Constrói o painel direito com a lista de campos de valor e dimensão da visualização
	 */
	private JPanel buildRigthPanel() {
		JPanel rigthPanel = new JPanel();
		rigthPanel.setBackground(Color.WHITE);
		rigthPanel.setLayout(new BoxLayout(rigthPanel, BoxLayout.Y_AXIS));
		rigthPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		JPanel topPanel = new JPanel();
		topPanel.setBackground(Color.WHITE);
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

		JPanel topLeftPanel = new JPanel();
		JPanel topRigthPanel = new JPanel(new BorderLayout());

		topLeftPanel.setBackground(Color.WHITE);
		topRigthPanel.setBackground(Color.WHITE);
		
		// Hidden right after it is built, so the filler shows until a date dimension is selected.
		dateGroupingControlPanel = buildTopRigthControlsPanel();
		toggleDateGroupingVisibility(false);
		

		JPanel bottomPanel = new JPanel();
		bottomPanel.setBackground(Color.WHITE);
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		
		JPanel bottomLeftPanel = new JPanel();
		bottomLeftPanel.setBackground(Color.WHITE);
		JPanel bottomRigthPanel = new JPanel(new BorderLayout());
		bottomRigthPanel.setBackground(Color.WHITE);

		topLeftPanel.setLayout(new BoxLayout(topLeftPanel, BoxLayout.Y_AXIS));
		bottomLeftPanel.setLayout(new BoxLayout(bottomLeftPanel, BoxLayout.Y_AXIS));

		JButton addToDimension = new JButton();
		JButton removeDimension = new JButton();
		JButton addToValue = new JButton();
		JButton removeValue = new JButton();
		
		prepareControlButtons(addToDimension, addToValue, removeDimension, removeValue);
		
		// The 60-pixel rigid area lowers the buttons toward the middle of the list beside them.
		topLeftPanel.add(Box.createRigidArea(new Dimension(0, 60)));
		topLeftPanel.add(addToDimension);
		topLeftPanel.add(removeDimension);
		
		bottomLeftPanel.add(Box.createRigidArea(new Dimension(0, 60)));
		bottomLeftPanel.add(addToValue);
		bottomLeftPanel.add(removeValue);

		JLabel dimensionFieldsListLabel = new JLabel("Campos de dimensão");
		dimensionFieldsListLabel.setBorder(new EmptyBorder(0,0,5,0));
		
		JLabel valueFieldsListLabel = new JLabel("Campos de valor");
		valueFieldsListLabel.setBorder(new EmptyBorder(5, 0, 5, 0));
		
		JPanel topRigthControls = new JPanel();
		
		topRigthControls.setBackground(Color.WHITE);
		topRigthControls.setLayout(new BoxLayout(topRigthControls, BoxLayout.Y_AXIS));
		
		// Same 200x35 size as fillerPanel, so swapping the two does not move the label row.
		dateGroupingControlPanel.setPreferredSize(new Dimension(200, 35));
		
		JPanel topRightLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		topRightLabelPanel.setBackground(Color.WHITE);
		topRightLabelPanel.add(dimensionFieldsListLabel);
		topRightLabelPanel.add(fillerPanel);
		topRightLabelPanel.add(Box.createHorizontalStrut(50));
		topRightLabelPanel.add(dateGroupingControlPanel);
		fillerPanel.setLayout(new BoxLayout(fillerPanel, BoxLayout.Y_AXIS));
		fillerPanel.setBackground(Color.WHITE);
		fillerPanel.setPreferredSize(new Dimension(200, 35));
		
		topRigthControls.add(topRightLabelPanel);
		topRigthPanel.add(topRigthControls, BorderLayout.NORTH);
		topRigthPanel.add(dimensionListPane, BorderLayout.CENTER);
		
		bottomRigthPanel.add(valueFieldsListLabel, BorderLayout.NORTH);
		bottomRigthPanel.add(valueListPane, BorderLayout.CENTER);
		
		// Listeners are attached once, to the lists and to the dimension selection model. Models
		// installed later by fetchFieldsMetadata keep them in place.
		prepareListEvents();

		topPanel.add(topLeftPanel);
		topPanel.add(Box.createHorizontalStrut(10));
		topPanel.add(topRigthPanel);
		
		bottomPanel.add(bottomLeftPanel);
		bottomPanel.add(Box.createHorizontalStrut(10));
		bottomPanel.add(bottomRigthPanel);
		
		rigthPanel.add(topPanel);
		rigthPanel.add(bottomPanel);
		
		return rigthPanel;
	}
}
