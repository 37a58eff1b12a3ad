/*
 * Answers lookup requests sent as XML service calls. Each public method reads its request from the
 * ServiceContext, resolves entity and field metadata through the CRUD and utils facades, runs a
 * finder or native select, and appends its answer to the response body. Answers include a result
 * grid, a single record description, a tree, distinct column values and a per-user ranking of most
 * used records. Filters are built as text expressions joined by AND with positional parameters, so
 * each expression's placeholders must line up with the parameter list in order. Field-name lookups
 * are memoised in DataDictionaryCache, and several methods open a JapeSession or release facades
 * in finally blocks.
 */
package br.com.meldaria.dwf.services;

import br.com.meldaria.dwf.listeners.RecordZeroPesquisaListener;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mge.table.client.ColumnRenderer;
import br.com.meldaria.mge.table.render.CurrencyRender;
import br.com.meldaria.mge.table.render.DataColumnRender;
import br.com.meldaria.mge.table.render.DataHoraColumnRender;
import br.com.meldaria.mge.table.render.HoraColumnRender;
import br.com.meldaria.mge.table.render.SimpleColumnRender;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessRuntimeException;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.InstanciaInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.RelationshipMetadata;
import br.com.meldaria.modelcore.util.StructuredEntityBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.io.CharArrayReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.jdom.Attribute;
import org.jdom.Element;
import org.xml.sax.InputSource;

/**
 * Keeps no fields of its own; every service method builds its criteria, buffers and renderers per
 * call, so nothing carries over from one request to the next through the instance.
 */
public class PesquisaSP {

	/**
	 * Hooks a request can plug in by class name. In applySearch the calls run in the order
	 * beforeLoad, loadCustomData, afterLoad, visitMetadata, and loadCustomData may return null to
	 * let the standard search run. getStructuredData calls only beforeLoad and afterLoad, and
	 * reads literal criteria and parameters back from the criterion after beforeLoad.
	 */
	public static interface PesquisaListener {
		public void beforeLoad(CriterioPesquisa criterio) throws Exception;

		public Collection<DynamicVO> loadCustomData(CriterioPesquisa criterio) throws Exception;

		public void afterLoad(Collection<DynamicVO> result, CriterioPesquisa criterio) throws Exception; 

		public void visitMetadata(Collection<FieldMetadata> campos) throws Exception;
	}

	/**
	 * Shows the option description instead of the stored value for a field with a fixed option
	 * list; buildDataRenders picks it for any field with options that isn't a date or time type.
	 */
	private class OpcaoCampoColumnRender implements ColumnRenderer {

		private FieldMetadata field;

		public OpcaoCampoColumnRender(FieldMetadata field) {
			this.field = field;
		}

		public String render(Object dataObject) {
			if (dataObject == null) {
				return "";
			}

			// The value is matched by its text form, so a numeric 2 looks up the option whose
			// value is "2"; with no matching option the raw text is shown, and null becomes an
			// empty string.
			FieldOption opcao = this.field.getOption(dataObject.toString());

			return opcao != null ? opcao.getDescription() : dataObject.toString();
		}
	}

	/**
	 * classe interna que agrupa informacoes da pesquisa para retorno
	 * 
	 */
	public static class PesquisaInfo {

		/**
		 * nome da coluna de valor
		 */
		public String nomeColunaValor;

		/**
		 * nome da coluna de descricao
		 */
		public String nomeColunaApresentacao;
	}

