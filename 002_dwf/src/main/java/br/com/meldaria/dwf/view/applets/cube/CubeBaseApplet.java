/*
 * Swing applet that drives the data cube. start picks a data provider and registers an observer
 * that switches a CardLayout between the info, wait, error and parameters cards. It then either
 * waits, loads remote metadata, or shows the parameters form. Submitting parameters ends in
 * aplicar, which loads metadata and data. When the observer gets loadDataFinish, showCube replaces
 * the cube panel with a new one. The save-filters-in-default-view flag and its callback live here,
 * so every cube panel rebuilt later receives them.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.util.AppletUtil;
import br.com.meldaria.dwf.view.applets.util.I18nUtils;

import com.jidesoft.grid.CalculatedTableModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Applet do cubo: parâmetros do relatório, carga dos dados pelo provedor e o cubo (CubePanel)
 * com as visões do usuário.
 */
public class CubeBaseApplet extends AbstractCubeBaseApplet {

	private static final long serialVersionUID = 1L;

	/**
	 * Callback that receives the user's choice as "S" or "N".
	 */
	public interface CfgFilterDefaultVisionProvider {
		void onSaveCfg(String value);
	}

	/**
	 * Starts true and is copied into each cube panel that showCube creates.
	 */
	private boolean saveFilterDefaultVision = true;
	/**
	 * Null until registerListenerCfgSavefilterDefaultVision is called; afterwards it is handed to
	 * each new cube panel.
	 */
	private CfgFilterDefaultVisionProvider cfgFilterDefaultVisionProvider;
	/**
	 * Card that holds the report parameters form and its Apply button; refreshByQueryProvider
	 * refills it.
	 */
	private JPanel paramsPanel;

	public CubeBaseApplet() {
		// Starts empty; aplicar passes this map, filled by loadMetadata, to the data provider.
		propertiesByFieldName = new HashMap<>();
	}

	@Override
	public void setServiceInvokable(ServiceInvokable serviceInvokable) {
		super.setServiceInvokable(serviceInvokable);
	}

	@Override
	public void setContextInfo(ContextInfo contextInfo) {
		super.setContextInfo(contextInfo);
	}

	public void setMetadataProvider(CubeMetadataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
	}

	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	public String getResourceID() {
		return resourceID;
	}

	/**
	 * For a resource "X", the configuration is stored under "X.config".
	 */
	public String getConfigResourceID() {
		return resourceID + ".config";
	}

	public boolean isSaveFilterDefaultVision() {
		return saveFilterDefaultVision;
	}

	public void setSaveFilterDefaultVision(boolean saveFilterDefaultVision) {
		this.saveFilterDefaultVision = saveFilterDefaultVision;
		// Before the first load there is no panel yet; showCube applies the stored value when it
		// builds one.
		if (cubePanel != null) {
			cubePanel.setSaveFilterDefaultVision(saveFilterDefaultVision);
		}
	}

	/**
	 * O provedor grava a escolha "salvar filtros na visão padrão" ("S"/"N"); a applet guarda a
	 * mesma escolha para as visões que carregar depois.
	 */
	public void registerListenerCfgSavefilterDefaultVision(final CfgFilterDefaultVisionProvider provider) {
		// The local flag is updated before the provider is called, so panels rebuilt later start
		// from the latest choice.
		cfgFilterDefaultVisionProvider = value -> {
			// Any value other than "S", including null, turns the flag off.
			saveFilterDefaultVision = "S".equals(value);
			provider.onSaveCfg(value);
		};
		if (cubePanel != null) {
			cubePanel.setCfgFilterDefaultVisionProvider(cfgFilterDefaultVisionProvider);
		}
	}

	/**
	 * Tira os filtros de valores dos campos da visão salva (elementos "filter" de cada campo do
	 * "component" gravado pelo PivotTablePersistenceUtils).
	 */
	public void removeFilterOfFields(Element viewElem) {
		// getElementsByTagName returns a live list of all descendant "filter" elements. Walking it
		// backwards means each removal only shifts indexes that were already visited.
		NodeList filters = viewElem.getElementsByTagName("filter");
		for (int i = filters.getLength() - 1; i >= 0; i--) {
			Node filter = filters.item(i);
			filter.getParentNode().removeChild(filter);
		}
	}

	protected Perspective getDefaultPerspective() {
		return defaultPerspective;
	}

