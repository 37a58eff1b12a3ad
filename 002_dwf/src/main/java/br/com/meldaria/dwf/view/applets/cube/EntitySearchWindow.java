/*
 * Runs a modal Swing dialog that searches one entity's records through a remote service and hands
 * the chosen row back to an EntitySearchField. Callers set the search options, the
 * description-to-field map and the service invoker, then call buildSearchWindow before showWindow.
 * A search sends the chosen field and text on a background thread under a wait cursor. On the
 * event thread, the XML reply is parsed into column metadata and rows, which become a read-only
 * table. A double-click, Enter or Selecionar copies the selected row into the parent field and
 * closes the dialog, while performSimpleSearch is a static lookup that returns a description text.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.util.ServiceInvokerUtil;
import br.com.meldaria.dwf.view.controls.EntitySearchField;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.stream.StreamList;
import com.meldaria.util.stream.util.StreamListUtils;
import com.meldaria.util.stream.util.transformers.ToIntegerTransformer;
import com.meldaria.util.stream.util.transformers.ValueTransformer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class EntitySearchWindow
{
	/**
	 * Service names; performSearch and performSimpleSearch pass the same strings to invokable.call
	 * as literals.
	 */
	private static final String PESQUISA_APPLY_SEARCH = "Pesquisa.applySearch";
	private static final String PESQUISA_GET_ENTITY_DESCRIPTION = "Pesquisa.getEntityDescriptionValue";
	private String entity;
	private JDialog window;
	private JPanel northPanel;
	private JPanel centerPanel;
	private JPanel southPanel;
	/**
	 * Created up front so buildNorthPanel can place it; its items are set only in showWindow, and
	 * they are description texts that performSearch maps back to field names.
	 */
	private JComboBox fieldsToSearch = new JComboBox();
	private JTable searchResults;

	public JProgressBar getProgressBar()
	{
		return progressBar;
	}

	public void setProgressBar(JProgressBar progressBar)
	{
		this.progressBar = progressBar;
	}

	/**
	 * The row last chosen in selectTableRegister, as strings in fieldsList column order.
	 */
	private String[] selectedRow;
	/**
	 * Null until configured, and showWindow throws IllegalStateException while it stays null.
	 */
	private String[] fieldsToSearchOptions = null;
	/**
	 * Maps each combo description to the field name sent as campoCriterio; a description with no
	 * entry sends null.
	 */
	private Map<String, String> nameDescriptionMap = new HashMap();

	private EntitySearchField parentField;

	/**
	 * Performs the remote calls in performSearch; it must be set before the first search.
	 */
	private CubeBaseApplet.ServiceInvokable invokable;
	/**
	 * These six fields are reset and refilled by processResponse on each search: fieldMetadata and
	 * fieldsList hold columns, responseData and responseDataList hold rows.
	 */
	private Map<String, ResponseMetaData> fieldMetadata;
	private List<ResponseMetaData> fieldsList;
	private Map<String, ResponseData> responseData;
	private List<ResponseData> responseDataList;
	/**
	 * The first column flagged valueField; its index picks the code that selectTableRegister
	 * passes to the parent field.
	 */
	private ResponseMetaData pkField;
	/**
	 * The last column flagged descriptionField; when null, selectTableRegister uses column 0 as
	 * the description.
	 */
	private ResponseMetaData descriptionField;
	private JProgressBar progressBar = null;
	private JPanel progressPanel = null;
	private JTextField txtSearchfield;

	/**
	 * Header labels and row values of the last search; no row sorter is set here, so a selected
	 * table row index is used directly as an index into dados.
	 */
	private String[] colunas = new String[0];
	private Object[][] dados = new String[0][0];
	private Window parentWindow;
	private String entityDescription;

	/**
	 * Only stores values; the dialog itself does not exist until buildSearchWindow runs, and
	 * entityDescription becomes part of its title.
	 */
	public EntitySearchWindow(String entity, Window parent, String entityDescription)
	{
		this.entity = entity;
		this.parentWindow = parent;
		this.entityDescription = entityDescription;
	}

	/**
	 * Requires buildSearchWindow to have run first, or window and txtSearchfield are null. Because
	 * the dialog is made modal before setVisible, setVisible blocks until Cancelar or a selection
	 * disposes it.
	 */
	public void showWindow()
	{
		if (this.fieldsToSearchOptions == null)
		{
			throw new IllegalStateException("Os campos para pesquisa não foram configurados.");
		}
		// A new combo model is built on each call, so options set after construction take effect.
		this.fieldsToSearch.setModel(new DefaultComboBoxModel(this.fieldsToSearchOptions));
		this.window.setLocationRelativeTo(this.parentWindow);
		this.window.setModal(true);
		this.window.setVisible(true);
		this.txtSearchfield.requestFocus();
	}

	public void setfieldsToSearchOptions(String[] fieldsToSearchOptions)
	{
		this.fieldsToSearchOptions = fieldsToSearchOptions;
	}

	/**
	 * Reads the combo and text here on the event thread, then leaves the network call and parsing
	 * to doTimedTask's worker thread.
	 */
	private void performSearch(final JTextField searchInput)
	{
		final String fieldToSearchDescription = (String) this.fieldsToSearch.getSelectedItem();
		String fieldName = this.nameDescriptionMap.get(fieldToSearchDescription);

		Map<String, String> params = new HashMap<String, String>();
		params.put("entity", this.entity);
		params.put("campoCriterio", fieldName);
		params.put("valorCriterio", searchInput.getText());

		// Built before the task starts so the worker thread does not read Swing components.
		final String requestBody = ServiceInvokerUtil.buildSearchRequestBody(params);
	
		doTimedTask(new Runnable()
		{
			public void run()
			{
				String response = null;
				// Blocks the worker thread until the service replies.
				response = ServiceInvokerUtil.getStringFromDocument(EntitySearchWindow.this.invokable.call("Pesquisa.applySearch", "mge",
						requestBody));
				// A one-element final array lets the inner Runnable read the document assigned
				// after it is declared.
				final Document[] xmlResponse = new Document[1];
				try
				{
					xmlResponse[0] = XMLUtils.buildDocumentFromString(response);
				}
				catch (Exception e)
				{

					e.printStackTrace();

				}
				// When parsing fails the grid is left unchanged; the cursor is still restored by
				// doTimedTask's finally block.
				if (xmlResponse[0] != null)
				{
					// Both steps touch Swing and the shared fields, so they run on the event
					// thread, and in this order because parseDataToGrid reads what processResponse
					// fills.
					EventQueue.invokeLater(new Runnable()
					{
						
						@Override
						public void run()
						{
							EntitySearchWindow.this.processResponse(xmlResponse[0]);
							EntitySearchWindow.this.parseDataToGrid();
						}
					});
				}
			}
		});
	}

	/**
	 * Starts one thread per task. The wait cursor, any grid update the task queues, and the
	 * default cursor are all posted to the event queue in that order, so the cursor resets after
	 * the grid is refreshed.
	 */
	private void doTimedTask(final Runnable taskToDo)
	{
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				EventQueue.invokeLater(new Runnable()
				{

					@Override
					public void run()
					{
						EntitySearchWindow.this.window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					}
				});
				try
				{
					taskToDo.run();
				}
				finally
				{
					EventQueue.invokeLater(new Runnable()
					{

						@Override
						public void run()
						{
							EntitySearchWindow.this.window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

						}
					});
				}
			}

		}).start();
	}

	/**
	 * Runs synchronously on the caller's thread and sends no campoCriterio, only entity and text.
	 * It returns "" when the reply is empty or anything throws, including a reply without a
	 * responseBody child; otherwise it returns that child's text.
	 */
	public static String performSimpleSearch(final String searchText, String entity, CubeBaseApplet.ServiceInvokable invokable)
	{
		String responseValue = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("entity", entity);
		params.put("valorCriterio", searchText);
		String requestBody = ServiceInvokerUtil.buildSimpleSearchRequestBody(params);
	
		String response = null;
		Document xmlResponse = null;
		try
		{
			response = ServiceInvokerUtil.getStringFromDocument(invokable.call("Pesquisa.getEntityDescriptionValue", "mge", requestBody));
			if (StringUtils.getEmptyAsNull(response) != null)
			{
				xmlResponse = XMLUtils.buildDocumentFromString(response);

				responseValue = xmlResponse.getRootElement().getChild("responseBody").getText();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		return responseValue;
	}
	
	/**
	 * Turns fieldsList labels into colunas and each row's fieldsValues into dados, then rebuilds
	 * the table. For example, three rows of four columns give a 3-by-4 dados and four header
	 * labels.
	 */
	private void parseDataToGrid()
	{
		StreamList list = StreamListUtils.map(fieldsList, new ValueTransformer<ResponseMetaData, String>()
		{
			public String transform(EntitySearchWindow.ResponseMetaData toTransform)
			{

				return toTransform.label;
			}
		});

		// When the reply has no row elements, processResponse has already installed an empty
		// model, so the grid is not rebuilt here.
		if (responseDataList.isEmpty())
		{
			this.dados = new Object[0][0];
			return;
		}

		Object dados[][] = new Object[responseDataList.size()][responseDataList.get(0).fieldsValues.length];

		int index = 0;
		for (Iterator iterator = responseDataList.iterator(); iterator.hasNext();)
		{
			EntitySearchWindow.ResponseData data = (EntitySearchWindow.ResponseData) iterator.next();
			dados[index] = data.fieldsValues;
			index++;
		}

		// Copies the mapped labels into a String array, since the model takes String column
		// identifiers.
		this.colunas = Arrays.copyOf(list.toArray(), list.toArray().length, String[].class);
		this.dados = dados;
		System.out.println(this.colunas[0]);
		populateGrid();
	}

	/**
	 * Locates the metadata columns and result rows, then clears all parsed state so nothing from
	 * the previous search survives. Clearing pkField matters because parseResponseMetadata only
	 * sets it while it is null.
	 */
	private void processResponse(Document xmlResponse)
	{
		Element rootElement = xmlResponse.getRootElement();
		Element metadataElement = XMLUtils.SimpleXPath.selectSingleNode(rootElement, ".//metadata/");
		List<Element> columnList = (List<Element>) XMLUtils.SimpleXPath.selectNodes(metadataElement, ".//column/");
		Element result = XMLUtils.SimpleXPath.selectSingleNode(rootElement, ".//result");
		List<Element> rowsList = (List<Element>) XMLUtils.SimpleXPath.selectNodes(result, ".//row");
		this.fieldMetadata = new HashMap();
		this.responseData = new HashMap();
		this.fieldsList = new ArrayList();
		this.responseDataList = new ArrayList();
		this.pkField = null;
		this.descriptionField = null;
		// Columns are parsed before rows because parseResponseData reads pkField and fieldsList.
		for (Element metadata : columnList)
		{
			parseResponseMetadata(metadata, columnList.indexOf(metadata));
		}
		// Clears the visible table at once when a search finds nothing.
		if (rowsList.isEmpty())
		{
			JTable table = getSearchResults();
			DefaultTableModel dataModel = new DefaultTableModel();
			dataModel.setRowCount(0);
			table.setModel(dataModel);
		}
		else
		{
			for (Element row : rowsList)
			{
				parseResponseData(row);
			}
		}
	}

	/**
	 * Builds a fresh read-only model on each search, fills it from dados, and applies per-column
	 * minimum widths and number alignment.
	 */
	private void populateGrid()
	{
		final EntitySearchWindow.NonEditableModel model = new EntitySearchWindow.NonEditableModel();
		model.setColumnIdentifiers(this.colunas);
		for (Object[] dado : this.dados)
		{
			model.addRow(dado);
		}
		final JTable tabela = getSearchResults();

		tabela.setModel(model);

		// A single-row selection that cannot be cleared, so once a row is picked, Enter or
		// Selecionar always has one.
		tabela.setSelectionModel(new ForcedListSelectionModel());
		// The minimum size uses the raw width sum, not the four-times column widths; widths 10 and
		// 30 give a 40-by-100 dimension.
		int sum = getWidthSum();
		Dimension dim = new Dimension(sum, 100);

		NumberCellRenderer nbrCellRenderer = new NumberCellRenderer();
		for (int i = 0; i < this.fieldsList.size(); i++)
		{
			// colunas and fieldsList share order because colunas is built from fieldsList. Columns
			// are found by label, so a repeated label resolves to its first column.
			TableColumn col = tabela.getColumn(this.colunas[i]);
			ResponseMetaData rmd = this.fieldsList.get(i);
			// Each width unit is four pixels, so a width of 25 gives a 100-pixel minimum.
			col.setMinWidth(rmd.width * 4);
			if (("I".equals(rmd.type)) || ("F".equals(rmd.type)))
			{
				col.setCellRenderer(nbrCellRenderer);
			}
		}

		// Columns keep their set widths, and the scroll pane scrolls horizontally instead of
		// squeezing them.
		tabela.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		model.fireTableDataChanged();
		tabela.setMinimumSize(dim);
		this.centerPanel.setMinimumSize(dim);
		this.centerPanel.repaint();
	}

	private int getWidthSum()
	{
		return StreamListUtils.mapToInt(this.fieldsList, new ToIntegerTransformer<EntitySearchWindow.ResponseMetaData>()
		{
			public Integer transform(EntitySearchWindow.ResponseMetaData toTransform)
			{
				return Integer.valueOf(toTransform.width);
			}
		}).sum().intValue();
	}

	/**
	 * Must run before showWindow and getSearchWindow. The parent field is stored first because
	 * buildNorthPanel reads its search icon.
	 */
	public void buildSearchWindow(EntitySearchField parentField)
	{
		setParentField(parentField);
		String title = "Pesquisa de " + this.entityDescription;
		JDialog window = getCenteredWindow(title, 550, 570);
		window.setLayout(new BorderLayout());

		JPanel northPanel = buildNorthPanel();
		JPanel centerPanel = buildCenterPanel();
		JPanel southPanel = buildSouthPanel();


		// These strings equal the BorderLayout region constants.
		window.add(northPanel, "North");
		window.add(centerPanel, "Center");
		window.add(southPanel, "South");

		this.window = window;
	}

	private JPanel buildNorthPanel()
	{
		JPanel northPanel = new JPanel();
		northPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));

		JPanel combo = new JPanel();
		combo.setLayout(new BorderLayout());
		combo.setBorder(new EmptyBorder(5, 0, 0, 0));

		JPanel text = new JPanel();
		text.setLayout(new BorderLayout());
		text.setBorder(new EmptyBorder(5, 0, 0, 0));

		JLabel comboLabel = new JLabel("Campo pesquisado: ");
		JLabel textFieldLabel = new JLabel("Texto da pesquisa: ");

		// The text field's size is later decided by the BorderLayout center slot, not by the
		// setSize call.
		this.txtSearchfield = new JTextField("", 100);
		this.txtSearchfield.setSize(300, 50);


		JButton searchButton = new JButton();
		searchButton.setIcon(this.parentField.getSearch_icon());
		combo.add(comboLabel, "North");
		combo.add(this.fieldsToSearch, "South");

		text.add(textFieldLabel, "North");
		text.add(this.txtSearchfield, "Center");
		text.add(searchButton, "After");

		// Enter in the text field and the button both run the same search against txtSearchfield's
		// text at event time.
		Action enterButton = new AbstractAction()
		{
			private static final long serialVersionUID = -8194364327943281266L;

			public void actionPerformed(ActionEvent e)
			{
				EntitySearchWindow.this.performSearch(EntitySearchWindow.this.txtSearchfield);
			}
		};
		searchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				EntitySearchWindow.this.performSearch(EntitySearchWindow.this.txtSearchfield);
			}
		});
		this.txtSearchfield.addActionListener(enterButton);

		northPanel.add(combo);
		northPanel.add(text);

		this.northPanel = northPanel;
		return northPanel;
	}

	private JPanel buildCenterPanel()
	{
		JPanel centerPanel = new JPanel(new BorderLayout());

		JTable tabela = new JTable();
		JScrollPane pane = new JScrollPane(tabela);
		pane.setBorder(new EmptyBorder(0, 2, 2, 2));
		centerPanel.add(pane);

		// Bound on the table's own input map, so Enter selects the current row instead of doing
		// the table's default Enter action.
		tabela.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Enter");

		tabela.getActionMap().put("Enter", new AbstractAction()
		{
			public void actionPerformed(ActionEvent ae)
			{
				EntitySearchWindow.this.selectTableRegister();
			}
		});
		tabela.addMouseListener(new MouseListener()
		{
			public void mouseReleased(MouseEvent e)
			{}

			public void mousePressed(MouseEvent e)
			{}

			public void mouseExited(MouseEvent e)
			{}

			public void mouseEntered(MouseEvent e)
			{}

			// Only a double-click selects; its first click has already set the row selection that
			// selectTableRegister reads.
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					EntitySearchWindow.this.selectTableRegister();
			}

		});
		setSearchResults(tabela);
		this.centerPanel = centerPanel;
		return centerPanel;
	}

	/**
	 * The southPanel field keeps the inner button panel, while the wrapper with the separator is
	 * what goes into the dialog.
	 */
	private JPanel buildSouthPanel()
	{
		JPanel finalPanel = new JPanel(new BorderLayout());
		finalPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "North");

		JPanel southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		finalPanel.add(southPanel, "Center");

		JButton okButton = new JButton("Selecionar");
		JButton cancelButton = new JButton("Cancelar");

		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				EntitySearchWindow.this.selectTableRegister();
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Closes without touching the parent field, which lets showWindow's blocked
				// setVisible return.
				EntitySearchWindow.this.window.dispose();
			}
		});
		southPanel.add(cancelButton);
		southPanel.add(okButton);

		this.southPanel = southPanel;
		return finalPanel;
	}

	/**
	 * Does nothing without a selected row. With columns codigo (valueField) and nome
	 * (descriptionField) and a row of 12 and Widget, the parent gets code 12 and description
	 * Widget.
	 */
	private void selectTableRegister()
	{
		JTable table = getSearchResults();
		int rowIndex = table.getSelectedRow();
		if (rowIndex < 0)
		{
			return;
		}

		Object[] line = this.dados[rowIndex];
		// The copy into String[] works because every cell value came from element text.
		setSelectedRow(Arrays.copyOf(line, line.length, String[].class));
		fieldMetadata.get(pkField.dataField);

		this.parentField.setSelectedRow(this.selectedRow);
		this.parentField.setCode(this.selectedRow[this.pkField.index]);
		String description = null;
		if (this.descriptionField != null)
		{
			description = this.selectedRow[this.descriptionField.index];
		}
		else
		{
			description = this.selectedRow[0];
		}
		this.parentField.setDescription(description);
		System.out.println("seleciona a linha: " + (String) line[1]);
		// Disposing ends the modal wait in showWindow.
		this.window.dispose();
	}

	/**
	 * Unlike getWindow, this throws IllegalStateException instead of returning null before
	 * buildSearchWindow.
	 */
	public JDialog getSearchWindow()
	{
		JDialog window = null;
		if (this.window != null)
		{
			window = this.window;
		}
		else
		{
			throw new IllegalStateException();
		}
		return window;
	}

	/**
	 * Centers on the screen: on a 1920x1080 screen a 550x570 dialog goes to 685, 255. The null
	 * layout is replaced by buildSearchWindow, and showWindow recenters the dialog on the parent
	 * window.
	 */
	private JDialog getCenteredWindow(String titleString, int xLength, int yLength)
	{
		JDialog janela = new JDialog();
		janela.setTitle(titleString);
		janela.setLayout(null);

		janela.setSize(xLength, yLength);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

		janela.setLocation(dim.width / 2 - janela.getSize().width / 2, dim.height / 2 - janela.getSize().height / 2);
		return janela;
	}

	public String getEntity()
	{
		return this.entity;
	}

	public void setEntity(String entity)
	{
		this.entity = entity;
	}

	public JDialog getWindow()
	{
		return this.window;
	}

	public void setWindow(JDialog window)
	{
		this.window = window;
	}

	public JPanel getNorthPanel()
	{
		return this.northPanel;
	}

	public void setNorthPanel(JPanel northPanel)
	{
		this.northPanel = northPanel;
	}

	public JPanel getCenterPanel()
	{
		return this.centerPanel;
	}

	public void setCenterPanel(JPanel centerPanel)
	{
		this.centerPanel = centerPanel;
	}

	public JPanel getSouthPanel()
	{
		return this.southPanel;
	}

	public void setSouthPanel(JPanel southPanel)
	{
		this.southPanel = southPanel;
	}

	public JComboBox getFieldsToSearch()
	{
		return this.fieldsToSearch;
	}

	public void setFieldsToSearch(JComboBox fieldsToSearch)
	{
		this.fieldsToSearch = fieldsToSearch;
	}

	public JTable getSearchResults()
	{
		return this.searchResults;
	}

	/**
	 * Set by buildCenterPanel; populateGrid and selectTableRegister read the table through the
	 * getter.
	 */
	public void setSearchResults(JTable searchResults)
	{
		this.searchResults = searchResults;
	}

	public String[] getFieldsToSearchOptions()
	{
		return this.fieldsToSearchOptions;
	}

	public void setFieldsToSearchOptions(String[] fieldsToSearchOptions)
	{
		this.fieldsToSearchOptions = fieldsToSearchOptions;
	}

	public String[] getSelectedRow()
	{
		return this.selectedRow;
	}

	public void setSelectedRow(String[] selectedRow)
	{
		this.selectedRow = selectedRow;
	}

	public EntitySearchField getParentField()
	{
		return this.parentField;
	}

	public void setParentField(EntitySearchField parentField)
	{
		this.parentField = parentField;
	}

	public CubeBaseApplet.ServiceInvokable getInvokable()
	{
		return this.invokable;
	}

	public void setInvokable(CubeBaseApplet.ServiceInvokable invokable)
	{
		this.invokable = invokable;
	}

	public Map<String, String> getNameDescriptionMap()
	{
		return this.nameDescriptionMap;
	}

	public void setNameDescriptionMap(Map<String, String> nameDescriptionMap)
	{
		this.nameDescriptionMap = nameDescriptionMap;
	}

	/**
	 * Columns with no datafield are skipped and index does not count them, so index is the position
	 * among the kept columns. Only "true" (any case) sets a flag, and a missing flag reads as
	 * false. The first valueField column becomes pkField; a later descriptionField column replaces
	 * an earlier one. A missing or non-numeric width throws NumberFormatException.
	 */
	private void parseResponseMetadata(Element response, int index)
	{
		ResponseMetaData metadata = new ResponseMetaData();
		String fieldName = response.getAttributeValue("datafield");
		if (StringUtils.getEmptyAsNull(fieldName) != null)
		{
			boolean isPk = Boolean.parseBoolean(response.getAttributeValue("valueField"));
			boolean isDescription = Boolean.parseBoolean(response.getAttributeValue("descriptionField"));
			metadata.dataField = fieldName;
			metadata.descriptionField = isDescription;
			metadata.label = response.getAttributeValue("label");
			metadata.type = response.getAttributeValue("type");
			metadata.valueField = isPk;
			metadata.width = Integer.parseInt(response.getAttributeValue("width"));
			metadata.index = this.fieldsList.size();
			this.fieldMetadata.put(fieldName, metadata);
			this.fieldsList.add(metadata);
			if (isPk)
			{
				if (this.pkField == null)
				{
					this.pkField = metadata;
				}
			}
			if (isDescription)
			{
				this.descriptionField = metadata;
			}
		}
	}

	/**
	 * Row values come from child elements, but the key is read from an attribute on the row itself
	 * named after the key column's datafield. This requires processResponse to have set pkField
	 * and the row to carry that attribute. A row with an empty key is added to neither
	 * collection; a repeated key replaces the map entry while the
	 * list keeps both rows.
	 */
	private EntitySearchWindow.ResponseData parseResponseData(Element response)
	{
		EntitySearchWindow.ResponseData data = new EntitySearchWindow.ResponseData();
		
		Attribute attr = response.getAttribute(this.pkField.dataField);
		attr.getName();
		String pkValue = attr.getValue();
		if (StringUtils.getEmptyAsNull(pkValue) != null)
		{
			data.primaryKeyField = this.pkField.dataField;
			data.primaryKeyValue = pkValue;
			List<Object> values = new ArrayList();
			for (EntitySearchWindow.ResponseMetaData metadata : this.fieldsList)
			{
				// Values line up with fieldsList and colunas. Each value is the text of the first
				// descendant element named after the column's datafield, and a row lacking that
				// element makes field null, so the next line throws.
				Element field = XMLUtils.SimpleXPath.selectSingleNode(response, (new StringBuilder()).append(".//").append(metadata.dataField)
						.append("/").toString());
				data.fieldsData.put(metadata.dataField, field.getText());
				values.add(field.getText());
			}
			data.fieldsValues = values.toArray();
			this.responseData.put(pkValue, data);
			this.responseDataList.add(data);
		}
		return data;
	}

	private EntitySearchWindow.ResponseMetaData getPKMetadata()
	{
		EntitySearchWindow.ResponseMetaData metadata = null;

		return metadata;
	}

	public JPanel getProgressPanel()
	{
		return this.progressPanel;
	}

	public void setProgressPanel(JPanel progressPanel)
	{
		this.progressPanel = progressPanel;
	}

	// Single-selection model whose selection cannot be cleared or removed
	public class ForcedListSelectionModel extends DefaultListSelectionModel
	{
		public ForcedListSelectionModel()
		{
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		public void clearSelection()
		{}

		public void removeSelectionInterval(int index0, int index1)
		{}
	}

	/**
	 * No cell is editable, so a double-click selects a row instead of starting an edit.
	 */
	public class NonEditableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = -6081596402450604743L;

		NonEditableModel()
		{}

		NonEditableModel(Object[][] data, String[] columnNames)
		{
			super(data, columnNames);
		}

		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	}

	/**
	 * One parsed row: fieldsValues follows fieldsList order for the grid, while fieldsData holds
	 * the same texts keyed by datafield.
	 */
	private class ResponseData
	{
		String primaryKeyField;
		String primaryKeyValue;
		Map<String, String> fieldsData = new HashMap();
		Object[] fieldsValues;

		private ResponseData()
		{}
	}

	/**
	 * Parsed form of one column element; index is its position in fieldsList.
	 */
	private class ResponseMetaData
	{
		String dataField;
		boolean descriptionField;
		String label;
		String type;
		boolean valueField;
		int width;
		int index;

		private ResponseMetaData()
		{}
	}

	/**
	 * One instance is shared by all numeric columns; it reuses the default label and only changes
	 * its alignment to the right.
	 */
	private static class NumberCellRenderer extends DefaultTableCellRenderer
	{

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);

			return lbl;
		}
	}
}