	/**
	 * realiza a pesquisa, retornado os dados de uma entitade
	 * 
	 * 
	 * <PRE>
	 * 		&lt;serviceRequest ...&gt;
	 *            &lt;requestBody&gt;
	 *                &lt;pesquisa nomeInstancia="" nomeInstanciaLocal="" campoCriterio=""&gt;
	 *                &lt;criterio nome="" valor="" /&gt;
	 *                ...
	 *            &lt;/requestBody&gt;
	 *        &lt;/serviceRequest&gt;
	 * </PRE>
	 * 
	 * <PRE>
	 * 		&lt;serviceResponse ...&gt;
	 *            &lt;responseBody&gt;
	 *            &lt;metadata&gt;
	 *                &lt;column label="" datafield="" width="" valueField="true" type="" /&gt;
	 *                ...
	 *            &lt;/metadata&gt;
	 *            &lt;result&gt;
	 *                &lt;row CAMPOCHAVE1="" .../&gt;
	 *                ...
	 *            &lt;/result&gt;
	 *            &lt;/responseBody&gt;
	 *        &lt;/serviceResponse&gt;
	 * </PRE>
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void applySearch(ServiceContext ctx) throws Exception {
		// Declared outside the try so the finally block can release the facade and close the
		// session.
		DWFUtilsFacade utilsFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			boolean paramPesquisaPadraoContem = (Boolean) MGECoreParameter.getParameter("mge.pesquisa.padrao.contem");

			Element searchElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pesquisa");
			String apresentacaoEntityName = XMLUtils.getAttributeAsString(searchElement, "nomeInstancia");
			String localEntityName = XMLUtils.getAttributeAsString(searchElement, "nomeInstanciaLocal");
			String criteriaField = XMLUtils.getAttributeAsString(searchElement, "campoCriterio");
			String criteriaValue = XMLUtils.getAttributeAsString(searchElement, "valorCriterio");
			String relationName = XMLUtils.getAttributeAsString(searchElement, "relationName");
			String strSalvarEstado = XMLUtils.getAttributeAsString(searchElement, "salvarCampoPesquisadoServidor");
			boolean ignoreEntityCriteria = XMLUtils.getAttributeAsBoolean(searchElement, "ignoreEntityCriteria");
			boolean ignoreFinderListener = XMLUtils.getAttributeAsBoolean(searchElement, "ignoreFinderListener");
			boolean apresentarInativos = XMLUtils.getAttributeAsBoolean(searchElement, "showInactives");

			String resourceIdFilterDefault = XMLUtils.getAttributeAsString(searchElement,
					"resourceIdFilterDefault");

			String listener = XMLUtils.getAttributeAsString(searchElement, "listener");
			String fieldPath = XMLUtils.getAttributeAsString(searchElement, "fieldPath");

			// instancia listener que sera executada
			PesquisaListener pesqListener = null;
			// The listener class is loaded by name from the context class loader, must implement
			// PesquisaListener and is created through newInstance, so it needs an accessible
			// no-argument constructor; otherwise an IllegalArgumentException or a reflection
			// exception ends the request.
			if (listener != null) {
				Class listenerClass = ClasspathUtils.getClassFromContextClassLoader(listener);
				if(!PesquisaListener.class.isAssignableFrom(listenerClass))
					throw new IllegalArgumentException("Listener inválido: " + listener);
				pesqListener = (PesquisaListener) listenerClass.newInstance();
			}

			// Validacoes dos parametros da requisicao
			if (apresentacaoEntityName == null) {
				throw new Exception("Erro interno: O atributo 'nomeInstancia' \u00e9 obrigat\u00f3rio.");
			}

			DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
			utilsFacade = ServiceUtils.getDWFUtilsFacade();

			// The key field names of the presentation entity drive three things below: the
			// fallback criterion column, the value column chosen in pesquisaInfoCampos and which
			// row attributes carry raw, unformatted values.
			InstanciaInfo instApresInfo = crudFacade.getInstanciaInfo(apresentacaoEntityName);
			InstanciaVO instApresVO = instApresInfo.getInstanciaVO();
			Collection camposChaves = utilsFacade.getCamposChavePorInstancia(instApresVO.getNumero());
			CampoVO campoCriterioVO = null;

			if (criteriaField != null) { // Se a coluna usada no criterio for
				// informada, deve ser utilizada esta.
				campoCriterioVO = getCampoVO(instApresVO.getNomeTabela(), criteriaField, crudFacade);
			} else { // Senao, a coluna usada no criterio sera a de
						// apresentacao, no caso de relacionamentos, ou a coluna
				// de campo de apresentacao padrao.
				String nomeColunaApresentacao = (fieldPath == null
						? getCampoApresentacaoRelacionamento(localEntityName, (String) camposChaves.iterator().next(), crudFacade)
						: fieldPath);
				// The relationship lookup uses the first key name as the local field name, so
				// local entity L and key CODX look up the 'apresentacao' property of L's CODX; a
				// fieldPath in the request skips that lookup. Only when both give nothing is the
				// entity's default presentation field used, and with no such field the request
				// fails naming the entity.
				if (nomeColunaApresentacao != null) {
					campoCriterioVO = getCampoVO(instApresVO.getNomeTabela(), nomeColunaApresentacao, crudFacade);
				} else {
					campoCriterioVO = instApresInfo.getCampoApresentacao();
				}

				if (campoCriterioVO == null) {
					throw new Exception(
							"Nenhum campo est\u00e1 definido como 'Descri\u00e7\u00e3o' para a entidade '" + apresentacaoEntityName + "'.");
				}
			}

			Map outrosCriterios = new HashMap(); // mapa com campo e valor para
			// buscar na pesquisa
			List criteriaList = searchElement.getChildren("criterio");
			if (criteriaList != null) {
				Iterator ite = criteriaList.iterator();
				while (ite.hasNext()) {
					Element criteriaElem = (Element) ite.next();

					String nomeCriterio = XMLUtils.getAttributeAsString(criteriaElem, "nome");
					String valorCriterio = XMLUtils.getAttributeAsString(criteriaElem, "valor");

					if (nomeCriterio == null) {
						throw new Exception("Erro interno: H\u00e1 um crit\u00e9rio informado na requisi\u00e7\u00e3o sem o atributo 'nome'.");
					}

					if (valorCriterio == null || "".equals(valorCriterio)) {
						throw new Exception("N\u00e3o foi informado valor para o crit\u00e9rio '" + nomeCriterio + "'.");
					}

					outrosCriterios.put(criteriaElem.getAttributeValue("nome"), criteriaElem.getAttributeValue("valor"));
				}
			}

			// Only the presentation entity and the criterion column are filled in; the other slots
			// are null.
			RelationshipMetadata rsmd = new RelationshipMetadata(instApresVO, null, campoCriterioVO, null);
			// When this parameter is true, a non-empty value on a text field (type "S") gets a
			// leading %, so "ABC" becomes "%ABC"; a value already starting with % and fields of
			// other types are left as they are.
			if (paramPesquisaPadraoContem){

				//Somente quando o valor do Criterio não estiver vazio e seja do tipo Texto (S)
				if (StringUtils.isEmpty(criteriaValue) || !"S".equals(campoCriterioVO.getTipo())) {
					//Do Nothing
				}else{
					//Somente adiciona o prefixo %, quando o criterio ainda não possuir o '%' no ínicio da string.
					if (!criteriaValue.startsWith("%")) {
						criteriaValue = "%" + criteriaValue;
					}
				} 
			}

			// criterio de pesquisa da apresentacao da entidade a partir da
			// entidade local
			CriterioPesquisa criterioPesquisa = new CriterioPesquisa(criteriaValue, campoCriterioVO, rsmd, Collections.EMPTY_MAP);
			criterioPesquisa.setIgnoreEntityCriteria(ignoreEntityCriteria);
			criterioPesquisa.setIgnoreFinderListener(ignoreFinderListener);
			criterioPesquisa.setOutrosCriterios(outrosCriterios);
			criterioPesquisa.setLigacoesPorNomeCampo(true);
			//Seta como Valor do Campo o Texto do Criterio quando o usuário escolhe um campo para Pesquisar pelo CAMPO
			//Ex: Entidade Produto->Campo NOMEPROD ->Criterio=valor digitado.
			//Ex: Entidade Produto->Campo CODPROD -> Criterio=valor digitado.
			criterioPesquisa.setUsaCampoSelecionadoPopUP(criteriaField != null);
			
			// Only the exact string "false" turns off saving the searched field; a missing
			// attribute leaves the criterion's default.
			if ("false".equals(strSalvarEstado)) {
				criterioPesquisa.setSalvarEstadoPesquisa(false);
			}
			AuthenticationInfo authInfo = ServiceUtils.getMGEFrontFacade().getAuthenticationInfo();
			criterioPesquisa.setAuthInfo(authInfo);

			// Inactive rows are filtered out unless showInactives is set or the search runs on the
			// local entity itself; buildFiltroAtivo returns for example "ATIVO = 'S'", which
			// becomes the starting literal "this.ATIVO = 'S'".
			if (!apresentarInativos && (localEntityName == null || !localEntityName.equals(apresentacaoEntityName))) {
				String filtroAtivo = buildFiltroAtivo(crudFacade, instApresVO.getNome());
				if (filtroAtivo != null) {
					criterioPesquisa.setLiteralCriteria("this." + filtroAtivo);
				}
			}

			// The literal filter is assembled in a fixed order: the active-row filter, each
			// criterioLiteral expression in parentheses, the saved default filter, then the
			// relationship criteria. The default filter and relationship criteria bring no
			// parameters, so every ? must come from criterioLiteral expressions, matched in
			// document order.
			StringBuffer literalBuf = new StringBuffer();

			// Starts from any parameters already on the criterion so they stay ahead of the
			// criterioLiteral ones; a null list is replaced by an empty one.
			Collection criteriaParameters = criterioPesquisa.getLiteralCriterioParameters();
			if (criteriaParameters == null) {
				criteriaParameters = new ArrayList();
			}

			if (criterioPesquisa.getLiteralCriteria() != null) {
				literalBuf.append(criterioPesquisa.getLiteralCriteria());
			}

			Iterator ite = searchElement.getChildren("criterioLiteral").iterator();
			while (ite.hasNext()) {
				Element criterio = (Element) ite.next();

				if (literalBuf.length() > 0) {
					literalBuf.append(" AND ");
				}

				Element expressao = criterio.getChild("expressao");
				if (expressao != null) {
					literalBuf.append("(").append(expressao.getValue()).append(")");

					// Each parametro is converted by its tipo attribute; an empty text becomes a
					// typed NullParameter rather than being dropped, which keeps later positions
					// aligned.
					Iterator ite2 = criterio.getChildren("parametro").iterator();
					while (ite2.hasNext()) {
						criteriaParameters.add(convertParameterToType((Element) ite2.next()));
					}
				}
			}

			// The saved filter is looked up by resourceIdFilterDefault plus "_default"; a blank
			// expression adds nothing.
			if (resourceIdFilterDefault != null) {
				String filterExpression = getDefaultFilterExpression(resourceIdFilterDefault, crudFacade);
				if (StringUtils.getEmptyAsNull(filterExpression) != null) {
					if (literalBuf.length() > 0) {
						literalBuf.append(" AND ");
					}

					literalBuf.append(" ( ").append(filterExpression).append(" ) ");
				}
			}

			// Adds the criteria declared on the local entity's reference to relationName, or to
			// the presentation entity when no relation is given; skipped when the local and target
			// names are equal.
			montaCriterioRelacionamento(crudFacade, literalBuf, localEntityName,
					(relationName == null ? apresentacaoEntityName : relationName));

			criterioPesquisa.setLiteralCriteria(literalBuf.toString());
			criterioPesquisa.setLiteralCriterioParameters(criteriaParameters);

			// Ordering by the criterion column is used only when it lives in the presentation
			// entity's own table; a column reached through another entity, as getCampoVO resolves
			// for "Inst.CAMPO", gives an empty order.
			String orderBy = instApresVO.getNomeTabela().equals(campoCriterioVO.getNomeTabela()) ? campoCriterioVO.getNome()
					: "";

			Collection result = null;

			// A RecordZeroPesquisaListener is told the first key field before beforeLoad.
			// loadCustomData may supply the rows itself; a null return falls back to
			// aplicaPesquisa, and afterLoad then sees the rows whichever way they came.
			if (pesqListener != null) {
				if (pesqListener instanceof RecordZeroPesquisaListener)
					((RecordZeroPesquisaListener)pesqListener).setPkField((String)camposChaves.iterator().next());
				pesqListener.beforeLoad(criterioPesquisa);
				result = pesqListener.loadCustomData(criterioPesquisa);
			}

			if (result == null)
				result = utilsFacade.aplicaPesquisa(criterioPesquisa, orderBy);

			if (pesqListener != null) {
				pesqListener.afterLoad(result, criterioPesquisa);
			}

			// visitMetadata runs before the visibility filter below, so the listener sees every
			// field, including those the profile then hides.
			Collection<FieldMetadata> campos = utilsFacade.getCampos(apresentacaoEntityName, true);
			if (pesqListener != null) {
				pesqListener.visitMetadata(campos);
			}

			// Invisible fields are removed from campos itself, so they are absent from the
			// metadata, the row data and the renderer map; camposPorNome keeps the visible ones in
			// their original order.
			Map camposPorNome = new LinkedHashMap();
			ite = campos.iterator();
			while (ite.hasNext()) {
				FieldMetadata item = (FieldMetadata) ite.next();
				boolean visivel = ApplicationProfileManager.getInstance().isFieldVisible(item.getId(), item);

				if (!visivel) {
					ite.remove();
				} else {
					camposPorNome.put(item.getName(), item);
				}
			}

			// Decides which column the client treats as value and which as description; see
			// pesquisaInfoCampos.
			PesquisaInfo camposColumns = pesquisaInfoCampos(camposChaves, localEntityName, crudFacade, camposPorNome,
					outrosCriterios, fieldPath, instApresInfo);

			Element metadataElement = new Element("metadata");

			// Define quais colunas importantes
			FieldMetadata campoCriterioMetadata = null;
			FieldMetadata campoApresentacao = null;
			// The criterion column is matched by field number and the presentation column by name;
			// a field matching both counts only as the criterion column.
			ite = campos.iterator();
			while (ite.hasNext()) {
				FieldMetadata fieldMetadata = (FieldMetadata) ite.next();
				if (campoCriterioVO.getNumero().intValue() == fieldMetadata.getId().intValue()) { // Achou coluna do critério
					// de pesquisa
					campoCriterioMetadata = fieldMetadata;
					ite.remove();
				} else if (fieldMetadata.getName().equals(camposColumns.nomeColunaApresentacao)) {
					// Achou coluna do campo de
					// apresentacao
					campoApresentacao = fieldMetadata;
					ite.remove();
				}
			}

			// Each column is inserted at index 0, so the one added last leads: for [A,
			// B(criterion), C(presentation)] the result is [B, C, A].
			if (campoApresentacao != null) { // Coloca a coluna do campo de
				// apresentacao no inicio do xml
				((List) campos).add(0, campoApresentacao);
			}

			if (campoCriterioMetadata != null) { // Coloca a coluna do critério
				// de pesquisa no inicio do xml
				((List) campos).add(0, campoCriterioMetadata);
			}

			// Restricted contact fields are left out of the column metadata below.
			Map camposRestritos = getCamposRestritos(apresentacaoEntityName);

			// Names of fields not flagged mergeToSearch; a merged field whose name is also among
			// these gets a prefixed datafield so the two don't share a key, so instance X and
			// field NOME give "X_NOME".
			Map camposEntidadeLocal = getCamposFromCollection(getOnlyLocalFields(campos));

			ite = campos.iterator();
			while (ite.hasNext()) {
				FieldMetadata fieldMetadata = (FieldMetadata) ite.next();

				if (camposRestritos.containsKey(fieldMetadata.getName()))
					continue;

				// A column is sent when the field is marked visible in the search grid or is the
				// description column, even if that column isn't flagged visible.
				if (fieldMetadata.isVisibleSearchGrid()
						|| (fieldMetadata.getName().equals(camposColumns.nomeColunaApresentacao))) {
					Element columnElement = new Element("column");

					StringBuffer label = new StringBuffer(fieldMetadata.getDescription());
					StringBuffer dataField = new StringBuffer(fieldMetadata.getName());

					// A merged-for-find field gets the instance description appended unless its
					// label already contains it, ignoring case: "Nome" from instance "Cidade"
					// becomes "Nome Cidade".
					if (fieldMetadata.isMergeToSearch() && camposEntidadeLocal.containsKey(fieldMetadata.getName())) {
						label.append(" ").append(fieldMetadata.getInstanciaVO().getDescricao());
						dataField.insert(0, fieldMetadata.getInstanciaVO().getNome() + "_");
					}else if (fieldMetadata.isMergeToFind()
							&& label.toString().toUpperCase().indexOf(fieldMetadata.getInstanciaVO().getDescricao().toUpperCase()) == -1) {
						label.append(" ").append(fieldMetadata.getInstanciaVO().getDescricao());
					}

					columnElement.setAttribute("label", label.toString());
					columnElement.setAttribute("datafield", dataField.toString());
					// Only the columns named in PesquisaInfo carry valueField or descriptionField
					// as "true"; width comes from getColumnWidth and type is the user type letter.
					columnElement.setAttribute("valueField", String.valueOf(fieldMetadata.getName().equals(camposColumns.nomeColunaValor)));
					columnElement.setAttribute("descriptionField", String.valueOf(fieldMetadata.getName().equals(camposColumns.nomeColunaApresentacao)));
					columnElement.setAttribute("width", String.valueOf(getColumnWidth(fieldMetadata)));
					columnElement.setAttribute("type", String.valueOf(fieldMetadata.getUserType()));

					metadataElement.addContent(columnElement);
				}
			}

			Element resultElement = new Element("result");

			// Preenche os dados.
			Map dataRenderers = buildDataRenders(campos); // realiza o render de
			// cada campo para o tipo de
			// FieldMetadata
			RTFEditorKit rtfEditorKit = new RTFEditorKit();
			// One RTF editor kit and document are reused for all rows; the document is emptied
			// after each use so text from one row never appears in the next.
			Document docRtf = rtfEditorKit.createDefaultDocument();

			ite = result.iterator();
			while (ite.hasNext()) {
				DynamicVO dataVO = (DynamicVO) ite.next();

				Element rowElement = new Element("row");
				/* SETA PROPRIEDADE ANALITICO EM CADA REGISTRO */
				if (dataVO.containsProperty("ANALITICO")) {
					// The analytic flag comes from ANALITICO, or else ANALITICA; a null value is
					// sent as "N", and the attribute is omitted when neither property exists.
					String analitico = dataVO.getProperty("ANALITICO") == null ? "N"
							: (String) dataVO.getProperty("ANALITICO");
					rowElement.setAttribute("analitico", analitico);
				} else if (dataVO.containsProperty("ANALITICA")) {
					String analitico = dataVO.getProperty("ANALITICA") == null ? "N" : (String) dataVO.getProperty("ANALITICA");
					rowElement.setAttribute("analitico", analitico);
				}

				Iterator ite2 = campos.iterator();
				while (ite2.hasNext()) {
					FieldMetadata fieldMetadata = (FieldMetadata) ite2.next();
					String nomeCampo = fieldMetadata.getName();

					// Key fields go onto the row as attributes in raw form through
					// convertTypeToString, so dates use dd/MM/yyyy HH:mm:ss regardless of display
					// renderers; they are written whether or not the field is marked visible in
					// the search grid.
					if (camposChaves.contains(nomeCampo)) { // Chaves nao sofrem
						// formatacao alguma
						rowElement.setAttribute(nomeCampo, convertTypeToString(fieldMetadata.getUserType(), dataVO.getProperty(nomeCampo)));
					}

					if (fieldMetadata.isVisibleSearchGrid()
							|| nomeCampo.equals(camposColumns.nomeColunaApresentacao)) {

						EscapedCharsElement colValueElement = null;

						// The element name must match the datafield sent in the metadata, so the
						// same prefixing rule is applied here.
						if (fieldMetadata.isMergeToSearch() && camposEntidadeLocal.containsKey(fieldMetadata.getName()) ) {
							colValueElement = new EscapedCharsElement(fieldMetadata.getInstanciaVO().getNome() + "_" + nomeCampo);
						} else {
							colValueElement = new EscapedCharsElement(nomeCampo);
						}

						// buildDataRenders made one renderer per field in campos, keyed by name,
						// so every field reaching here has one.
						ColumnDataRender columnDataRender = (ColumnDataRender) dataRenderers.get(nomeCampo);
						
						String colValue = columnDataRender.asString(fieldMetadata, dataVO);

						if (StringUtils.getEmptyAsNull(colValue) != null) {

							// Long text fields (size 100 or more) whose value starts with {\rtf
							// are reduced to plain text with the Swing RTF kit; if parsing fails
							// the value is blanked and a fresh document replaces the one that
							// failed.
							if ("S".equals(fieldMetadata.getUserType()) && fieldMetadata.getSize() >= 100
									&& colValue.startsWith("{\\rtf")) {
								try {
									rtfEditorKit.read(new StringReader(colValue), docRtf, 0);
									colValue = docRtf.getText(0, docRtf.getLength());

									docRtf.remove(0, docRtf.getLength());
								} catch (Exception e) {
									e.printStackTrace();
									colValue = "";
									docRtf = rtfEditorKit.createDefaultDocument();
								}
							}

							// Runs of CR and LF become one space and the text is cut to 300
							// characters, so a 450-character note is sent as its first 300.
							colValue = colValue.replaceAll("[\r\n]+", " ");

							colValue = colValue.substring(0, Math.min(300, colValue.length()));
						}

						colValueElement.addContent(colValue);
						rowElement.addContent(colValueElement);
					}
				}

