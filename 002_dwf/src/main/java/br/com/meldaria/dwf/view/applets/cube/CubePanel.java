/*
 * Hosts an interactive pivot-table cube: a left-hand bar of icon buttons, a field chooser and the
 * JIDE pivot pane, plus popups for saved views, calculated percentage columns, date grouping,
 * aggregate results and spreadsheet export. The host first sets callbacks and flags, then
 * buildContent lays out the buttons. On its first call, loadTableData creates the pivot model; on
 * later calls it only swaps in new data and recalculates. Views are Perspective objects held in a
 * name-keyed map: loading one clears every field, applies the view and recalculates, while the
 * ignoreTableChange flag keeps these programmatic changes from marking the view as edited or
 * triggering auto-save. A chosen date grouping code goes through setDateGroupType to a grouper
 * class for the data provider and to SanGroupedDateConverter, which turns the yyyyNN keys those
 * groupers emit back into labels.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.cube.perspective.UserPerspective;
import br.com.meldaria.dwf.view.applets.util.AppletUtil;
import br.com.meldaria.dwf.view.applets.util.I18nUtils;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.NumberFormatConverter;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CalculatedTableModel;
import com.jidesoft.grouper.date.DateMonthGrouper;
import com.jidesoft.grouper.date.DateQuarterGrouper;
import com.jidesoft.grouper.date.DateWeekOfYearGrouper;
import com.jidesoft.grouper.date.DateYearGrouper;
import com.jidesoft.hssf.HssfPivotTableUtils;
import com.jidesoft.hssf.HssfTableUtils;
import com.jidesoft.pivot.AggregateTable;
import com.jidesoft.pivot.CalculatedPivotDataModel;
import com.jidesoft.pivot.PivotDataModel;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;
import com.jidesoft.pivot.PivotTablePersistenceUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A construção dos componentes é disparada pelo construtor quando autoBuildContent é verdadeiro.
 * Quem usar esta classe deve adicionar os callbacks (salvar configuração, atualizar dados)
 * antes de executar o método buildContent()
 */
public class CubePanel extends JPanel {

    /**
     * Upper bound, in pixels, for the preferred width that processFieldsProperties gives a pivot
     * field; any wider estimate is cut down to this value.
     */
    public static final int       MAX_COLUMN_SIZE                = 300;
    /**
     * Date grouping codes; each matches a value in AGRUPAMENTOS_DATA and selects a grouper class
     * in getDateGrouper. The daily code "D" has no constant here and maps to no grouper.
     */
    public static final char      DATE_GROUPING_WEEKLY;
    public static final char      DATE_GROUPING_MONTHLY;
    public static final char      DATE_GROUPING_QUARTERLY;
    public static final char      DATE_GROUPING_YEARLY;
    public static final LinkedHashMap<String, String> AGRUPAMENTOS_DATA;
    /**
     * Size limits checked before export: a data table with more than 255 columns or more than
     * 65535 rows gets the "2007" output format client property, and any smaller one gets "2003".
     */
    private static final int      MAX_COLUMNS_XLS;
    private static final int      MAX_LINES_XLS;
    static {
        MAX_COLUMNS_XLS = 255;
        MAX_LINES_XLS = 65535;
        DATE_GROUPING_WEEKLY = 'W';
        DATE_GROUPING_MONTHLY = 'M';
        DATE_GROUPING_QUARTERLY = 'Q';
        DATE_GROUPING_YEARLY = 'Y';
        // LinkedHashMap keeps insertion order, so the grouping combo lists daily through yearly in
        // this order. Keys are display labels and values are the single-letter codes that
        // buildAgrupamentoData compares with dateGroupType.
        AGRUPAMENTOS_DATA = new LinkedHashMap<>();
        AGRUPAMENTOS_DATA.put("Diário", "D");
        AGRUPAMENTOS_DATA.put("Semanal", "W");
        AGRUPAMENTOS_DATA.put("Mensal", "M");
        AGRUPAMENTOS_DATA.put("Trimestral", "Q");
        AGRUPAMENTOS_DATA.put("Anual", "Y");
    }
    /**
     * Read while buildContent runs, so the refresh button exists only if this is set before the
     * build. It is also invoked with a null event after a date grouping has been saved.
     */
    private ActionListener refreshBtnClickListener;
    private Color                 fieldAreaColor                 = new Color(221, 232, 223);
    private Container             container;
    private Container             fieldChooser;
    private ConverterContext      doubleContext;
    private ConverterContext      integerContext;
    private ConverterContext      groupedDateConverterContext;
    private SanGroupedDateConverter sanGroupedDateConverter;
    private CubeConfigSaver       configSaver;
    private JButton               btnFieldList;
    private JPanel                pnCube;
    private JPanel                pnFieldChooser;
    private JPanel                pnTable;
    /**
     * Icons loaded by createImageIcon, keyed by resource file name, so repeated button states and
     * the field-list toggle reuse one ImageIcon per file for this panel.
     */
    private Map<String, ImageIcon> imageCache                      = new HashMap<>();
    private Map<String, Perspective> perspectives;
    /**
     * Handlers for per-field properties from the data provider, keyed by property name;
     * processFieldsProperties throws when a field carries a key that is not in this map.
     */
    private Map<String, FieldPropertyProcessor> propertiesProcessor;
    private Perspective           defaultPerspective;
    private Perspective           selectedPerspective;
    /**
     * Null until the first loadTableData; that null state is what makes the call perform the full
     * build of the pivot model and pane.
     */
    private PivotDataModel        pivotDataModel;
    private PivotTablePane        pivotTablePane;
    private Runnable              tableChangeAction;
    private TableDataProvider     tableDataProvider;
    private TableModel            tableModel;

    /**
     * Set to true around programmatic recalculation and view loading so the data table listener
     * ignores the model events they raise; otherwise each refresh would mark the view changed and
     * run auto-save.
     */
    private boolean ignoreTableChange;
    /**
     * Becomes true at the end of the first loadTableData and is never reset.
     */
    private boolean               initialized;
    private boolean               invalid;                                                                              // a configuração foi alterada (análises calculadas ou agrupamento de datas)

    /**
     * Read during buildContent; when false, the options, save-view and calculated-column buttons
     * are not created at all.
     */
    private boolean suportMultPerspective;
    /**
     * Current grouping code. It holds the char zero until setDateGroupType is called, and no
     * grouping entry matches that value.
     */
    private char dateGroupType;
    private boolean dateGroupTypeOptimize;
    private JButton               btnExcel;
    private URL codeBaseUrl;
    private String cookie;

    /**
     * Initial checked state of the save-filter menu item. The item only exists after the deferred
     * options popup setup has run, so setSaveFilterDefaultVision updates whichever of the two is
     * present.
     */
    private boolean saveFilterDefaultVision = true;
    private JCheckBoxMenuItem checkSaveFilterDeafaultVision;
    private CubeBaseApplet.CfgFilterDefaultVisionProvider cfgFilterDefaultVisionProvider;


    /**
     * Starts with an empty sorted map of views and builds the content immediately.
     */
    public CubePanel(Perspective defaultPerspective, TableDataProvider tableDataProvider) {
        this(defaultPerspective, new TreeMap<>(), tableDataProvider);
    }

    public CubePanel(Perspective defaultPerspective, Map<String, Perspective> perspectives, TableDataProvider tableDataProvider) {
        this(defaultPerspective, perspectives, tableDataProvider, true);
    }

    /**
     * Sets up the converter contexts and the three property processors before storing the views,
     * then selects the default view. configSaver cannot be set yet, so this first selection
     * notifies no saver. With autoBuildContent false, the caller sets callbacks and flags and then
     * calls buildContent, because several of them are read during the build.
     */
    public CubePanel(Perspective defaultPerspective, Map<String, Perspective> perspectives, TableDataProvider tableDataProvider, boolean autoBuildContent) {
        doubleContext = new ConverterContext("CustomDouble");
        integerContext = new ConverterContext("CustomInteger");
        groupedDateConverterContext = new ConverterContext("GroupedDateConverterContext");
        sanGroupedDateConverter = new SanGroupedDateConverter();
        propertiesProcessor = new HashMap<>();
        propertiesProcessor.put("distinctCount", new DistinctCountPropertyProcessor());
        propertiesProcessor.put("hint", new FieldPropertyProcessorImpl("hint"));
        propertiesProcessor.put("sumType", new FieldPropertyProcessorImpl("sumType"));
        this.perspectives = perspectives;
        this.tableDataProvider = tableDataProvider;
        this.defaultPerspective = defaultPerspective;
        setSelectedPerspective(defaultPerspective);
        container = this;
        setOpaque(true);
        if (autoBuildContent) {
            buildContent();
        }
    }

    /**
     * Replaces the grouping labels with localized ones mapped to the same codes, in the same
     * order. The map is static, so every panel sees the change. Combos that are already built keep
     * their old items, and SanGroupedDateConverter's month names are read once at class load and
     * are not refreshed here.
     */
    public static void refreshLocalizedStrings() {
        AGRUPAMENTOS_DATA.clear();
        AGRUPAMENTOS_DATA.put(I18nUtils.getString("labelDiario"), "D");
        AGRUPAMENTOS_DATA.put(I18nUtils.getString("labelSemanal"), "W");
        AGRUPAMENTOS_DATA.put(I18nUtils.getString("labelMensal"), "M");
        AGRUPAMENTOS_DATA.put(I18nUtils.getString("labelTrimestral"), "Q");
        AGRUPAMENTOS_DATA.put(I18nUtils.getString("labelAnual"), "Y");
    }

