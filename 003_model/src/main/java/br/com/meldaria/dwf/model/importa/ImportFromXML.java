/*
 * Reads an XML document and writes the entities it describes through the EntityManager held by
 * ServiceLocator, which must be initialized before construction. Each child of the root is a
 * group; each child of a group is one entity element whose name selects the class in
 * EntityForName, whose attributes and field-value CDATA children set its properties, and whose
 * children typed id or collection set key objects and nested lists. A group is saved in its own
 * transaction, then the Instancia entities deferred during it are saved, then Tabela fields
 * cleared during it are restored in another transaction. Both deferral lists are instance state
 * emptied after each group.
 */
package br.com.meldaria.dwf.model.importa;

import br.com.meldaria.dwf.model.entity.Instancia;
import br.com.meldaria.dwf.model.entity.OpcaoCampo;
import br.com.meldaria.dwf.model.entity.Tabela;
import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.exporta.RenderPropert;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.DWFModelUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ImportFromXML {

	/**
	 * Deferral rule per class: ENTIDADE holds back the whole entity while a listed field is set,
	 * FILHO saves it with the listed fields cleared and sets them afterwards.
	 */
	private static Map<Class, AgendaType> mapAgenda;

	/**
	 * Entities held back during the current group; saved by parseEntity once the group's
	 * transaction has committed, then cleared.
	 */
	private Collection<Object> agendados;

	/**
	 * Field values removed from entities before their save, restored by processaDependenciaFilho
	 * after each group.
	 */
	private Collection<CampoValor> agendaDepFilhos;

	EntityManager manager;

	static {
		mapAgenda = new HashMap<Class, AgendaType>();

		mapAgenda.put(Instancia.class, new AgendaType(AgendaType.ENTIDADE, "nuInstanciaPai"));

		mapAgenda.put(Tabela.class, new AgendaType(AgendaType.FILHO, "nuCampoNumeracao"));
	}

	public ImportFromXML() {
		try {
			agendaDepFilhos = new ArrayList<CampoValor>();

			agendados = new ArrayList<Object>();

			manager = ServiceLocator.getInstance().getManager();
		} catch (DWFPersistenceException e) {
			throw new IllegalStateException("Impossível inicializar o importador ", e);
		}
	}

	public void parse(InputStream in) throws Exception {

		SAXBuilder builder = new SAXBuilder();

		// não resolve entidades nem DTDs externos
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		Document document = builder.build(in);

		Element root = document.getRootElement();

		System.out.println("***************** INICIANDO PROCESSO DE IMPORTAÇÃO *****************");

		parseEntity(root);

		System.out.println("***************** PROCESSO DE IMPORTAÇÃO TERMINADO *****************");

	}

	/**
	 * Order per group matters: entities without pending references are committed first, so
	 * deferred entities and restored fields can point to rows already written. A failure in any
	 * group propagates and stops the remaining groups, while earlier groups stay committed.
	 */
	private void parseEntity(Element root) throws Exception {

		Collection list = root.getChildren();

		for (Iterator ite = list.iterator(); ite.hasNext();) {
			Element element = (Element) ite.next();

			System.out.println("********** INICIANDO IMPORTAÇÃO DO GRUPO ====== ### " + element.getName() + " ### ");

			parseElement(element);

			System.out.println("** Iniciando processamento de entidades agendadas **");

			if (!agendados.isEmpty()) {

				Iterator agendaIte = agendados.iterator();
				while (agendaIte.hasNext()) {
					Object agendado = agendaIte.next();
					System.out.println("Processando Agendamento pk " + DWFModelUtils.findPK(agendado));
					saveOrUpdate(agendado);
				}

				System.out.println("** Processamento de entidades agendadas concluido**");
				agendados.clear();

			} else {
				System.out.println("** Nenhuma entidade agendada para este grupo");
			}

			System.out.println("********** IMPORTAÇÃO DO GRUPO == ###" + element.getName() + " ### CONCLUIDO.");

			System.out.println("Iniciando processamento de dependencia de filhos");

			processaDependenciaFilho();

			System.out.println("Processamento de dependencia de filhos terminado");
		}
	}

	private void parseElement(Element root) throws Exception {

		Collection list = root.getChildren();

		Object entidade = null;

		// One transaction per group: an exception from any element rolls back every entity of the
		// group before being rethrown.
		manager.getTransaction().begin();

		try {
			for (Iterator ite = list.iterator(); ite.hasNext();) {
				Element element = (Element) ite.next();

				Collection<Element> filhos = element.getChildren();

				entidade = processAttribute(element);

				RenderPropert rp = RenderPropert.getInstance();

				for (Element filho : filhos) {

					String fieldName = filho.getName();

					// processa os relacionamento one to many
					if ("collection".equals(filho.getAttributeValue("type"))) {
						Collection<Element> eleCollection = filho.getChildren();
						Collection col = new ArrayList();

						for (Element ele : eleCollection) {
							Object obj = processCollection(ele);
							if (obj != null) {
								col.add(obj);
							}
						}

						// An empty collection, or one whose elements are all unregistered, leaves
						// the property untouched.
						if (col.size() > 0) {
							rp.setPropertValue(entidade, col, fieldName);
						}
					}
					// Each child of an id element is built as a key object and stored under the id
					// element's name; with several children the last non-null one wins. For
					// example, an element pk containing OpcaoCampoPK sets the entity's pk
					// property.
					if ("id".equals(filho.getAttributeValue("type"))) {

						Collection<Element> elePK = filho.getChildren();
						for (Element el : elePK) {
							Object pk = processAttribute(el);
							if (pk != null) {
								rp.setPropertValue(entidade, pk, filho.getName());
							}
						}

					}
				}

				// verifica se o objeto tem dependencia de filhos

				// apenas o objeto Tabela possui a props
				// nuCampoNumeracao apontando para um filho

				verificaDependenciaFilhos(entidade);

				// verificaDependenciaFilhos must run first so a Tabela is saved with its pending
				// field already cleared; entities queued by possuiAgendamento are skipped here and
				// saved after the commit.
				if (!possuiAgendamento(entidade)) {
					saveOrUpdate(entidade);
				}

			}

			manager.getTransaction().commit();

		} catch (Exception e) {

			// Rollback only while the transaction is still active, so a failed commit does not
			// raise a second error that hides the first.
			if (manager.getTransaction().isActive()) {
				manager.getTransaction().rollback();
			}

			throw e;
		}

	}

	/**
	 * Looks the object up by the key from DWFModelUtils.findPK: new objects are persisted and
	 * existing ones merged, except existing OpcaoCampo rows, whose OPCAO column alone is updated
	 * by SQL on ServiceLocator's JDBC connection, keyed by NUCAMPO and VALOR. That update is not
	 * part of the EntityManager transaction.
	 */
	private void saveOrUpdate(Object obj) throws Exception {

		Object entity = manager.find(obj.getClass(), DWFModelUtils.findPK(obj));

		if (entity != null) {
			if (obj.getClass() == OpcaoCampo.class) {

				OpcaoCampo opc = (OpcaoCampo) obj;

				Connection con = ServiceLocator.getInstance().getConnection();

				PreparedStatement ps = con
						.prepareStatement("UPDATE TDDOPC SET OPCAO = ? WHERE NUCAMPO = ? AND VALOR = ?");

				try {
					ps.setString(1, opc.getOpcao());
					ps.setBigDecimal(2, opc.getPk().getNuCampo());
					ps.setString(3, opc.getPk().getValor());

					ps.executeUpdate();
				} finally {
					// The statement is closed even when the update fails; the shared connection
					// stays open for later calls.
					ps.close();
				}

			} else {
				manager.merge(obj);
			}
		} else {
			manager.persist(obj);
		}

	}

	/**
	 * For FILHO rules (Tabela), each listed field with a value is recorded with the entity's key
	 * and then set to null. For example, a Tabela with nuCampoNumeracao 5 is saved with null
	 * there, and after the group processaDependenciaFilho sets it back to 5 and merges it.
	 */
	private void verificaDependenciaFilhos(Object obj) throws Exception {

		AgendaType agendaType = mapAgenda.get(obj.getClass());

		if (agendaType != null && agendaType.getType() == AgendaType.FILHO) {

			String[] campos = agendaType.getCampos();

			RenderPropert rp = RenderPropert.getInstance();

			for (String campo : campos) {
				Object value = rp.getPropertValue(obj, campo);

				// se a propriedade que agenda possuir valor então ele coloca para processar após
				if (value != null) {
					agendaDepFilhos.add(new CampoValor(DWFModelUtils.findPK(obj), obj.getClass(), campo, value));

					System.out.println(" Agendando dependencia de filhos " + campo + " valor " + value);

					rp.setPropertValue(obj, null, campo);
				}

			}
		}

	}

	/**
	 * Runs in its own transaction; entries whose entity is not found by key are skipped, and the
	 * list is emptied once the loop finishes.
	 */
	private void processaDependenciaFilho() throws Exception {

		manager.getTransaction().begin();

		RenderPropert rp = RenderPropert.getInstance();

		for (CampoValor campoValor : agendaDepFilhos) {
			Object obj = manager.find(campoValor.entity, campoValor.pk);
			if (obj != null) {

				System.out.println("Procesando Agendamento dependencia de filhos. pk = " + campoValor.valorCampo);

				rp.setPropertValue(obj, campoValor.valorCampo, campoValor.nomeCampo);
				manager.merge(obj);
			}
		}
		agendaDepFilhos.clear();

		manager.getTransaction().commit();

	}

	/**
	 * Only ENTIDADE rules (Instancia) apply: if a listed field such as nuInstanciaPai has a value,
	 * the entity is queued in agendados and true tells parseElement not to save it now.
	 */
	private boolean possuiAgendamento(Object obj) throws Exception {
		AgendaType agendaType = mapAgenda.get(obj.getClass());

		boolean result = false;

		if (agendaType != null && agendaType.getType() == AgendaType.ENTIDADE) {

			RenderPropert rp = RenderPropert.getInstance();

			String[] campos = agendaType.getCampos();

			for (String campo : campos) {
				Object value = rp.getPropertValue(obj, campo);
				if (value != null) {

					StringBuilder builder = new StringBuilder("Entidade ").append(obj.getClass().getSimpleName())
							.append(" com a pk =");

					builder.append(DWFModelUtils.findPK(obj)).append(" possui dependência da pk = ").append(value)
							.append(". Esta sendo agendada para processamento posterior.");

					System.out.println(builder.toString());

					agendados.add(obj);

					result = true;
				}

			}
		}

		return result;
	}

	/**
	 * Builds one collection member like an entity element, recursing into nested collection
	 * children; returns null for an unregistered element name, which callers leave out of the
	 * list.
	 */
	private Object processCollection(Element el) throws Exception {

		Object obj = processAttribute(el);

		Collection<Element> elements = el.getChildren();

		RenderPropert rp = RenderPropert.getInstance();

		for (Element child : elements) {

			if ("id".equals(child.getAttributeValue("type"))) {
				Collection<Element> elePK = child.getChildren();

				for (Element elem : elePK) {
					Object pk = processAttribute(elem);
					if (pk != null) {
						rp.setPropertValue(obj, pk, child.getName());
					}
				}

			}

			// processa os relacionamentos one to many aninhados
			if ("collection".equals(child.getAttributeValue("type"))) {
				Collection col = new ArrayList();

				Collection<Element> coll = child.getChildren();

				for (Element ele : coll) {
					Object objColl = processCollection(ele);
					if (objColl != null) {
						col.add(objColl);
					}
				}
				if (col.size() > 0) {
					rp.setPropertValue(obj, col, child.getName());
				}

			}
		}

		return obj;

	}

	/**
	 * Creates an instance through the no-arg constructor of the class registered for the element
	 * name, or returns null if none is registered. Each XML attribute is passed as its string
	 * value to the property of the same name, then field-value children are applied.
	 */
	public Object processAttribute(Element el) throws Exception {

		Collection<Attribute> atributos = el.getAttributes();

		Class entityClass = EntityForName.getClassForName(el.getName());

		Object obj = null;

		if (entityClass != null) {

			obj = entityClass.newInstance();

			RenderPropert rp = RenderPropert.getInstance();

			for (Attribute attribute : atributos) {
				rp.setPropertValue(obj, attribute.getValue(), attribute.getName());
			}

			processCData(obj, el);

			return obj;
		}

		return obj;
	}

	private void processCData(Object obj, Element el) {
		Collection<Element> fieldValues = el.getChildren("field-value");

		RenderPropert rp = RenderPropert.getInstance();

		for (Element fieldValue : fieldValues) {

			String name = fieldValue.getAttributeValue("name");

			// Empty field-value elements are skipped; otherwise the first content node must be a
			// CDATA section, or the cast throws ClassCastException.
			if (fieldValue.getContentSize() > 0) {
				CDATA cdata = (CDATA) fieldValue.getContent(0);
				rp.setPropertValue(obj, cdata.getText(), name);
			}
		}

	}

	/**
	 * type is ENTIDADE or FILHO; campos is a comma-separated field list split on each call, so
	 * "a,b" yields {"a", "b"}.
	 */
	private static class AgendaType {
		public static final int ENTIDADE = 0;
		public static final int FILHO = 1;

		private int type;
		private String campos;

		public AgendaType(int type, String campos) {
			this.type = type;
			this.campos = campos;
		}

		public String[] getCampos() {
			return campos.split(",");
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * One deferred assignment: the entity class and key to look the entity up again, and the field
	 * name and value to set on it. Its fields are read directly by the enclosing class.
	 */
	private static class CampoValor {
		private Object pk;
		private Class entity;
		private String nomeCampo;
		private Object valorCampo;

		public CampoValor(Object pk, Class entity, String nomeCampo, Object valorCampo) {
			this.pk = pk;
			this.entity = entity;
			this.nomeCampo = nomeCampo;
			this.valorCampo = valorCampo;

		}

	}

}