				resultElement.addContent(rowElement);
			}

			ctx.getBodyElement().addContent(metadataElement);
			ctx.getBodyElement().addContent(resultElement);

		} finally {
			ServiceUtils.releaseStatelessEJB(utilsFacade);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads a saved filter for a resource: the configuration whose key is the resource id plus
	 * "_default", with TIPO "F" and CODUSU BigDecimal.ZERO. Its CONFIG holds XML whose root has a
	 * filter element, and the text of filter/expression is returned. No configuration, empty
	 * CONFIG or no filter element all give null.
	 */
	private String getDefaultFilterExpression(String resourceID, DWFCRUDFacade crudFacade) throws Exception {
		resourceID = resourceID + "_default"; // resourceID localizador de configuração

		Collection configs = crudFacade.runFinder(new FinderWrapper("ConfiguracaoRecurso",
				"this.CHAVE = ? AND this.TIPO = ? AND this.CODUSU = ?", new Object[] { resourceID, "F", BigDecimal.ZERO }));

		if (!configs.isEmpty()) {
			// Only the first matching configuration is read.
			DynamicVO configVO = (DynamicVO) configs.iterator().next();
			org.jdom.input.SAXBuilder sax = new org.jdom.input.SAXBuilder();
			// nao resolve entidades externas no XML da configuracao
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			char[] charConfig = (char[]) configVO.getProperty("CONFIG");
			if (charConfig != null) {
				InputSource input = new InputSource(new CharArrayReader(charConfig));
				org.jdom.Element filters = sax.build(input).getRootElement();
				org.jdom.Element filter = filters.getChild("filter");
				if (filter != null) {
					return filter.getChildText("expression");
				}
			}
		}

		return null;
	}

	/**
	 * Keeps the fields not flagged mergeToSearch, in their original order.
	 */
	private Collection<FieldMetadata> getOnlyLocalFields(Collection<FieldMetadata> fields) {
		Collection<FieldMetadata> fieldsIgnoreMergeToSearch = new ArrayList<FieldMetadata>();

		Iterator<FieldMetadata> ite = fields.iterator();
		while (ite.hasNext()) {
			FieldMetadata field = ite.next();
			if (!field.isMergeToSearch()) {
				fieldsIgnoreMergeToSearch.add(field);
			}
		}

		return fieldsIgnoreMergeToSearch;
	}

	/**
	 * A map used as a name set: keys are field names and values are always null, so callers only
	 * ask containsKey.
	 */
	private Map getCamposFromCollection(Collection fields) throws Exception {
		Map result = new HashMap();

		Iterator ite = fields.iterator();
		while (ite.hasNext()) {
			FieldMetadata field = (FieldMetadata) ite.next();
			result.put(field.getName(), null);
		}

		return result;
	}

	/**
	 * Returns the contact fields to hide, as keys with null values. The per-user parameter must be
	 * on and the entity name must be a substring of "Parceiro-Contato", so both "Parceiro" and
	 * "Contato" match; otherwise the map is empty and nothing is hidden.
	 */
	private Map getCamposRestritos(String apresentacaoEntityName) throws Exception {
		Map result = new HashMap();

		boolean paramRestringeDadosEnderParceiro = (Boolean) MGECoreParameter.getParameter("os.restringe.dados.parceiro",
				AuthenticationInfo.getCurrent().getUserID().intValue());
		if (paramRestringeDadosEnderParceiro && "Parceiro-Contato".indexOf(apresentacaoEntityName) > -1) {
			result.put("CODEND", null);
			result.put("EMAIL", null);
			result.put("TELEFONE", null);
			result.put("FAX", null);
			result.put("NUMEND", null);
			result.put("CODBAI", null);
			result.put("CEP", null);
			result.put("HOMEPAGE", null);
		}

		return result;
	}

	/**
	 * obtem os critérios de campos de uma entidade
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getRelationShipMetadata(ServiceContext ctx) throws Exception {
		// Fills the body with the entity's criterion fields first; removeContent then moves them
		// under targetEntityFields, and metadataElem is attached only afterwards so it isn't moved
		// along with them.
		getCriteriaFields(ctx);
		Element responseBody = ctx.getBodyElement();

		Element targetEntityFields = new Element("targetEntityFields");
		Element metadataElem = new Element("metadata");
		targetEntityFields.addContent(responseBody.removeContent());

		String entityName = StringUtils.getEmptyAsNull(ctx.getParameterAsString("entityName"));
		if (entityName != null) {
			// hierarchyEntity is "true" when the dictionary has a mask parameter for the entity,
			// the same parameter getStructuredData reads for its tree.
			XMLUtils.setAttibuteValue(metadataElem, "hierarchyEntity",
					String.valueOf(DataDictionaryUtils.getMaskParameterByEntity(entityName) != null));
		}

		DWFUtilsFacade utilsFacade = null;
		try {
			utilsFacade = ServiceUtils.getDWFUtilsFacade();
			String resourceIDCadastro = null;
			if (entityName != null) {
				resourceIDCadastro = utilsFacade.getResourceIdCadastro(entityName);
			}

			if (resourceIDCadastro != null) {
				XMLUtils.setAttibuteValue(metadataElem, "resourceIDCadastro", resourceIDCadastro);
			}

			// autoSearch is reported only when both localEntityName and relationName are present
			// and non-blank.
			if (!ctx.isParameterBlankOrNull("localEntityName") && !ctx.isParameterBlankOrNull("relationName")) {
				String localEntityName = StringUtils.getEmptyAsNull(ctx.getParameterAsString("localEntityName"));
				String relationName = StringUtils.getEmptyAsNull(ctx.getParameterAsString("relationName"));
				XMLUtils.setAttibuteValue(metadataElem, "autoSearch",
						utilsFacade.isAutoSearchRelation(localEntityName, relationName));
			}
		} finally {
			ServiceUtils.releaseStatelessEJB(utilsFacade);
		}

		metadataElem.addContent(targetEntityFields);
		responseBody.addContent(metadataElem);
	}

	/**
	 * obtem os campos usados como criterio de pesquisa de uma entidade
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getCriteriaFields(ServiceContext ctx) throws Exception {
		DWFUtilsFacade utilsFacade = null;

		try {
			Element body = ctx.getBodyElement();
			String entityName = StringUtils.getEmptyAsNull(ctx.getParameterAsString("entityName"));

			if (entityName == null) {
				throw new Exception("Par\u00e2metro requerido: entityName");
			}

			utilsFacade = ServiceUtils.getDWFUtilsFacade();

			Collection<FieldMetadata> campos = utilsFacade.getCamposCriterioPesquisa(entityName,
					ServiceUtils.getMGEFrontFacade().getAuthenticationInfo());

			Map camposRestritos = getCamposRestritos(entityName);

			// Each criterion field becomes a field element with name, label and options, and
			// default is always "false".
			for (FieldMetadata fieldMetadata : campos) {
				Element fieldElement = new Element("field");

				StringBuffer nomeCampo = new StringBuffer();
				StringBuffer label = new StringBuffer();

				label.append(fieldMetadata.getDescription());

				// Fields merged from another entity are named "Instance.FIELD" and get the
				// instance description appended unless the label already ends with it, ignoring
				// case: "Nome" from "Cidade" becomes "Nome Cidade", while "Nome Cidade" stays as
				// it is.
				if (fieldMetadata.isMergeToFind()) {
					nomeCampo.append(fieldMetadata.getInstanciaVO().getNome()).append(".");
					String descrInstancia = fieldMetadata.getInstanciaVO().getDescricao();
					if (!label.toString().toUpperCase().endsWith(descrInstancia.toUpperCase())) { // Evitar
						// repeticao
						// da
						// descricao
						// da
						// instancia
						// no
						// rotulo
						label.append(" ").append(descrInstancia);
					}
				} else if (fieldMetadata.isMergeToFind()
						&& label.toString().toUpperCase().indexOf(fieldMetadata.getInstanciaVO().getDescricao().toUpperCase()) == -1) {
					label.append(" ").append(fieldMetadata.getInstanciaVO().getDescricao());
				}

				nomeCampo.append(fieldMetadata.getName());

				// The restriction check uses the composed name, so unprefixed names such as EMAIL
				// are hidden while a merged "Inst.EMAIL" is not matched.
				if (camposRestritos.containsKey(nomeCampo.toString())) {
					continue;
				}

				fieldElement.setAttribute("name", nomeCampo.toString());
				fieldElement.setAttribute("label", label.toString());

				// temOpcoes tells whether an options list follows; each option carries its
				// description, with null sent as empty, and its stored value.
				Collection<FieldOption> opcoes = fieldMetadata.getOptions();
				if (!opcoes.isEmpty()) {
					fieldElement.setAttribute("temOpcoes", String.valueOf(true));
					Element options = new Element("options");
					for (FieldOption opcao : opcoes) {
						Element option = new Element("option");
						option.setAttribute("label", StringUtils.getNullAsEmpty(opcao.getDescription()));
						option.setAttribute("value", opcao.getValue());
						options.addContent(option);
					}

					fieldElement.addContent(options);
				} else {
					fieldElement.setAttribute("temOpcoes", String.valueOf(false));
				}

				fieldElement.setAttribute("default", String.valueOf(false));
				body.addContent(fieldElement);
			}
		} finally {
			ServiceUtils.releaseStatelessEJB(utilsFacade);
		}
	}

	/**
	 * Realiza a busca do campo de descripcao de uma entidade por sua PK
	 * 
	 * @throws Exception
	 * @param ctx
	 */
	public void getEntityDescriptionValue(ServiceContext ctx) throws Exception {
		// Returns as text the description of one record identified by its key. The lookup goes
		// through a finder when any filter applies, otherwise straight through loadEntity; a
		// missing record gives "", "[INEXISTENTE]" or a business exception depending on
		// showFinderError and the FK settings.
		Element instElem = ctx.getRequestBody().getChild("instancia");
		if (instElem == null) {
			throw new Exception("Estrutura de requisi\u00e7\u00e3o inv\u00e1lida.");
		}

		String fieldPath = XMLUtils.getAttributeAsString(instElem, "fieldPath");
		String nomeInstanciaLocal = XMLUtils.getAttributeAsString(instElem, "nomeLocal");
		String nomeInstanciaApresentacao = XMLUtils.getAttributeAsString(instElem, "nome");
		String relationName = XMLUtils.getAttributeAsString(instElem, "relationName");
		boolean ignoreEntityCriteria = XMLUtils.getAttributeAsBoolean(instElem, "ignoreEntityCriteria");
		boolean ignoreFinderListener = XMLUtils.getAttributeAsBoolean(instElem, "ignoreFinderListener");
		boolean showFinderError = XMLUtils.getAttributeAsBoolean(instElem, "showFinderError");
		boolean apresentarInativos = XMLUtils.getAttributeAsBoolean(instElem, "showInactives");
		String resourceIdFilterDefault = XMLUtils.getAttributeAsString(instElem, "resourceIdFilterDefault");
		// Sent instead of a description when the record can't be found and the table is answered
		// with a marker rather than an error.
		String TEXTO_INEXISTENTE = "[INEXISTENTE]";

		List criterios = instElem.getChildren("criterio");
		if (criterios == null || criterios.isEmpty()) {
			throw new Exception("Nenhum crit\u00e9rio foi informado.");
		}

		MGEFrontFacade front = ServiceUtils.getMGEFrontFacade();
		DWFCRUDFacade crudFacade = (DWFCRUDFacade) front.getDWFCrudFacade();
		InstanciaInfo info = crudFacade.getInstanciaInfo(nomeInstanciaApresentacao);

		Map pkValues = new HashMap();
		Iterator ite = criterios.iterator();
		while (ite.hasNext()) {
			Element criterio = (Element) ite.next();

			String fieldName = criterio.getAttributeValue("nome");
			// A criterio without nome is taken as the primary key. Several key members are
			// accepted only when at most one of them is not a date, such as a code plus a date;
			// the first member of the key is then used as the field name.
			if (fieldName == null) { // Se nao existir o atributo nome, usa
				// o campo da PK

				Collection<EntityKeyMember> pkMembers = info.getEntityMetaData().getEntityKey().getMembers();
				if (pkMembers.size() > 1) {
					int count = 0;
					for (EntityKeyMember keyMember : pkMembers) {
						if (info.getFieldDataType(keyMember.getFieldName()) != EntityField.DATA) {
							count++;
						}

					}

					if (count > 1) { // PK composta
						throw new Exception("A entidade possui PK composta, neste caso o nome dos campos devem ser informados.");
					}
				}

				fieldName = pkMembers.iterator().next().getFieldName();
			}

			// Values stay as strings here; date keys become timestamps only on the finder path.
			pkValues.put(fieldName, criterio.getAttributeValue("valor"));
		}

		DynamicVO vo = null;
		SearchCriteria criteria = null;

		// The target entity is relationName when given; when the local entity differs from it, the
		// criteria on the local entity's reference to it start the filter, wrapped in parentheses.
		String instanciaDestino = (relationName == null ? nomeInstanciaApresentacao : relationName);
		if (nomeInstanciaLocal != null) {
			InstanciaInfo instLocalInfo = crudFacade.getInstanciaInfo(nomeInstanciaLocal);

			if (!nomeInstanciaLocal.equals(instanciaDestino)) {
				EntityReference apresentacaoEntityReference = instLocalInfo.getEntityMetaData().getEntityReference(instanciaDestino);
				if (apresentacaoEntityReference != null && StringUtils.getEmptyAsNull(apresentacaoEntityReference.getCriteria()) != null) {
					criteria = new SearchCriteria();
					criteria.buf.append("(").append(apresentacaoEntityReference.getCriteria()).append(")");
				}
			}
		}

		// Each criterioLiteral becomes its own AND clause with its own converted parameters, in
		// document order.
		if (instElem.getChildren("criterioLiteral") != null) {
			Iterator ite1 = instElem.getChildren("criterioLiteral").iterator();
			while (ite1.hasNext()) {
				StringBuffer literalBuf = new StringBuffer();
				Collection literalParams = new ArrayList();

				Element criterio = (Element) ite1.next();

				Element expressao = criterio.getChild("expressao");
				if (expressao != null) {
					literalBuf.append("(").append(expressao.getValue()).append(")");

					Iterator ite2 = criterio.getChildren("parametro").iterator();
					while (ite2.hasNext()) {
						literalParams.add(convertParameterToType((Element) ite2.next()));
					}

					if (criteria == null) {
						criteria = new SearchCriteria(literalBuf.toString(), literalParams);
					} else {
						criteria.appendCriteria(literalBuf.toString(), literalParams);
					}
				}
			}
		}

		if (resourceIdFilterDefault != null) {
			String filterExpression = getDefaultFilterExpression(resourceIdFilterDefault, crudFacade);
			if (StringUtils.getEmptyAsNull(filterExpression) != null) {
				if (criteria == null) {
					criteria = new SearchCriteria(filterExpression, null);
				} else {
					criteria.appendCriteria(filterExpression, null);
				}
			}
		}

		// An entity listed in the session's "entidades.certificadas" property forces the finder
		// path even with no filter, through an empty SearchCriteria.
		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
		if (authInfo != null) {

			@SuppressWarnings("unchecked")
			Set<String> entidadesCertificadas = (Set<String>) authInfo.getProperty("entidades.certificadas");
			if (entidadesCertificadas != null && entidadesCertificadas.contains(info.getInstanciaVO().getNome())
					&& criteria == null) {
				criteria = new SearchCriteria();
			}
		}

		// Same active-row rule as in applySearch; the clause is joined with AND only when the
		// buffer already holds something.
		if (!apresentarInativos
				&& (nomeInstanciaLocal == null || !nomeInstanciaLocal.equals(nomeInstanciaApresentacao))) {
			String filtroAtivo = buildFiltroAtivo(crudFacade, info.getInstanciaVO().getNome());

			if (filtroAtivo != null) {
				if (criteria == null) {
					criteria = new SearchCriteria();
				}

				if (criteria.buf.length() > 0) {
					criteria.buf.append(" AND ");
				}

				criteria.buf.append("this." + filtroAtivo);
			}

		}

		// On the finder path each key becomes "this.FIELD = ? " with its value, date fields parsed
		// by TimeUtils.buildTimestamp; the finder runs on the parent instance when there is one
		// and takes the first result.
		if (criteria != null) {
			Iterator ite1 = pkValues.entrySet().iterator();
			while (ite1.hasNext()) {
				Map.Entry entry = (Map.Entry) ite1.next();

				String fieldName = (String) entry.getKey();
				Object value = entry.getValue();

				if (info.getFieldDataType(fieldName) == EntityField.DATA) {
					value = TimeUtils.buildTimestamp((String) value);
				}

				criteria.appendCriteria("this." + fieldName + " = ? ", value);
			}

			InstanciaVO instanciaFinder = info.getInstanciaVO();
			if (instanciaFinder.getInstanciaPai() != null) {
				instanciaFinder = instanciaFinder.getInstanciaPai();
			}
			FinderWrapper finder = new FinderWrapper(instanciaFinder.getNome(), criteria.buf.toString(),
					criteria.params.toArray());
			if (ignoreEntityCriteria) {
				finder.setIgnoreEntityCriteria(ignoreEntityCriteria);
			}
			Collection vos = crudFacade.runFinder(finder, ignoreFinderListener);
			if (vos.size() > 0) {
				vo = (DynamicVO) vos.iterator().next();
			}else {
				// With showFinderError, a table that keeps FK validation fails with a business
				// error listing the key values, such as "PK[10, 3]", while other tables answer
				// "[INEXISTENTE]". Without it, vo stays null and the description is empty.
				if(showFinderError) {
					StringBuffer valoresPKs = new StringBuffer();
					Iterator ite2 = pkValues.entrySet().iterator();
					while (ite2.hasNext()) {
						Map.Entry entry = (Map.Entry) ite2.next();
						if(valoresPKs.length() > 0) {
							valoresPKs.append(", ");
						}
						valoresPKs.append(entry.getValue());
					}

					try {
						if (validateFK(info.getInstanciaVO().getNomeTabela())) {
							throw new EstoqueBusinessRuntimeException(info.getInstanciaVO().getDescricao() + " n\u00e3o existe ou n\u00e3o pode ser usado aqui: PK[" + valoresPKs + "].", "WPES000002");
						}

						ctx.getBodyElement().addContent(TEXTO_INEXISTENTE);
						return;
					}catch(IllegalStateException e) {
						// An IllegalStateException raised in this block reaches the caller wrapped
						// as EstoqueBusinessException with its own code.
						throw new EstoqueBusinessException(e, "WPES000003");
					}


				}
			}
		} else {
			try {
				// Without criteria the record is loaded directly by the key map. On failure,
				// tables excluded from FK validation answer "[INEXISTENTE]"; with showFinderError
				// the error is wrapped; otherwise a FinderException in the cause chain means the
				// record is absent and the method goes on with no record, while any other error is
				// rethrown.
				vo = (DynamicVO) crudFacade.loadEntity(info.getInstanciaVO().getNumero(), pkValues);
			} catch(Exception e) {
				if (!validateFK(info.getInstanciaVO().getNomeTabela())) {
					ctx.getBodyElement().addContent(TEXTO_INEXISTENTE);
					return;
				}
				
				if(showFinderError) {
					throw new EstoqueBusinessException(e, "WPES000004");
				}else {
					Exception ex = (Exception) ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
						
						@Override
						public boolean onNextCause(Throwable cause) {
							return cause instanceof FinderException;
						}
					});
					
					FinderException exception = null;
					if (ex instanceof FinderException) {
						exception = (FinderException)ex;
					}
					
					// registro inexistente: segue sem descricao
					if (exception == null) {
						throw e;
					}
				}
			}
		}

		// Description sources, in order: empty when there is no record; for a single key, the
		// presentation field configured on the local entity's matching field; otherwise fieldPath
		// or the entity's default presentation field.
		String descricao = null;
		if (vo == null) {
			descricao = "";
		} else if (pkValues.size() == 1) {
			String fieldName = (String) ((Map.Entry) pkValues.entrySet().iterator().next()).getKey();
			String nomeCampoApresentacao = getCampoApresentacaoRelacionamento(nomeInstanciaLocal, fieldName, crudFacade);
			if (nomeCampoApresentacao != null) {
				descricao = (String) vo.getProperty(nomeCampoApresentacao);
				if (descricao == null) {
					descricao = "";
				}
			}

		}

		if (descricao == null) {
			descricao = "";
			CampoVO campoApresentacao = info.getCampoApresentacao();
			if (fieldPath == null) {
				if (campoApresentacao != null) {

					Object propValue = null;
					// A CampoVO resolved by getCampoVO from "Inst.CAMPO" carries a transient
					// instanciaVO, so its value is read as "Inst.CAMPO" from the record; char[]
					// and BigDecimal values are turned into strings.
					if (((DynamicVO) campoApresentacao).containsProperty("instanciaVO")) {
						String nomeInstancia = ((InstanciaVO) ((DynamicVO) campoApresentacao).getProperty("instanciaVO"))
								.getNome();

						propValue = vo.getProperty(nomeInstancia + "." + campoApresentacao.getNome());
					} else {
						propValue = vo.getProperty(campoApresentacao.getNome());
					}

					if (propValue instanceof char[]) {
						descricao = new String((char[]) propValue);
					}else if (propValue instanceof BigDecimal) {
						descricao = ((BigDecimal) propValue).toString();
					}else {
						descricao = (String) propValue;
					}
				}
			} else {
				descricao = (String) vo.getProperty(fieldPath);
			}
		}

		ctx.getBodyElement().addContent(descricao);
	}

	/**
	 * Retorna o select distinct da combo selecionada
	 * 
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getSelectDistinct(ServiceContext ctx) throws Exception {
		// Lists distinct values of one entity column. The instance is mapped to its table, the
		// column name is matched case-insensitively against the dictionary, and an unknown column
		// fails; an unknown instance returns nothing.
		JapeSession.SessionHandle hnd = null;
		Element elementoEntidade = XMLUtils.getRequiredChild(ctx.getRequestBody(), "selectDistinct");

		String nomeInstancia = XMLUtils.getAttributeAsString(elementoEntidade, "instancia");
		String nomeColuna = XMLUtils.getAttributeAsString(elementoEntidade, "coluna");

		try {
			if (nomeInstancia == null || nomeColuna == null) {
				throw new IllegalArgumentException(
						"Erro interno: Para utilizar o servi\u00e7o 'getSelectDistinct' os par\u00e2metros 'instancia' e 'coluna' devem ser informados.");
			}

			hnd = JapeSession.open();

			DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
			Collection nomeTabela = crudFacade.runNativeSelect(
					"SELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?", Arrays.asList(new Object[] { nomeInstancia }),
					-1);
			if (!nomeTabela.isEmpty()) {
				String strNomeTabela = (String) ((Object[]) nomeTabela.iterator().next())[0];

				Collection nomeCampo = crudFacade.runNativeSelect(
						"SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = ? AND UPPER(NOMECAMPO) = ?",
						Arrays.asList(new Object[] { strNomeTabela.toUpperCase(), nomeColuna.toUpperCase() }), -1);
				if (nomeCampo.isEmpty()) {
					throw new IllegalArgumentException("Campo '" + nomeColuna + "' n\u00e3o definido para a tabela '" + strNomeTabela + "'.");
				}
				String strNomeColuna = (String) ((Object[]) nomeCampo.iterator().next())[0];

				Map<String, String> ocorrenciasMap = new HashMap<String, String>();

				Element ocorrenciasElem = new Element("ocorrencias");

				// Fixed option descriptions are listed first; database values follow, ordered by
				// the column, and are added only if their text isn't already present, so a value
				// equal to an option description appears once.
				addOptions(ocorrenciasMap, ocorrenciasElem, nomeInstancia, nomeColuna);

				StringBuffer query = new StringBuffer();
				query.append(" SELECT DISTINCT(" + strNomeColuna + ")");
				query.append(" FROM " + strNomeTabela);
				// The field's filterSelectDistinct property, when set, is added as a WHERE clause
				// as written.
				query.append(getFilterSelectDistinct(nomeInstancia, nomeColuna));
				query.append(" ORDER BY " + strNomeColuna);

				Collection<Object[]> ocorrencias = crudFacade.runNativeSelect(query.toString(), Collections.EMPTY_LIST, -1);
				for (Object[] ocorrencia : ocorrencias) {
					Object valor = ocorrencia[0];
					if (valor != null && !ocorrenciasMap.containsKey(valor.toString())) {
						ocorrenciasMap.put(valor.toString(), valor.toString());

						Element ocorrenciaElem = new Element("ocorrencia");
						ocorrenciaElem.setText(valor.toString());
						ocorrenciasElem.addContent(ocorrenciaElem);
					}
				}

				// The ocorrencias element is sent only when at least one option or value was
				// found.
				if (!ocorrenciasMap.isEmpty()) {
					ctx.getBodyElement().addContent(ocorrenciasElem);
				}

			}

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds each option description both to the duplicate map and as an ocorrencia element; a field
	 * unknown to the dictionary adds nothing.
	 */
	private void addOptions(Map<String, String> ocorrenciasMap, Element ocorrenciasElem, String entityName,
			String fieldName) throws Exception {
		FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
		if (fm != null) {
			Collection<FieldOption> valores = fm.getOptions();
			for (FieldOption valor : valores) {
				ocorrenciasMap.put(valor.getDescription(), valor.getDescription());

				Element ocorrenciaElem = new Element("ocorrencia");
				ocorrenciaElem.setText(valor.getDescription());
				ocorrenciasElem.addContent(ocorrenciaElem);
			}
		}
	}

	/**
	 * Returns " WHERE expr " or an empty string, so the caller can append it without checking.
	 */
	private String getFilterSelectDistinct(String entityName, String fieldName) throws Exception {
		FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
		StringBuffer filter = new StringBuffer();
		if (fm != null) {
			String filterSelectDistinct = StringUtils.getEmptyAsNull((String) fm.getProperty("filterSelectDistinct"));
			if (filterSelectDistinct != null)
				filter.append(" WHERE " + filterSelectDistinct + " ");
		}
		return filter.toString();
	}

	/**
	 * Retorna os dados de uma entidade na estrutura de TreeNode.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getStructuredData(ServiceContext ctx) throws Exception {
		// Returns an entity's records as a tree. The request may name a child instance; the loop
		// below climbs to the topmost parent so the search and the tree use the main entity.
		Element instancia = ctx.getRequestBody().getChild("instancia");
		String listenerClass = XMLUtils.getAttributeAsString(instancia, "listener");

		Attribute attNome = null;
		if (instancia == null || (attNome = instancia.getAttribute("nome")) == null) {
			throw new Exception("Estrutura da requisi\u00e7\u00e3o inv\u00e1lida.");
		}

		String nomeInstancia = attNome.getValue();
		String nomeInstanciaLocal = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(instancia, "nomeInstanciaLocal"));
		String relationName = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(instancia, "relationName"));
		String resourceIdFilterDefault = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(instancia, "resourceIdFilterDefault"));
		boolean showInactives = XMLUtils.getAttributeAsBoolean(instancia, "showInactives");
		boolean ignoreFinderListener = XMLUtils.getAttributeAsBoolean(instancia, "ignoreFinderListener");

		DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();

		// Garante entidade principal
		InstanciaInfo currentInfo = null;
		currentInfo = crudFacade.getInstanciaInfo(nomeInstancia);
		while (currentInfo.getInstanciaVO().getInstanciaPai() != null) {
			nomeInstancia = currentInfo.getInstanciaVO().getInstanciaPai().getNome();
			currentInfo = crudFacade.getInstanciaInfo(nomeInstancia);
		}

		InstanciaInfo info = currentInfo;
		DWFFacade dwfFacade = (DWFFacade) ServiceUtils.getMGEFrontFacade().getDWFFacade();

		EntityMetaData entityMetaData = info.getEntityMetaData();
		Collection entityKeyMembers = entityMetaData.getEntityKey().getMembers();
		if (entityKeyMembers == null || entityKeyMembers.isEmpty()) {
			throw new Exception(
					"Entidade '" + nomeInstancia + "' n\u00e3o possui uma PK compat\u00edvel com o padr\u00e3o de estrutura do sistema.");
		}

		// Descobre a chave primmária numerica
		EntityKeyMember keyMemberNumber = null;
		// The key member of type NUMERO becomes the node id. More than one numeric member fails;
		// only the main object's fields are inspected.
		for (Iterator ite = entityKeyMembers.iterator(); ite.hasNext();) {
			EntityKeyMember entityKeyMember = (EntityKeyMember) ite.next();

			if (entityMetaData.getEntityObject(entityMetaData.getMainObject()).getField(entityKeyMember.getFieldName())
					.getType() == EntityField.NUMERO) { // Descobre qual
				// é
				// numerica
				if (keyMemberNumber != null) {
					throw new Exception("Entidade '" + nomeInstancia + "' possui mais de uma PK do tipo num\u00e9rica.");
				} else {
					keyMemberNumber = entityKeyMember;
				}
			}
		}
		EntityKeyMember keyMember = keyMemberNumber;

		Collection data = new ArrayList();

		PesquisaListener listener = null;
		CriterioPesquisa criterioPesquisa = null;

		// An optional listener may supply literal criteria in beforeLoad; its outrosCriterios hold
		// the request's criterio pairs plus structureData="true".
		if (listenerClass != null) {
			Class clazz = ClasspathUtils.getClassFromContextClassLoader(listenerClass);
			if(!PesquisaListener.class.isAssignableFrom(clazz))
				throw new IllegalArgumentException("Listener inválido: " + listenerClass);
			listener = (PesquisaListener) clazz.newInstance();

			// Cria um criterio de pesquisa
			RelationshipMetadata rsmd = new RelationshipMetadata(info.getInstanciaVO(), null, null, null);
			criterioPesquisa = new CriterioPesquisa(null, info.getCampoApresentacao(), rsmd, Collections.EMPTY_MAP);
			Map outrosCriterios = new HashMap();

			List criteraList = instancia.getChildren("criterio");
			if (criteraList != null) {
				Iterator ite1 = criteraList.iterator();
				while (ite1.hasNext()) {
					Element criteriaElem = (Element) ite1.next();
					outrosCriterios.put(criteriaElem.getAttributeValue("nome"), criteriaElem.getAttributeValue("valor"));
				}
			}

			outrosCriterios.put("structureData", "true");

			criterioPesquisa.setOutrosCriterios(outrosCriterios);
			listener.beforeLoad(criterioPesquisa);
		}

		StringBuffer buf = new StringBuffer();
		// Rows whose numeric key is 0 are always excluded; every other clause is appended with
		// AND.
		buf.append("this.").append(keyMember.getFieldName()).append(" <> 0");

		Collection<Object> params = new ArrayList<Object>();
		if (criterioPesquisa != null) {
			if (criterioPesquisa.getLiteralCriteria() != null) {
				buf.append(" AND (").append(criterioPesquisa.getLiteralCriteria()).append(")");
				// When the listener supplied parameters, its collection becomes params, so
				// criterioLiteral parameters are appended after them in that same collection.
				if (criterioPesquisa.getLiteralCriterioParameters() != null) {
					params = criterioPesquisa.getLiteralCriterioParameters();
				}
			}
		}

		Collection<Element> criteriosLiterais = instancia.getChildren("criterioLiteral");
		for (Element criterio : criteriosLiterais) {
			Element expressao = criterio.getChild("expressao");
			if (expressao != null) {
				if (buf.length() > 0) {
					buf.append(" AND ");
				}

				buf.append('(').append(expressao.getValue()).append(')');

				Collection<Element> parametros = criterio.getChildren("parametro");
				for (Element parametro : parametros) {
					params.add(convertParameterToType(parametro));
				}
			}
		}

		if (resourceIdFilterDefault != null) {
			String filterExpression = getDefaultFilterExpression(resourceIdFilterDefault, crudFacade);
			if (StringUtils.getEmptyAsNull(filterExpression) != null) {
				if (buf.length() > 0) {
					buf.append(" AND ");
				}

				buf.append(" ( ").append(filterExpression).append(" ) ");
			}
		}

		// Relation criteria apply only when both nomeInstanciaLocal and relationName are given; an
		// unknown local instance skips them, but a missing reference on a known local instance
		// fails the request.
		if (nomeInstanciaLocal != null && relationName != null) {
			InstanciaInfo baseInstance = null;
			try {
				baseInstance = crudFacade.getInstanciaInfo(nomeInstanciaLocal);
			} catch (Exception e) {
				// Sem a instancia local, o criterio do relacionamento nao e aplicado
			}

			if (baseInstance != null) {
				EntityReference ref = baseInstance.getEntityMetaData().getEntityReference(relationName);
				if (ref == null) {
					throw new Exception("Relacionamento n\u00e3o encontrado: " + nomeInstanciaLocal + "->" + relationName);
				} else {
					String criteria = StringUtils.getEmptyAsNull(ref.getCriteria());
					if (criteria != null) {
						if (buf.length() > 0) {
							buf.append(" AND ");
						}

						buf.append('(').append(criteria).append(')');
					}
				}
			}

		}
		// All rows are fetched (max results -1), ordered by the path field when the dictionary
		// defines one, else by the numeric key.
		FinderWrapper finderWrapper = new FinderWrapper(nomeInstancia, buf.toString(), params.toArray());
		finderWrapper.setMaxResults(-1);
		String campoPath = DataDictionaryUtils.getPathFieldByEntity(nomeInstancia);
		if (campoPath != null) {
			finderWrapper.setOrderBy("this." + campoPath);
		} else {
			finderWrapper.setOrderBy("this." + keyMember.getFieldName());
		}

		data = crudFacade.runFinder(finderWrapper, ignoreFinderListener);
		if (listener != null) {
			listener.afterLoad(data, criterioPesquisa);
		}

		StructuredEntityBuilder builder = null;
		// With a path field the builder gets a one-slot mask and 1 as its last argument, and the
		// path property is set below; otherwise the mask comes from the entity's mask parameter,
		// defaulting to "mge.mascara." plus the lowercased entity name, so "Grupo" gives
		// "mge.mascara.grupo".
		if (campoPath != null) {
			builder = new StructuredEntityBuilder(keyMember.getFieldName(), new int[1], 1);
		} else {
			String maskParam = DataDictionaryUtils.getMaskParameterByEntity(nomeInstancia);
			if (maskParam == null) {
				maskParam = "mge.mascara." + nomeInstancia.toLowerCase();
			}
			int[] mask = dwfFacade.getMascaraByParameter(maskParam);
			builder = new StructuredEntityBuilder(keyMember.getFieldName(), mask, 0);
		}
		builder.setShowInactiveNodes(showInactives);

		// The parent column is the first non-additional column of the entity's table whose name
		// ends with PAI, such as CODPAI; with none, the builder gets no parent property.
		Collection sqlParams = new ArrayList();
		// Vai trazer a coluna xxxPAI da entidade
		sqlParams.add(info.getInstanciaVO().getNomeTabela());
		Collection campoPai = crudFacade.runNativeSelect(
				"SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = ? AND UPPER(NOMECAMPO) LIKE '%PAI' AND (ADICIONAL = 'N' OR ADICIONAL IS NULL)", sqlParams, -1);
		if (!campoPai.isEmpty()) {
			builder.setParentProperty((String) ((Object[]) campoPai.iterator().next())[0]);
		}

		if (campoPath != null) {
			builder.setPathProperty(campoPath);
		}

		DefaultTreeNode rootNode = builder.buildIterative(data);

		final String codeFieldName = XMLUtils.getAttributeAsString(instancia, "codeFieldName");
		// The root element is renamed arvore; every other node is a "no" element with caminho,
		// codigo (the codeFieldName property when given, else the node id), descricao from the
		// presentation field, and analitico when the record has ANALITICO or ANALITICA.
		Element treeElem = rootNode.asXml(new DefaultTreeNode.NodeFiller() {
			public String getNodeElementName() {
				return "no";
			}

			public void fillElement(Element xmlElem, DefaultTreeNode node) {
				DynamicVO vo = node.getNodeVO();
				if (vo == null) { // raiz, nao tem vo associada
					xmlElem.setName("arvore");
				} else {
					xmlElem.setAttribute("caminho", node.getPath());

					if (codeFieldName != null) {
						XMLUtils.addAttributeElement(xmlElem, "codigo", vo.getProperty(codeFieldName));
					} else {
						xmlElem.setAttribute("codigo", node.getNodeId().toString());
					}

					xmlElem.setAttribute("descricao", (String) vo.getProperty(info.getCampoApresentacao().getNome()));

					/* SETA PROPRIEDADE ANALITICO EM CADA REGISTRO */
					if (vo.containsProperty("ANALITICO")) {
						xmlElem.setAttribute("analitico", (String) vo.getProperty("ANALITICO"));
					} else if (vo.containsProperty("ANALITICA")) {
						xmlElem.setAttribute("analitico", (String) vo.getProperty("ANALITICA"));
					}
				}
			}
		});

		ctx.getBodyElement().addContent(treeElem);
	}

	/**
	 * indica se a FK deve ser validada para uma determinada tabela. O Padrao é
	 * validar todas as tabelas, exceto aquelas que estejam informadas no
	 * parametro.
	 * 
	 * @param tableName
	 */
	private boolean validateFK(String tableName) {
		// FK validation applies unless the table is listed in the comma-separated parameter;
		// spaces are stripped first, so "TAB1, TAB2" excludes TAB1 and TAB2. Any exception while
		// reading or splitting the parameter leaves validation on.
		try {
			String tabelasSemValidacaoDeFks = (String) MGECoreParameter.getParameter("com.tabelas.sem.validacao.de.fk");
			tabelasSemValidacaoDeFks = tabelasSemValidacaoDeFks.replaceAll(" ", "");
			String[] tabelasSemValidacaoList = tabelasSemValidacaoDeFks.split(",");
			for (int i = 0; i < tabelasSemValidacaoList.length; i++) {
				if (tableName != null && tableName.equals(tabelasSemValidacaoList[i])) {
					return false;
				}
			}

		} catch (Exception e) {
			return true;
		}

		return true;
	}

	/**
	 * Maps each field name to a renderer: D date, T time, H date-time, then option lists, then F
	 * as currency, otherwise plain text. Date types win over options because they are tested
	 * first.
	 */
	private Map buildDataRenders(Collection<FieldMetadata> fields) throws Exception {
		Map result = new HashMap();

		for (FieldMetadata field : fields) {
			ColumnRenderer delegateRenderer = null;
			if ("D".equals(field.getUserType())) {
				delegateRenderer = new DataColumnRender();
			} else if ("T".equals(field.getUserType())) {
				delegateRenderer = new HoraColumnRender();
			} else if ("H".equals(field.getUserType())) {
				delegateRenderer = new DataHoraColumnRender();
			} else if (!field.getOptions().isEmpty()) {
				delegateRenderer = new OpcaoCampoColumnRender(field);
			} else if ("F".equals(field.getUserType())) {
				// The mask keeps at least two decimals: nuCasasDecimais 4 gives
				// "###,###,##0.0000", while 0 to 2 give "###,###,##0.00". A non-numeric value
				// makes parseInt throw.
				if (field.getProperty("nuCasasDecimais") != null) {
					int nuCasasDecimais = Integer.parseInt((String) field.getProperty("nuCasasDecimais"));
					StringBuffer mask = new StringBuffer("###,###,##0.00");
					for (int i = 2; i < nuCasasDecimais; i++) {
						mask.append("0");
					}
					delegateRenderer = new CurrencyRender(mask.toString());
				} else {
					delegateRenderer = new CurrencyRender("###,###,##0.00");
				}
			} else {
				delegateRenderer = new SimpleColumnRender();
			}

			result.put(field.getName(), new ColumnDataRender(delegateRenderer));
		}

		return result;
	}

	/**
	 * Finds a column named ATIVO or ATIVA, in any case, in the entity's table and returns an
	 * unprefixed filter: "ATIVO = 1" for a numeric column, "ATIVO = 'S'" for text, or null for
	 * other types or when no such column exists. Only the first match is used.
	 */
	private String buildFiltroAtivo(DWFCRUDFacade crudFacade, String nomeEntidade) throws Exception {
		Collection campoAtivo = crudFacade.runNativeSelect("SELECT CAM.NOMECAMPO FROM TDDCAM CAM "
				+ "INNER JOIN TDDINS INS ON(CAM.NOMETAB = INS.NOMETAB) " + "WHERE INS.NOMEINSTANCIA = ? "
				+ "AND UPPER(CAM.NOMECAMPO) IN('ATIVO','ATIVA')", Arrays.asList(new Object[] { nomeEntidade }), -1);

		if (!campoAtivo.isEmpty()) {
			Object[] colunas = (Object[]) campoAtivo.iterator().next();

			String campo = ((String) colunas[0]).toUpperCase();
			DBColumnMetadata cm = crudFacade.getInfoCampo(nomeEntidade, campo);

			if (cm.getJapeType() == EntityField.NUMERO) {
				return campo + " = 1";
			} else if (cm.getJapeType() == EntityField.TEXTO) {
				return campo + " = 'S'";
			}
		}

		return null;
	}

	/**
	 * The tipo attribute is required. An empty value becomes a NullParameter typed by the letter
	 * (I, N or T as NUMERIC, D or H as DATE, anything else VARCHAR), so the placeholder still
	 * receives a null of a matching SQL type.
	 */
	private Object convertParameterToType(Element paramElem) throws Exception {
		String type = XMLUtils.getAttributeAsString(paramElem, "tipo");
		if (type == null) {
			throw new IllegalStateException("Erro interno: Tipo do par\u00e2metro deve ser informado");
		}

		String valueAsString = StringUtils.getEmptyAsNull(paramElem.getText());
		if (valueAsString == null) {
			int sqlType = Types.VARCHAR;
			// The type is found by substring in "I-N-T", so any fragment of that literal, such as
			// "N" or "I-N", counts as numeric.
			if ("I-N-T".indexOf(type) > -1) {
				sqlType = Types.NUMERIC;
			} else if ("D-H".indexOf(type) > -1) {
				sqlType = Types.DATE;
			}

			return new NullParameter(sqlType);
		} else {
			return convertStringToType(type, valueAsString);
		}
	}

	/**
	 * I, N, T and F become BigDecimal; D and H become Timestamps, where ${server.dateTime} is the
	 * current instant, ${server.date} today and anything else is parsed by
	 * TimeUtils.buildTimestamp; S stays text; other letters throw. A null value returns null.
	 */
	private Object convertStringToType(String type, String valueAsString) throws Exception {
		Object value = null;

		if (valueAsString != null) {
			if ("I-N-T-F".indexOf(type) > -1) {
				value = new BigDecimal(valueAsString);
			} else if ("D-H".indexOf(type) > -1) {
				if ("${server.dateTime}".equals(valueAsString)) {
					value = new Timestamp(System.currentTimeMillis());
				}else	if ("${server.date}".equals(valueAsString)) {
					value = new Timestamp(TimeUtils.getToday());

				} else {
					value = TimeUtils.buildTimestamp(valueAsString);
				}

			} else if ("S".equals(type)) {
				value = valueAsString;
			} else {
				throw new IllegalStateException("Erro interno: Tipo n\u00e3o suportado: " + type);
			}
		}
		return value;
	}

	/**
	 * Turns a value into the text used for keys: I, N, T, S and F use toString, D and H are
	 * formatted as dd/MM/yyyy HH:mm:ss, other letters throw, and null gives null.
	 */
	private String convertTypeToString(String type, Object value) throws Exception {
		String valueAsString = null;
		if (value != null) {
			if ("I-N-T-S-F".indexOf(type) > -1) {
				valueAsString = value.toString();
			} else if ("D-H".indexOf(type) > -1) {
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				valueAsString = df.format(value);
			} else {
				throw new IllegalStateException("Erro interno: Tipo n\u00e3o suportado: " + type);
			}
		}

		return valueAsString;
	}

	/**
	 * Finds the presentation field configured on a local entity's field: the 'apresentacao'
	 * property value, cast to text, of the field named nomeCampoLocal in the local instance's
	 * table. The result is cached under "Instance.FIELD" and stored even when it is null; either
	 * argument null returns null without any lookup.
	 */
	private String getCampoApresentacaoRelacionamento(String nomeInstanciaLocal, String nomeCampoLocal,
			DWFCRUDFacade crudFacade) throws Exception {
		String nomeCampoApresentacao = null;

		if (nomeInstanciaLocal != null && nomeCampoLocal != null) {

			String cacheKey = nomeInstanciaLocal + '.' + nomeCampoLocal;

			if (DataDictionaryCache.getSingleton().existsApresentacaoOnCache(cacheKey)) {
				nomeCampoApresentacao = DataDictionaryCache.getSingleton().getCampoApresentacaoFromCache(cacheKey);
			} else {
				StringBuffer queryBuf = new StringBuffer();
				queryBuf.append("SELECT CAST(PCO.VALOR AS VARCHAR(4000)) FROM ");
				queryBuf.append("\t   TDDCAM CAM ");
				queryBuf.append("\t   INNER JOIN TDDPCO PCO ON(PCO.NUCAMPO = CAM.NUCAMPO) ");
				queryBuf.append("WHERE ");
				queryBuf.append("\t CAM.NUCAMPO = (");
				queryBuf.append("\t \t\t\t\t\tSELECT NUCAMPO FROM TDDCAM WHERE NOMECAMPO = ? AND NOMETAB = (");
				queryBuf.append("\t \t\t\t\t\t\tSELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?");
				queryBuf.append("\t \t\t\t\t\t) ");
				queryBuf.append("\t \t\t\t\t) AND ");
				queryBuf.append("\t PCO.NOME = 'apresentacao'");

				Collection params = new ArrayList();
				params.add(nomeCampoLocal);
				params.add(nomeInstanciaLocal);

				Collection result = crudFacade.runNativeSelect(queryBuf.toString(), params, 1);
				if (!result.isEmpty()) {
					nomeCampoApresentacao = (String) ((Object[]) result.iterator().next())[0];
				}

				DataDictionaryCache.getSingleton().addCampoApresentacaoToCache(cacheKey, nomeCampoApresentacao);
			}
		}

		return nomeCampoApresentacao;
	}

	/**
	 * Resolves a CampoVO by table and field name, cached under the name as given. A dotted name
	 * "Inst.CAMPO" switches to the table of instance Inst and tags the result with a transient
	 * instanciaVO property, which getEntityDescriptionValue uses to read the value as
	 * "Inst.CAMPO". An unknown field throws.
	 */
	private CampoVO getCampoVO(String nomeTabela, String nomeCampo, DWFCRUDFacade crudFacade) throws Exception {
		InstanciaVO instanciaVO = null;
		CampoVO camVO = null;

		if (DataDictionaryCache.getSingleton().existsCampoVOOnCache(nomeTabela, nomeCampo)) {
			camVO = DataDictionaryCache.getSingleton().getCampoVOFromCache(nomeTabela, nomeCampo);
		} else {
			// The cache key uses the original, possibly dotted name, even though nomeTabela may
			// change below.
			String nomeCampoOrig = nomeCampo;

			if (nomeCampo.indexOf(".") > -1) {
				String nomeInstancia = nomeCampo.substring(0, nomeCampo.indexOf("."));
				nomeCampo = nomeCampo.substring(nomeCampo.indexOf(".") + 1);

				FinderWrapper finder = new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { nomeInstancia });

				Collection finderResult = crudFacade.runCoreFinder(finder);
				instanciaVO = (InstanciaVO) finderResult.iterator().next();

				nomeTabela = instanciaVO.getNomeTabela();
			}

			FinderWrapper finder = new FinderWrapper("dd.Campo", "this.nome = ? and this.nomeTabela = ?",
					new Object[] { nomeCampo, nomeTabela });
			Collection finderResult = crudFacade.runCoreFinder(finder);

			if (finderResult.isEmpty()) {
				throw new Exception("Campo '" + nomeCampo + "' n\u00e3o definido para a tabela '" + nomeTabela + "'.");
			} else {
				camVO = (CampoVO) finderResult.iterator().next();

				if (instanciaVO != null) {
					((DynamicVO) camVO).setAceptTransientProperties(true);
					((DynamicVO) camVO).setProperty("instanciaVO", instanciaVO);
				}
			}

			DataDictionaryCache.getSingleton().addCampoVOToCache(nomeTabela, nomeCampoOrig, camVO);
		}

		return camVO;
	}

	/**
	 * Widths in characters: 11 for dates, 5 for times, 17 for date-times, the longest option
	 * description for option fields; FLOAT and INTEGER SQL types use the size capped at 14, the
	 * length of "###,###,##0.00", and anything else uses the field size.
	 */
	private int getColumnWidth(FieldMetadata fieldMetadata) throws Exception {
		int width = 0;
		if ("D".equals(fieldMetadata.getUserType())) {
			width = 11;
		} else if ("T".equals(fieldMetadata.getUserType())) {
			width = 5;
		} else if ("H".equals(fieldMetadata.getUserType())) {
			width = 17;
		} else if (!fieldMetadata.getOptions().isEmpty()) {
			for (FieldOption fieldOption : fieldMetadata.getOptions()) {
				if (StringUtils.getNullAsEmpty(fieldOption.getDescription()).length() > width) {
					width = fieldOption.getDescription().length();
				}
			}
		} else {
			width = (fieldMetadata.getSqlType() == Types.FLOAT || fieldMetadata.getSqlType() == Types.INTEGER
					? Math.min("###,###,##0.00".length(), fieldMetadata.getSize())
							: fieldMetadata.getSize());
		}
		
		return width;
	}

	/**
	 * Records that the user picked a record, in an AsyncAction task that keeps one counter row per
	 * key, entity, resource and user. The key is the non-DH key values joined with ":" in key
	 * order, such as "10:3"; the task stops when the number of keys sent differs from the entity's
	 * non-DH key members.
	 */
	public void salvarRegistroSelecionado(ServiceContext ctx) throws Exception {
		Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		if (paramElem != null) {

			// The user id is captured before the task is queued and used inside it as a final
			// local.
			final BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			AsyncAction.AsyncTask t = new AsyncAction.AsyncTask(String.format("Incluindo Registros mais utilizadas"), true, true);

			t.setTaskBody(new Runnable() {
				public void run() {

					JapeSession.SessionHandle hnd = null;
					JdbcWrapper jdbc = null;

					try {
						// The task opens its own session and JDBC session, both closed in finally;
						// any failure leaves the task as an IllegalStateException.
						hnd = JapeSession.open();
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
						
						String resourceid = XMLUtils.getAttributeAsString(paramElem, "resourceid");
						String entidade = XMLUtils.getAttributeAsString(paramElem, "entidade");

						Date data = Calendar.getInstance().getTime();

						Map keyValues = new HashMap();
						List chavesList = paramElem.getChildren("chave");
						if (chavesList != null) {	
							Iterator ite = chavesList.iterator();
							while (ite.hasNext()) {
								Element chave = (Element) ite.next();

								String namekey = chave.getAttributeValue("nome");
								String valuekey = chave.getAttributeValue("valor");

								if (namekey == null || "".equals(namekey)) {
									throw new Exception("Nome da chave deve ser preenchido.");
								}

								if (valuekey == null || "".equals(valuekey)) {
									throw new Exception("N\u00e3o foi informado valor para a chave '" + namekey + "'.");
								}

								// Key names starting with DH are left out of the stored key,
								// matching the DH members removed below.
								if (!namekey.substring(0,2).equals("DH")) {
									keyValues.put(namekey, valuekey);
								}

							}
						}
						
						Collection keyMembers = dwfEntityFacade.getDAOInstance(entidade).getEntity().getEntityKey().getMembers();
						for (Iterator ite = keyMembers.iterator(); ite.hasNext();) {
							EntityKeyMember keyMember = (EntityKeyMember) ite.next(); 
							if (keyMember.getFieldName().substring(0, 2).equals("DH")) {
								ite.remove();
							}
						}
						
						if (keyMembers.size() != keyValues.size()) return;

						StringBuilder chave = new StringBuilder();
						for (Iterator ite = keyMembers.iterator(); ite.hasNext();) {
							EntityKeyMember keyMember = (EntityKeyMember) ite.next(); 
							chave.append(keyValues.get(keyMember.getFieldName()));
							if (ite.hasNext()) {
								chave.append(":");
							}
						}
						
						PersistentLocalEntity entity = null;
						Timestamp date = new Timestamp(data.getTime());
						date = TimeUtils.clearTime(date);
						
						try {
							
							entity = dwfEntityFacade.findEntityByPrimaryKey("RegistrosMaisUtilizados", new Object[] {chave.toString(), entidade, resourceid, codUsuLogado});

							DynamicVO vo = (DynamicVO) entity.getValueObject();
							
							// While the days since DTINIPERIODO are between 0 and the reset
							// parameter, QTD grows by one; past it, QTD restarts at 1 and the
							// period begins today. With reset 30, a period started 10 days ago
							// goes from 4 to 5, and one started 40 days ago returns to 1. A
							// negative difference leaves the values unchanged.
							int dias = TimeUtils.getDifference((Timestamp) vo.getProperty("DTINIPERIODO"), date);	
							BigDecimal periodoReset = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mge.qtd.registros.mais.utilizados.reset"));
							
							if (dias >= 0 && dias <= periodoReset.intValue()) {
								vo.setProperty("QTD", vo.asBigDecimalOrZero("QTD").add(BigDecimal.ONE));
							} else if (dias > periodoReset.intValue() ) {
								vo.setProperty("QTD", BigDecimal.ONE);
								vo.setProperty("DTINIPERIODO", date);
							}
								
							entity.setValueObject((EntityVO) vo);
								
						} catch(FinderException f) {

							// No counter row yet: a new one is created with QTD 1 and today,
							// without time, as the period start.
							DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegistrosMaisUtilizados");

							vo.setProperty("CHAVE", chave.toString());
							vo.setProperty("ENTIDADE", entidade);
							vo.setProperty("RESOURCEID", resourceid);
							vo.setProperty("CODUSU", codUsuLogado);
							vo.setProperty("QTD", BigDecimal.ONE);
							vo.setProperty("DTINIPERIODO", date);
							
							dwfEntityFacade.createEntity("RegistrosMaisUtilizados", (EntityVO) vo);
						}

					} catch (Exception e) {
						throw new IllegalStateException(e);
					} finally {
						JdbcWrapper.closeSession(jdbc);
						JapeSession.close(hnd);
					}

				}
			});
			try {
				// Failure to queue the task is rethrown through MGEModelException.
				AsyncAction.addTask(t);
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			}
		}
	}
	
	/**
	 * Orders rows by descending QTD, then by presentation text ascending: counts 5 and 3 give 3 -
	 * 5 = -2, so the row with 5 comes first. Presentation text must not be null, since compareTo
	 * would throw.
	 */
	private class SortRowsInfo implements Comparator<RowInfo> {
		public int compare(RowInfo row1, RowInfo row2) {
			if (row1.qtd == row2.qtd)
				return row1.valorCampoApres.compareTo(row2.valorCampoApres);
			else
				return row2.qtd - row1.qtd;
		}
	}
	
	
	/**
	 * One output row; chaves keeps key fields in insertion order so row elements follow the key
	 * order, and nomeCampo and valorCampo end up holding the last key written.
	 */
	private class RowInfo {
		String nomeCampoApres;
		String valorCampoApres;

		String nomeCampo;
		String valorCampo;
		Map<String, String> chaves = new LinkedHashMap<String, String>();
		
		int qtd;
	}
	
	/**
	 * Picks the value and description columns for a search. With two or more keys the value column
	 * is the last key, scanning backwards, whose type is I, N, F or S and that isn't fixed by a
	 * criterio: with keys [A, B] and B fixed, A is chosen, and no candidate fails. With one key it
	 * is the value column and the relationship's presentation field is tried for description.
	 */
	public PesquisaInfo pesquisaInfoCampos (Collection camposChaves, String localEntityName, DWFCRUDFacade crudFacade, Map camposPorNome, Map outrosCriterios, String fieldPath, InstanciaInfo instApresInfo) throws Exception {
		PesquisaInfo pesquisaInfo = new PesquisaInfo();
		
		if (camposChaves.size() >= 2) {
			String[] membrosPk = (String[]) camposChaves.toArray(new String[] {});
			for (int i = membrosPk.length - 1; i >= 0; i--) {
				FieldMetadata fieldMetadata = (FieldMetadata) camposPorNome.get(membrosPk[i]);
				if ("I-N-F-S".indexOf(fieldMetadata.getUserType()) > -1 && !outrosCriterios.containsKey(membrosPk[i])) {
					pesquisaInfo.nomeColunaValor = membrosPk[i];
					break;
				}
			}

			if (pesquisaInfo.nomeColunaValor == null) {
				throw new Exception("N\u00e3o foi possivel inferir o campo de valor. O nome do campo deve ser informado.");
			}
		} else {
			pesquisaInfo.nomeColunaValor = (String) camposChaves.iterator().next();
			pesquisaInfo.nomeColunaApresentacao = getCampoApresentacaoRelacionamento(localEntityName, (String) camposChaves.iterator().next(), crudFacade);
		}

		// Description fallbacks in order: fieldPath, the entity's presentation field name, then
		// the default presentation CampoVO; the name may still end up null.
		if (pesquisaInfo.nomeColunaApresentacao == null && fieldPath != null) {
			pesquisaInfo.nomeColunaApresentacao = fieldPath; // Este caminho é informado na coluna
		}

		if (pesquisaInfo.nomeColunaApresentacao == null) {
			pesquisaInfo.nomeColunaApresentacao = instApresInfo.getEntityMetaData().getPresentationFieldName();
		}

		if (pesquisaInfo.nomeColunaApresentacao == null) {
			CampoVO campoApresentacaoVO = instApresInfo.getCampoApresentacao();
			if (campoApresentacaoVO != null) {
				pesquisaInfo.nomeColunaApresentacao = campoApresentacaoVO.getNome();
			}
		}

		return pesquisaInfo;
	}
	
	/**
	 * Lists the current user's most used records for an entity and resource: counter rows within
	 * the reset period are read by QTD, each stored key is checked against the entity, and the
	 * rows that still resolve are sent with their key columns and a description column, sorted by
	 * SortRowsInfo.
	 */
	public void buscarRegistrosMaisUtilizados(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		DWFUtilsFacade utilsFacade = null;

		try {
			hnd = JapeSession.open();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String resourceID = XMLUtils.getAttributeAsString(paramElem, "resourceid");
			String entidade = XMLUtils.getAttributeAsString(paramElem, "entidade");	 
			String fieldPath = XMLUtils.getAttributeAsString(paramElem, "fieldPath");
			String localEntityName = XMLUtils.getAttributeAsString(paramElem, "nomeInstanciaLocal");
			String codeFieldName = XMLUtils.getAttributeAsString(paramElem, "codeFieldName");
			
			String nomeCampoApresNotDesc = "COLNOTDESP";
			
			BigDecimal codusu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

			utilsFacade = ServiceUtils.getDWFUtilsFacade();
			DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
			
			InstanciaInfo instApresInfo = crudFacade.getInstanciaInfo(entidade);
			Collection<FieldMetadata> campos = utilsFacade.getCampos(entidade, true);
			Map dataRenderers = buildDataRenders(campos);

			// Unlike applySearch, invisible fields stay in campos and are only left out of
			// camposPorNome, so lookups by name return null for them.
			Map camposPorNome = new LinkedHashMap();
			Iterator<FieldMetadata> ite = campos.iterator();
			while (ite.hasNext()) {
				FieldMetadata item = ite.next();
				boolean visivel = ApplicationProfileManager.getInstance().isFieldVisible(item.getId(), item);
				if (!visivel) {
					continue;
				} else {
					camposPorNome.put(item.getName(), item);
				}
			}

			Map outrosCriterios = new HashMap(); // mapa com campo e valor para buscar na pesquisa
			List criteriaList = paramElem.getChildren("criterio");
			if (criteriaList != null) {
				Iterator ite1 = criteriaList.iterator();
				while (ite1.hasNext()) {
					Element criteriaElem = (Element) ite1.next();

					String nomeCriterio = XMLUtils.getAttributeAsString(criteriaElem, "nome");
					String valorCriterio = XMLUtils.getAttributeAsString(criteriaElem, "valor");

					if (nomeCriterio == null) {
						throw new Exception("Erro interno: H\u00e1 um crit\u00e9rio informado na requisi\u00e7\u00e3o sem o atributo 'nome'.");
					}

					if (valorCriterio == null || "".equals(valorCriterio)) {
						throw new Exception("N\u00e3o foi informado valor para o crit\u00e9rio '" + nomeCriterio + "'.");
					}

					outrosCriterios.put(criteriaElem.getAttributeValue("nome"), criteriaElem.getAttributeValue("valor"));
				}
			}

			InstanciaVO instApresVO = instApresInfo.getInstanciaVO();
			Collection camposChaves = utilsFacade.getCamposChavePorInstancia(instApresVO.getNumero());
			
			// DH key members are removed from the key list, matching how salvarRegistroSelecionado
			// built the stored keys.
			Iterator ite1 = camposChaves.iterator();
			while (ite1.hasNext()) {
				String campochave = (String) ite1.next();
				if (campochave.substring(0, 2).equals("DH")) {
					ite1.remove();
				} 
			}

			PesquisaInfo pesquisaInfo = pesquisaInfoCampos(camposChaves, localEntityName, crudFacade, camposPorNome, outrosCriterios, fieldPath, instApresInfo);
			
			FieldMetadata fieldColunaValor = null;
			// codeFieldName, when it names a visible field, overrides the inferred value column;
			// if neither resolves the request fails.
			if (StringUtils.isNotEmpty(codeFieldName)) {
				fieldColunaValor = (FieldMetadata) camposPorNome.get(codeFieldName);
			}
			
			if (fieldColunaValor == null && StringUtils.isNotEmpty(pesquisaInfo.nomeColunaValor)) {
				fieldColunaValor = (FieldMetadata) camposPorNome.get(pesquisaInfo.nomeColunaValor);
			}
			
			if (fieldColunaValor == null) {
				throw new IllegalStateException("N\u00e3o foi poss\u00edvel resolver o nome da coluna de valor:" + entidade);
			}
			
			FieldMetadata fieldColunaApresentacao = null;
			if (StringUtils.isNotEmpty(pesquisaInfo.nomeColunaApresentacao)) {
				fieldColunaApresentacao = (FieldMetadata) camposPorNome.get(pesquisaInfo.nomeColunaApresentacao);
			}
			
			// Without a visible description field, a placeholder column COLNOTDESP labelled
			// "Coluna Sem Descrição" is sent and each row shows "<SEM DESCRIÇÃO>".
			boolean columNotDescription = false;
			if (fieldColunaApresentacao == null) {
				columNotDescription = true;
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityReference entityReference = null;
			Set<String> referenceMembers = null;
			
			// When looked up from another entity, the local entity's reference supplies a base
			// filter and its target fields; key fields that are such targets and also fixed by a
			// criterio are left out of the output columns.
			if (StringUtils.isNotEmpty(localEntityName) && !localEntityName.equals(entidade)) {
				EntityDAO localEntityDAO = dwfEntityFacade.getDAOInstance(localEntityName);
				entityReference = localEntityDAO.getEntity().getEntityReference(entidade);
				if (entityReference != null) {
					referenceMembers = new HashSet<String>();
					for (Object member : entityReference.getMembers()) {
						referenceMembers.add(((ReferenceLink) member).getTargetField());
					}
				}
			}
			
			StringBuilder where = new StringBuilder();
			Collection params = new ArrayList();
			
			if (entityReference != null) {
				String filtro = StringUtils.getEmptyAsNull(entityReference.getCriteria());
				if (filtro != null) {
					if (where.length() > 0) {
						where.append(" AND ");
					}
	
					where.append("(").append(filtro).append(")");
				}
			}
			// Length of the base filter; after each stored key the buffer is cut back to it so
			// clauses from one key never carry into the next.
			int whereBaseLength = where.length();
			
			
			// Monta Metadados
			Element responseElem = new Element("result");
			Element metadata = new Element("metadata");
			
			for (Iterator iteKey = camposChaves.iterator(); iteKey.hasNext();) {
				FieldMetadata fm = (FieldMetadata) camposPorNome.get(iteKey.next());
				
				if (referenceMembers != null && referenceMembers.contains(fm.getName()) && outrosCriterios.containsKey(fm.getName()))continue;
				
				if (fm.getName().substring(0, 2).equals("DH")) continue;
					
				Element columnElement = new Element("column");
				
				XMLUtils.addContentElement(columnElement, "name", fm.getName());
				XMLUtils.addContentElement(columnElement, "label", fm.getDescription());
				XMLUtils.addContentElement(columnElement, "type", String.valueOf(fm.getUserType()));
				columnElement.setAttribute("valueField", String.valueOf(fm.getName().equals(fieldColunaValor.getName())));
				
				metadata.addContent(columnElement);	
			}
			
			Element columnElement = new Element("column");
			
			if(!columNotDescription) {
				XMLUtils.addContentElement(columnElement, "name", fieldColunaApresentacao.getName());
				XMLUtils.addContentElement(columnElement, "label", fieldColunaApresentacao.getDescription());
				columnElement.setAttribute("descriptionField", String.valueOf(fieldColunaApresentacao.getName().equals(fieldColunaApresentacao.getName())));		
			} else {
				XMLUtils.addContentElement(columnElement, "name", nomeCampoApresNotDesc);
				XMLUtils.addContentElement(columnElement, "label", "Coluna Sem Descri\u00e7\u00e3o");
				columnElement.setAttribute("descriptionField","true");			
			}
			
			metadata.addContent(columnElement);	
			
			responseElem.addContent(metadata);
	
			StringBuilder query = new StringBuilder();
			
			boolean isOracle = dwfEntityFacade.getJdbcWrapper().getDialect() == JdbcWrapper.DIALECT_ORACLE;
			
			// The row cap is the parameter value but at least 1, so 0 gives 1.
			BigDecimal qtdRMU = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mge.qtd.registros.mais.utilizados.pesquisa"));
			qtdRMU = max(BigDecimal.ONE, qtdRMU);
			
			// Non-Oracle dialects limit rows with TOP n in the SQL; for Oracle the statement has
			// no limit clause and the same count is passed to runNativeSelect.
			if (isOracle) {
				query.append("SELECT CHAVE, QTD ");	
			} else {
				query.append("SELECT TOP " + qtdRMU + " CHAVE, QTD ");
			}
			
			query.append("FROM TSIRMU ");
			query.append("WHERE ENTIDADE = ? ");
			query.append("AND RESOURCEID = ? ");
			query.append("AND CODUSU = ? ");
			
			BigDecimal periodoReset = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mge.qtd.registros.mais.utilizados.reset"));
			// Only counters whose period start, compared as dates through onlyDate and dbDate,
			// lies between today minus periodoReset days and today are read.
			query.append("AND onlyDate(DTINIPERIODO) BETWEEN onlyDate(dbDate()-" + periodoReset + ") AND onlyDate(dbDate())");
			
			query.append(" ORDER BY QTD DESC");
			
			Collection chaveRegistro = crudFacade.runNativeSelect(query.toString(), Arrays.asList(new Object[] {entidade, resourceID, codusu}), qtdRMU.intValue());
			
			Element rowsElem = new Element("rows");
			List<RowInfo> rowsInfo = new ArrayList<RowInfo>();
	
			for (Iterator ite2 = chaveRegistro.iterator(); ite2.hasNext();) {
				Object[] obj = (Object[]) ite2.next();
				String fullKey = (String) obj[0];
				BigDecimal qtd = (BigDecimal) obj[1];
				// A stored key whose part count differs from the current key members is skipped,
				// as is one with an empty or "null" part, so "10:null" for two keys is ignored.
				String[] fullKeyArr = fullKey.split(":");
				if (camposChaves.size() != fullKeyArr.length) {
					where.setLength(whereBaseLength);
					continue;
				}
				
				boolean nullKey = false;
				int i=0;
				for (Iterator iteKey1 = camposChaves.iterator(); iteKey1.hasNext();) {
					FieldMetadata keyField = (FieldMetadata) camposPorNome.get(iteKey1.next());
					
					if (StringUtils.isEmpty(fullKeyArr[i]) || "null".equalsIgnoreCase(fullKeyArr[i])) {
						nullKey = true;
						break;
					}
					
					if (where.length() > 0) {
						where.append(" AND ");
					}
					
					where.append(keyField.getName()).append(" = ? ");
					
					// Each part is converted by its key's user type, and the criterio values are
					// added as equality clauses too, so a record outside the current criteria
					// isn't listed.
					params.add(convertStringToType(keyField.getUserType(), fullKeyArr[i]));
					
					i++;
				}
				
				if (nullKey) {
					where.setLength(whereBaseLength);
					params = new ArrayList();
					continue;
				}
	
				for (Iterator iterator = outrosCriterios.entrySet().iterator(); iterator.hasNext();) {		
					Map.Entry entryField = (Map.Entry) iterator.next();
	
					if (where.length() > 0) {
						where.append(" AND ");
					}
					where.append(entryField.getKey()).append(" = ? ");
					params.add(convertStringToType(((FieldMetadata) camposPorNome.get(entryField.getKey())).getUserType(), entryField.getValue().toString()));
				}
					
				Collection vos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(entidade, where.toString(), params.toArray(new Object[] {})));
	
				// Only a key that still matches exactly one record is listed; with zero matches
				// the row is dropped.
				if (vos.size() == 1) { // Ainda existe
					DynamicVO vo = (DynamicVO) vos.iterator().next();
	
					Element row = new Element("row");
					RowInfo ri = new RowInfo();
					
					for (Iterator iteKey2 = camposChaves.iterator(); iteKey2.hasNext();) {	
						FieldMetadata fm = (FieldMetadata) camposPorNome.get(iteKey2.next());
						
						if (referenceMembers != null && referenceMembers.contains(fm.getName()) && outrosCriterios.containsKey(fm.getName()))continue;
						if (fm.getName().substring(0, 2).equals("DH")) continue;
						ri.nomeCampo = fm.getName();
						ri.valorCampo = convertTypeToString(fm.getUserType(), vo.getProperty(fm.getName()));
						ri.chaves.put(ri.nomeCampo, ri.valorCampo);
					}		
					
					if (!columNotDescription) {
						ri.nomeCampoApres = fieldColunaApresentacao.getName();						
						
						// The presentation value is converted directly; when that throws, it is
						// rendered through the field's ColumnDataRender and the rendered text is
						// converted again.
						try {
							ri.valorCampoApres = convertTypeToString(fieldColunaApresentacao.getUserType(), vo.getProperty(fieldColunaApresentacao.getName()));
						} catch (Exception e) {
							ColumnDataRender columnDataRender = (ColumnDataRender) dataRenderers.get(fieldColunaApresentacao.getName());
								
							Iterator<FieldMetadata> ite21 = campos.iterator();
								
							String colValue = "";
								
							while (ite21.hasNext()) {
								FieldMetadata fieldMetadada = ite21.next();
									
								if (fieldMetadada.getName().equals(fieldColunaApresentacao.getName())) {
									colValue = columnDataRender.asString(fieldMetadada, vo);
								}
							}
														
							ri.valorCampoApres = convertTypeToString(fieldColunaApresentacao.getUserType(), colValue);
						}
											
					} else {
						ri.nomeCampoApres = nomeCampoApresNotDesc;
						ri.valorCampoApres = "<SEM DESCRI\u00c7\u00c3O>";
					}			
					
					// intValueExact throws when QTD has a fraction or exceeds the int range.
					ri.qtd = qtd.intValueExact();
	
					where.setLength(whereBaseLength);
					params = new ArrayList();
					rowsInfo.add(ri);	
				} else { // nao existe mais
					where.setLength(whereBaseLength);
					params = new ArrayList();
					continue;
				}				
			}
	
			// Null descriptions become empty strings so the comparator's compareTo never meets
			// null.
			for (int itr = 0; itr < rowsInfo.size(); itr++) {
				if(rowsInfo.get(itr).valorCampoApres == null) {
					rowsInfo.get(itr).valorCampoApres = "";
				}
			}

			Collections.sort(rowsInfo, new SortRowsInfo());
			
			// Each row lists its key fields as child elements, followed by the description element
			// named after the presentation column or COLNOTDESP.
			for (Iterator ite3 = rowsInfo.iterator(); ite3.hasNext();) {	
				RowInfo rowInfo = (RowInfo) ite3.next();
				Element row = new Element("row");
				
				for (Map.Entry<String, String> chaveRow : rowInfo.chaves.entrySet()) {
					XMLUtils.addContentElement(row, chaveRow.getKey(), chaveRow.getValue());
				}
				XMLUtils.addContentElement(row, rowInfo.nomeCampoApres, rowInfo.valorCampoApres);
				
				rowsElem.addContent(row);
			}
			
			responseElem.addContent(rowsElem);
			ctx.getBodyElement().addContent(responseElem);	
			
		} finally {
			ServiceUtils.releaseStatelessEJB(utilsFacade);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the larger of the two, giving valor on a tie, so max(1, 0) is 1.
	 */
	private BigDecimal max(BigDecimal minimo, BigDecimal valor) {
		if (valor.compareTo(minimo) < 0) return minimo; else return valor;
	}

	/**
	 * Appends the local entity's reference criteria for the target entity in parentheses, joined
	 * with AND when the buffer isn't empty; nothing is added when local is null, the names are
	 * equal or the reference has no criteria.
	 */
	private void montaCriterioRelacionamento(DWFCRUDFacade crudFacade, StringBuffer buf, String nomeInstanciaLocal, String nomeInstanciaApresentacao) throws Exception {
		if (nomeInstanciaLocal != null && !nomeInstanciaLocal.equals(nomeInstanciaApresentacao)) {
			InstanciaInfo instLocalInfo = crudFacade.getInstanciaInfo(nomeInstanciaLocal);
			EntityReference apresentacaoEntityReference = instLocalInfo.getEntityMetaData().getEntityReference(nomeInstanciaApresentacao);
			if (apresentacaoEntityReference != null && StringUtils.getEmptyAsNull(apresentacaoEntityReference.getCriteria()) != null) {
				if (buf.length() > 0) {
					buf.append(" AND ");
				}
				buf.append("(").append(apresentacaoEntityReference.getCriteria()).append(")");
			}
		}
	}

	/**
	 * Filter text and positional parameters kept together for getEntityDescriptionValue's finder;
	 * appendCriteria keeps clause and parameter order in step.
	 */
	private static class SearchCriteria {
		private StringBuffer buf = new StringBuffer();
		private Collection params = new ArrayList();

		private SearchCriteria() {
		}

		private SearchCriteria(String expression, Object param) {
			this();
			appendCriteria(expression, param);
		}

		/**
		 * Joins with AND after the first clause; a Collection parameter contributes all its
		 * elements, a single value one, and null none, so a clause without placeholders can pass
		 * null.
		 */
		public void appendCriteria(String expression, Object param) {
			if (buf.length() > 0) {
				buf.append(" AND ");
			}

			buf.append(expression);

			if (param != null) {
				if (param instanceof Collection) {
					this.params.addAll((Collection) param);
				} else {
					this.params.add(param);
				}
			}
		}
	}

	/**
	 * Reads a field's value from a record and hands it to the chosen ColumnRenderer: fields tied
	 * to an instance are read as "Instance.FIELD", others by plain name, and char[] values become
	 * a String first.
	 */
	private class ColumnDataRender {

		ColumnRenderer renderer;

		ColumnDataRender(ColumnRenderer renderer) {
			this.renderer = renderer;
		}

		String asString(FieldMetadata fieldMetadata, DynamicVO dataVO) {
			Object propValue = null;
			if (fieldMetadata.getInstanciaVO() != null) {
				String nomeInstancia = fieldMetadata.getInstanciaVO().getNome();
				propValue = dataVO.getProperty(nomeInstancia + "." + fieldMetadata.getName());
			} else {
				propValue = dataVO.getProperty(fieldMetadata.getName());
			}

			if (propValue instanceof char[]) {
				propValue = new String((char[]) propValue);
			}

			return renderer.render(propValue);
		}
	}
}
