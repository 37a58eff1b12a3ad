/*
 * Service handlers that read entity elements from the XML request body, turn them into key maps,
 * where clauses with parameters, and fetch hints, and pass them to the CRUD facade taken from the
 * current request. Each handler appends the facade's XML output to the response body. find builds
 * its where clause so that the parameter list stays in the same order as the ? placeholders. save
 * and remove group entity elements by name through getRowsByEntity. save also runs permission
 * checks and listener hooks on every element before the batch call.
 */
package br.com.meldaria.dwf.services;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.ServiceResult;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class DefaultCrudSP
{

	/**
	 * Lists the primary key fields of the named entity as field elements carrying code, name,
	 * description and type. A JDBC session is opened because the i18n description lookup needs it,
	 * and the finally block closes it even when the facade or the lookup throws.
	 */
	public void getPkFields(ServiceContext ctx) throws Exception
	{
		Element entityElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "entity");
		String entityName = XMLUtils.getAttributeAsString(entityElement, "name");
		// This is recorded before the null check, so a request with no name is still recorded,
		// with a null value.
		SnkFlightRecorder.getSingleton().addOperationProperty(new String[] { "entity", entityName });
		if (entityName == null)
		{
			throw new IllegalArgumentException("Erro interno: Informe o nome da entidade.");
		}
		JdbcWrapper jdbc = null;
		try
		{
			I18nManager i18n = I18nManager.getInstance();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
			Collection pkFields = crudFacade.getPkFields(entityName);
			Element camposElem = new Element("fields");
			Iterator ite = pkFields.iterator();
			while (ite.hasNext())
			{
				DynamicVO dinamicVO = (DynamicVO) ite.next();
				BigDecimal nuCampo = (BigDecimal) dinamicVO.getProperty("NUCAMPO");
				String nomeCampo = (String) dinamicVO.getProperty("NOMECAMPO");
				String nomeTab = (String) dinamicVO.getProperty("NOMETAB");
				String description = i18n.getDescricaoCampo(jdbc, nuCampo, nomeTab, nomeCampo, (String) dinamicVO.getProperty("DESCRCAMPO"));
				Element campoElem = new Element("field");
				campoElem.setAttribute("code", nuCampo.toString());
				campoElem.setAttribute("name", nomeCampo);
				campoElem.setAttribute("description", description);
				campoElem.setAttribute("type", (String) dinamicVO.getProperty("TIPCAMPO"));

				camposElem.addContent(campoElem);
			}
			ctx.getBodyElement().addContent(camposElem);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Runs a query on the named entity and appends the facade's XML result. The where clause is
	 * built in this order: listener text, then equality criteria, then the literal expression.
	 * Each later part adds a joining "and" only when the buffer already holds text, and every
	 * value is added to params in the same position as its placeholder.
	 */
	public void find(ServiceContext ctx) throws Exception
	{
		Element entityElement = ctx.getRequestBody().getChild("entity");
		String nomeInstancia = getNomeEntity(entityElement);
		SnkFlightRecorder.getSingleton().addOperationProperty(new String[] { "entity", nomeInstancia });
		
		Collection params = new ArrayList();
		StringBuffer whereBuf = new StringBuffer();

		Boolean ignoreEntityCriteria = XMLUtils.getAttributeAsBoolean(entityElement, "ignoreEntityCriteria");

		String listener = XMLUtils.getAttributeAsString(entityElement, "listener");
		if (listener != null)
		{
			Class listenerClass = ClasspathUtils.getClassFromContextClassLoader(listener);
			if (!CrudListener.class.isAssignableFrom(listenerClass))
			{
				throw new IllegalArgumentException("Listener inválido: " + listener);
			}
			((CrudListener) listenerClass.newInstance()).beforeFind(whereBuf, params, entityElement);
		}

		String orderBy = XMLUtils.getAttributeAsString(entityElement, "orderby");
		BigDecimal rowsLimit = XMLUtils.getAttributeAsBigDecimal(entityElement, "rowsLimit");
		String returnPresentations = XMLUtils.getAttributeAsString(entityElement, "getPresentations");
		// This is true when the attribute is absent. Any value other than "true", compared
		// case-insensitively by Boolean.parseBoolean, gives false.
		boolean getPresentations = true;

		if (returnPresentations != null)
		{
			getPresentations = Boolean.parseBoolean(returnPresentations);
		}

		Element literalCriteriaElem = entityElement.getChild("literalCriteria");

		DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
		Map metadadosCampos = DataConverter.getCamposEntidade(crudFacade, nomeInstancia);

		List criterios = entityElement.getChildren("criterio");
		Map referenceFieldsMap = buildReferenceFetchMap(entityElement);
		Map criteriosConv = DataConverter.getCriteriosConvertidos(metadadosCampos, criterios);
		// For converted criteria A and B, this builds "this.A = ?  and this.B = ? ". The values
		// are then appended from the same map in the same iteration order, so the placeholders and
		// the values line up.
		Iterator iterator = criteriosConv.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			if (whereBuf.length() > 0)
			{
				whereBuf.append(" and ");
			}
			whereBuf.append("this." + entry.getKey());
			whereBuf.append(" = ? ");
		}
		params.addAll(criteriosConv.values());
		if (literalCriteriaElem != null)
		{
			if (whereBuf.length() > 0)
			{
				whereBuf.append(" AND ");
			}

			// The expression text is wrapped in parentheses so that its own operators cannot bind
			// with the preceding "and" terms.
			Element expression = literalCriteriaElem.getChild("expression");
			whereBuf.append('(').append(expression.getText()).append(')');
			List literalCritParams = literalCriteriaElem.getChildren("param");
			Iterator ite = literalCritParams.iterator();
			while (ite.hasNext())
			{
				Element paramElem = (Element) ite.next();
				String pType = XMLUtils.getAttributeAsString(paramElem, "type");
				String value = XMLUtils.getAttributeAsString(paramElem, "value", true);
				// The type code picks the Java type of the value: S gives a String, N gives a
				// BigDecimal, and T gives a timestamp built by TimeUtils. Any other code aborts
				// the whole find.
				if ("S".equalsIgnoreCase(pType))
				{
					params.add(value);
				}
				else if ("N".equalsIgnoreCase(pType))
				{
					params.add(new BigDecimal(value));
				}
				else if ("T".equalsIgnoreCase(pType))
				{
					params.add(TimeUtils.buildTimestamp(value));
				}
				else
				{
					throw new Exception("Tipo de parametro inválido em criterio literal: " + pType);
				}
			}
		}
		FinderWrapper finder = new FinderWrapper(nomeInstancia, whereBuf.toString(), params.toArray());
		if (ignoreEntityCriteria)
		{
			finder.setIgnoreEntityCriteria(ignoreEntityCriteria);
		}
		finder.setOrderBy(orderBy);
		if (rowsLimit != null)
		{
			finder.setMaxResults(rowsLimit.intValue());
		}
		// fieldsList stays null when no fields element is sent, so the facade receives null
		// instead of an empty list.
		ArrayList fieldsList = null;
		Element fieldsElem = entityElement.getChild("fields");
		if (fieldsElem != null)
		{
			List fieldsElementList = fieldsElem.getChildren("field");
			if (fieldsElementList != null)
			{
				fieldsList = new ArrayList();
				Iterator ite = fieldsElementList.iterator();
				while (ite.hasNext())
				{
					Element fieldElem = (Element) ite.next();
					fieldsList.add(XMLUtils.getAttributeAsString(fieldElem, "name"));
				}
			}
		}
		Element result = crudFacade.runFinderAsXml(finder, referenceFieldsMap, fieldsList, getPresentations);
		ctx.getBodyElement().addContent(result);
	}

	/**
	 * Loads one entity whose key map is built from its campo children and appends the facade's XML
	 * for it.
	 */
	public void load(ServiceContext ctx) throws Exception
	{
		Element entityElement = ctx.getRequestBody().getChild("entity");
		String nomeInstancia = getNomeEntity(entityElement);
		SnkFlightRecorder.getSingleton().addOperationProperty(new String[] { "entity", nomeInstancia });
		DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
		Map pk = criaMapCampos(entityElement.getChildren("campo"));
		ctx.getBodyElement().addContent(crudFacade.loadEntityAsXml(nomeInstancia, pk));
	}

	public void remove(ServiceContext ctx) throws Exception
	{
		List entities = ctx.getRequestBody().getChildren("entity");
		if (entities == null || entities.isEmpty())
		{
			throw new Exception("Nenhuma entidade foi informada para exclusão.");
		}
		// false is passed here, so the map holds only entity-name-to-rows entries and has no
		// _referenceFetch companions.
		Map rowsByEntity = getRowsByEntity(entities, false);
		DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
		crudFacade.removeDWFEntityBatch(rowsByEntity);
	}

	/**
	 * Saves every entity element in one batch and appends each result element to the response. All
	 * elements are checked and given to their listeners before any element is converted. As a
	 * result, changes a beforeSave listener makes to campo children are included in the saved
	 * rows.
	 */
	public void save(ServiceContext ctx) throws Exception
	{
		List entities = ctx.getRequestBody().getChildren("entity");
		if (entities == null || entities.isEmpty())
		{
			throw new Exception("Nenhuma entidade foi informada.");
		}
		Iterator ite = entities.iterator();
		while (ite.hasNext())
		{
			
			Element entityElement = (Element) ite.next();
			String listener = XMLUtils.getAttributeAsString(entityElement, "listener");
			String entityName = entityElement.getAttribute("name").getValue();
			
			// verifica permissao para as entidades Usuario e CertificacaoRegra
			if(entityName.equals("Usuario") || entityName.equals("CertificacaoRegra")) 
			{
	    		// Only the Usuario and CertificacaoRegra entities are checked here. The check uses
	    		// the current user's ID, and a refusal stops the loop before anything is saved.
	    		MGEAuthorization.checkPermissionLauncher(entityName, AuthenticationInfo.getCurrent().getUserID());
	    	}
			
			if (listener != null)
			{
				Class listenerClass = ClasspathUtils.getClassFromContextClassLoader(listener);
				if (!CrudListener.class.isAssignableFrom(listenerClass))
				{
					throw new IllegalArgumentException("Listener inválido: " + listener);
				}
				((CrudListener) listenerClass.newInstance()).beforeSave(entityElement);
			}
		}
		Map rowsByInstance = getRowsByEntity(entities, true);
		// Because save passes true, the recorded key list also contains the name_referenceFetch
		// entries.
		SnkFlightRecorder.getSingleton().addOperationProperty(new String[] { "entities", Arrays.toString(rowsByInstance.keySet().toArray()) });
		DWFCRUDFacade crudFacade = (DWFCRUDFacade) ServiceUtils.getMGEFrontFacade().getDWFCrudFacade();
		ServiceResult serviceResult = crudFacade.saveDWFEntityBatchServiceResult(rowsByInstance);
		
		Collection result = (Collection) serviceResult.getResult();
		Element responseBody = ctx.getBodyElement();
		Iterator resultIterator = result.iterator();
		while (resultIterator.hasNext())
		{
			responseBody.addContent((Element) resultIterator.next());
		}
		Collection messages = serviceResult.getMessages();
		// Messages are joined with newlines after any existing status message. For example, an
		// existing "A" with messages "x" and "y" gives "A\nx\ny". With no existing message, the
		// first message gets no leading newline because the buffer is still empty. The status is
		// set to 2 only when there is at least one message.
		if (messages.size() > 0)
		{
			StringBuffer fullMsg = new StringBuffer();
			fullMsg.append(ctx.getStatusMessage() == null ? "" : ctx.getStatusMessage());
			Iterator messageIterator = messages.iterator();
			while (messageIterator.hasNext())
			{
				PersistenceTierMessages.Message message = (PersistenceTierMessages.Message) messageIterator.next();
				if (fullMsg.length() > 0)
				{
					fullMsg.append("\n");
				}
				fullMsg.append(message.getMessage());
			}
			ctx.setStatusMessage(fullMsg.toString());
			ctx.setStatus(2);
		}
	}

	/**
	 * Throws when the name attribute is missing or when StringUtils.getEmptyAsNull maps its value
	 * to null.
	 */
	private String getNomeEntity(Element element) throws Exception
	{
		String nomeEntity = StringUtils.getEmptyAsNull(element.getAttributeValue("name"));
		if (nomeEntity == null)
		{
			throw new Exception("Nome da entidade deve ser informado.");
		}
		return nomeEntity;
	}

	/**
	 * Groups the row maps by entity name in a LinkedHashMap, which keeps names in the order they
	 * first appear. For elements A, B, A this gives keys A, B with A holding two rows. With
	 * includeFetchInfo, a companion key name_referenceFetch is added right after each name. It is
	 * built only from the first element of that name, so referenceFetch children on later elements
	 * with the same name are ignored.
	 */
	private Map getRowsByEntity(List entities, boolean includeFetchInfo) throws Exception
	{
		Map rowsByInstance = new LinkedHashMap();
		Iterator ite = entities.iterator();
		while (ite.hasNext())
		{
			Element entityElement = (Element) ite.next();
			String nomeInstancia = getNomeEntity(entityElement);
			Collection rows = (Collection) rowsByInstance.get(nomeInstancia);
			if (rows == null)
			{
				rows = new ArrayList();
				rowsByInstance.put(nomeInstancia, rows);
				if (includeFetchInfo)
				{
					rowsByInstance.put(nomeInstancia + "_referenceFetch", buildReferenceFetchMap(entityElement));
				}
			}
			rows.add(criaMapCampos(entityElement.getChildren("campo")));
		}
		return rowsByInstance;
	}

	/**
	 * Maps each referenceFetch element's name to the names of its field children. If two elements
	 * share a name, the later one replaces the earlier one. When there are none, an empty map is
	 * returned, never null.
	 */
	private Map buildReferenceFetchMap(Element baseElement)
	{
		List referenceFields = baseElement.getChildren("referenceFetch");
		Map referenceFieldsMap = new HashMap();
		if (!referenceFields.isEmpty())
		{
			Iterator ite = referenceFields.iterator();
			while (ite.hasNext())
			{
				Element referenceFetch = (Element) ite.next();
				Collection fieldCollection = new ArrayList();
				// The collection is stored before it is filled. It is filled through the same
				// reference, so the map sees every field.
				referenceFieldsMap.put(referenceFetch.getAttributeValue("name"), fieldCollection);
				List fields = referenceFetch.getChildren("field");
				Iterator ite2 = fields.iterator();
				while (ite2.hasNext())
				{
					fieldCollection.add(((Element) ite2.next()).getAttributeValue("name"));
				}
			}
		}
		return referenceFieldsMap;
	}

	/**
	 * Maps each campo's nome attribute to the element's raw text and leaves any type conversion to
	 * the facade. For a duplicate nome the last value wins, and a campo without a nome aborts the
	 * request.
	 */
	private Map criaMapCampos(List camposElem) throws Exception
	{
		Map campos = new HashMap();
		Iterator iter = camposElem.iterator();
		while (iter.hasNext())
		{

			Element element = (Element) iter.next();
			String nomeCampo = XMLUtils.getAttributeAsString(element, "nome");
			if (nomeCampo == null)
			{
				throw new Exception("Deve ser informado um nome para o campo.");
			}
			campos.put(nomeCampo, element.getText());
		}
		return campos;
	}

	/**
	 * Hooks named by an entity's listener attribute and created through a no-argument constructor.
	 * beforeFind receives the shared where buffer and parameter collection, so it must add exactly
	 * one value for each placeholder it writes.
	 */
	public interface CrudListener
	{
		public void beforeSave(Element entityElement) throws Exception;

		public void beforeFind(StringBuffer whereBuffer, Collection criteria, Element entityElement) throws Exception;
	}
}
