/*
 * Builds the grid column definitions for a table element from data-dictionary metadata, which it
 * reads through a session facade created from a home looked up once in the constructor. getColumns
 * splits the table name into a namespace and a code. The "instancia" namespace builds one column
 * per field of a named instance that is flagged for the search grid. Any other namespace treats
 * the code as a screen number and walks the fields of the screen's root and one-to-one instances,
 * applying each control's properties. Both routes share buildColumn for type, size, width and
 * renderer, and each removes the facade it created in a finally block.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.mge.table.client.ColumnRenderer;
import br.com.meldaria.mge.table.client.TableEngineException;
import br.com.meldaria.mge.table.client.TableTemplateModel;
import br.com.meldaria.mge.table.render.CurrencyRender;
import br.com.meldaria.mge.table.render.DataColumnRender;
import br.com.meldaria.mge.table.render.DataHoraColumnRender;
import br.com.meldaria.mge.table.render.HifenMultiFieldColumnRender;
import br.com.meldaria.mge.table.render.HoraColumnRender;
import br.com.meldaria.mge.table.render.MaskedColumnRenderer;
import br.com.meldaria.mge.table.xml.ColumnElement;
import br.com.meldaria.mge.table.xml.SelectionColumnElement;
import br.com.meldaria.mge.table.xml.TableElement;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacadeHome;
import br.com.meldaria.modelcore.util.CampoApresentacaoInfo;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.InstancePathNode;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableTemplateModelImpl implements TableTemplateModel {

	private DWFUtilsFacadeHome mdHome;

	/**
	 * Maps single-letter field type codes to column type names; a code missing from the map gives
	 * the column a null type.
	 */
	private Map columnTypeMapping;

	/**
	 * Accepts a mask such as "{num,d}#.##0": a braced word, optionally followed by ",d" or ",e",
	 * then text with no closing brace; case is ignored.
	 */
	private Pattern maskPattern;

	/**
	 * Any lookup failure is rethrown as an IllegalStateException with the original cause, so no
	 * instance exists without a facade home.
	 */
	public TableTemplateModelImpl() {
		try {
			mdHome = (DWFUtilsFacadeHome) ServiceLocator.getHome(
					"mge/modelcore/ejb/session/DWFUtilsFacade", DWFUtilsFacadeHome.class);
			columnTypeMapping = new HashMap();
			columnTypeMapping.put("B", "string");
			columnTypeMapping.put("C", "string");
			columnTypeMapping.put("S", "string");
			columnTypeMapping.put("N", "number");
			columnTypeMapping.put("I", "number");
			columnTypeMapping.put("F", "number");
			columnTypeMapping.put("D", "timestamp");
			columnTypeMapping.put("T", "timestamp");
			columnTypeMapping.put("H", "timestamp");

			maskPattern = Pattern.compile("^\\{([a-z]+)(?:,(d|e))?\\}([^}]*)$",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}

	private static class Identificador implements Serializable {
		String codigo;
		String nameSpace;

		static final String INSTANCIA = "instancia";
		static final String TELA = "tela";

		public Identificador(String nameSpace, String codigo) {
			this.nameSpace = nameSpace;
			this.codigo = codigo;
		}

		// Parses "namespace:codigo"; without a prefix the name is taken as an instance name.
		public static Identificador build(String nomeTabela) {
			// Only the first colon splits the name, so "a:b:c" gives namespace "a" and code "b:c",
			// and "tela:42" gives "tela" and "42".
			int colonIndex = nomeTabela.indexOf(':');
			if (colonIndex > -1) {
				return new Identificador(nomeTabela.substring(0, colonIndex), nomeTabela.substring(colonIndex + 1));
			} else {
				return new Identificador(Identificador.INSTANCIA, nomeTabela);
			}
		}
	}

	/**
	 * Every namespace other than "instancia" takes the screen route, so a non-numeric code fails
	 * in the BigDecimal constructor; failures are passed to TableEngineException.throwMe.
	 */
	public Collection getColumns(TableElement table, int userId) throws TableEngineException {
		try {
			Identificador id = Identificador.build(table.getName());

			if (id.nameSpace.equals(Identificador.INSTANCIA)) {
				return montaColunasPorInstancia(table, id.codigo);
			} else {
				return montaColunasPorTela(table, new BigDecimal(id.codigo), userId);
			}
		} catch (Exception e) {
			TableEngineException.throwMe(e);
			return null;
		}
	}

	/**
	 * Sets type, size, width and renderer for one field; prop holds the control's properties by
	 * name and is null on the instance route.
	 */
	private ColumnElement buildColumn(String fieldName, CampoVO vo, TableElement table,
			Map prop) {
		ColumnElement col = new ColumnElement();
		col.setFieldName(fieldName);

		String titulo = vo.getDescricao();

		// The "chaveParametroLabel" property can replace the title, with the field description as
		// the fallback.
		if (prop != null) {
			titulo = DynamicUtil.getLabelFromParameter((PropriedadeControleVO) prop
					.get("chaveParametroLabel"), vo.getDescricao());
		}

		col.setTitle(titulo);
		col.setName(vo.getNome());
		col.setType((String) columnTypeMapping.get(vo.getTipo()));
		// Date, time and date-time fields get a fixed character size, and their width is that size
		// times the table's pixels per character.
		if ("D".equals(vo.getTipo())) {
			col.setSize(DefaultFieldInfo.DATE_COLUMN_SIZE);
			col.setWidth(DefaultFieldInfo.DATE_COLUMN_SIZE * table.getPixelsPerChar());
			col.setRenderName(DataColumnRender.class.getName());
		} else if ("T".equals(vo.getTipo())) {
			col.setSize(DefaultFieldInfo.TIME_COLUMN_SIZE);
			col.setWidth(DefaultFieldInfo.TIME_COLUMN_SIZE * table.getPixelsPerChar());
			col.setRenderName(HoraColumnRender.class.getName());
		} else if ("H".equals(vo.getTipo())) {
			col.setSize(DefaultFieldInfo.DATETIME_COLUMN_SIZE);
			col.setWidth(DefaultFieldInfo.DATETIME_COLUMN_SIZE * table.getPixelsPerChar());
			col.setRenderName(DataHoraColumnRender.class.getName());
		} else {
			
			// An empty "mask" value becomes null before any script is evaluated.
			String mask = null;
			if (prop != null) {
				PropriedadeControleVO propMaskVO = (PropriedadeControleVO) prop.get("mask");

				if (propMaskVO != null) {
					mask = StringUtils.getEmptyAsNull(propMaskVO.getValor());

					mask = executeBshMask(mask, propMaskVO.getNumeroControle());

				}
			}

			DBColumnMetadata md = vo.getMetadata();

			// Metadata is required for every type except date, time and date-time, including
			// fields that later use the option renderer.
			if (md == null) {
				throw new IllegalStateException("Metadados vazios para o campo '"
						+ vo.getNomeTabela() + "->" + vo.getNome() + "'.");
			}

			// Fields with options always use the option renderer, and any mask is ignored.
			if (!vo.getOpcoes().isEmpty()) {
				col.setRenderInstance(new OpcaoCampoColumnRender(vo.getOpcoes()));
			} else {
				if (mask != null) {
					// A mask that fails the pattern is dropped, so the column falls back to
					// metadata sizing.
					Matcher m = maskPattern.matcher(mask);
					if (!m.find()) {
						mask = null;
					}
				}

				ColumnRenderer render = null;

				if (mask != null) {
					// The size counts the closing brace and everything after it: for "{num}#,##0"
					// the length is 10 and the brace is at index 4, so the size is 6.
					col.setSize(mask.length() - mask.indexOf('}'));
					render = new MaskedColumnRenderer(mask);
				} else {
					// FLOAT and DOUBLE columns are sized to the 14-character currency format;
					// other columns use the metadata column size. Only type "F" gets the currency
					// renderer.
					col.setSize(((md.getSqlDataType() != Types.FLOAT) && (md.getSqlDataType() != Types.DOUBLE)) ?
						md.getColumnSize() :
						"###,###,##0.00".length());
					if ("F".equals(vo.getTipo())) {
						render = new CurrencyRender("###,###,##0.00");
					}
				}

				// Type "F" is marked for calculation whether or not a mask applied.
				if ("F".equals(vo.getTipo())) {
					col.setCalculationType(1);
				}

				if (render != null) {
					col.setRenderInstance(render);
				}
			}

			// Width is capped at MAX_COLUMN_SIZE characters before it is converted to pixels.
			col.setWidth(Math.min(DefaultFieldInfo.MAX_COLUMN_SIZE, col.getSize()) * table.getPixelsPerChar());
		}

		// Runs last, so a "gridRenderClass" instance replaces any renderer instance chosen above.
		// The class is loaded from the context class loader and built with its no-argument
		// constructor, and any failure becomes an IllegalArgumentException.
		if (prop != null) {
			PropriedadeControleVO propColumnRenderVO = (PropriedadeControleVO) prop
					.get("gridRenderClass");

			if ((propColumnRenderVO != null)
					&& (StringUtils.getEmptyAsNull(propColumnRenderVO.getValor()) != null)) {
				try {
					ColumnRenderer renderInstance = (ColumnRenderer) ClasspathUtils
							.getClassFromContextClassLoader(propColumnRenderVO.getValor())
							.newInstance();

					col.setRenderInstance(renderInstance);
				} catch (Exception e) {
					IllegalArgumentException error = new IllegalArgumentException(
							"Erro ao criar ColumnRender.");
					error.initCause(e);
					throw error;
				}
			}
		}

		return col;
	}

	/**
	 * Runs the control's "mask" script only when the mask contains "bsh[". If the script fails,
	 * the stack trace is printed and the unevaluated mask is returned; a null mask passes through
	 * unchanged.
	 */
	private String executeBshMask(String propMask, BigDecimal idControle) {

		if ((propMask != null) && (propMask.indexOf("bsh[") > -1)) {

			try {
				DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
				propMask = (String) facade.executarScriptControle(idControle, "mask");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return propMask;
	}

	/**
	 * Row selection is turned off on this route. Related presentation fields come from a map keyed
	 * by the field number.
	 */
	private Collection montaColunasPorInstancia(TableElement table, String nomeInstancia)
			throws Exception {

		DWFUtilsFacade facade = null;

		try {
			facade = mdHome.create();

			table.setUseRowSelection(false);

			Collection campos = facade.getCampos(nomeInstancia, false);
			Map camposRelacionamentos = facade.getCampoApresRelacionamentosUmParaUm(nomeInstancia);

			Collection result = new ArrayList();

			for (Iterator ite = campos.iterator(); ite.hasNext();) {
				CampoVO vo = (CampoVO) ite.next();

				// Only fields whose grid-visibility flag is exactly "S" become columns.
				if ("S".equals(vo.getVisivelGridPesquisa())) {
					ColumnElement col = buildColumn(vo.getNome(), vo, table, null);

					CampoApresentacaoInfo apresInfo = (CampoApresentacaoInfo) camposRelacionamentos
							.get(vo.getNumero());

					if (apresInfo != null) {
						String instApres = apresInfo.getNomeInstancia();
						CampoVO camApres = apresInfo.getCampoApres();

						ColumnElement colApres = buildColumn(camApres.getNome(), camApres, table,
								null);

						// Merges the related presentation field into one column: field "A" with
						// presentation instance "Inst" and field "B" becomes "A,Inst.B", sorted by
						// "Inst.B".
						col.setFieldName(new StringBuffer(col.getFieldName()).append(',').append(
								instApres).append('.').append(colApres.getFieldName()).toString());
						col.setTitle(apresInfo.getDescInstancia());
						// The merged column's size and width are the sums of both parts, and its
						// title is the instance description.
						col.setSize(col.getSize() + colApres.getSize());
						col.setWidth(col.getWidth() + colApres.getWidth());
						col.setRenderName(HifenMultiFieldColumnRender.class.getName());
						col.setType("string");
						col.setSortCriteria(instApres + "." + colApres.getFieldName());
					}

					result.add(col);
				}
			}

			return result;

		} finally {
			releaseFacade(facade);
		}
	}

	/**
	 * Errors from remove are ignored, so the cleanup in the finally blocks cannot hide the result
	 * or the original exception.
	 */
	private void releaseFacade(DWFUtilsFacade facade) {
		try {
			if (facade != null) {
				facade.remove();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Records every column it builds, grouped by title and by name, so that collisions can be
	 * renamed once all columns exist.
	 */
	private class ColumnBuilder implements Serializable {

		private class InstanceColumn implements Serializable {
			public InstanceColumn(InstanciaVO instVO, ColumnElement gridColumn) {
				this.instVO = instVO;
				this.gridColumn = gridColumn;
			}

			ColumnElement gridColumn;

			InstanciaVO instVO;
		}

		private InstanciaVO rootInstVO;

		private Map columnsByName;

		private Map columnsByTitle;

		private TableElement table;

		ColumnBuilder(InstanciaVO rootInstVO, TableElement table) {
			this.rootInstVO = rootInstVO;
			this.table = table;
			columnsByTitle = new HashMap();
			columnsByName = new HashMap();
		}

		/**
		 * A column is always added to both groupings; colliding keys share one list.
		 */
		void addColumn(InstanceColumn col) {
			Collection cTitles = (Collection) columnsByTitle.get(col.gridColumn.getTitle());
			Collection cNames = (Collection) columnsByName.get(col.gridColumn.getName());

			if (cTitles == null) {
				cTitles = new ArrayList();
				columnsByTitle.put(col.gridColumn.getTitle(), cTitles);
			}

			if (cNames == null) {
				cNames = new ArrayList();
				columnsByName.put(col.gridColumn.getName(), cNames);
			}

			cTitles.add(col);
			cNames.add(col);

		}

		/**
		 * Non-root fields are named by instance path plus field name, and root fields use the bare
		 * field name.
		 */
		ColumnElement build(String instancePath, CampoVO vo, boolean ehRaiz, InstanciaVO instVO,
				String title, Map prop) {

			StringBuffer nameBuf = new StringBuffer();

			if (!ehRaiz) {
				nameBuf.append(instancePath).append('.');
			}

			nameBuf.append(vo.getNome());

			ColumnElement col = buildColumn(nameBuf.toString(), vo, table, prop);

			// Reapplies the label property because the given title replaces the one buildColumn
			// set.
			if (prop != null) {
				title = DynamicUtil.getLabelFromParameter((PropriedadeControleVO) prop
						.get("chaveParametroLabel"), title);
			}

			col.setTitle(title);

			addColumn(new InstanceColumn(instVO, col));

			return col;
		}

		/**
		 * Only groups of two or more are changed, and root-instance columns keep their values. A
		 * shared title gets a space and the instance description appended to each non-root column;
		 * a shared name gets the instance name and "_" as a prefix.
		 */
		void resolveAmbiguities() {
			for (Iterator ite = columnsByTitle.entrySet().iterator(); ite.hasNext();) {
				Map.Entry entry = (Map.Entry) ite.next();

				Collection c = (Collection) entry.getValue();

				if (c.size() > 1) {
					for (Iterator ite2 = c.iterator(); ite2.hasNext();) {
						InstanceColumn ic = (InstanceColumn) ite2.next();

						if (!ic.instVO.getNumero().equals(rootInstVO.getNumero())) {
							ic.gridColumn.setTitle(ic.gridColumn.getTitle() + " "
									+ ic.instVO.getDescricao());
						}
					}
				}
			}

			for (Iterator ite = columnsByName.entrySet().iterator(); ite.hasNext();) {

				Map.Entry entry = (Map.Entry) ite.next();

				Collection c = (Collection) entry.getValue();
				if (c.size() > 1) {
					for (Iterator ite2 = c.iterator(); ite2.hasNext();) {
						InstanceColumn ic = (InstanceColumn) ite2.next();

						if (!ic.instVO.getNumero().equals(rootInstVO.getNumero())) {
							ic.gridColumn
									.setName(ic.instVO.getNome() + "_" + ic.gridColumn.getName());
						}
					}
				}
			}
		}
	};

	private Collection montaColunasPorTela(TableElement table, BigDecimal codTela, int userId)
			throws Exception {
		DWFUtilsFacade facade = null;
		try {
			facade = mdHome.create();
			// Indexes the field configuration for the current authentication info by control
			// number.
			Map fieldsConfig = ReflectUtils.buildMapFromCollection(facade.getConfiguracaoCampos(
					codTela, Facade.getMgeFrontFacade().getAuthenticationInfo()),
					new ReflectUtils.KeyBuilder() {
						public Object build(Object item) {
							return (((FieldConfig) item).getNumeroControle());
						}
					});

			ControleTelaVO telaVO = (ControleTelaVO) facade.loadMDEntity("dd.ControleTela",
					new EntityPrimaryKey(new Object[] { codTela }));
			EstruturaControle estruturaTela = new EstruturaControle(telaVO);

			PropriedadeControleVO tablePageSize = telaVO.getPropriedades("grid.mode.page.size");
			
			
			if (tablePageSize != null) {
				// The page-size value is parsed with Integer.parseInt, so a non-numeric value
				// throws.
				table.setPageSize(Integer.parseInt(tablePageSize.getValor()));
			}
			
			// Path nodes are keyed by instance number and describe the path from the root
			// instance.
			Map pathNodes = facade.getInstancesPathNodes(new ArrayList(estruturaTela.getInstancias()
					.values()), estruturaTela.getInstRootVO().getNumero());

			Collection result = new ArrayList();

			int numeroRaiz = estruturaTela.getInstRootVO().getNumero().intValue();

			ColumnBuilder columnBuilder = new ColumnBuilder(estruturaTela.getInstRootVO(), table);

			Map constroles = estruturaTela.getControles();

			Map gridModeControls = estruturaTela.getGridModeControls();

			for (Iterator ite1 = estruturaTela.getCamposPorInstancia().entrySet().iterator(); ite1
					.hasNext();) {

				Map.Entry entry = (Map.Entry) ite1.next();

				BigDecimal nuInstancia = (BigDecimal) entry.getKey();
				Collection campos = (Collection) entry.getValue();

				InstanciaVO instVO = (InstanciaVO) estruturaTela.getInstancias().get(nuInstancia);

				InstancePathNode pathNode = (InstancePathNode) pathNodes.get(nuInstancia);

				boolean ehRaiz = numeroRaiz == nuInstancia.intValue();

				// Only the root and one-to-one instances contribute columns, which relies on a
				// path node existing for every non-root instance.
				if (ehRaiz || pathNode.isOneToOne()) {

					for (Iterator ite2 = campos.iterator(); ite2.hasNext();) {
						CampoTelaVO campoTelaVO = (CampoTelaVO) ite2.next();

						ControleTelaVO conVO = (ControleTelaVO) constroles.get(campoTelaVO
								.getNumeroControle());

						PropriedadeControleVO propShowAtGrid = conVO
								.getPropriedades("showAtGrid");

						// With the property absent the field is shown; any value other than "true"
						// in any case hides it.
						Boolean showAtGrid = Boolean.valueOf(propShowAtGrid == null ? "true"
								: propShowAtGrid.getValor());

						// Controls listed among the grid-mode controls are skipped as well.
						if (!showAtGrid.booleanValue()
								|| gridModeControls.containsKey(campoTelaVO.getNumeroControle())) {

							continue;
						}

						FieldConfig fcfg = (FieldConfig) fieldsConfig.get(campoTelaVO
								.getNumeroControle());

						// A missing FieldConfig leaves the field visible; only an explicit
						// non-visible config hides it.
						if ((fcfg != null) && (!fcfg.isVisible())) {
							continue;
						}

						String path = pathNode.getPath();

						// A non-empty "displayPath" replaces the instance path used in the column
						// name.
						PropriedadeControleVO fieldPath = conVO.getPropriedades("displayPath");

						if (fieldPath != null
								&& StringUtils.getEmptyAsNull(fieldPath.getValor()) != null) {
							path = fieldPath.getValor();
						}

						ColumnElement col = columnBuilder.build(path, campoTelaVO.getCampo(),
								ehRaiz, instVO, conVO.getDescricao(), conVO.getPropriedades());

						boolean alignNumerics = true;

						// Display types E, R and O may merge a presentation field; indexOf also
						// returns 0 for an empty string.
						if ("ERO".indexOf(campoTelaVO.getTipoExibicao()) > -1) {

							if ((campoTelaVO.getNumeroCampoApresentacao() != null)
									&& campoTelaVO.getNumeroInstanciaApresentacao() != null) {

								InstanciaVO instApres = campoTelaVO.getInstanciaApresentacao();

								CampoVO campoApresVO = (CampoVO) facade.loadMDEntity("dd.Campo",
										new EntityPrimaryKey(new Object[] { campoTelaVO
												.getNumeroCampoApresentacao() }));
								// The presentation column is registered with the builder, so it
								// joins ambiguity resolution, but it is only merged into col and
								// never added to result.
								ColumnElement colApres = columnBuilder.build(
										(ehRaiz ? "" : (path + "."))
												+ (instApres.getNome()), campoApresVO, false,
										instApres, campoApresVO.getDescricao(), null);

								col.setFieldName(new StringBuffer(col.getFieldName()).append(',')
										.append(colApres.getFieldName()).toString());
								col.setSize(col.getSize() + colApres.getSize());
								col.setWidth(col.getWidth() + colApres.getWidth());
								col.setRenderName(HifenMultiFieldColumnRender.class.getName());
								col.setType("string");
								col.setSortCriteria(colApres.getFieldName());

								// Merged columns become string columns, so they are not
								// right-aligned.
								alignNumerics = false;
							}
						} else if ("C".equals(campoTelaVO.getTipoExibicao())) {

							PropriedadeControleVO propGridOnChangeComm = conVO
									.getPropriedades("gridOnChangeCommand");

							if ((propGridOnChangeComm != null)
									&& StringUtils.getEmptyAsNull(propGridOnChangeComm.getValor()) != null) {
								// A non-empty "gridOnChangeCommand" turns the column into a
								// checkbox whose onchange passes placeholders for table id and
								// line number plus the control number. The renderer instance is
								// cleared.
								col.setUiComponent("check");

								col
										.addUIAttribute(
												"onchange",
												"gridColChanged('${var:table-id}','${var:line-number}','"
														+ conVO.getNumero() + "',this)");

								col.setRenderInstance(null);
							}
						}

						if (alignNumerics && ("I-F".indexOf(campoTelaVO.getCampo().getTipo()) > -1)) {
							col.addProperty("align", "right");
						}

						PropriedadeControleVO propGridSortCriteria = conVO
								.getPropriedades("gridSortCriteria");

						// An explicit "gridSortCriteria" overrides any sort criteria set above,
						// including a merged column's.
						if (propGridSortCriteria != null) {
							col.setSortCriteria(propGridSortCriteria.getValor());
						}

						result.add(col);
					}
				}
			}

			// Must follow the loop because renaming depends on complete groups. The result holds
			// the same column objects, so the renames show in it.
			columnBuilder.resolveAmbiguities();

			PropriedadeControleVO useRowSelection = telaVO.getPropriedades("useGridRowSelection");

			PropriedadeControleVO useHeaderSelection = telaVO
					.getPropriedades("useGridHeaderSelection");

			table.setDescription(telaVO.getDescricao());

			// Row selection is enabled only when the property is present and reads "true".
			table.setUseRowSelection(useRowSelection != null
					&& Boolean.valueOf(useRowSelection.getValor()).booleanValue());

			if (useHeaderSelection != null) {
				// Header selection is set only when the table already has the named
				// selection-column child.
				SelectionColumnElement element = (SelectionColumnElement) table.getChildByName(
						"selection-column", "selection-column-id");

				if (element != null) {
					element.setHeaderSelection(Boolean.valueOf(useHeaderSelection.getValor()));
				}
			}

			PropriedadeControleVO tableListenerNameProp = telaVO
					.getPropriedades("tableListenerClass");

			if ((tableListenerNameProp != null)
					&& StringUtils.getEmptyAsNull(tableListenerNameProp.getValor()) != null) {
				table.setTableListener(tableListenerNameProp.getValor());
			}

			// A "buildColumnListener" class is instantiated on every call and must implement
			// BuilderColumnListener. It receives the table and the finished, renamed result
			// collection.
			PropriedadeControleVO prop = telaVO.getPropriedades("buildColumnListener");

			if (prop != null) {
				String className = StringUtils.getEmptyAsNull(prop.getValor());

				if (className != null) {

					Object obj = ClasspathUtils.getClassFromContextClassLoader(className)
							.newInstance();

					if (!(obj instanceof BuilderColumnListener)) {
						throw new IllegalArgumentException(
								"valor da propriedade 'buildColumnListener' n\u00e3o implementa "
										+ BuilderColumnListener.class.getName());
					}

					((BuilderColumnListener) obj).buildColumn(table, result);
				}
			}

		
			return result;

		} finally {
			releaseFacade(facade);
		}
	}

}
