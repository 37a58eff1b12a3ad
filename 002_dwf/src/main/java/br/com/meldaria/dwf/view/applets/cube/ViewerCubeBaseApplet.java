/*
 * Builds a cube viewer applet. On start it loads the user's saved field selections ("visions")
 * from a servlet, sets up a table data provider, and registers an observer that switches cards in
 * a CardLayout, showing a wait card during loads and a freshly built cube panel when data arrives.
 * A field-selection screen moves field metadata between an available list, a dimension list and a
 * value list; selections can be saved under a name, deleted, reopened and applied, and apply sends
 * the chosen fields and the view name with the query. The three SortedListModels are installed by
 * fetchFieldsMetadata through buildLeftPanel, and that must happen before resetLists,
 * checkConfigIntegrity or any list handler runs. FieldMetaData objects move between the lists as
 * the same instances and are changed in place: their cube type and date grouping are set as they
 * move, are saved, or are sent.
 */
package br.com.meldaria.dwf.view.applets.cube;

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

public class ViewerCubeBaseApplet extends AbstractCubeBaseApplet
{
	private static final long serialVersionUID = 3197200956148325134L;
	/**
	 * Sent as "configKey" with the view requests and written as the "chave" attribute of a saved
	 * config element; aplicar sends it with "_" and codRel appended instead.
	 */
	private static final String CONFIG_KEY = "br.com.meldaria.cubo.userConf.visions";
	/**
	 * Written as the "tipo" attribute of the config element that saveCubeVision builds.
	 */
	private static final String CONFIG_TYPE = "T";
	/**
	 * Name of the built-in default view. getSavedCubeVisions always puts it first among the combo
	 * options, removeCubeVision never deletes it, and selecting it leaves every field in the
	 * available list.
	 */
	private static final String VIEW_PADRAO = "[Padrão]";
	/**
	 * Bracketless form that isViewPadrao also treats as the default view, so saving while either
	 * name is selected prompts for a new name instead of overwriting.
	 */
	private static final String VIEW_PADRAO_COMPARE = "Padrão";
	private JPanel paramsContainer;
	/**
	 * Made visible whenever a load starts, both in loadDataInit and in aplicar.
	 */
	private JPanel pnGauge;
	/**
	 * Card shown while data loads; added to cardPanel under its component name.
	 */
	private JPanel waitPanel;
	private JPanel tabsPanel;
	/**
	 * Field-selection panel, also used as the parent of most dialogs; it is assigned only in
	 * showTabsNavigation, so dialogs shown before that get a null parent.
	 */
	private JPanel configCubePanel;
	/**
	 * The Executar button replays its action events on each listener registered on this button, so
	 * both trigger the same apply.
	 */
	private JButton aplicarButton;
	/**
	 * Combo of saved view names. Its selection decides which fields checkConfigIntegrity loads,
	 * which name is overwritten on save, what is deleted, and the visionName sent by aplicar.
	 */
	private JComboBox savedConfigs = new JComboBox();
	/**
	 * Date grouping choices for the single selected date dimension field; its items are grouping
	 * type strings looked up by groupByDate.
	 */
	private final JComboBox groupingOptions = new JComboBox();
	/**
	 * Array behind the combo model, rebuilt by getSavedCubeVisions and shortened by
	 * removeCubeVision; the combo model is replaced after each change.
	 */
	private String[] savedConfigsOptions = new String[] {};
	/**
	 * Starts disabled. Any move between lists or grouping change enables it; a successful save or
	 * picking another view disables it.
	 */
	private JButton saveButton = new JButton("Salvar seleção");
	/**
	 * Every field fetched from the metadata provider; resetLists refills the available list from
	 * these same objects.
	 */
	private List<FieldMetaData> originalFieldMetadata;
	/**
	 * Saved views keyed by name, as the servlet returned them, so a last-viewed entry may keep its
	 * "_true" suffix as key; saveCubeVision also puts entries here before its request.
	 */
	private Map<String, List<FieldMetaData>> savedFieldsMetadata;
	/**
	 * Reused by getSelectedFieldsMetadata, which clears it at the start of each call, so a list
	 * returned earlier changes on the next call.
	 */
	private List<FieldMetaData> selectedFieldsMetadata;
	/**
	 * sqlName of each fetched field; checkConfigIntegrity uses it to decide whether a saved view's
	 * fields still exist.
	 */
	private List<String> fieldNames = new ArrayList<String>();
	private final JList fieldList = new JList();
	private final JList dimensionFieldList = new JList();
	private final JList valueFieldList = new JList();
	private final JScrollPane fieldListPane = new JScrollPane(fieldList);
	private final JScrollPane valueListPane = new JScrollPane(valueFieldList);
	private final JScrollPane dimensionListPane = new JScrollPane(dimensionFieldList);
	/**
	 * All three field lists, so unselectOthers can clear every list except the clicked one.
	 */
	private List<JList> listsList = new ArrayList<JList>();
	/**
	 * Shown when a saved view names a field missing from the current metadata.
	 */
	private JLabel invalidVisionLabel = new JLabel();
	/**
	 * Occupies the date grouping panel's slot while that panel is hidden;
	 * toggleDateGroupingVisibility always shows exactly one of the two.
	 */
	private JPanel fillerPanel = new JPanel();
	private JPanel dateGroupingControlPanel;
	private JTabbedPane tabsMainNavigation;
	/**
	 * Name of the view that came back with a "_true" suffix, with the suffix stripped;
	 * showTabsNavigation preselects it in the combo.
	 */
	private String lastViewedString;

	/**
	 * Sets the warning text (hidden), borders and fixed 20-pixel rows on the three lists and
	 * registers them in listsList; their models are installed later by fetchFieldsMetadata.
	 */
	public ViewerCubeBaseApplet()
	{
		invalidVisionLabel.setText("Alguns campos dessa seleção não estão disponíveis para visualização");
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

		saveButton.setEnabled(false);
	}

	/**
	 * Used each time loadDataFinish creates a new CubePanel.
	 */
	protected Perspective getDefaultPerspective()
	{
		return defaultPerspective;
	}