    /**
     * Lays out the button bar and the table area. It must run before loadTableData, which adds the
     * pivot pane to pnTable and enables btnFieldList. Any exception is printed and shown in an
     * error dialog instead of propagating.
     */
    public void buildContent() {
        try {
            container.setLayout(new BorderLayout());
            //adiciona componentes
            JPanel pnOpt = new JPanel(new FlowLayout());
            {
                pnOpt.setBorder(BorderFactory.createLineBorder(fieldAreaColor));
                pnOpt.setOpaque(true);
                pnOpt.setBackground(fieldAreaColor);
                // Seven rows fit the largest set of buttons this method can add: options, save
                // view, calculated columns, query result, field list, export and refresh.
                JPanel pnOptGrid = new JPanel(new GridLayout(7, 1));
                {
                    pnOpt.add(pnOptGrid);
                    if (suportMultPerspective) {
                        boolean hasSystemPerspective = false;
                        if (perspectives != null) {
                            for (Perspective p : perspectives.values()) {
                                // Only an instance whose exact class is Perspective counts;
                                // subclasses such as UserPerspective do not. One such view
                                // anywhere in the map turns off the save-view and
                                // calculated-column buttons and the remove buttons in the views
                                // popup.
                                if (p.getClass() == Perspective.class) {
                                    hasSystemPerspective = true;
                                    break;
                                }
                            }
                        }
                        final boolean allowUserPerspective = !hasSystemPerspective; // se gestor definiu visões de usuários não permitir mudarem nada
                        final JButton btnOptions = new JButton(createImageIcon("btnDetail.png"));
                        {
                            final Icon image = createImageIcon("btnDetail_down.png");
                            btnOptions.setPressedIcon(image);
                            btnOptions.setRolloverEnabled(true);
                            btnOptions.setRolloverIcon(createImageIcon("btnDetail_over.png"));
                            btnOptions.setDisabledIcon(createImageIcon("btnDetail_dis.png"));
                            btnOptions.setBorderPainted(false);
                            btnOptions.setPreferredSize(new Dimension(image.getIconHeight(), image.getIconWidth()));
                            btnOptions.setContentAreaFilled(false);
                            btnOptions.setToolTipText(I18nUtils.getString("buttonOpcoes"));
                            // The popup menu is assembled later on the event queue, so configSaver
                            // and cfgFilterDefaultVisionProvider are checked when this runnable
                            // runs, not at this point of the build. ButtonPopUp registers itself
                            // as the action listener of btnOptions.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    final ButtonPopUp popUpOpcoes = new ButtonPopUp(btnOptions);
                                    popUpOpcoes.addOption(I18nUtils.getString("itemVisoes"), new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            createOptionPanel(btnOptions, allowUserPerspective);
                                        }
                                    });
                                    if (configSaver != null) {
                                        popUpOpcoes.addOption(I18nUtils.getString("itemAgruparPeriodo"), new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent e) {
                                                buildAgrupamentoData();
                                            }
                                        });
                                    }
                                    // The item starts from saveFilterDefaultVision. A click closes
                                    // the popup and reports the new checked state to the provider
                                    // as "S" or "N". The larger popup size is set only when this
                                    // item is added.
                                    if (cfgFilterDefaultVisionProvider != null) {
                                        checkSaveFilterDeafaultVision = new JCheckBoxMenuItem(I18nUtils.getString("saveFilterDefaultView"), null, true);
                                        checkSaveFilterDeafaultVision.setSelected(saveFilterDefaultVision);
                                        checkSaveFilterDeafaultVision.setBackground(new Color(255, 255, 255));
                                        popUpOpcoes.addOption(checkSaveFilterDeafaultVision, new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent e) {
                                                popUpOpcoes.closePopUp();
                                                Boolean selected = ((JCheckBoxMenuItem)e.getSource()).isSelected();
                                                cfgFilterDefaultVisionProvider.onSaveCfg(selected ? "S" : "N");
                                            }
                                        });
                                        popUpOpcoes.setDimension(new Dimension(250, 150));
                                    }
                                }
                            });
                        }
                        pnOptGrid.add(btnOptions);
                        if (allowUserPerspective) {
                            {
                                final Icon imageView = createImageIcon("btnView.png");
                                final JButton btnSaveUserView = new JButton(imageView);
                                {
                                    btnSaveUserView.setPressedIcon(createImageIcon("btnView_down.png"));
                                    btnSaveUserView.setRolloverIcon(createImageIcon("btnView_over.png"));
                                    btnSaveUserView.setDisabledIcon(createImageIcon("btnView_dis.png"));
                                    btnSaveUserView.setPreferredSize(new Dimension(imageView.getIconHeight(), imageView.getIconWidth() + 5));
                                    btnSaveUserView.setToolTipText(I18nUtils.getString("buttonSalvarVisaoAtual"));
                                    btnSaveUserView.setRolloverEnabled(true);
                                    btnSaveUserView.setBorderPainted(false);
                                    btnSaveUserView.setContentAreaFilled(false);
                                }
                                pnOptGrid.add(btnSaveUserView);
                                btnSaveUserView.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        saveCurrentUserView();
                                    }
                                });
                            }
                            {
                                final Icon imageCalcCols = createImageIcon("btnSigma.png");
                                final JButton btnCalcCols = new JButton(imageCalcCols);
                                {
                                    btnCalcCols.setPressedIcon(createImageIcon("btnSigma_down.png"));
                                    btnCalcCols.setRolloverIcon(createImageIcon("btnSigma_over.png"));
                                    btnCalcCols.setDisabledIcon(createImageIcon("btnSigma_dis.png"));
                                    btnCalcCols.setPreferredSize(new Dimension(imageCalcCols.getIconHeight(), imageCalcCols.getIconWidth() + 5));
                                    btnCalcCols.setToolTipText(I18nUtils.getString("buttonAnalises"));
                                    btnCalcCols.setRolloverEnabled(true);
                                    btnCalcCols.setBorderPainted(false);
                                    btnCalcCols.setContentAreaFilled(false);
                                }
                                pnOptGrid.add(btnCalcCols);
                                btnCalcCols.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        // The provider's calculated columns are read at click
                                        // time, so the dialog reflects any additions and removals
                                        // made since the build.
                                        showDialogConfigCampos(btnCalcCols, tableDataProvider.getCalculatedColumns());
                                    }
                                });
                            }
                        }
                    }
                    {
                        final Icon imageAgre = createImageIcon("btnFaceOne.png");
                        final JButton btnAgre = new JButton(imageAgre);
                        {
                            btnAgre.setPressedIcon(createImageIcon("btnFaceOne_down.png"));
                            btnAgre.setRolloverEnabled(true);
                            btnAgre.setRolloverIcon(createImageIcon("btnFaceOne_over.png"));
                            btnAgre.setDisabledIcon(createImageIcon("btnFaceOne_dis.png"));
                            btnAgre.setBorderPainted(false);
                            btnAgre.setPreferredSize(new Dimension(imageAgre.getIconHeight(), imageAgre.getIconWidth() + 5));
                            btnAgre.setContentAreaFilled(false);
                            btnAgre.setToolTipText(I18nUtils.getString("buttonResultadoConsulta"));
                        }
                        pnOptGrid.add(btnAgre);
                        btnAgre.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                showAggregatePopUp((Component)e.getSource());
                            }
                        });
                        final Icon imageField = createImageIcon("btnOpenList.png");
                        btnFieldList = new JButton(imageField);
                        {
                            btnFieldList.setRolloverEnabled(true);
                            btnFieldList.setBorderPainted(false);
                            btnFieldList.setPreferredSize(new Dimension(imageField.getIconHeight(), imageField.getIconWidth()));
                            btnFieldList.setContentAreaFilled(false);
                            btnFieldList.setToolTipText(I18nUtils.getString("buttonListaCampos"));
                            // Disabled because pivotTablePane does not exist yet. The first
                            // loadTableData enables it, and its handler toggles the chooser
                            // through the overridden setFieldChooserVisible.
                            btnFieldList.setEnabled(false);
                        }
                        btnFieldList.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                pivotTablePane.setFieldChooserVisible(!pivotTablePane.isFieldChooserVisible());
                            }
                        });
                        pnOptGrid.add(btnFieldList);

                        {
                            final Icon imageExcel = createImageIcon("btnExcel.png");
                            btnExcel = new JButton(imageExcel);
                            {
                                btnExcel.setRolloverEnabled(true);
                                btnExcel.setPressedIcon(createImageIcon("btnExcel_down.png"));
                                btnExcel.setRolloverIcon(createImageIcon("btnExcel_over.png"));
                                btnExcel.setDisabledIcon(createImageIcon("btnExcel_dis.png"));
                                btnExcel.setBorderPainted(false);
                                btnExcel.setPreferredSize(new Dimension(imageExcel.getIconHeight(), imageExcel.getIconWidth() + 5));
                                btnExcel.setContentAreaFilled(false);
                                btnExcel.setToolTipText(I18nUtils.getString("titleExportarExcel"));
                            }
                            btnExcel.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {

                                    // The steps run in this order: the server permission check,
                                    // then the choice of output format from the data table size,
                                    // then the HSSF installation check, and only then the file
                                    // dialog. Any failure shows an error dialog and is rethrown to
                                    // the event dispatch wrapped in IllegalStateException.
                                    try {
                                     verficaPermissaoExportarExcel();

                                    int qtdColumn = pivotTablePane.getDataTable().getColumnCount();
                                    int qtdRows = pivotTablePane.getDataTable().getRowCount();

                                    // Example: 300 columns by 100 rows exceeds 255 columns and
                                    // gets "2007"; 40 columns by 70000 rows exceeds 65535 rows and
                                    // also gets "2007"; 40 columns by 1000 rows gets "2003".
                                    if (qtdColumn > MAX_COLUMNS_XLS || qtdRows > MAX_LINES_XLS) {
                                        // Define output format for 2007 -> xlsx
                                        pivotTablePane.putClientProperty("ExcelOutputFormat:", "2007");
                                    } else {
                                        // Define output format for 2003 -> xls
                                        pivotTablePane.putClientProperty("ExcelOutputFormat:", "2003");
                                    }

                                    if (!HssfTableUtils.isHssfInstalled()) {
                                        throw new IllegalStateException(I18nUtils.getString("messageFaltaComponenteExportacaoExcel"));
                                    }
                                    outputToExcel(e);
                                    } catch (Exception excp) {
                                        InternalOptionPane.showMessageDialog(getRootPane(), excp.getMessage(), I18nUtils.getString("messageErroExportandoExcel"), JOptionPane.ERROR_MESSAGE);
                                        excp.fillInStackTrace();
                                        throw new IllegalStateException(excp);
                                    }
                                }
                            });
                            pnOptGrid.add(btnExcel);
                        }
                        // Present only if setRefreshBtnClickListener was called before this build;
                        // the listener is attached as given.
                        if (refreshBtnClickListener != null) {
                            final Icon imageRefresh = createImageIcon("btnRefresh.png");
                            final JButton btnRefresh = new JButton(imageRefresh);
                            {
                                btnRefresh.setRolloverEnabled(true);
                                btnRefresh.setPressedIcon(createImageIcon("btnRefresh_down.png"));
                                btnRefresh.setRolloverIcon(createImageIcon("btnRefresh_over.png"));
                                btnRefresh.setDisabledIcon(createImageIcon("btnRefresh_dis.png"));
                                btnRefresh.setBorderPainted(false);
                                btnRefresh.setPreferredSize(new Dimension(imageRefresh.getIconHeight(), imageRefresh.getIconWidth() + 5));
                                btnRefresh.setContentAreaFilled(false);
                                btnRefresh.setToolTipText(I18nUtils.getString("buttonAtualizarDados"));
                            }
                            pnOptGrid.add(btnRefresh);
                            btnRefresh.addActionListener(refreshBtnClickListener);
                        }
                    }
                }

                pnTable = new JPanel(new BorderLayout());
                pnCube = new JPanel(new BorderLayout());
                pnCube.add(pnOpt, BorderLayout.WEST);
                pnCube.add(pnTable, BorderLayout.CENTER);
                // Overriding getInsets gives the field chooser a fixed 10-pixel margin on every
                // side, whatever insets the etched border would supply.
                pnFieldChooser = new JPanel(new BorderLayout()) {
                    public Insets getInsets() {
                        return new Insets(10, 10, 10, 10);
                    }
                };
                pnFieldChooser.setBorder(BorderFactory.createEtchedBorder());
                // The chooser panel sits west inside pnTable; loadTableData later puts the pivot
                // pane in the center of the same panel.
                pnTable.add(pnFieldChooser, BorderLayout.WEST);
                container.add(pnCube, BorderLayout.CENTER);
                // Converters are registered globally in ObjectConverterManager under this panel's
                // contexts. processFieldsProperties later attaches these contexts to Double,
                // Integer and timestamp fields so their cells are rendered with these converters.
                ObjectConverterManager.registerConverter(Double.class, new NumberConverter(), doubleContext);
                ObjectConverterManager.registerConverter(Integer.class, new NumberConverter(Integer.class), integerContext);
                ObjectConverterManager.registerConverter(String.class, sanGroupedDateConverter, groupedDateConverterContext);
            }
        } catch (Exception e){
            e.printStackTrace();
            InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroCriarPainel"),e.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Returns a snapshot only for a UserPerspective that is not the default view. For the default
     * view or any other view the result is null, and loadTableData then treats the reload as
     * having no saved state.
     */
    public CubeState getCurrentState() throws Exception {
        CubeState state = null;
        if (selectedPerspective instanceof UserPerspective && selectedPerspective != defaultPerspective) {
            state = new CubeState((UserPerspective)selectedPerspective, pivotTablePane);
        }
        return state;
    }

    public Perspective getSelectedPerspective() {
        return selectedPerspective;
    }

    /**
     * Builds a detached userViews element that holds a deep copy of each view's config element, so
     * the views' own elements are not modified; every map entry is cast to UserPerspective. Only
     * the copy for the selected view gets selected="true", and a stale flag on the other copies is
     * removed. Views whose getConfigElement returns null are left out.
     */
    public Element getUserViewConfig() throws Exception {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element configElement = doc.createElement("userViews");
        for (Perspective perspective : perspectives.values()) {
            final UserPerspective up = (UserPerspective)perspective;
            Element elem = up.getConfigElement();
            if (elem != null) {
                elem = (Element)elem.cloneNode(true);
                if (up == selectedPerspective) {
                    elem.setAttribute("selected", Boolean.toString(true));
                } else {
                    elem.removeAttribute("selected");
                }
                // adoptNode moves the copy into the new document; appendChild rejects a node owned
                // by another document.
                doc.adoptNode(elem);
                configElement.appendChild(elem);
            }
        }
        return configElement;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void loadTableData(TableModel tableModel, CalculatedTableModel calculatedTableModel) throws Exception {
        loadTableData(null, tableModel, calculatedTableModel);
    }

    /**
     * The first call (pivotDataModel null) builds the pivot model and pane around
     * calculatedTableModel and keeps tableModel for widths and aggregates. Later calls copy the
     * new data into the kept model and recalculate, so tableModel must then be a CubeTableModel.
     * Afterwards a given state is restored; without one, the selected view, if any, is reapplied
     * with grand totals on.
     */
    public void loadTableData(final CubeState state, TableModel tableModel, CalculatedTableModel calculatedTableModel) throws Exception {
        boolean fullBuild = pivotDataModel == null;
        if (fullBuild) {
            this.tableModel = tableModel;
            pivotDataModel = new CalculatedPivotDataModel(calculatedTableModel);
            // Overriding setFieldChooserVisible keeps the side panel's visibility and the
            // field-list button icons in step with every toggle, including the deferred one below.
            pivotTablePane = new PivotTablePane(pivotDataModel) {
                public void setFieldChooserVisible(boolean fieldChooserVisible) {
                    super.setFieldChooserVisible(fieldChooserVisible);
                    showHideFieldList(fieldChooserVisible);
                }
            };
            // A debounced listener: events raised while ignoreTableChange is set are dropped, and
            // so are events arriving within 200 ms of the last handled one. A handled event marks
            // the view changed, runs auto-save and then the table change callback.
            pivotDataModel.getDataTableModel().addTableModelListener(new TableModelListener() {
                private long lastTableChangeTime;
                @Override
                public void tableChanged(TableModelEvent e) {
                    if (!ignoreTableChange) {
                        // Example: an event at t=1000 is handled and its time stored; one at
                        // t=1150 fails 1000 < 950 and is dropped; one at t=1201 passes 1000 < 1001
                        // and is handled. Dropped events do not update the stored time.
                        long currentTime = System.currentTimeMillis();
                        // só notifica se está tabela não foi atualizada nos ultimos 200ms
                        if (lastTableChangeTime < currentTime - 200) {
                            lastTableChangeTime = currentTime;
                            if (selectedPerspective != null) {
                                selectedPerspective.setViewChanged(true);
                            }
                            autoSavePerspective();
                            if (tableChangeAction != null)
                                tableChangeAction.run();
                        }
                    }
                }
            });
            ((CalculatedPivotDataModel)pivotDataModel).setRunningCalculateSummary(false);
            // Deferred so it runs after this method has placed the chooser in pnFieldChooser and
            // enabled the button, letting showHideFieldList set the close-list icons.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    pivotTablePane.setFieldChooserVisible(true);
                }
            });
            pivotTablePane.getDataTable().setGridColor(new Color(204, 204, 204));
            pivotTablePane.getDataTable().setSelectionBackground(new Color(176, 218, 179));
            pivotTablePane.getDataTable().setOpaque(true);
            fieldChooser = pivotTablePane.getFieldChooser();
            pnTable.add(pivotTablePane, BorderLayout.CENTER);
            btnFieldList.setEnabled(true);
            pnFieldChooser.add(fieldChooser);
            pivotTablePane.getFieldChooser().setVisible(true);
            AppletUtil.setColorComponentsInContainer(container, Color.WHITE);
            Color gridHeaderColor = new Color(240, 243, 245);
            pivotTablePane.getRowHeaderTable().setBackground(gridHeaderColor);
            pivotTablePane.getColumnHeaderTable().setBackground(gridHeaderColor);
            // Widths, converters and field properties are applied only on the full build; later
            // data swaps keep them.
            processFieldsProperties();
            fieldChooser.repaint();
        } else {
            // Later loads keep the existing pivot model and only copy the incoming data into the
            // CubeTableModel stored on the first call.
            CubeTableModel cubeTableModel = (CubeTableModel)tableModel;
            ((CubeTableModel)this.tableModel).setData(cubeTableModel);
            refreshPivotTable();
        }
        if (state != null) {
            // A state naming a view that is no longer in the map yields null here, and
            // setSelectedPerspective then falls back to the default view.
            loadPerspective(perspectives.get(state.selectedPerspective));
            state.apply(pivotTablePane);
            refreshPivotTable();
            // loadPerspective resets the changed flag through setSelectedPerspective, so the
            // snapshot's flag is restored after it. The callback is then run directly so the host
            // is notified once the restore is done.
            selectedPerspective.setViewChanged(state.viewIsChanged);
            if (tableChangeAction != null)
                tableChangeAction.run();
        } else if (selectedPerspective != null) {
            // Grand totals for rows and columns are switched on only when no saved state is given.
            pivotDataModel.setShowGrandTotalForColumn(true);
            pivotDataModel.setShowGrandTotalForRow(true);
            loadPerspective(selectedPerspective);
        }
        initialized = true;
    }

    public void setConfigSaver(CubeConfigSaver configSaver) {
        this.configSaver = configSaver;
    }

    /**
     * Stores the code and updates the label converter, then passes the grouper class to the data
     * provider. A code with no grouper, such as "D", passes null.
     */
    public void setDateGroupType(char dateGroupType, boolean optimize) throws Exception {
        this.dateGroupType = dateGroupType;
        dateGroupTypeOptimize = optimize;
        sanGroupedDateConverter.setDateGroupType(dateGroupType);
        tableDataProvider.applyDateGroup(getDateGrouper());
    }


    public void setRefreshBtnClickListener(ActionListener refreshBtnClickListener) {
        this.refreshBtnClickListener = refreshBtnClickListener;
    }

    /**
     * Null selects the default view. The chosen view's changed flag is reset, and the saver, when
     * set, is notified even if the same view was already selected.
     */
    public void setSelectedPerspective(Perspective p) {
        if (p == null)
            p = defaultPerspective;
        if (p != null)
            p.setViewChanged(false);
        this.selectedPerspective = p;
        if (configSaver != null) {
            configSaver.perspectiveChange(p);
        }
    }


    public void setSuportMultPerspective(boolean suportMultPerspective) {
        this.suportMultPerspective = suportMultPerspective;
    }

    public void setTableChangeAction(Runnable tableChangeAction) {
        this.tableChangeAction = tableChangeAction;
    }

    /**
     * getElementsByTagName matches userView elements at any depth under config. Each one becomes a
     * UserPerspective stored under its name, replacing any entry with the same name. When several
     * carry selected="true", the last one processed stays selected. A null config leaves the map
     * untouched.
     */
    public void setUserViewConfig(Element config) throws Exception {
        if (config != null) {
            final NodeList nodeList = config.getElementsByTagName("userView");
            for (int i = 0; i < nodeList.getLength(); i++) {
                final Node node = nodeList.item(i);
                if (node instanceof Element) {
                    final Element viewElem = (Element)node;
                    UserPerspective up = new UserPerspective(viewElem);
                    perspectives.put(up.getName(), up);
                    if ("true".equals(viewElem.getAttribute("selected"))) {
                        setSelectedPerspective(up);
                    }
                }
            }
        }
    }

    /**
     * Moves every pivot field out of all areas, redraws and returns to the default view. With save
     * true and a saver set, the cleared layout is persisted; loadPerspective passes false.
     */
    protected void limparCubo(boolean save) {
        PivotField[] fields = pivotDataModel.getFields();
        int tam = fields.length;
        int i;
        for (i = 0; i < tam; i++) {
            PivotField pivotField = fields[i];
            pivotField.setAreaType(PivotField.AREA_NONE);
        }
        pivotTablePane.fieldsUpdated();
        setSelectedPerspective(defaultPerspective);
        if (save && configSaver != null) {
            configSaver.saveConfig();
        }
    }


    /**
     * Offers the numeric columns not yet used as the base of a calculated column and adds a Double
     * column named "% " plus the chosen name. Example: given Valor (Double), Qtd (Integer) and
     * Cliente (String), with an existing column based on Valor, only Qtd is offered and the new
     * column is "% Qtd".
     */
    private void addPercentColumn() {
        try {
            // A TreeMap sorts the choices by column name, so the dialog lists them alphabetically.
            TreeMap<String, TableDataProvider.FieldMetadata> colunasDisponiveis = new TreeMap<>();
            TableDataProvider.FieldMetadata[] fields = tableDataProvider.getFieldMetadata();
            final String doubleClassName = Double.class.getName();
            final String integerClassName = Integer.class.getName();
            final String longClassName = Long.class.getName();

            for (TableDataProvider.FieldMetadata f : fields) {
                final String ftype = f.getType();
                // Type names are compared as strings against the boxed class names, so other
                // numeric types such as BigDecimal are not offered.
                if (doubleClassName.equals(ftype) || integerClassName.equals(ftype) || longClassName.equals(ftype)) {
                    colunasDisponiveis.put(f.getName(), f);
                }
            }
            Collection<CalculatedColumnContext> calcCols = tableDataProvider.getCalculatedColumns();
            if (calcCols != null) {
                for (CalculatedColumnContext col : calcCols) {
                    colunasDisponiveis.remove(col.getBaseColumnName());
                }
            }
            if (colunasDisponiveis.isEmpty()) {
                InternalOptionPane.showMessageDialogAndClose(getRootPane(), I18nUtils.getString("messageFaltaCamposOperacao"), I18nUtils.getString("titlePercentualSobreTotal"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            Object[] cols = colunasDisponiveis.values().toArray();
            TableDataProvider.FieldMetadata campo = (TableDataProvider.FieldMetadata)
                    InternalOptionPane.showInputDialogAndClose(getRootPane(), I18nUtils.getString("messageSelecioneColunaBaseCalculo"), I18nUtils.getString("titlePercentualSobreTotal"),
                            JOptionPane.PLAIN_MESSAGE, null, cols, null);
            if (campo != null) {
                String columnBase = campo.getName();
                String columnName = "% " + columnBase;
                // The steps run in this order: flag the configuration as changed, register the
                // column, recalculate and persist. The provider is then reinitialized under a wait
                // cursor, which finally restores even if initialize fails.
                invalid = true;
                tableDataProvider.addCalculatedColumn(new CalculatedColumnContext(columnName, columnBase, Double.class));
                refreshPivotTable();
                if (configSaver != null) {
                    configSaver.saveConfig();
                }
                try {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    tableDataProvider.initialize();
                } finally {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroSalvarVisao"), e.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
        }
    }

    //se sua visão esta setada como auto-save, verifica alterações e salva.
    private void autoSavePerspective() {
        // Runs only when a saver is set and the selected view is marked auto-save. A
        // UserPerspective first copies the current pane layout into itself. The config is saved
        // even after a failed copy has been reported, and other views are saved without any copy.
        if (configSaver != null) {
            if (selectedPerspective != null && selectedPerspective.isAutoSave()) {
                if (selectedPerspective instanceof UserPerspective) {
                    try {
                        ((UserPerspective)selectedPerspective).loadConfig(pivotTablePane);
                    } catch (Exception e) {
                        e.printStackTrace();
                        InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroSalvarVisao"), e.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
                    }
                }
                configSaver.saveConfig();
            }
        }
    }

    /**
     * Builds an eraser-icon button with the given tooltip; callers attach the action that removes
     * a view or a calculated column.
     */
    private JButton buildRemoveButton(final String toolTip) {
        Icon iconErase = createImageIcon("btnEraser.png");
        JButton btn = new JButton(iconErase);
        {
            btn.setBorderPainted(false);
            btn.setPreferredSize(new Dimension(iconErase.getIconHeight(), iconErase.getIconWidth()));
            btn.setRolloverEnabled(true);
            btn.setPressedIcon(createImageIcon("btnEraser_down.png"));
            btn.setRolloverIcon(createImageIcon("btnEraser_over.png"));
            btn.setDisabledIcon(createImageIcon("btnEraser_dis.png"));
            btn.setContentAreaFilled(false);
            btn.setToolTipText(toolTip);
        }
        return btn;
    }

    /**
     * Resources resolve relative to this class's package through getResource. A missing file
     * throws a RuntimeException with the localized message, which inside buildContent ends in that
     * method's error dialog. Loaded icons are cached per panel and never evicted.
     */
    private Icon createImageIcon(String fileName) {
        ImageIcon image = imageCache.get(fileName);
        if (image == null) {
            URL urlImage = getClass().getResource(fileName);
            if (urlImage == null){
                throw new RuntimeException(String.format(I18nUtils.getString("messageArquivoNaoEncontrado"), fileName));
            }
            image = new ImageIcon(urlImage);
            imageCache.put(fileName, image);
        }
        return image;
    }

    //mostra janela de opções
    private void createOptionPanel(final JButton btnOptions, boolean allowUserPerspective) {
        // Lists every view, each with a remove button when user views are allowed, plus buttons to
        // load the default view and to clear the cube. The label of the selected view is matched
        // by name and gets no click listener.
        final InternalPopup popup = new InternalPopup(getRootPane(), 400, 300);
        popup.setTitle(I18nUtils.getString("titleVisoes"));
        JPanel container = new JPanel();
        container.setBackground(Color.WHITE);
        //adiciona componentes
        container.setLayout(new BorderLayout());

        Box boxLabels = new Box(BoxLayout.Y_AXIS);
        boxLabels.setBackground(Color.WHITE);
        MouseListener mouseListener = new MouseListenerLabel(popup);

        for (final Iterator<Perspective> iterator = perspectives.values().iterator(); iterator.hasNext();) {
            final JPanel itemPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            itemPanel.setBackground(Color.WHITE);
            final Perspective perspective = iterator.next();
            // MouseListenerLabel later looks this key up in perspectives. It is the view name when
            // user views are allowed and the display text otherwise.
            final String perspectiveKey = allowUserPerspective ? perspective.getName() : perspective.getDisplay();
            StyledLabel label = null;
            if (selectedPerspective != null && perspective.getName().equals(selectedPerspective.getName())) {
                // In StyledLabelBuilder markup the text in braces is followed by its style: a
                // black foreground for the current view, and blue underlined text for the
                // clickable ones.
                label = StyledLabelBuilder.createStyledLabel("{" + perspective.getDisplay() + ":f:black}");
                label.setToolTipText(I18nUtils.getString("labelVisaoSelecionada"));
            } else {
                label = StyledLabelBuilder.createStyledLabel("{" + perspective.getDisplay() + ":f:blue,u}");
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.addMouseListener(mouseListener);
            }
            label.putClientProperty("perspectiveKey", perspectiveKey);
            if (allowUserPerspective) {
                final JButton btn = buildRemoveButton(I18nUtils.getString("buttonRemoverVisao"));
                btn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // This remove action exists only when allowUserPerspective is true, and it
                        // casts the view to UserPerspective.
                        popup.close();
                        removeUserView((UserPerspective)perspective);
                    }
                });
                itemPanel.add(btn);
            }
            itemPanel.add(label);
            boxLabels.add(itemPanel);
        }
        final JPanel listLabelsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        listLabelsPanel.setBackground(Color.WHITE);
        listLabelsPanel.add(boxLabels);
        JScrollPane sc = new JScrollPane(listLabelsPanel);
        sc.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sc.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        container.add(sc, BorderLayout.CENTER);
        final JPanel pnBtn = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnBtn.setOpaque(true);
        pnBtn.setBackground(Color.WHITE);
        if (defaultPerspective != null) {
            final JButton btnCarregarPadrao = new JButton(I18nUtils.getString("buttonCarregarPadrao"));
            btnCarregarPadrao.setToolTipText(String.format(I18nUtils.getString("buttonCarregarPadraoTooltip"), defaultPerspective.getDisplay()));
            btnCarregarPadrao.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Deferred to the event queue, so the current click handling finishes before
                    // the popup closes, the default view is reapplied and the config is saved.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            popup.close();
                            loadPerspective(defaultPerspective);
                            if (configSaver != null) {
                                configSaver.saveConfig();
                            }
                        }
                    });
                }
            });
            pnBtn.add(btnCarregarPadrao);
        }
        JButton btnLimpar = new JButton(I18nUtils.getString("buttonLimparCubo"));
        btnLimpar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Deferred like the default-view action; limparCubo(true) clears every field,
                // selects the default view and persists the result.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        limparCubo(true);
                        popup.close();
                    }
                });
            }
        });
        pnBtn.add(btnLimpar);
        container.add(pnBtn, BorderLayout.SOUTH);
        popup.setContent(container);
        popup.center();
        popup.show();
    }

    /**
     * Posts an empty Java serialization stream with the session cookie to the service built by
     * buildURL, then scans the reply line by line for text between responseBody tags. Any match
     * other than exactly "S" throws with the localized no-permission message. A reply with no
     * match on any single line returns normally.
     */
    private void verficaPermissaoExportarExcel() throws Exception {
        URLConnection conn = null;
        BufferedReader in = null;
        ObjectOutputStream outputStream = null;
        try {
            URL url = buildURL();
            conn = url.openConnection();
            conn.setRequestProperty("Cookie", cookie);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Creating the ObjectOutputStream writes the serialization stream header, and flush
            // sends it; no objects follow.
            outputStream = new ObjectOutputStream(conn.getOutputStream());
            outputStream.flush();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = null;
            // The lookbehind and lookahead keep the tags out of the match, and the lazy quantifier
            // stops at the first closing tag on the line.
            Pattern p = Pattern.compile("(?<=responseBody\\>)[\\S\\s]*?(?=\\<\\/responseBody)");
            while ((response = in.readLine()) != null) {
                Matcher m = p.matcher(response);
                if (m.find()){
                    if (!"S".equals(m.group())){
                        throw new Exception(I18nUtils.getString("messageFaltaPermissaExportarExcel"));
                    }
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Keeps the protocol, host and port of codeBaseUrl and replaces the path and query with the
     * fixed service request, so setCodeBaseUrl must be called first. A code base without an
     * explicit port gives -1, which the URL constructor treats as the protocol's default port.
     */
    private URL buildURL() throws Exception {
        String url = "/mge/service.sbr?serviceName=UsuarioSP.usuarioLogadoPodeExportarPDF";
        return new URL(codeBaseUrl.getProtocol(), codeBaseUrl.getHost(), codeBaseUrl.getPort(), url);

    }

    public void setCodeBaseUrl(URL codeBaseUrl) {
        this.codeBaseUrl = codeBaseUrl;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Maps the grouping code to one of this file's grouper classes; the daily code or any unknown
     * code returns null.
     */
    private Class<?> getDateGrouper() {
        Class<?> dateGrouper = null;
        if (dateGroupType == DATE_GROUPING_WEEKLY) {
            dateGrouper = WeekOfYearGrouper.class;
        } else if (dateGroupType == DATE_GROUPING_MONTHLY) {
            dateGrouper = MonthGrouper.class;
        } else if (dateGroupType == DATE_GROUPING_QUARTERLY) {
            dateGrouper = QuarterOfYearGrouper.class;
        } else if (dateGroupType == DATE_GROUPING_YEARLY) {
            dateGrouper = YearGrouper.class;
        }
        return dateGrouper;
    }

    /**
     * Clears the cube, selects the view (null falls back to the default) and applies it, with
     * table change events ignored so loading does not count as a user edit or trigger auto-save.
     * Errors are reported in a dialog.
     */
    private void loadPerspective(Perspective perspective) {
        ignoreTableChange = true;
        try {
            limparCubo(false);
            setSelectedPerspective(perspective);
            if (selectedPerspective != null) {
                selectedPerspective.apply(pivotTablePane, pivotDataModel);
            }
            // refreshPivotTable clears ignoreTableChange in its own finally, so it must stay the
            // last step; anything placed after it would run with notifications on.
            refreshPivotTable();
        } catch (Exception e) {
            e.printStackTrace();
            InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroAplicarPerspectiva"),e.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
        } finally {
            ignoreTableChange = false;
        }
    }

    /**
     * Shows the date grouping dialog only when a saver exists, with the combo preset to the label
     * whose code equals dateGroupType. OK maps the label back to its code, marks the configuration
     * changed and passes code and optimize flag to saveDateGrouper. Its callback refreshes data
     * through the refresh listener, or reinitializes the provider if there is none, then closes
     * the popup.
     */
    private void buildAgrupamentoData(){
        try{
        if (configSaver != null){
        final Object[] groups = AGRUPAMENTOS_DATA.keySet().toArray();
        // Before any grouping is set, dateGroupType is the char zero, so no label matches and the
        // combo starts with nothing selected.
        final String grupoCorrente = String.valueOf(dateGroupType);
        String selectedGrouping = null;
        for (Map.Entry<String, String> entry : AGRUPAMENTOS_DATA.entrySet()) {
            if (entry.getValue().equals(grupoCorrente)){
                selectedGrouping = entry.getKey();
                break;
            }
        }
        final InternalPopup popup = new InternalPopup(getRootPane());
        popup.setTitle(I18nUtils.getString("titleAgruparPeriodo"));
        final JPanel dialog = new JPanel();
        popup.setContent(dialog);
        dialog.setLayout(new BorderLayout());
        final JPanel panelMsg = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panelMsg.add(new JLabel (I18nUtils.getString("messageSelecTipoAgrupamento")));
        final JComboBox combo = new JComboBox(groups);
        // A heavyweight popup lets the combo list draw above heavyweight components near the
        // internal popup.
        combo.setLightWeightPopupEnabled(false);
        combo.setSelectedItem(selectedGrouping);
        panelMsg.add(combo);

        final JPanel panelCheck = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JCheckBox check = new JCheckBox(I18nUtils.getString("lblAgruparResultadoData"));
        check.setSelected(dateGroupTypeOptimize);
        panelCheck.add(check);
        final Icon iconInfo = createImageIcon("help.png");
        final JButton btnInfo = new JButton(iconInfo);
        {
            btnInfo.setBorderPainted(false);
            btnInfo.setPreferredSize(new Dimension(iconInfo.getIconHeight(), iconInfo.getIconWidth() + 5));
            btnInfo.setContentAreaFilled(false);
            btnInfo.setToolTipText(I18nUtils.getString("toolTipAjuda"));
        }
        btnInfo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createHelpPopUp(popup, I18nUtils.getString("menssagemHelpAgruparCampos"));
            }
        });
        panelCheck.add(btnInfo);

        final JButton btnOk = new JButton("OK");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // If the combo has no selection, the lookup yields null and that null code is
                // passed to the saver.
                final String chaveAgrupamento = AGRUPAMENTOS_DATA.get(combo.getSelectedItem());
                final boolean optimize = check.isSelected();
                invalid = true;
                try{
                    configSaver.saveDateGrouper(chaveAgrupamento, optimize, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The refresh listener receives a null event. The popup closes
                                // only when refreshing succeeds; otherwise an error dialog is
                                // shown and the popup stays open.
                                if (refreshBtnClickListener != null) {
                                    refreshBtnClickListener.actionPerformed(null);
                                } else {
                                    tableDataProvider.initialize();
                                }
                                popup.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroSalvarVisao"), ex.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroSalvarVisao"), ex.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        final JButton btnCancelar = new JButton(I18nUtils.getString("buttonCancelar"));
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                popup.close();
            }
        });
        final JPanel panelBtns = new JPanel(new FlowLayout(FlowLayout.CENTER));
        panelBtns.setMinimumSize(new Dimension(200, 30));
        panelBtns.add(btnOk);
        panelBtns.add(btnCancelar);

        dialog.add(panelMsg, BorderLayout.NORTH);
        dialog.add(panelCheck, BorderLayout.CENTER);
        dialog.add(panelBtns, BorderLayout.SOUTH);

        popup.pack();
        popup.center();
        popup.show();
        }
    } catch (Exception e) {
        e.printStackTrace();
        InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroSalvarVisao"), e.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
    }
    }

    private void createHelpPopUp(InternalPopup parent, String text) {
        parent.showHelp(text);
    }

    /**
     * Proposes the saver's file, or Cubo.xls in the user's home directory, and shows a save dialog
     * titled for export. On approval it exports the pivot pane under a wait cursor and then offers
     * to open the file. A cancelled dialog exports nothing.
     */
    private void outputToExcel(ActionEvent e) throws Exception {
        JFileChooser chooser = new JFileChooser() {
            protected JDialog createDialog(Component parent) throws HeadlessException {
                JDialog dialog = super.createDialog(parent);
                dialog.setTitle(I18nUtils.getString("titleExportarExcel"));
                return dialog;
            }
        };
        File excelFile;
        if (configSaver != null) {
            excelFile = configSaver.getExcelFile();
        } else {
            excelFile = new File(System.getProperty("user.home"), "Cubo.xls");
        }
        chooser.setSelectedFile(excelFile);
        // The dialog's parent is the window holding the clicked button, so the event source must
        // be a JButton.
        int result = chooser.showDialog(((JButton)e.getSource()).getTopLevelAncestor(), I18nUtils.getString("titleExportar"));
        if (result == JFileChooser.APPROVE_OPTION) {
            excelFile = chooser.getSelectedFile();
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Cell values pass through the converter below. BigDecimal values are turned into
                // doubles before they are written; the format codes only affect how cells are
                // displayed.
                HssfPivotTableUtils.export(pivotTablePane, excelFile.getAbsolutePath(),
                        I18nUtils.getString("titleCubo"), false,
                        new HssfTableUtils.DefaultCellValueConverter() {
                            public int getDataFormat(JTable table, Object value, int rowIndex, int columnIndex) {
                                if (value instanceof Double || value instanceof BigDecimal) {
                                    // double and BigDecimal column values are formated to have 2 decimals (builtin format "0.00").
                                    return 2;
                                } else if (value instanceof Date) {
                                    // builtin format "m/d/yy"
                                    return 14;
                                } else {
                                    return super.getDataFormat(table, value, rowIndex, columnIndex);
                                }
                            }

                            public Object convert(JTable table, Object value, int rowIndex, int columnIndex) {
                                if (value instanceof BigDecimal) {
                                    value = ((BigDecimal)value).doubleValue();
                                }
                                return value;
                            }
                        });
            } finally {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            showDialogAbrirExcel(excelFile);
        }
    }

    /**
     * Runs once, on the full build. Fields are matched by position to column sizes, table model
     * column names and field metadata, up to the shorter of the field and size arrays. Each field
     * gets a width, a converter context chosen by its type, and any provider properties, which are
     * applied through their processors.
     */
    private void processFieldsProperties() throws Exception{
        PivotField[] fields = pivotDataModel.getFields();
        int[] colSize = tableDataProvider.getColSize();
        int tam = Math.min(fields.length, colSize.length);
        Map<String, Map<String, String>> propertyByFieldName = tableDataProvider.getFieldProperties();
        for (int i = 0; i < tam; i++) {
            // Example: colSize 10 with the column name Descricao (9 chars) gives max(10, 9) * 9 =
            // 90 pixels; colSize 50 gives 450, which is cut to MAX_COLUMN_SIZE 300.
            PivotField pivotField = fields[i];
            //se não passar das dimensoes maximas, calcula o tamanho da tabela com base no tamanho passado por parametro com base em uma fonte fixa
            int columnSize = Math.min(Math.max(colSize[i], tableModel.getColumnName(i).length()) * 9, MAX_COLUMN_SIZE);
            pivotField.setPreferredWidth(columnSize);
            // Double and Integer fields are recognised by the pivot field type. Timestamps are
            // recognised by the metadata type name at the same index and get the grouped date
            // converter, so grouped keys show as labels.
            if (pivotField.getType().equals(Double.class)) {
                pivotField.setConverterContext(doubleContext);
            } else if (pivotField.getType().equals(Integer.class)) {
                pivotField.setConverterContext(integerContext);
            } else if (tableDataProvider.getFieldMetadata()[i].getType().equals(Timestamp.class.getName())) {
                pivotField.setConverterContext(groupedDateConverterContext);
            }
            if (propertyByFieldName != null) {
                Map<String, String> fieldProperty = propertyByFieldName.get(pivotField.getName());
                if (fieldProperty != null) {
                    for (Map.Entry<String, String> entry : fieldProperty.entrySet()) {
                        // An unknown property name throws, which stops processing of the remaining
                        // fields and fails the first loadTableData.
                        FieldPropertyProcessor fieldPropertyProcessor = propertiesProcessor.get(entry.getKey());
                        if (fieldPropertyProcessor == null) {
                            throw new Exception(String.format(I18nUtils.getString("messageProcessadorPropriedadeNaoEncontrado"), entry.getKey()));
                        }
                        fieldPropertyProcessor.process(pivotField, entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Resets the data fields, rebuilds and recalculates the pivot model and refreshes the pane,
     * with the listener silenced throughout. The flag is cleared unconditionally in finally, so a
     * caller that set it earlier loses that setting when this method returns.
     */
    private void refreshPivotTable() {
        ignoreTableChange = true;
        try {
            pivotDataModel.resetDataFields();
            pivotDataModel.initialize();
            pivotDataModel.calculate();
            pivotTablePane.fieldsUpdated();
            pivotTablePane.setConsiderRowFieldWidth(true);//permite ajuste automatico para tamanho que satisfaça todas a linhas..
            pivotTablePane.setLocale(I18nUtils.getLocale());
        } finally {
            ignoreTableChange = false;
        }
    }

    //remover campo calculado
    private void removeCalculated(CalculatedColumnContext c) {
        // Asks for confirmation with localized yes and no options, defaulting to no; only the
        // first option (index 0) removes the column, and closing the dialog changes nothing.
        // Removal marks the configuration changed, recalculates and saves, then reinitializes the
        // provider.
        try {
            Object[] options = { I18nUtils.getString("buttonSim"), I18nUtils.getString("buttonNao") };
            String msg = String.format(I18nUtils.getString("messageRemoverCampoCalculado"), c.getColumnName());
            int i = InternalOptionPane.showOptionDialogAndClose(getRootPane(), msg, I18nUtils.getString("buttonApagarCampo"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[1]);
            if (i == 0) {
                invalid = true;
                tableDataProvider.removeCalculatedColumn(c);

                refreshPivotTable();
                if (configSaver != null) {
                    configSaver.saveConfig();
                }
                tableDataProvider.initialize();
            }
        } catch (Exception e) {
            e.printStackTrace();
            InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroSalvarVisao"), e.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
        }
    }

    //remover visão
    private void removeUserView(UserPerspective p) {
        // After confirmation the view leaves the map. If it was the selected view, the default
        // becomes selected without any layout being reapplied to the pane. The config is then
        // saved.
        try {
            Object[] options = { I18nUtils.getString("buttonSim"), I18nUtils.getString("buttonNao") };
            String msg = String.format(I18nUtils.getString("messageRemoverVisao"), p.getDisplay());
            int i = InternalOptionPane.showOptionDialog(getRootPane(), msg, I18nUtils.getString("buttonApagarVisao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    options, options[1]);
            if (i == 0) {
                perspectives.remove(p.getName());
                if (p == selectedPerspective) {
                    setSelectedPerspective(null);
                }
                if (configSaver != null) {
                    configSaver.saveConfig();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroSalvarVisao"), e.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
        }
    }

    //pop up para salvar view
    private void saveCurrentUserView() {
        // Prompts for a view name, prefilled from the selected view. This dialog needs configSaver
        // to be set, and it treats a selected view as a UserPerspective.
        final InternalPopup popup = new InternalPopup(getRootPane());
        popup.setTitle(I18nUtils.getString("titleCubo"));
        final JPanel dialog = new JPanel();
        popup.setContent(dialog);
        // BoxLayout stacks the panels in the order they are added and ignores the BorderLayout
        // constraints passed to add below.
        dialog.setLayout(new BoxLayout(dialog, BoxLayout.Y_AXIS));
        final JPanel panelMsg = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panelMsg.add(new JLabel(I18nUtils.getString("titleInformeNomeVisao") + ":"));
        final JTextField nameField = new JTextField(25);
        if (selectedPerspective != null) {
            nameField.setText(((UserPerspective)selectedPerspective).getDisplay());
        }
        panelMsg.add(nameField);
        JCheckBox check;
        JPanel panelCheck;

        check = null;
        panelCheck = null;
        // The save-as-default checkbox is added only when the saver allows it; checking it clears
        // and disables the name field.
        if (configSaver.allowSaveAsGenericPerspective()) {
            panelCheck = new JPanel(new FlowLayout(FlowLayout.LEFT));

            check = new JCheckBox(I18nUtils.getString("titleUsarComoConfigPadrao"));
            check.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent event) {
                    if (((JCheckBox)event.getSource()).isSelected()) {
                        nameField.setEnabled(false);
                        nameField.setText("");
                    } else {
                        nameField.setEnabled(true);
                    }
                }
            });
            panelCheck.add(check);
            final Icon iconInfo = createImageIcon("help.png");
            final JButton btnInfo = new JButton(iconInfo);
            {
                btnInfo.setBorderPainted(false);
                btnInfo.setPreferredSize(new Dimension(iconInfo.getIconHeight(), iconInfo.getIconWidth() + 5));
                btnInfo.setContentAreaFilled(false);
                btnInfo.setToolTipText(I18nUtils.getString("toolTipAjuda"));
            }
            btnInfo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    createHelpPopUp(popup, I18nUtils.getString("menssagemHelpSalvarConfiguracaoPadrao"));
                }
            });
            panelCheck.add(btnInfo);
        }
        final JButton btnOk = new JButton("OK");
        final JButton btnCancelar = new JButton(I18nUtils.getString("buttonCancelar"));

        final JCheckBox finalCheck = check;
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    // Saving as default hands a fresh snapshot of the pane to the saver and leaves
                    // the view map and the selection unchanged.
                    if (finalCheck != null && finalCheck.isSelected()) {
                        if (configSaver != null) {
                            configSaver.saveAsGenericPerspective(new UserPerspective(pivotTablePane));
                        }
                    } else {
                        UserPerspective p = (UserPerspective)selectedPerspective;
                        String oldDisplay = p == null ? null : p.getDisplay();
                        String newDisplay = nameField.getText();
                        if (newDisplay != null) {
                            // An empty name throws before anything changes; the catch shows the
                            // message and the popup stays open.
                            if (newDisplay.isEmpty()) {
                                throw new IllegalArgumentException(I18nUtils.getString("messageFaltaNomeVisao"));
                            }
                            // A new view is created when none is selected or when the name text
                            // has changed. Keeping the same name overwrites the selected view's
                            // layout in place.
                            if (p == null || !newDisplay.equals(oldDisplay)) {
                                p = new UserPerspective(pivotTablePane);
                                // Candidate names start at visao_2, because i is incremented
                                // before use. Example: with visao_2 and visao_3 already taken, the
                                // loop settles on visao_4.
                                String namePattern = "visao_%s";
                                String name;
                                int i = 1;
                                do {
                                    name = String.format(namePattern, ++i);
                                } while (perspectives.containsKey(name));
                                p.setName(name);
                            }
                            p.setDisplay(newDisplay);
                            p.loadConfig(pivotTablePane);
                            if (!perspectives.containsKey(p.getName())) {
                                perspectives.put(p.getName(), p);
                            }
                            setSelectedPerspective(p);
                            if (configSaver != null) {
                                configSaver.saveConfig();
                            }
                        }
                    }
                    popup.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    InternalOptionPane.showMessageDialog(getRootPane(), String.format(I18nUtils.getString("messageErroSalvarVisao"), e.getMessage()), "CubePanel", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        final JPanel panelBtns = new JPanel(new FlowLayout(FlowLayout.CENTER));
        panelBtns.add(btnOk);
        panelBtns.add(btnCancelar);
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                popup.close();
            }
        });

        panelMsg.setMinimumSize(new Dimension(200, 30));
        dialog.add(panelMsg, BorderLayout.NORTH);

        if (configSaver.allowSaveAsGenericPerspective()) {
            dialog.add(panelCheck, BorderLayout.CENTER);
        }

        dialog.add(panelBtns, BorderLayout.SOUTH);

        popup.pack();
        popup.center();
        popup.show();
    }

    //Mostra resultado da consulta
    private void showAggregatePopUp(Component owner) {
        // Groups the raw table model, not the pivot result, by the current row fields in their
        // order. With no row fields the aggregate receives an empty array.
        InternalPopup popup = new InternalPopup(getRootPane(), 500, 475);
        popup.setTitle("Resultado da consulta");

        JPanel container = new JPanel();
        container.setBackground(Color.WHITE);

        PivotField[] fields = pivotDataModel.getRowFields();
        int tam = fields.length;
        final String[] aggregateCol = new String[fields.length];
        for (int i = 0; i < tam; i++) {
            final PivotField pivotField = fields[i];
            aggregateCol[i] = pivotField.getName();
        }
        AggregateTable table = new AggregateTable(tableModel);
        table.aggregate(aggregateCol);
        JScrollPane sc = new JScrollPane(table);

        container.add(sc);
        popup.setContent(container);
        popup.center();

        popup.show();
    }

    //mostra mensagem apos exportar excel
    private void showDialogAbrirExcel(final File arquivo) {
        // Runs later on the event queue. When os.name contains WINDOWS and the file exists, the
        // user may open it through cmd.exe /c with the quoted canonical path; otherwise only the
        // export message is shown. Failures are rethrown as IllegalStateException with the cause
        // attached.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try{
                    final boolean isWindows = System.getProperty ("os.name").toUpperCase().indexOf("WINDOWS") > -1;
                    String dialogMsg = I18nUtils.getString("messageXlsExportado");
                    if (isWindows && arquivo.exists() ) {
                        dialogMsg += "\n" + I18nUtils.getString("messageVisualizarArquivo");
                        Object[] options = { I18nUtils.getString("buttonSim"), I18nUtils.getString("buttonNao") };
                        int resp = InternalOptionPane.showOptionDialog(null, dialogMsg, I18nUtils.getString("titleExportar"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                        if (resp == 0) {
                            Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "\"" + arquivo.getCanonicalPath() + "\"" });
                        }
                    } else {
                        InternalOptionPane.showMessageDialog(getRootPane(), dialogMsg);
                    }
                } catch(Exception e) {
                    IllegalStateException error = new IllegalStateException();
                    error.initCause(e);
                    throw error;
                }
            }
        });
    }

    //Mostra janela de opções de campos calculados
    private void showDialogConfigCampos(JButton btnConfig, Collection<CalculatedColumnContext> calculatedFields) {
        // Lists the provider's calculated columns, each with a remove button, below a link that
        // starts addPercentColumn. A null collection shows only the link.
        final InternalPopup popup = new InternalPopup(getRootPane(), 400, 300);
        popup.setTitle(I18nUtils.getString("labelCamposCalculados"));

        JPanel container = new JPanel();
        container.setBackground(Color.WHITE);
        //adiciona componentes
        container.setLayout(new BorderLayout());
        {
            JPanel topBar = new JPanel(new GridLayout(2, 1, 2, 2));
            {
                topBar.setOpaque(true);
                topBar.setBackground(Color.WHITE);

                StyledLabel percentOfTotal = StyledLabelBuilder.createStyledLabel("{" + I18nUtils.getString("textoPercSobreTotalColuna") + ":f:blue,u}");
                percentOfTotal.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                topBar.add(percentOfTotal);

                percentOfTotal.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (e.getButton() == MouseEvent.BUTTON1) {
                            popup.close();
                            CubePanel.this.addPercentColumn();
                        }
                    }
                });

            }
            container.add(topBar, BorderLayout.NORTH);
        }


        final Box boxLabels = new Box(BoxLayout.Y_AXIS);
        boxLabels.setBackground(Color.WHITE);

        if (calculatedFields != null) {
            for (CalculatedColumnContext column : calculatedFields) {
                {
                    JPanel itemPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                    itemPanel.setBackground(Color.WHITE);
                    JButton btn = buildRemoveButton(I18nUtils.getString("buttonRemoverCampo"));
                    // The column is carried in a client property, and the handler reads it back
                    // from the event source rather than from the loop variable.
                    btn.putClientProperty("calculatedColumn", column);
                    btn.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            popup.close();
                            removeCalculated((CalculatedColumnContext)((JButton)e.getSource()).getClientProperty("calculatedColumn"));
                        }
                    });
                    itemPanel.add(btn);
                    itemPanel.add(new JLabel(column.getColumnName()));
                    boxLabels.add(itemPanel);
                }
            }
        }
        {
            JPanel listLabelsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            listLabelsPanel.setBackground(Color.WHITE);
            listLabelsPanel.add(boxLabels);
            JScrollPane sc = new JScrollPane(listLabelsPanel);
            sc.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            sc.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

            container.add(sc, BorderLayout.CENTER);
        }

        popup.setContent(container);
        popup.center();
        popup.show();
    }

    //Altera o botao para mostrar/esconder campos.
    private void showHideFieldList(boolean show) {
        // Shows or hides the field chooser panel and switches the button's icons and tooltip to
        // the opposite action: close-list icons while the chooser is shown, open-list icons while
        // it is hidden.
        pnFieldChooser.setVisible(show);
        if (show) {
            btnFieldList.setIcon(createImageIcon("btnCloseList.png"));
            btnFieldList.setPressedIcon(createImageIcon("btnCloseList_down.png"));
            btnFieldList.setRolloverIcon(createImageIcon("btnCloseList_over.png"));
            btnFieldList.setDisabledIcon(createImageIcon("btnCloseList_dis.png"));
            btnFieldList.setToolTipText(I18nUtils.getString("buttonEscondeCampos"));
        } else {
            btnFieldList.setIcon(createImageIcon("btnOpenList.png"));
            btnFieldList.setPressedIcon(createImageIcon("btnOpenList_down.png"));
            btnFieldList.setRolloverIcon(createImageIcon("btnOpenList_over.png"));
            btnFieldList.setDisabledIcon(createImageIcon("btnOpenList_dis.png"));
            btnFieldList.setToolTipText(I18nUtils.getString("buttonMostraCampos"));
        }
    }

    public void setCfgFilterDefaultVisionProvider(CubeBaseApplet.CfgFilterDefaultVisionProvider listener) {
        cfgFilterDefaultVisionProvider = listener;
    }

    /**
     * Also updates the menu item when the deferred options setup has already created it.
     */
    public void setSaveFilterDefaultVision(boolean saveFilterDefaultVision) {
        this.saveFilterDefaultVision = saveFilterDefaultVision;
        if (checkSaveFilterDeafaultVision != null) {
            checkSaveFilterDeafaultVision.setSelected(saveFilterDefaultVision);
        }
    }

    /**
     * Callbacks the host supplies: view persistence, the default export file, date grouping
     * persistence, and whether a view may be saved as the generic default.
     */
    public interface CubeConfigSaver {

        File getExcelFile();

        //metodos que o painel consome da applet(interface para a dependencia)
        boolean allowSaveAsGenericPerspective();

        void saveAsGenericPerspective(UserPerspective userPerspective);

        void perspectiveChange(Perspective perspective);

        void saveConfig();

        /**
         * Receives the grouping code and the optimize flag; the panel relies on action to refresh
         * the data and close the grouping popup.
         */
        void saveDateGrouper(String grouping, boolean optimize, Runnable action) throws Exception;

    }

    /**
     * Turns a button into a drop-down. Options accumulate in a single panel, and each click opens
     * a new borderless popup holding that panel at the button's lower-right corner; the popup
     * closes on an outside click.
     */
    private class ButtonPopUp implements ActionListener {
        private JButton sourceButton;
        private JPanel container;
        private Dimension dimension;
        private InternalPopup menu;

        public ButtonPopUp(JButton button) {
            sourceButton = button;
            sourceButton.addActionListener(this);
            container = new JPanel();
            container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            showPopUp();
        }

        /**
         * Options are added to the shared panel in call order, which is the order they appear in
         * the popup.
         */
        private void addOption(String optionLabel, ActionListener listener) {
            JMenuItem menuItem = new JMenuItem(optionLabel);
            container.add(menuItem);
            menuItem.addActionListener(listener);
        }

        private void addOption(JMenuItem menuItem, ActionListener listener) {
            container.add(menuItem);
            menuItem.addActionListener(listener);
        }

        public void setDimension(Dimension dimension) {
            this.dimension = dimension;
        }

        private void showPopUp() {
            // The coordinates are the button's position in its parent plus its width and height.
            // The size defaults to 150 by 100 unless setDimension was called.
            int x = sourceButton.getX() + sourceButton.getWidth();
            int y = sourceButton.getY() + sourceButton.getHeight();
            int popUpWidth = 150;
            int popUpHeight = 100;

            if (this.dimension != null) {
                popUpWidth = dimension.width;
                popUpHeight = dimension.height;
            }

            menu = new InternalPopup(getRootPane(), popUpWidth, popUpHeight);
            menu.hideBorders();
            menu.hideToolbar();
            menu.setContent(container);
            menu.setCloseOnOutClick(true);
            menu.hideBorders();
            menu.hideToolbar();
            menu.setLocation(x, y);

            menu.show();
        }

        /**
         * Closes only the most recently opened popup; before the first click there is none to
         * close.
         */
        public void closePopUp() {
            if (menu != null) {
                menu.close();
            }
        }

    }

    /**
     * Click handler for the view labels in the views popup. A left click on a label whose key
     * resolves in perspectives closes the popup, reinitializes the provider, loads the view and
     * saves.
     */
    private class MouseListenerLabel extends MouseAdapter {

        InternalPopup popup;

        public MouseListenerLabel(InternalPopup popup) {
            super();
            this.popup = popup;
        }

        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                StyledLabel label = (StyledLabel)e.getSource();
                final String perspectiveKey = (String)label.getClientProperty("perspectiveKey");
                final Perspective p = perspectives.get(perspectiveKey);
                if (p != null) {
                    popup.close();
                    try {
                        // A provider initialization failure is only printed; the view is still
                        // loaded.
                        tableDataProvider.initialize();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    loadPerspective(p);
                    if (configSaver != null) {
                        configSaver.saveConfig();
                    }
                }
            }
        }
    }

    /**
     * Formats numbers for the Double and Integer converter contexts. With no type set, it prints
     * doubles with the pattern #,##0.00; with Integer, it truncates them to whole numbers.
     */
    private class NumberConverter extends NumberFormatConverter {
        private DecimalFormat decimalFormat;
        private Class         type;

        NumberConverter() {
            this(new DecimalFormat("#,##0.00"));
        }

        /**
         * Chains to the default pattern first, then records the type that switches on integer
         * output.
         */
        NumberConverter(Class type) {
            this();
            this.type = type;
        }

        NumberConverter(NumberFormat f) {
            super(f);
            decimalFormat = (DecimalFormat)f;
        }

        /**
         * Example with type Integer: BigDecimal 12.7 becomes intValue 12, then Double 12.0, then
         * Integer 12, printed as "12". Without a type, Double 1234.5 prints as 1,234.50 with the
         * default locale's symbols. Values that are neither BigDecimal nor Double use toString,
         * and null gives an empty string.
         */
        public String toString(Object value, ConverterContext context) {
            if (value == null) {
                return "";
            }
            if (value instanceof BigDecimal) {
                BigDecimal bd = (BigDecimal)value;
                value = (type == Integer.class ? Double.valueOf(bd.intValue()) : bd.doubleValue());
            }
            if (value instanceof Double) {
                if (type == Integer.class) {
                    value = ((Double)value).intValue();
                } else {
                    return decimalFormat.format(value);
                }
            }
            return value.toString();
        }
    }

    /**
     * Snapshot used to restore a cube after a reload: the view name, its changed flag and the pane
     * layout. getCurrentState builds it and loadTableData replays it.
     */
    public static class CubeState {
        private Document source;
        private String   selectedPerspective;
        private boolean  viewIsChanged;

        private CubeState(UserPerspective p, PivotTablePane tablePane) throws Exception {
            selectedPerspective = p.getName();
            viewIsChanged = p.isViewChanged();
            source = null;
            // The layout is saved to an in-memory buffer and parsed into a DOM Document, so apply
            // can load it back without touching files.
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

        private void apply(PivotTablePane tablePane) {
            PivotTablePersistenceUtils.load(tablePane, source);
        }
    }

    /**
     * Groups dates by month, keyed by the year followed by a two-digit month;
     * SanGroupedDateConverter reads these keys when the monthly code is active.
     */
    public static class MonthGrouper extends DateMonthGrouper {
        GregorianCalendar cal = new GregorianCalendar();

        public MonthGrouper() {
        }

        /**
         * The declared type is Object, matching the String keys that getValue returns instead of
         * dates.
         */
        public Class getType() {
            return Object.class;
        }

        public String getName() {
            return "Mensal";
        }

        /**
         * Example: a date in January 2016 gives MONTH 0, so m = 1 and the key is "201601".
         * Non-date values give null. The %4d pattern pads short years with spaces, not zeros.
         */
        public Object getValue(Object value) {
            Object formatedDate = null;
            if (value instanceof Date) {
                cal.setTime((Date)value);
                int m = cal.get(Calendar.MONTH) + 1; // Months start from zero
                int y = cal.get(Calendar.YEAR);
                formatedDate = String.format("%4d%02d", y, m);
            }
            return formatedDate;
        }
    }

    /**
     * Formats percentages with two decimals, rounding half up; strings pass through unchanged.
     */
    public static class PercentConverter extends NumberFormatConverter {
        private DecimalFormat decimalFormat;

        public PercentConverter() {
            this(new DecimalFormat("0.00"));
        }

        public PercentConverter(DecimalFormat f) {
            super(f);
            decimalFormat = f;
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        /**
         * Example: 0.125 prints as 0.13 under HALF_UP. BigDecimal is converted to double first,
         * and any type other than String, BigDecimal or Double throws IllegalArgumentException.
         */
        @Override
        public String toString(Object value, ConverterContext context) {

            if (value == null) {
                return "";
            }
            if (value instanceof String) {
                return (String)value;
            }
            if (value instanceof BigDecimal) {
                value = ((BigDecimal)value).doubleValue();
            } else if (value instanceof Double) {
            } else {
                throw new IllegalArgumentException(String.format(I18nUtils.getString("messageTipoDadoNaoSuportado"),value.getClass().getName()));
            }
            return this.decimalFormat.format(value);
        }
    }

    /**
     * Groups dates by quarter, keyed by the year followed by a two-digit quarter number.
     */
    public static class QuarterOfYearGrouper extends DateQuarterGrouper {
        GregorianCalendar cal = new GregorianCalendar();

        public QuarterOfYearGrouper() {
        }

        public Class getType() {
            return Object.class;
        }

        public String getName() {
            return I18nUtils.getString("labelTrimestral");
        }

        public Object getValue(Object value) {
            Object formatedDate = null;
            if (value instanceof Date) {
                cal.setTime((Date)value);
                // Example: August has MONTH 7, and 7 / 3 = 2 in integer division; adding 1 gives
                // quarter 3, so a date in August 2016 yields "201603".
                int q = (int) Math.floor(cal.get(Calendar.MONTH) / 3) + 1; // Quarts of the year from 1 to 4
                int y = cal.get(Calendar.YEAR);
                formatedDate = String.format("%4d%02d", y, q);
            }
            return formatedDate;
        }
    }

    /**
     * Display-only converter for grouped date keys. It turns yyyyNN strings back into month,
     * quarter or week labels according to the code set by setDateGroupType, and never parses text
     * back into values.
     */
    public static class SanGroupedDateConverter implements ObjectConverter {

        private char dateGroupType;
        /**
         * Loaded once at class initialization from the localized resource current at that time;
         * later locale changes do not refresh it.
         */
        private static final String[] monthName = I18nUtils.getString("formatMesesShort").split(",");


        @Override
        public Object fromString(String value, ConverterContext context) {
            return value; //não converte de String para objeto
        }

        @Override
        public boolean supportFromString(String value, ConverterContext context) {
            return false;// não suporta converter de string para objeto..
        }

        @Override
        public boolean supportToString(Object value, ConverterContext context) {
            return true; // suporta converter para String
        }

        @Override
        public String toString(Object value, ConverterContext context) {
            // Null and the "(Empty)" value both render as an empty string.
            if (value != null && !"(Empty)".equals(value)) {
                String strValue = String.valueOf(value);
                try {
                    // Example for monthly: "201601" splits into "2016" and 1, giving monthName[1]
                    // + "/2016". The month number is used directly as the array index.
                    if (dateGroupType == DATE_GROUPING_MONTHLY) {
                        // formato yyyyMM, ex.: 201601
                        String year = strValue.substring(0, 4);
                        int month = Integer.valueOf(strValue.substring(4));
                        strValue = String.format("%s/%s", monthName[month], year);
                    } else if (dateGroupType == DATE_GROUPING_QUARTERLY) {
                        // Example: "201603" gives "3º " plus the localized short quarter label,
                        // followed by "./2016".
                        String year = strValue.substring(0, 4);
                        int quarter = Integer.valueOf(strValue.substring(4));
                        strValue = String.format("%sº " + I18nUtils.getString("labelTrimestreShort") + "./%s", quarter, year);
                    } else if (dateGroupType == DATE_GROUPING_WEEKLY) {
                        String year = strValue.substring(0, 4);
                        int week = Integer.valueOf(strValue.substring(4));
                        strValue = String.format("%sª " + I18nUtils.getString("labelSemanaShort") + "./%s", week, year);
                    }
                } catch (Exception ignored) {
                    //erros no parser não são fatais, o valor original é exibido
                }
                // A key that is too short, not numeric, or outside monthName throws inside the try
                // and leaves strValue unchanged. Codes other than these three, such as daily or
                // yearly, also show the value's plain string form.
                return strValue;
            }
            return "";
        }

        public char getDateGroupType() {
            return dateGroupType;
        }

        public void setDateGroupType(char dateGroupType) {
            this.dateGroupType = dateGroupType;
        }
    }

    /**
     * Groups dates by week, keyed by the week-based year followed by a two-digit week number, with
     * Sunday as the first day of each week.
     */
    public static class WeekOfYearGrouper extends DateWeekOfYearGrouper {
        GregorianCalendar cal = new GregorianCalendar();

        public WeekOfYearGrouper() {
        }

        public Class getType() {
            return Object.class;
        }

        public String getName() {
            return I18nUtils.getString("labelSemanal");
        }

        public Object getValue(Object value) {
            Object formatedDate = null;
            if (value instanceof Date) {
                cal.setTime((Date)value);
                // The first day of the week is set on the shared calendar before any field is
                // read, so every value's week number is computed with weeks starting on Sunday.
                cal.setFirstDayOfWeek(Calendar.SUNDAY);
                // The week-based year is used, so a late-December date whose WEEK_OF_YEAR rolls
                // over to 1 is keyed as week 01 of the following year.
                int w = cal.get(Calendar.WEEK_OF_YEAR);
                int y = cal.getWeekYear();
                formatedDate = String.format("%4d%02d", y, w);
            }
            return formatedDate;
        }
    }

    /**
     * Yearly grouper: only the type and the localized name are overridden, so the grouped values
     * come from DateYearGrouper as inherited.
     */
    public static class YearGrouper extends DateYearGrouper {

        public YearGrouper() {
        }

        public Class getType() {
            return Object.class;
        }

        public String getName() {
            return I18nUtils.getString("labelAnual");
        }
    }


}