	@Override
	public void start() {
		try {
			// The bundle has to be loaded before the title, the info text and the CubePanel
			// strings are read from it.
			I18nUtils.loadBundle(getParameter("locale"), CubeBaseApplet.class, this);
			title = I18nUtils.getString("titleCubo");
			infoText = I18nUtils.getString("messageApliqueFiltroCubo");
			CubePanel.refreshLocalizedStrings();

			final URL codeBaseUrl = getCodeBase();
			// cubos predefinidos (fluxo de caixa, UF/cidade/bairro): a consulta chega depois por aplicar(String)
			boolean predefinido = "true".equals(System.getProperty("standalone.cube.relatorio"))
					|| "true".equals(System.getProperty("standalone.cube.ufCidadeBairro"));
			// Predefined cubes skip the metadata provider's data provider, because their query
			// only arrives later through aplicar.
			if (metadataProvider != null && !predefinido) {
				dataProvider = metadataProvider.buildTableDataProvider();
			}
			if (dataProvider == null) {
				String cookie = getParameter("cookie");
				// A cookie of "JSESSIONID=abc" yields ";jsessionid=abc". A cookie without '=', or
				// with '=' at position 0, adds nothing.
				String sessao = cookie != null && cookie.indexOf('=') > 0 ? ";jsessionid=" + cookie.substring(cookie.indexOf('=') + 1) : "";
				// Fallback provider that talks to /mge/cubo.mge on the host and port the applet
				// was served from.
				URL url = new URL(codeBaseUrl.getProtocol(), codeBaseUrl.getHost(), codeBaseUrl.getPort(), "/mge/cubo.mge" + sessao);
				dataProvider = new TableDataProvider(url, contextInfo);
			}
			if (metadataProvider != null) {
				dataProvider.setQueryMetadataInterceptor(metadataProvider.getQueryMetadataInterceptor());
			}
			// Maps load events to cards: errors show the error card, a load start shows the wait
			// card with the gauge, and a finished load builds the cube.
			dataProvider.addObserver(new TableDataOberverAdapter() {
				public void errorExecuteQuery(Exception e) {
					showErrorPanel(e);
				}

				public void errorLoadData(Exception e) {
					showErrorPanel(e);
				}

				public void loadDataInit() {
					pnGauge.setVisible(true);
					showCardPanel(waitPanel);
				}

				public void loadDataFinish(TableModel tableModel, CalculatedTableModel calculatedTableModel, String groupDateType) throws Exception {
					showCube(codeBaseUrl, tableModel, calculatedTableModel, groupDateType);
				}
			});

			container.setLayout(new BorderLayout());
			AppletUIUtils.setLookAndFeel();

			// CardLayout initially shows the first card added, the info panel. It stays there
			// unless the standalone branch below picks another card.
			cardLayout = new CardLayout();
			cardPanel = new JPanel(cardLayout);
			createInfoPanel();
			createWaitPanel();
			createErrorPanel();
			paramsPanel = new JPanel(new BorderLayout());
			paramsPanel.setName("paramsCard");
			paramsPanel.setBackground(Color.WHITE);
			cardPanel.add(infoPanel, infoPanel.getName());
			cardPanel.add(waitPanel, waitPanel.getName());
			cardPanel.add(errorPanel, errorPanel.getName());
			cardPanel.add(paramsPanel, paramsPanel.getName());
			container.add(cardPanel, BorderLayout.CENTER);

			// Only standalone use with a metadata provider starts anything here; otherwise the
			// applet waits for aplicar.
			if (isStandAlone() && metadataProvider != null) {
				Element userConfig = metadataProvider.getUserConfig();
				if (userConfig != null) {
					NodeList list = userConfig.getElementsByTagName("calculatedColumn");
					for (int i = 0; i < list.getLength(); i++) {
						// Calculated columns from the user configuration are registered before any
						// data is loaded.
						dataProvider.addCalculatedColumn(CalculatedColumnContext.buildFromXML((Element) list.item(i)));
					}
				}
				if (predefinido) {
					showCardPanel(infoPanel);
				} else if (metadataProvider.useRemoteMetadata()) {
					// With remote metadata the load starts at once, with no cube element.
					dataProvider.loadData((Element) null);
				} else {
					refreshByQueryProvider();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(container, String.format(I18nUtils.getString("messageErroIniciarCubo"), e.getMessage()),
					"Applet", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Troca o painel do cubo por um novo sobre os dados carregados, mantendo o estado (campos e
	 * visão) do anterior.
	 */
	private void showCube(URL codeBaseUrl, TableModel tableModel, CalculatedTableModel calculatedTableModel, String groupDateType) throws Exception {
		// The previous panel's state is captured before it is removed, so the new panel keeps the
		// user's fields and view.
		CubePanel.CubeState currentState = null;
		if (cubePanel != null) {
			currentState = cubePanel.getCurrentState();
			// Removed from the cards first, because the new panel is added under the same
			// "cubePanel" name.
			cardPanel.remove(cubePanel);
		}
		cubePanel = new CubePanel(getDefaultPerspective(), perspectives, dataProvider, false);
		cubePanel.setTableChangeAction(this::tableChanged);
		if (metadataProvider != null) {
			// The optimize flag is true whenever the provider returns any optimized grouping type.
			cubePanel.setDateGroupType(metadataProvider.getDateGroupingType(), metadataProvider.getDateGroupingTypeOptimize() != null);
		} else if (groupDateType != null) {
			// Without a metadata provider, only the first character of the type reported by the
			// data provider is used.
			cubePanel.setDateGroupType(groupDateType.charAt(0), false);
		}
		if (isStandAlone() && metadataProvider != null) {
			if (!metadataProvider.useRemoteMetadata()) {
				// Only local metadata has a parameters form to go back to, so Refresh reopens it.
				cubePanel.setRefreshBtnClickListener(e -> refreshByQueryProvider());
			}
			cubePanel.setSuportMultPerspective(true);
			cubePanel.setConfigSaver(this);
			Element userConfig = metadataProvider.getUserConfig();
			if (userConfig != null) {
				cubePanel.setUserViewConfig(AppletUtil.getElement(userConfig, "userViews"));
			}
		}
		// The shared flag and callback are reapplied because each panel is a fresh instance.
		cubePanel.setCfgFilterDefaultVisionProvider(cfgFilterDefaultVisionProvider);
		cubePanel.setSaveFilterDefaultVision(saveFilterDefaultVision);
		cubePanel.setCodeBaseUrl(codeBaseUrl);
		cubePanel.setCookie(getParameter("cookie"));
		cubePanel.buildContent();
		cubePanel.setName("cubePanel");
		cardPanel.add(cubePanel, cubePanel.getName());
		if (dataProvider.isMaxRowsMatch()) {
			final String msg = String.format(I18nUtils.getString("messageRetornoExcessoLinhas"), dataProvider.getMaxRowsLimit());
			// The warning is queued on the event thread and does not block the panel being built.
			EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(container, msg,
					I18nUtils.getString("messageResultadoMaiorMaximo"), JOptionPane.WARNING_MESSAGE));
		}
		// On the first load currentState is null.
		cubePanel.loadTableData(currentState, tableModel, calculatedTableModel);
		showCardPanel(cubePanel);
		cardPanel.revalidate();
		cardPanel.repaint();
	}

	/**
	 * Mostra os parâmetros do relatório; "Aplicar" executa a consulta com os valores preenchidos.
	 */
	@Override
	public void refreshByQueryProvider() {
		// Without a metadata provider there are no parameters to show.
		if (metadataProvider == null) {
			return;
		}
		try {
			final ParametersPanel params = new ParametersPanel(metadataProvider.getParams(), serviceInvokable);
			JButton btnAplicar = new JButton(I18nUtils.getString("buttonAplicar"));
			btnAplicar.addActionListener(e -> aplicarExecutarCubo(params));
			JPanel pnBtn = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			pnBtn.add(btnAplicar);
			// Replaces any earlier form with a new ParametersPanel, so values entered before are
			// not kept.
			paramsPanel.removeAll();
			paramsPanel.add(new JScrollPane(params), BorderLayout.CENTER);
			paramsPanel.add(pnBtn, BorderLayout.SOUTH);
			showCardPanel(paramsPanel);
			paramsPanel.revalidate();
		} catch (Exception e) {
			showErrorPanel(e);
		}
	}

	@Override
	protected void aplicar(Element cubeElem) {
		try {
			// Clears the last error before the new attempt, so the error card shows only this
			// run's failure.
			textAreaErro.setText("");
			loadMetadata(cubeElem);
			// Field properties are set only after loadMetadata has run and before loadData.
			dataProvider.setFieldProperties(propertiesByFieldName);
			dataProvider.loadData(cubeElem);
		} catch (Throwable e) {
			showErrorPanel(e);
		}
	}
}