	/**
	 * Steps run in this order: saved visions, localized strings, data provider, observer, card
	 * panel, then in stand-alone mode calculated columns and the first load. The provider comes
	 * from metadataProvider when one exists, otherwise it is a TableDataProvider built from the
	 * code base. Any exception is printed and shown in a dialog with its message formatted into
	 * the localized messageErroIniciarCubo text.
	 */
	@Override
	public void start()
	{
		try
		{
			// Runs before the locale bundle loads; it catches and prints its own errors, so a
			// failed view request does not stop start.
			getSavedCubeVisions();
			String loc = this.getParameter("LOCALE");
			I18nUtils.loadBundle(loc, CubeBaseApplet.class, this);
			title = I18nUtils.getString("titleCubo");
			infoText = I18nUtils.getString("messageApliqueFiltroCubo");
			CubePanel.refreshLocalizedStrings();

			URL codeBaseUrl = getCodeBase();
			if(metadataProvider != null)
				dataProvider = metadataProvider.buildTableDataProvider();

			if(dataProvider == null)
			{
				// Keeps the protocol, host and port of the applet's code base and replaces the
				// path with /mge/cubo.mge.
				URL url = new URL(codeBaseUrl.getProtocol(), codeBaseUrl.getHost(), codeBaseUrl.getPort(), "/mge/cubo.mge");
				dataProvider = new TableDataProvider(url);
			}

			// Set after the provider is chosen, so the interceptor applies to whichever provider
			// ends up in dataProvider.
			if(metadataProvider != null)
				dataProvider.setQueryMetadataInterceptor(metadataProvider.getQueryMetadataInterceptor());

			// Inside the anonymous observer "this" is the observer, so the applet reference is
			// kept here to be passed as the cube panel's config saver.
			final AbstractCubeBaseApplet thisRef = this;
			// loadDataInit shows the wait card, both error callbacks show the error card, and
			// loadDataFinish replaces the cube card with a new panel holding the loaded models.
			dataProvider.addObserver(new TableDataObserver()
			{
				public void afterLoadData() throws Exception
				{
				}

				public void errorExecuteQuery(Exception param)
				{
					showErrorPanel(param);
				}

				public void errorLoadData(Exception param)
				{
					showErrorPanel(param);
				}

				public void loadDataFinish(TableModel tableModel, CalculatedTableModel calculatedTableModel) throws Exception
				{
					// Delegates with a null date group type, so the grouping comes only from
					// metadataProvider when that exists.
					loadDataFinish(tableModel, calculatedTableModel, null);
				}

				public void loadDataFinish(TableModel tableModel, CalculatedTableModel calculatedTableModel, String groupDateType) throws Exception
				{
					// currentState stays null on the first load; otherwise it holds the old
					// panel's state, which loadTableData below receives for the new panel.
					CubePanel.CubeState currentState = null;
					if(cubePanel != null)
					{
						//Processo de remoção do cubepanel existente para criação de um novo c/ tableModel atual
						currentState = cubePanel.getCurrentState();
						cardPanel.remove(cubePanel);
						cubePanel = null;
					}
					// Always true at this point, because any existing panel was removed and set to
					// null just above.
					if(cubePanel == null)
					{
						//Processo de criação de um novo painel de visualização de cubo
						cubePanel = new CubePanel(getDefaultPerspective(), perspectives, dataProvider, false);
						cubePanel.setTableChangeAction(new Runnable()
						{
							public void run()
							{
								tableChanged();
							}
						});
						// metadataProvider takes priority, and the second argument is true only
						// when it has an optimized grouping type. Otherwise the first character of
						// groupDateType is used, e.g. "M..." gives 'M' with false.
						if(metadataProvider != null)
						{
							cubePanel.setDateGroupType(metadataProvider.getDateGroupingType(), metadataProvider.getDateGroupingTypeOptimize() != null);
						}
						else if(groupDateType != null)
						{
							cubePanel.setDateGroupType(groupDateType.charAt(0), false);
						}

						// In stand-alone mode the panel supports several perspectives, saves its
						// config through this applet, and gets the userViews element of the user
						// config. The refresh button is wired only when metadata is not remote.
						if(isStandAlone())
						{
							if(!metadataProvider.useRemoteMetadata())
							{
								cubePanel.setRefreshBtnClickListener(new ActionListener()
								{
									public void actionPerformed(ActionEvent e)
									{
										refreshByQueryProvider();
									}
								});
							}
							cubePanel.setSuportMultPerspective(true);
							cubePanel.setConfigSaver(thisRef);
							Element userConfig = metadataProvider != null ? metadataProvider.getUserConfig() : null;
							if(userConfig != null)
								cubePanel.setUserViewConfig(AppletUtil.getElement(userConfig, "userViews"));
						}
						cubePanel.setCodeBaseUrl(codeBaseUrl);
						cubePanel.buildContent();
						cubePanel.setName("cubePanel");
						cardPanel.add(cubePanel, cubePanel.getName());

					}
					// When the provider hit its row limit, the limit is formatted into the
					// localized message and the warning is queued on the event thread, so it shows
					// after this callback instead of blocking it.
					if(dataProvider.isMaxRowsMatch())
					{
						final String msg = String.format(I18nUtils.getString("messageRetornoExcessoLinhas"), dataProvider.getMaxRowsLimit());

						EventQueue.invokeLater(new Runnable()
						{

							public void run()
							{
								JOptionPane.showMessageDialog(configCubePanel, msg, I18nUtils.getString("messageResultadoMaiorMaximo"), JOptionPane.WARNING_MESSAGE);
							}
						});
					}
					// Data is loaded only after the panel is built and added to cardPanel, and
					// only then is its card shown.
					cubePanel.loadTableData(currentState, tableModel, calculatedTableModel);
					showCardPanel(cubePanel);
					cubePanel.repaint();
					cardPanel.repaint();
				}

				public void loadDataInit()
				{
					showCardPanel(waitPanel);
					pnGauge.setVisible(true);
				}
			});

			container.setLayout(new BorderLayout());

			//Configura aspecto do Swing
			AppletUIUtils.setLookAndFeel();
			// Reapplies the look and feel just set to components that already exist in the applet.
			SwingUtilities.updateComponentTreeUI(this);

			//Concretiza CardLayout do painel central
			cardLayout = new CardLayout();
			// Holds the info, wait, error, cube and tabs cards, each added under its component
			// name so showCardPanel can switch to it.
			cardPanel = new JPanel(cardLayout);

			//Cria componentes de apoio
			createInfoPanel();
			createWaitPanel();
			createErrorPanel();

			//Monta painel central
			cardPanel.add(infoPanel, infoPanel.getName());
			cardPanel.add(waitPanel, waitPanel.getName());
			cardPanel.add(errorPanel, errorPanel.getName());

			container.add(cardPanel, BorderLayout.CENTER);

			// Queued on the event thread so the whole content pane, including components added
			// below, is painted white after this setup.
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					AppletUtil.setColorComponentsInContainer(getContentPane(), Color.WHITE);
				}
			});

			if(isStandAlone())
			{
				Element userConfig = metadataProvider != null ? metadataProvider.getUserConfig() : null;
				if(userConfig != null)
				{
					// Each calculatedColumn element anywhere under the user config is added to
					// dataProvider before the first load; nodes that are not elements are skipped.
					NodeList list = userConfig.getElementsByTagName("calculatedColumn");
					for(int i = 0; i < list.getLength(); i++)
					{
						Node calcFieldNode = list.item(i);
						if(calcFieldNode instanceof Element)
						{
							dataProvider.addCalculatedColumn(CalculatedColumnContext.buildFromXML((Element) calcFieldNode));
						}
					}
				}
				if(metadataProvider != null)
				{
					// Remote metadata loads data at once with a null filter element; local
					// metadata goes through refreshByQueryProvider and its parameters instead.
					if(metadataProvider.useRemoteMetadata())
						dataProvider.loadData((Element) null);
					else
						refreshByQueryProvider();
				}
			}

			//Repintura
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

		}
		catch(Exception e)
		{
			// Printed as well as shown, because the dialog carries only the exception message.
			e.printStackTrace();
			JOptionPane.showMessageDialog(configCubePanel, String.format(I18nUtils.getString("messageErroIniciarCubo"), e.getMessage()), "Applet", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Feito tratamento para lidar com lista de campos salvos
	 * 
	 * Lista de campos contida no config do usuário, faz transformação de lista de mapas para lista de classes 
	 * Adicionando a mesma em um mapa de listas
	 * Por fim popula o combobox de visões salvas
	 **/
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getSavedCubeVisions()
	{
		// Request errors are only printed. The combo model is replaced when data arrives, or given the
		// default entry alone while still empty, and the default entry is always its first option.
		Map aditionalParams = new HashMap();
		try
		{
			// Request parameters: configKey always, COD_REL only when the provider has a codRel
			// parameter.
			aditionalParams.put("configKey", CONFIG_KEY);
			String codRel = metadataProvider.getParameter("codRel");
			if(codRel != null)
				aditionalParams.put("COD_REL", codRel);
			Map<String, List<Map<String, String>>> savedVisionsData = null;
			try
			{
				// Expected as a map from view name to a list of field attribute maps; a failed
				// request is printed and leaves this null, which falls to the else branch below.
				savedVisionsData = (Map<String, List<Map<String, String>>>) metadataProvider.requestServlet("getViewsData", aditionalParams);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			List<String> viewsList = new ArrayList<String>();
			viewsList.add(VIEW_PADRAO);
			//Metadados em classes
			if(savedVisionsData != null)
			{
				Map<String, List<FieldMetaData>> metadataMap = new HashMap<String, List<FieldMetaData>>();
				// Each field map becomes a FieldMetaData. savedFieldsMetadata is replaced as a
				// whole, so it afterwards holds exactly what the server returned.
				for(Map.Entry entry : savedVisionsData.entrySet())
				{
					String viewName = (String) entry.getKey();
					List<Map<String, String>> fieldList = (List<Map<String, String>>) entry.getValue();
					List<FieldMetaData> metatadaList = new ArrayList<FieldMetaData>();
					for(Map<String, String> field : fieldList)
					{
						FieldMetaData data = new FieldMetaData(field);
						metatadaList.add(data);
					}
					metadataMap.put(viewName, metatadaList);
				}
				savedFieldsMetadata = metadataMap;
				//Lista auxiliar com as views
				for(Map.Entry<String, List<Map<String, String>>> map : savedVisionsData.entrySet())
				{
					viewsList.add(map.getKey());
				}
				// The "_true" suffix marks the last viewed view. For a key "Vendas_true" the
				// option becomes "Vendas" and lastViewedString is set to it, while the map keeps
				// the suffixed key. If several names carry the suffix, the last one iterated wins.
				ListIterator iterator = viewsList.listIterator();
				while(iterator.hasNext())
				{
					String viewName = (String) iterator.next();
					if(viewName.endsWith("_true"))
					{
						iterator.remove();
						String novo = viewName.substring(0, viewName.indexOf("_true"));
						iterator.add(novo);
						lastViewedString = novo;
					}
				}
				// Converts the names to a String[] and installs a new model, so this method does
				// not carry the previous selection over.
				savedConfigsOptions = Arrays.copyOf(viewsList.toArray(), viewsList.toArray().length, String[].class);
				savedConfigs.setModel(new SortedComboBoxModel(savedConfigsOptions));
			}
			else if(savedConfigs.getModel().getSize() == 0)
			{
				// Without server data an existing model is kept; only a combo that was never
				// filled gets the default entry alone.
				savedConfigsOptions = new String[] { VIEW_PADRAO };
				savedConfigs.setModel(new SortedComboBoxModel(savedConfigsOptions));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without metadataProvider; otherwise passes its parameter elements to
	 * showParametersPanel and routes any failure to the error card.
	 */
	@Override
	public void refreshByQueryProvider()
	{
		if(metadataProvider != null)
		{
			try
			{
				Collection<Element> params = metadataProvider.getParams();
				showParametersPanel(params);
			}
			catch(Exception e)
			{
				showErrorPanel(e);
			}
		}
	}

	private void showParametersPanel(Collection<Element> params) throws Exception
	{
	}

	/**
	 * Builds the tabs card, a row with the view combo, save, delete, execute and the invalid-view
	 * label above a tabbed pane, and adds it to cardPanel as "tabsPanel". cardPanel must already
	 * exist from start. buildCubeConfigPanel runs first because it installs the list models that
	 * checkConfigIntegrity reads.
	 */
	private void showTabsNavigation()
	{
		tabsPanel = new JPanel(new BorderLayout());
		tabsPanel.setName("tabsPanel");

		configCubePanel = buildCubeConfigPanel();

		tabsMainNavigation = new JTabbedPane();
		//Espaçamento dos elementos da aba
		tabsMainNavigation.setBorder(new EmptyBorder(5, 5, 0, 0));
		tabsMainNavigation.setName("mainNav");
		tabsMainNavigation.addTab("Parâmetros", paramsContainer);
		tabsMainNavigation.addTab("Seleção de campos", configCubePanel);

		JButton execButton = new JButton("Executar");
		Icon playIcon = createImageIcon("rsz_play_icon.png");
		execButton.setIcon(playIcon);
		execButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		//Texto colocado a frente do ícone
		execButton.setToolTipText("Abre a seleção selecionada");
		execButton.setBackground(Color.GREEN);
		// Switches to the first tab, then hands the same event to each aplicarButton listener, so
		// executing behaves like pressing that button.
		execButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(tabsMainNavigation.getSelectedIndex() != 0)
					tabsMainNavigation.setSelectedIndex(0);
				for(ActionListener listener : aplicarButton.getActionListeners())
				{
					listener.actionPerformed(e);
				}
			}
		});

		Icon saveIcon = createImageIcon("rsz_save_icon.png");
		saveButton.setIcon(saveIcon);
		saveButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		saveButton.setToolTipText("Salva a seleção atual");
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveButtonAction(null);
			}
		});

		final JButton excluirButton = new JButton("Excluir");
		excluirButton.setToolTipText("Exclui a seleção selecionada");

		Icon minusIcon = createImageIcon("rsz_minus_icon.png");
		excluirButton.setIcon(minusIcon);
		excluirButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		excluirButton.setEnabled(false);
		// After a confirmed or cancelled delete, reloads the lists for whatever the combo now
		// selects and recomputes whether delete is allowed.
		excluirButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				removeCubeVision();
				checkConfigIntegrity(null);
				disableRemoveButton(excluirButton);
			}
		});

		JPanel buttonsPane = new JPanel();
		buttonsPane.setBackground(Color.WHITE);
		// Alinhamento dos componentes a partir da esquerda
		buttonsPane.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonsPane.setBorder(new EmptyBorder(0, 5, 5, 0));

		//Define a última visão acessada como default
		if(StringUtils.getEmptyAsNull(lastViewedString) != null)
			savedConfigs.setSelectedItem(lastViewedString);

		// The last viewed name was preselected before any combo listener is attached, so that
		// change fires none of them; the explicit calls here set the delete button and load that
		// view's fields.
		disableRemoveButton(excluirButton);
		checkConfigIntegrity(null);

		// The prototype text fixes the combo's width whatever the saved names are.
		savedConfigs.setPrototypeDisplayValue("Placeholder             here");
		// Choosing a view rebuilds the three lists for it and updates the delete button.
		savedConfigs.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				checkConfigIntegrity(null);
				disableRemoveButton(excluirButton);
			}
		});
		// Item events fire for both the deselected and the selected view, and each time disable
		// saving and hide the date grouping panel, since the lists now match a stored view.
		savedConfigs.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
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

	private JPanel buildCubeConfigPanel()
	{
		JPanel basePanel = new JPanel();
		basePanel.setBackground(Color.WHITE);
		basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.X_AXIS));
		basePanel.add(buildLeftPanel());
		basePanel.add(buildRigthPanel());
		return basePanel;
	}

	/**
	 * Delete is allowed only when the combo holds more than one option and the exact "[Padrão]"
	 * entry is not selected; with just the default option it stays disabled whatever is selected.
	 */
	private void disableRemoveButton(JButton excluirButton)
	{
		if(savedConfigs.getModel().getSize() == 1)
		{
			excluirButton.setEnabled(false);
		}
		else if(VIEW_PADRAO.equals((String) savedConfigs.getSelectedItem()))
		{
			excluirButton.setEnabled(false);
		}
		else
			excluirButton.setEnabled(true);
	}

	/**
	 * Ação aplicada ao botão de salvar. É chamado ao clicar no botão de salvar.
	 * Observa a seleção atual e salva.
	 * Aceita runnable opcional, executado após o salvamento
	 */
	private void saveButtonAction(Runnable action)
	{
		String viewName = null;
		if(isValidSelection())
		{
			// The default view is never overwritten: its name is asked for. Any other selected
			// view is saved again under its own name.
			if(isViewPadrao())
			{
				viewName = promptViewName();
			}
			else
			{
				viewName = (String) savedConfigs.getSelectedItem();
			}
			//Salvamento é feito somente se o nome estiver preenchido
			if(StringUtils.getEmptyAsNull(viewName) != null)
			{
				// Saving stays enabled after a failed save or a cancelled or empty name, so the
				// user can retry.
				if(saveCubeVision(viewName))
					saveButton.setEnabled(false);
				else
					saveButton.setEnabled(true);
			}
			else
				saveButton.setEnabled(true);
			// The action runs whenever the selection is valid, even if no name was entered or the
			// save failed.
			if(action != null)
				action.run();
		}
	}

	/**
	 * Rebuilds the lists for a view: everything goes back to available, then each field of a saved
	 * view that still exists moves into the dimension or value list by its cube type. A null or
	 * empty name means the combo's current selection.
	 */
	private void checkConfigIntegrity(String viewName)
	{

		if(StringUtils.getEmptyAsNull(viewName) == null)
			viewName = (String) savedConfigs.getSelectedItem();

		//Verifica se a configuração selecionada ainda é compatível
		boolean validConfig = true;
		resetLists();
		// The default view leaves every field available and hides the warning.
		if(viewName.equals(VIEW_PADRAO))
		{
			invalidVisionLabel.setVisible(false);
		}
		else
		{
			// Makes an explicitly passed name, such as one just saved, the combo's current
			// selection.
			savedConfigs.setSelectedItem(viewName);

			//Lista de campos da visão salva
			List<FieldMetaData> visionFields = getSelectedFieldsMetadata(viewName);
			//lista de campos do modelo atual 
			SortedListModel listModel = (SortedListModel) fieldList.getModel();
			SortedListModel valueListModel = (SortedListModel) valueFieldList.getModel();
			SortedListModel dimentionListModel = (SortedListModel) dimensionFieldList.getModel();
			for(FieldMetaData data : visionFields)
			{
				String fieldName = data.getSqlName();
				// Fields are matched by sqlName. A missing one marks the view invalid but the
				// others still load; for a view with fields A and B where only A exists, A moves
				// and the warning shows.
				if(!fieldNames.contains(fieldName))
				{
					validConfig = false;
				}
				else
				{
					// Cube type "dimension" goes to the dimension list; any other value, null
					// included, goes to the value list.
					if("dimension".equals(data.getCubeType()))
					{
						if(!dimentionListModel.contains(data))
							dimentionListModel.addElement(data);
					}
					else
					{
						if(!valueListModel.contains(data))
							valueListModel.addElement(data);
					}
					// The saved instance, not the fetched one, now sits in the target list;
					// removeElement is given the saved instance, so the fetched field leaves the
					// available list only if the model treats the two as equal.
					listModel.removeElement(data);
				}
			}
			invalidVisionLabel.setVisible(!validConfig);
		}
	}

	/**
	 * Clears all three models and refills the available list with every fetched field, setting
	 * each one's date grouping back to null, since the same objects are reused across views.
	 */
	private void resetLists()
	{
		SortedListModel listModel = (SortedListModel) fieldList.getModel();
		SortedListModel valueListModel = (SortedListModel) valueFieldList.getModel();
		SortedListModel dimentionListModel = (SortedListModel) dimensionFieldList.getModel();
		listModel.clear();
		valueListModel.clear();
		dimentionListModel.clear();
		for(FieldMetaData metadata : originalFieldMetadata)
		{
			metadata.setDateGrouping(null);
			listModel.addElement(metadata);
		}

	}

	/**
	 * Asks for confirmation; the default view is never removed. The local map, the option array
	 * and the combo model change first, then the servlet is asked to delete; a request failure is
	 * only printed, so the local removal stands.
	 */
	private void removeCubeVision()
	{
		String viewToRemove = (String) savedConfigs.getSelectedItem();
		int excluir = JOptionPane.showConfirmDialog(configCubePanel, "Deseja realmente excluir a seleção [" + viewToRemove + "] ?", "Confirmação", JOptionPane.YES_NO_OPTION);
		if(excluir == JOptionPane.YES_OPTION && !VIEW_PADRAO.equals(viewToRemove))
		{
			savedFieldsMetadata.remove(viewToRemove);
			savedConfigsOptions = removeStringFromArray(savedConfigsOptions, viewToRemove);
			savedConfigs.setModel(new SortedComboBoxModel(savedConfigsOptions));
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map aditionalParams = new HashMap();
			aditionalParams.put("configKey", CONFIG_KEY);
			aditionalParams.put("visionName", viewToRemove);
			String codRel = metadataProvider.getParameter("codRel");
			if(codRel != null)
				aditionalParams.put("COD_REL", codRel);
			try
			{
				metadataProvider.requestServlet("removeCubeVision", aditionalParams);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * With no name it returns the current dimension and value fields, tagged with their cube type,
	 * or the full fetched list when both are empty. With a name it returns that saved view's
	 * fields. With no saved views it starts an empty map and returns an empty list.
	 */
	private List<FieldMetaData> getSelectedFieldsMetadata(String visionName)
	{
		SortedListModel dimFieldsModel = (SortedListModel) dimensionFieldList.getModel();
		SortedListModel valueFieldsModel = (SortedListModel) valueFieldList.getModel();

		if(selectedFieldsMetadata == null)
		{
			selectedFieldsMetadata = new ArrayList<FieldMetaData>();

		}
		else
			selectedFieldsMetadata.clear();
		if(StringUtils.getEmptyAsNull(visionName) == null)
		{
			// Returns originalFieldMetadata itself here, not the reused list.
			if(dimFieldsModel.isEmpty() && valueFieldsModel.isEmpty())
			{
				selectedFieldsMetadata = originalFieldMetadata;
			}
			else
			{
				if(savedFieldsMetadata == null)
					savedFieldsMetadata = new HashMap<String, List<FieldMetaData>>();
				if(!dimFieldsModel.isEmpty())
				{
					FieldMetaData[] dimFieldsArray = Arrays.copyOf(dimFieldsModel.toArray(), dimFieldsModel.toArray().length, FieldMetaData[].class);
					for(FieldMetaData metadata : dimFieldsArray)
					{
						metadata.setCubeType("dimension");
						selectedFieldsMetadata.add(metadata);
					}
				}
				if(!valueFieldsModel.isEmpty())
				{
					FieldMetaData[] valueFieldsArray = Arrays.copyOf(valueFieldsModel.toArray(), valueFieldsModel.toArray().length, FieldMetaData[].class);
					for(FieldMetaData metadata : valueFieldsArray)
					{
						metadata.setCubeType("value");
						selectedFieldsMetadata.add(metadata);
					}
				}
			}
		}
		else if(savedFieldsMetadata != null && !savedFieldsMetadata.isEmpty())
		{
			List<FieldMetaData> metadata = null;
			// Falls back to the suffixed key because getSavedCubeVisions shows "Vendas" in the
			// combo while the map keeps "Vendas_true".
			if(savedFieldsMetadata.containsKey(visionName))
				metadata = savedFieldsMetadata.get(visionName);
			else
				metadata = savedFieldsMetadata.get(visionName + "_true");
			for(FieldMetaData data : metadata)
			{
				selectedFieldsMetadata.add(data);
			}
		}
		else
			savedFieldsMetadata = new HashMap<String, List<FieldMetaData>>();
		return selectedFieldsMetadata;
	}

	/**
	 * Builds a config element with key and type attributes holding one view element (order "0",
	 * the name) and one field element per dimension field then per value field. It records the
	 * fields locally, sends the marshalled XML to saveCubeVision, reloads the views and reapplies
	 * this one. Returns false for an invalid selection or a failed request.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean saveCubeVision(String visionName)
	{
		boolean isValid = false;
		if(isValidSelection())
		{
			isValid = true;
			DocumentBuilder builder;
			Document doc = null;
			try
			{
				// A ParserConfigurationException is only printed here.
				builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				doc = builder.newDocument();
			}
			catch(ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			Element config = doc.createElement("config");
			config.setAttribute("chave", CONFIG_KEY);
			config.setAttribute("tipo", CONFIG_TYPE);
			Element view = doc.createElement("view");
			view.setAttribute("order", "0");
			view.setAttribute("name", visionName);

			//Lista de campos para ser salva no cliente base
			List<FieldMetaData> savedFieldsList = compileFieldsToSave(doc, view);
			if(savedFieldsMetadata == null)
				savedFieldsMetadata = new HashMap<String, List<FieldMetaData>>();
			// Stored before the request, so the entry stays even if the request fails; on success
			// getSavedCubeVisions replaces the map with the server's copy.
			savedFieldsMetadata.put(visionName, savedFieldsList);

			config.appendChild(view);
			doc.appendChild(config);

			Map aditionalParams = new HashMap();
			try
			{
				aditionalParams.put("CONFIG", W3CElementUtils.marshal(doc.getDocumentElement()));
				aditionalParams.put("configKey", CONFIG_KEY);
				String codRel = metadataProvider.getParameter("codRel");
				if(codRel != null)
					aditionalParams.put("COD_REL", codRel);
				metadataProvider.requestServlet("saveCubeVision", aditionalParams);
				// Reloading refreshes the combo model so a new name appears, then
				// checkConfigIntegrity selects it and rebuilds the lists from its saved fields.
				getSavedCubeVisions();
				checkConfigIntegrity(visionName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				isValid = false;
			}
		}
		return isValid;
	}

	/**
	 * Método para verificar se a seleção de campos é válida.
	 * Seleção é considerada invalida quando dimentionsList ou value list estiverem vazias
	 */
	private boolean isValidSelection()
	{
		boolean valid = true;
		// The dialog is shown here, so every call with an empty dimension or value list prompts
		// the user; e.g. two dimension fields and no value field fail.
		if(((SortedListModel) dimensionFieldList.getModel()).isEmpty() || ((SortedListModel) valueFieldList.getModel()).isEmpty())
		{
			JOptionPane.showMessageDialog(configCubePanel, "Não é possível salvar seleção sem nenhum campo de dimensão ou de valor", "Mensagem", JOptionPane.INFORMATION_MESSAGE);
			valid = false;
		}
		return valid;
	}

	/**
	 * Método de auxilio para prompt de nomeação de seleção
	 */
	private String promptViewName()
	{
		// Returns null when the dialog is cancelled; saveButtonAction treats null and an empty
		// name alike and does not save.
		return JOptionPane.showInputDialog(configCubePanel, "Qua o nome da seleção?", "Salvar seleção", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Método para popular lista de metadados e elemento xml de metadados
	 */
	private List<FieldMetaData> compileFieldsToSave(Document doc, Element view)
	{
		// Dimension fields come first, then value fields. Each object gets its cube type set in
		// place and is written as a field element with one attribute per entry of
		// FieldMetaData.getMap.
		List<FieldMetaData> savedFieldsList = new ArrayList<FieldMetaData>();
		SortedListModel dimModel = (SortedListModel) dimensionFieldList.getModel();
		SortedListModel valueModel = (SortedListModel) valueFieldList.getModel();
		for(Object obj : dimModel.toArray())
		{

			FieldMetaData metadata = (FieldMetaData) obj;
			metadata.setCubeType("dimension");
			savedFieldsList.add(metadata);
			Element field = doc.createElement("field");
			for(Map.Entry<String, String> entry : FieldMetaData.getMap(metadata).entrySet())
			{
				field.setAttribute(entry.getKey(), entry.getValue());
			}
			view.appendChild(field);
		}
		for(Object obj : valueModel.toArray())
		{
			FieldMetaData metadata = (FieldMetaData) obj;
			metadata.setCubeType("value");
			savedFieldsList.add(metadata);
			Element field = doc.createElement("field");
			for(Map.Entry<String, String> entry : FieldMetaData.getMap(metadata).entrySet())
			{
				field.setAttribute(entry.getKey(), entry.getValue());
			}
			view.appendChild(field);
		}
		return savedFieldsList;
	}

	/**
	 * Clears old errors, shows the wait card, loads metadata from cubeElem and passes field
	 * properties to the provider. It then records the selected view through setLastUsed and loads
	 * data with the chosen fields and view name. Any Throwable goes to the error card.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void aplicar(Element cubeElem)
	{
		try
		{
			//Limpa mensagens do painel de erros
			textAreaErro.setText("");
			pnGauge.setVisible(true);
			showCardPanel(waitPanel);
			loadMetadata(cubeElem);
			dataProvider.setFieldProperties(propertiesByFieldName);

			//Caso seja Viewer busca os mapas dos campos selecionados para enviar como parâmetro adicional para o servlet
			Set<Map<String, String>> fieldMetadataSet = prepareFieldsToSend();

			//mapa de parâmetros que serão enviados para filtros de queries dos provedores de metadados e query
			Map<String, Object> aditionalParams = new HashMap<String, Object>();

			// Left out entirely when both lists are empty.
			if(fieldMetadataSet != null)
				aditionalParams.put("fieldMetaData", fieldMetadataSet);
			aditionalParams.put("visionName", (String) savedConfigs.getSelectedItem());
			// The key joins the constant and codRel with "_", so codRel "12" gives
			// "br.com.meldaria.cubo.userConf.visions_12". A missing codRel becomes "_null" by
			// string concatenation.
			aditionalParams.put("configKey", CONFIG_KEY + "_" + metadataProvider.getParameter("codRel"));
			// Runs before loadData, so a failure here goes to the error card and the data is not
			// loaded.
			metadataProvider.requestServlet("setLastUsed", aditionalParams);
			dataProvider.loadData(cubeElem, aditionalParams);
		}
		catch(Throwable e)
		{
			showErrorPanel(e);
		}
	}

	/**
	 * Método para preparar set de mapas a serem enviados ao servlet para pegar fields modificados
	 */
	@SuppressWarnings("unchecked")
	private Set<Map<String, String>> prepareFieldsToSend()
	{
		// Returns null when both lists are empty, otherwise one attribute map per field with its
		// cube type set. Being a HashSet, it keeps no order and merges equal maps.
		Set<Map<String, String>> fieldMetadataSet = new HashSet<Map<String, String>>();
		SortedListModel dimModel = (SortedListModel) dimensionFieldList.getModel();
		SortedListModel valueModel = (SortedListModel) valueFieldList.getModel();
		if(dimModel.isEmpty() && valueModel.isEmpty())
		{
			fieldMetadataSet = null;
		}
		else
		{
			for(Object obj : dimModel.toArray())
			{
				FieldMetaData data = (FieldMetaData) obj;
				data.setCubeType("dimension");
				fieldMetadataSet.add(FieldMetaData.getMap(data));
			}
			for(Object obj : valueModel.toArray())
			{
				FieldMetaData data = (FieldMetaData) obj;
				data.setCubeType("value");
				fieldMetadataSet.add(FieldMetaData.getMap(data));
			}
		}
		return fieldMetadataSet;
	}

	/**
	 * Método para comparar visões
	 * 
	 * @return true, se os nomes forem iguais
	 */
	private boolean isSameVisionName(String newVisionName, String oldVisionName)
	{
		// US collation at PRIMARY strength ignores case and accents, so "padrao" equals "Padrão";
		// equalsIgnoreCase is tried first.
		Collator collator = Collator.getInstance(Locale.US);
		collator.setStrength(Collator.PRIMARY);
		return oldVisionName.equalsIgnoreCase(newVisionName) || collator.compare(oldVisionName, newVisionName) == 0;
	}

	/**
	 * Método para Verificar se a visão selecionada é padrão.
	 */
	private boolean isViewPadrao()
	{
		// Checks both default names, so a selected view named "padrao" or "PADRÃO" also counts as
		// the default.
		String visionName = (String) savedConfigs.getSelectedItem();
		return isSameVisionName(visionName, VIEW_PADRAO) || isSameVisionName(visionName, VIEW_PADRAO_COMPARE);
	}

	/**
	 * Remove palavra de um array e gera um array novo
	 */
	private String[] removeStringFromArray(String[] stringArray, String stringToRemove)
	{
		// List.remove(Object) drops only the first equal entry; a string that is absent leaves the
		// contents unchanged.
		List<String> arrayAsList = new ArrayList<String>(Arrays.asList(stringArray));
		arrayAsList.remove(stringToRemove);
		return Arrays.copyOf(arrayAsList.toArray(), arrayAsList.toArray().length, String[].class);
	}

	/**
	 * Mostra ou oculta o painel de agrupamento de datas, alternando com o painel de preenchimento
	 */
	private void toggleDateGroupingVisibility(boolean visible)
	{
		dateGroupingControlPanel.setVisible(visible);
		fillerPanel.setVisible(!visible);
	}

	/**
	 * Builds the right-aligned "Agrupado por" label and combo, filled from DateGrouping.toArray.
	 * Every item event on the combo calls groupByDate.
	 */
	private JPanel buildTopRigthControlsPanel()
	{
		JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		controlPanel.setBackground(Color.WHITE);
		controlPanel.setBorder(new EmptyBorder(0, 0, 5, 0));
		groupingOptions.setPrototypeDisplayValue("                          ");
		groupingOptions.setModel(new SortedComboBoxModel(DateGrouping.toArray()));
		groupingOptions.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				groupByDate();
			}
		});
		JLabel labelAgrupar = new JLabel("Agrupado por: ");
		controlPanel.add(labelAgrupar);
		controlPanel.add(groupingOptions);
		controlPanel.add(Box.createHorizontalStrut(10));
		return controlPanel;
	}

	/**
	 * Runs twice per combo change, once for the deselected and once for the selected item.
	 * getSelectedItem already returns the new item both times, so the first call applies the
	 * change and the second finds the same type and does nothing. Without a selected dimension
	 * field it does nothing, and a field without date grouping counts as NONE.
	 */
	private void groupByDate()
	{
		DateGrouping groupingType = DateGrouping.getDateGroupingByType((String) groupingOptions.getSelectedItem());
		SortedListModel listModel = (SortedListModel) dimensionFieldList.getModel();
		FieldMetaData fieldToGroup = (FieldMetaData) dimensionFieldList.getSelectedValue();
		if(fieldToGroup == null)
			return;
		DateGrouping currentGrouping = fieldToGroup.getDateGrouping() != null ? fieldToGroup.getDateGrouping() : DateGrouping.NONE;

		if(!groupingType.getType().equals(currentGrouping.getType()))
		{
			// The field leaves the model before its grouping changes and goes back in afterwards,
			// so the model takes the updated object as a new entry.
			listModel.removeElement(fieldToGroup);
			fieldToGroup.setDateGrouping(groupingType);
			listModel.addElement(fieldToGroup);
			saveButton.setEnabled(true);
		}
	}

	/**
	 * A single click clears the selection in the other lists. A double click on a dimension or
	 * value field moves it back to the available list. Single clicks on the value and available
	 * lists hide the grouping panel; for the dimension list the selection listener decides.
	 */
	private void prepareListEvents()
	{
		dimensionFieldList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				JList list = (JList) evt.getSource();
				if(evt.getClickCount() == 1)
					unselectOthers(list);
				else if(evt.getClickCount() == 2)
				{
					// The double click uses the field the first click selected, and sets the
					// grouping to NONE rather than to null as the remove button does.
					FieldMetaData value = (FieldMetaData) dimensionFieldList.getSelectedValue();
					value.setDateGrouping(DateGrouping.NONE);
					addSelectedToList(value, dimensionFieldList, fieldList);
					saveButton.setEnabled(true);
				}
			}
		});
		valueFieldList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				JList list = (JList) evt.getSource();
				if(evt.getClickCount() == 1)
				{
					unselectOthers(list);
					toggleDateGroupingVisibility(false);
				}
				else if(evt.getClickCount() == 2)
				{
					FieldMetaData value = (FieldMetaData) valueFieldList.getSelectedValue();
					addSelectedToList(value, valueFieldList, fieldList);
					saveButton.setEnabled(true);
				}
			}
		});
		fieldList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				JList list = (JList) evt.getSource();
				if(evt.getClickCount() == 1)
				{
					unselectOthers(list);
					toggleDateGroupingVisibility(false);
				}
			}
		});
		ListSelectionModel dimensionSelectionModel = dimensionFieldList.getSelectionModel();
		// With exactly one row selected (min equals max and is at least 0, e.g. 2..2) the grouping
		// controls follow that field; a range such as 1..3 or an empty selection (-1) hides them.
		// Setting the combo to the field's own grouping fires groupByDate, which finds no change.
		dimensionSelectionModel.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				int minIndex = lsm.getMinSelectionIndex();
				int maxIndex = lsm.getMaxSelectionIndex();
				// Adiciona controles de agrupamento de datas
				if(minIndex == maxIndex && minIndex >= 0)
				{
					prepareDateGrouping(minIndex);
					FieldMetaData selected = (FieldMetaData) dimensionFieldList.getModel().getElementAt(minIndex);
					if(selected.isDateGrouped())
					{
						groupingOptions.setSelectedItem(selected.getDateGrouping().getType());
					}
					else
					{
						groupingOptions.setSelectedItem(DateGrouping.NONE.getType());
					}

				}
				else
				{
					toggleDateGroupingVisibility(false);
				}
			}
		});
	}

	/**
	 * JList equality is identity, so only the passed list keeps its selection.
	 */
	protected void unselectOthers(JList list)
	{
		for(JList l : listsList)
		{
			if(!list.equals(l))
			{
				l.clearSelection();
			}
		}
	}

	/**
	 * Shows the grouping panel only for fields of type "D"; an index past the model's size leaves
	 * visibility unchanged.
	 */
	private void prepareDateGrouping(int index)
	{
		SortedListModel listModel = (SortedListModel) dimensionFieldList.getModel();
		if(index < listModel.getSize())
		{
			FieldMetaData metadata = (FieldMetaData) listModel.getElementAt(index);
			String fieldType = metadata.getType();
			if("D".equals(fieldType))
			{
				toggleDateGroupingVisibility(true);
			}
			else
			{
				toggleDateGroupingVisibility(false);
			}
		}
	}

	/**
	 * Parameters come as addToDimension, addToValue, removeDimension, removeValue. Adding to
	 * dimension accepts any type, adding to value goes through addToValue's numeric check, and
	 * both removals clear the grouping to null. Each button enables saving.
	 */
	public void prepareControlButtons(JButton addToDimension, JButton addToValue, JButton removeDimension, JButton removeValue)
	{
		Icon addIcon = createImageIcon("add_icon.png");
		Icon removeIcon = createImageIcon("remove_icon.png");
		addToDimension.setIcon(addIcon);
		removeDimension.setIcon(removeIcon);
		addToValue.setIcon(addIcon);
		removeValue.setIcon(removeIcon);
		addToDimension.setToolTipText("Adiciona campo como dimensão");
		removeDimension.setToolTipText("Remove campo de dimensão");
		addToValue.setToolTipText("Adiciona campo como valor");
		removeValue.setToolTipText("Remove campo de valor");
		addToDimension.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// getSelectedValues returns an array, so clearing the selection inside the loop
				// does not cut the remaining moves short.
				for(Object value : fieldList.getSelectedValues())
				{
					addSelectedToList((FieldMetaData) value, fieldList, dimensionFieldList);
					saveButton.setEnabled(true);
					clearAllSelection();
				}
			}
		});
		removeDimension.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				for(Object value : dimensionFieldList.getSelectedValues())
				{
					FieldMetaData metadata = (FieldMetaData) value;
					metadata.setDateGrouping(null);
					addSelectedToList(metadata, dimensionFieldList, fieldList);
					saveButton.setEnabled(true);
					clearAllSelection();
				}
			}
		});
		removeValue.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				for(Object value : valueFieldList.getSelectedValues())
				{
					FieldMetaData metadata = (FieldMetaData) value;
					metadata.setDateGrouping(null);
					addSelectedToList(metadata, valueFieldList, fieldList);
					clearAllSelection();
					saveButton.setEnabled(true);
				}
			}
		});
		addToValue.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addToValue();
				clearAllSelection();
				saveButton.setEnabled(true);
			}
		});
	}

	/**
	 * Clearing a dimension list that had a selection fires its selection listener with index -1,
	 * which hides the grouping panel.
	 */
	protected void clearAllSelection()
	{
		valueFieldList.clearSelection();
		dimensionFieldList.clearSelection();
		fieldList.clearSelection();

	}

	/**
	 * Installs fresh empty dimension and value models and an available-list model holding every
	 * fetched field. If fetching fails, the error is printed and all lists start empty.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void fetchFieldsMetadata()
	{
		List<Map<String, String>> fieldsMetadataList = null;
		originalFieldMetadata = new ArrayList<FieldMetaData>();
		SortedListModel dimensionListModel = new SortedListModel();
		SortedListModel valueListModel = new SortedListModel();
		dimensionFieldList.setModel(dimensionListModel);
		valueFieldList.setModel(valueListModel);
		try
		{
			fieldsMetadataList = metadataProvider.getFieldsMetadata();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			fieldsMetadataList = new ArrayList<Map<String, String>>();
		}
		for(Map<String, String> map : fieldsMetadataList)
		{
			FieldMetaData metadata = new FieldMetaData(map);
			originalFieldMetadata.add(metadata);
			// Taken from the raw "sqlName" entry and compared later with getSqlName of saved
			// fields.
			fieldNames.add(map.get("sqlName"));
		}
		SortedListModel fieldListModel = new SortedListModel();
		for(FieldMetaData metadata : originalFieldMetadata)
		{
			fieldListModel.add(metadata);
		}
		fieldList.setModel(fieldListModel);
	}

	/**
	 * Only types "I", "F" and "$" may become values. Each other selected field gets its own
	 * message and stays available; selecting one "I" and one "D" field moves the first and warns
	 * once.
	 */
	private void addToValue()
	{
		for(Object value : fieldList.getSelectedValues())
		{
			FieldMetaData metadata = (FieldMetaData) value;
			if("I".equals(metadata.getType()) || "F".equals(metadata.getType()) || "$".equals(metadata.getType()))
			{
				addSelectedToList(metadata, fieldList, valueFieldList);
			}
			else
				JOptionPane.showMessageDialog(configCubePanel, "O campo [" + metadata + "] não é do tipo numérico e não pode ser usado como valor", "Mensagem", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Moves only when the target does not already contain the field; otherwise both lists stay as
	 * they were.
	 */
	private void addSelectedToList(FieldMetaData value, JList originList, JList listToAdd)
	{
		SortedListModel listToAddModel = (SortedListModel) listToAdd.getModel();
		SortedListModel originListModel = (SortedListModel) originList.getModel();
		if(!listToAddModel.contains(value))
		{
			listToAddModel.addElement(value);
			originListModel.removeElement(value);
		}
	}

	/**
	 * Building this column calls fetchFieldsMetadata, so it installs all three list models and
	 * must run before any code casts them to SortedListModel. The 400 by 1000 preferred and
	 * maximum size caps its width in the horizontal box.
	 */
	private JPanel buildLeftPanel()
	{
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

		fetchFieldsMetadata();

		fieldsListPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
		fieldsListPanel.add(fieldListPane, BorderLayout.CENTER);

		JPanel topLeftLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		topLeftLabelPanel.setBackground(Color.WHITE);
		topLeftLabelPanel.add(fieldsListLabel);
		topLeftFillerPanel.add(topLeftLabelPanel);

		leftPanel.add(topLeftFillerPanel, BorderLayout.NORTH);
		leftPanel.add(fieldsListPanel, BorderLayout.CENTER);

		Dimension dim = new Dimension(400, 1000);
		leftPanel.setPreferredSize(dim);
		leftPanel.setMaximumSize(dim);

		return leftPanel;
	}

	/**
	 * Puts the dimension list, with its add and remove buttons and the date grouping slot, above
	 * the value list with its own buttons; 60-pixel rigid areas push the buttons down. List
	 * listeners are attached here, once per build.
	 */
	private JPanel buildRigthPanel()
	{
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
		dateGroupingControlPanel = buildTopRigthControlsPanel();
		// Must follow the creation of dateGroupingControlPanel, because the toggle sets that
		// panel's visibility.
		toggleDateGroupingVisibility(false); //painel de agrupamento de datas começa oculto

		JPanel bottomPanel = new JPanel();
		bottomPanel.setBackground(Color.WHITE);
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		JPanel bottomLeftPanel = new JPanel();
		bottomLeftPanel.setBackground(Color.WHITE);
		JPanel bottomRigthPanel = new JPanel(new BorderLayout());
		bottomRigthPanel.setBackground(Color.WHITE);

		//Configuração dos botões para adicionar e remover campos entre as listas
		topLeftPanel.setLayout(new BoxLayout(topLeftPanel, BoxLayout.Y_AXIS));
		bottomLeftPanel.setLayout(new BoxLayout(bottomLeftPanel, BoxLayout.Y_AXIS));
		final JButton addToDimension = new JButton();
		final JButton removeDimension = new JButton();
		final JButton addToValue = new JButton();
		final JButton removeValue = new JButton();
		// Argument order differs from the declaration order above: the value-add button is second,
		// the dimension-remove button third.
		prepareControlButtons(addToDimension, addToValue, removeDimension, removeValue);
		topLeftPanel.add(Box.createRigidArea(new Dimension(0, 60)));
		topLeftPanel.add(addToDimension);
		topLeftPanel.add(removeDimension);
		bottomLeftPanel.add(Box.createRigidArea(new Dimension(0, 60)));
		bottomLeftPanel.add(addToValue);
		bottomLeftPanel.add(removeValue);

		JLabel dimensionFieldsListLabel = new JLabel("Campos de dimensão");
		dimensionFieldsListLabel.setBorder(new EmptyBorder(0, 0, 5, 0));
		JLabel valueFieldsListLabel = new JLabel("Campos de valor");
		valueFieldsListLabel.setBorder(new EmptyBorder(5, 0, 5, 0));

		JPanel topRigthControls = new JPanel();
		topRigthControls.setBackground(Color.WHITE);
		topRigthControls.setLayout(new BoxLayout(topRigthControls, BoxLayout.Y_AXIS));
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
