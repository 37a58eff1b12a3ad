/*
 * Searches a remote CRUD service for partners, contacts or users whose name or email contains a
 * text, and loads the matches into a Swing table model. Each public search method picks a type
 * code. serviceSearch builds the matching XML request, posts it over HTTP with the stored session
 * cookie and parses the reply into a DOM document. populateTable then copies the records into the
 * caller's model. The only shared state is the base URL and session string given to the
 * constructor; exceptions are printed and swallowed, so the search methods hand back a model
 * instead of throwing.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import com.meldaria.util.SecureXmlParserFactory;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.CDATA;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SearchDestinatarios {
	/**
	 * Base address of the server; serviceSearch appends the service path and query to it.
	 */
	private String connUrl = "";
	/**
	 * Sent as-is as the Cookie request header, so it must already be in cookie form.
	 */
	private String sessionID = "";

	public SearchDestinatarios(String url, String sessionID) {
		this.connUrl = url;
		this.sessionID = sessionID;
	}

	/**
	 * Searches partners by name or email. If the request or parsing fails, populateTable receives
	 * a null document: it still clears the model, then throws, and the exception is printed here,
	 * so the caller gets its own model back empty.
	 */
	public DefaultTableModel partnerSearch(String text, DefaultTableModel partnerModel) {
		try {
			Document doc = serviceSearch("P", text);
			partnerModel = populateTable(doc, partnerModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return partnerModel;
	}

	/**
	 * Same as partnerSearch but for contacts of one partner; codParc is sent both as the foreign
	 * key and as the third query parameter.
	 */
	public DefaultTableModel contactSearch(String text, String codParc, DefaultTableModel contactModel) {
		try {
			Document doc = serviceSearch("C", text, codParc);
			contactModel = populateTable(doc, contactModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contactModel;

	}

	/**
	 * Same as partnerSearch but for users.
	 */
	public DefaultTableModel userSearch(String text, DefaultTableModel userModel) {
		try {
			Document doc = serviceSearch("U", text);
			userModel = populateTable(doc, userModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userModel;
	}

	/**
	 * Form for searches without a partner code; it passes an empty code.
	 */
	private Document serviceSearch(String type, String text) {
		return serviceSearch(type, text, "");
	}

	/**
	 * Posts the request for type code "P", "C" or "U" and returns the parsed reply, or null if
	 * connecting, writing, reading or parsing fails.
	 */
	private Document serviceSearch(String type, String text, String textCodParc) {
		URL url = null;
		HttpURLConnection conn = null;
		Document doc = null;
		try {
			url = new URL(connUrl + "/service.sbr?serviceName=CRUDServiceProvider.loadRecords");

			conn = (HttpURLConnection) url.openConnection();
			OutputStream out = null;
			InputStream in = null;
			try {
				conn.setRequestProperty("Cookie", sessionID);

				conn.setDoOutput(true);
				conn.setDoInput(true);

				conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				conn.setRequestProperty("Accept", "application/xml");
				// Getting the output stream connects, so every header has to be set before this
				// line.
				out = conn.getOutputStream();

				OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8");
				// Any other type code writes an empty body.
				if ("P".equals(type)) {
					wout.write(XMLUtils.getXMLString(buildRequestBodyPartner(text), "UTF-8"));
				} else if ("C".equals(type)) {
					wout.write(XMLUtils.getXMLString(buildRequestBodyContact(text, textCodParc), "UTF-8"));
				} else if ("U".equals(type)) {
					wout.write(XMLUtils.getXMLString(buildRequestBodyUser(text), "UTF-8"));
				}

				// Flushing pushes the writer's buffered bytes into the connection before the
				// response is read.
				wout.flush();

				in = conn.getInputStream();
				// getInputStream throws on an HTTP error status, which lands in the outer catch
				// and leaves doc null.
				doc = convertInputStreamInDocument(in);
			} finally {
				// Cleanup runs whether or not the exchange succeeded; each stream is closed only
				// if it was opened.
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Builds the request for partners: a Parceiro dataset asking for three fields, filtered by a
	 * case-insensitive LIKE on name or email.
	 */
	private Element buildRequestBodyPartner(String text) {
		Element bodyElem = new Element("serviceRequest");
		bodyElem.setAttribute("serviceName", "CRUDServiceProvider.loadRecords");

		org.jdom.Element requestBody = new org.jdom.Element("requestBody");

		org.jdom.Element dataSet = new org.jdom.Element("dataSet");
		requestBody.addContent(dataSet);
		dataSet.setAttribute("rootEntity", "Parceiro");
		dataSet.setAttribute("includePresentationFields", "S");
		dataSet.setAttribute("parallelLoader", "true");
		dataSet.setAttribute("datasetid", getUniqueID());

		Element entity = new Element("entity");
		entity.setAttribute("path", "");

		entity.addContent(new org.jdom.Element("field").setAttribute("name", "CODPARC"));
		entity.addContent(new org.jdom.Element("field").setAttribute("name", "NOMEPARC"));
		entity.addContent(new org.jdom.Element("field").setAttribute("name", "EMAIL"));

		org.jdom.Element criteria = new org.jdom.Element("criteria");

		org.jdom.Element expression = new org.jdom.Element("expression");
		expression.addContent(
				"(ignorecase(this.NOMEPARC) LIKE ignorecase(?) OR ignorecase(this.EMAIL) LIKE ignorecase(?))");
		criteria.addContent(expression);

		org.jdom.Element parameter1 = new org.jdom.Element("parameter");
		// Each placeholder gets the text wrapped in wildcards, so searching "ana" sends "%ana%"
		// for both name and email, matching the text anywhere in either.
		parameter1.addContent("%" + text + "%");
		parameter1.setAttribute("type", "S");

		org.jdom.Element parameter2 = new org.jdom.Element("parameter");
		parameter2.addContent("%" + text + "%");
		parameter2.setAttribute("type", "S");

		criteria.addContent(parameter1);
		criteria.addContent(parameter2);

		dataSet.addContent(entity);

		dataSet.addContent(criteria);
		bodyElem.addContent(requestBody);

		return bodyElem;
	}

	/**
	 * Contact variant: a Contato dataset under the Parceiro parent, with four fields and a filter
	 * that also requires CODPARC to equal the partner code.
	 */
	private Element buildRequestBodyContact(String text, String textCodParc) {

		Element bodyElem = new Element("serviceRequest");
		bodyElem.setAttribute("serviceName", "CRUDServiceProvider.loadRecords");

		org.jdom.Element requestBody = new org.jdom.Element("requestBody");

		org.jdom.Element dataSet = new org.jdom.Element("dataSet");
		requestBody.addContent(dataSet);
		dataSet.setAttribute("rootEntity", "Contato");
		dataSet.setAttribute("parentEntity", "Parceiro");
		dataSet.setAttribute("includePresentationFields", "S");
		dataSet.setAttribute("parallelLoader", "true");
		dataSet.setAttribute("datasetid", getUniqueID());

		org.jdom.Element entity = new org.jdom.Element("entity");
		entity.setAttribute("path", "");

		entity.addContent(new org.jdom.Element("field").setAttribute("name", "CODCONTATO"));
		entity.addContent(new org.jdom.Element("field").setAttribute("name", "NOMECONTATO"));
		entity.addContent(new org.jdom.Element("field").setAttribute("name", "EMAIL"));
		entity.addContent(new org.jdom.Element("field").setAttribute("name", "CODPARC"));

		org.jdom.Element foreingKey = new org.jdom.Element("foreingKey");

		org.jdom.Element codparc = new org.jdom.Element("CODPARC");
		// The partner code goes into the foreingKey element as CDATA, so its characters are
		// written without escaping.
		codparc.addContent(new CDATA(textCodParc));

		foreingKey.addContent(codparc);

		org.jdom.Element criteria = new org.jdom.Element("criteria");

		org.jdom.Element expression = new org.jdom.Element("expression");
		expression.addContent(
				"(( ignorecase(this.NOMECONTATO) LIKE ignorecase(?) OR ignorecase(this.EMAIL) LIKE ignorecase(?) )AND this.CODPARC = ?)");
		criteria.addContent(expression);
 
		org.jdom.Element parameter1 = new org.jdom.Element("parameter");
		parameter1.addContent("%" + text + "%");
		parameter1.setAttribute("type", "S");

		org.jdom.Element parameter2 = new org.jdom.Element("parameter");
		parameter2.addContent("%" + text + "%");
		parameter2.setAttribute("type", "S");

		org.jdom.Element parameter3 = new org.jdom.Element("parameter");
		// Binds the same code, as a string, to the this.CODPARC = ? placeholder.
		parameter3.addContent(textCodParc);
		parameter3.setAttribute("type", "S");

		criteria.addContent(parameter1);
		criteria.addContent(parameter2);
		criteria.addContent(parameter3);

		dataSet.addContent(entity);
		dataSet.addContent(foreingKey);
		dataSet.addContent(criteria);

		bodyElem.addContent(requestBody);

		return bodyElem;
	}

	/**
	 * User variant: a Usuario dataset with code, name and email, filtered the same way as
	 * partners.
	 */
	private Element buildRequestBodyUser(String text) {

		Element bodyElem = new Element("serviceRequest");
		bodyElem.setAttribute("serviceName", "CRUDServiceProvider.loadRecords");

		org.jdom.Element requestBody = new org.jdom.Element("requestBody");

		org.jdom.Element dataSet = new org.jdom.Element("dataSet");
		requestBody.addContent(dataSet);
		dataSet.setAttribute("rootEntity", "Usuario");
		dataSet.setAttribute("includePresentationFields", "S");
		dataSet.setAttribute("parallelLoader", "true");
		dataSet.setAttribute("datasetid", getUniqueID());

		org.jdom.Element entity = new org.jdom.Element("entity");
		entity.setAttribute("path", "");

		entity.addContent(new org.jdom.Element("field").setAttribute("name", "CODUSU"));
		entity.addContent(new org.jdom.Element("field").setAttribute("name", "NOMEUSU"));
		entity.addContent(new org.jdom.Element("field").setAttribute("name", "EMAIL"));

		org.jdom.Element criteria = new org.jdom.Element("criteria");

		org.jdom.Element expression = new org.jdom.Element("expression");
		expression.addContent(
				"(ignorecase(this.NOMEUSU) LIKE ignorecase(?) OR ignorecase(this.EMAIL) LIKE ignorecase(?))");
		criteria.addContent(expression);

		org.jdom.Element parameter1 = new org.jdom.Element("parameter");
		parameter1.addContent("%" + text + "%");
		parameter1.setAttribute("type", "S");

		org.jdom.Element parameter2 = new org.jdom.Element("parameter");
		parameter2.addContent("%" + text + "%");
		parameter2.setAttribute("type", "S");

		criteria.addContent(parameter1);
		criteria.addContent(parameter2);

		dataSet.addContent(entity);
		dataSet.addContent(criteria);

		bodyElem.addContent(requestBody);

		return bodyElem;
	}

	/**
	 * Decodes the stream as UTF-8 through a Reader, so an encoding named in the XML declaration
	 * does not change the decoding; on failure the exception is printed and null is returned.
	 */
	private Document convertInputStreamInDocument(InputStream input) {
		DocumentBuilderFactory docBF = null;
		DocumentBuilder docBuilder = null;
		InputSource in = null;
		Document doc = null;
		try {
			docBF = SecureXmlParserFactory.newDocumentBuilderFactory();
			docBuilder = docBF.newDocumentBuilder();
			in = new InputSource(new InputStreamReader(input, "UTF-8"));

			doc = docBuilder.parse(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Clears the model, then adds one row per readable record: a false Boolean followed by three strings
	 * taken from the record's first three children. A missing child value or a null value becomes
	 * "".
	 */
	private DefaultTableModel populateTable(Document doc, DefaultTableModel model) {
		// Rows are dropped before parsing, so a reply that fails on the next line leaves the table
		// empty.
		model.setRowCount(0);
		// Walks from the document element to its first child, then to that child's first child
		// node; the children of that node are the records. A missing level throws here, outside
		// the per-record try, and aborts the whole fill.
		Node root = doc.getDocumentElement().getFirstChild().getChildNodes().item(0);
		NodeList entities = root.getChildNodes();
		// One array is reused for every row; addRow copies its values into a new row, so later
		// iterations do not change rows already added.
		Object[] linha = new Object[4];
		// Starts at index 1, so the first child of the record container never becomes a row.
		for (int i = 1; i < entities.getLength(); i++) {
			// A record that lacks a child or otherwise throws is printed and skipped, and the loop
			// moves on.
			try {
				Node node = entities.item(i);

				linha[0] = new Boolean(false);
				// Under DOM an element has a null node value, so a record child whose first node
				// is an element also yields "".
				if (node.getChildNodes().item(0).getFirstChild() != null) {
					linha[1] = (node.getChildNodes().item(0).getFirstChild().getNodeValue() != null)
							? node.getChildNodes().item(0).getFirstChild().getNodeValue()
							: "";
				} else
					linha[1] = "";

				if (node.getChildNodes().item(1).getFirstChild() != null) {
					linha[2] = (node.getChildNodes().item(1).getFirstChild().getNodeValue() != null)
							? node.getChildNodes().item(1).getFirstChild().getNodeValue()
							: "";

				} else
					linha[2] = "";

				if (node.getChildNodes().item(2).getFirstChild() != null) {
					linha[3] = (node.getChildNodes().item(2).getFirstChild().getNodeValue() != null)
							? node.getChildNodes().item(2).getFirstChild().getNodeValue()
							: "";

				} else
					linha[3] = "";
				model.addRow(linha);
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
		return model;
	}

	/**
	 * A fresh ID per request, used as the datasetid of each dataset built above.
	 */
	private String getUniqueID() {
		return UIDGenerator.getNextID();
	}
}
