/*
 * Builds the data-dictionary XML export. run walks a fixed, ordered list of ExportPropert groups,
 * fetches each group's entities, passes them through the StaticParametros filters, turns each kept
 * entity into an element by reflection and then serialises the document. Results reach the caller
 * only through DDExportHandler callbacks: onFinnish with the XML, onAbort after cancel, or
 * onError. Group order matters, because the controle filters fill the shared ExportUtil map that
 * later groups read. cancel may be called from another thread and is checked between steps.
 */
package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.exception.DWFPersistenceException;
import br.com.meldaria.dwf.model.exporta.props.ControlePropert;
import br.com.meldaria.dwf.model.exporta.props.DefaultPropert;
import br.com.meldaria.dwf.model.exporta.props.InstanciaPropert;
import br.com.meldaria.dwf.model.exporta.props.LigInstanciaPropert;
import br.com.meldaria.dwf.model.exporta.props.OpcaoCampoPropert;
import br.com.meldaria.dwf.model.exporta.props.TabelaPropert;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.DBConfig;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLExporterRunnable implements Runnable {
    /**
     * Written as the ver_exportador attribute of the root element.
     */
    public static final String IMP_EXP_VERSION = "2.2.0";

    /**
     * Set by cancel and read by verifyCancel, which throws so that run unwinds at its next check.
     */
    private Boolean cancel = false;
    private Map<String, Object> filtro;
    private String skwFullVersion;
    private DDExportHandler handler;

    
    private long numOs;
    
    public XMLExporterRunnable(Map<String, Object> filtro, String skwFullVersion, DDExportHandler handler) {
	super();
	this.filtro = filtro;
	this.skwFullVersion = skwFullVersion;
	this.handler = handler;
    }

    public void cancel() {
	synchronized (cancel) {
	    cancel = true;
	}
    }

    /**
     * The throw reaches run's DDExportAbortException catch, which calls onAbort. That catch must
     * stay before the generic one, because this exception is an IllegalStateException.
     */
    private void verifyCancel() throws DDExportAbortException {
	synchronized (cancel) {
	    if (cancel)
		throw new DDExportAbortException();
	}
    }

    /**
     * Command-line entry that connects to an Oracle database, with the host taken from the
     * dwf.model.host property, and runs an export whose handler discards every result.
     */
    public static void main(String[] args) throws DWFPersistenceException {
	DBConfig conf = new DBConfig(DBConfig.ORACLE, DBConfig.ORACLE_PORT, System.getProperty("dwf.model.host", "localhost"), "DESJAVA", "<password>", "ORCL");
	ServiceLocator.getInstanceConection(conf, "usuario_exemplo");
	DDExportHandler handler = new DDExportHandler() {
	    public void onFinnish(String xml) {
	    }

	    public void onError(Throwable e) {
	    }

	    public void onAbort() {
	    }

	    public void logInfo(String msg) {
	    }
	};
	new XMLExporterRunnable(null, "desenvolvimento", handler).run();
    }

    public void run() {
	try {
	    Collection<ExportPropert> props = getPropert();

	    Element root = new Element("dwf_db");
	    root.setAttribute("ver_exportador", IMP_EXP_VERSION);

	    // adiciona atributo do usuário
	    if (ServiceLocator.getInstance().getConfig().getUsuario() != null) {
		root.setAttribute("usuario", ServiceLocator.getInstance().getConfig().getUsuario());
	    } else {
		// A null user is still written, as an empty attribute.
		root.setAttribute("usuario", "");
	    }

	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	    // The timestamp comes from the database clock, not the JVM clock, formatted as
	    // day/month/year with 24-hour time.
	    root.setAttribute("dh_alter", sdf.format(getDBDateTime()));

	    if (skwFullVersion != null) {
		root.setAttribute("skwFullVersion", skwFullVersion);
	    }

	    verifyCancel();

	    /**
	     * Sempre limpa o tracker
	     */
	    ExportUtil.getInstance().getControlesValidos().clear();

	    // Groups are processed, and appear in the XML, in getPropert order.
	    for (ExportPropert prop : props) {
		verifyCancel();

		handler.logInfo("Exportando == " + prop.getNodeName());

		// Each group receives the filter map and may return an empty list. An empty group still
		// gets its element, plus a log line.
		Collection objs = prop.getResult(this.filtro);
		Element groupElement = new Element(prop.getNodeName());

		if (!objs.isEmpty()) {

		    for (Object obj : objs) {
			verifyCancel();

			// Filters are looked up by the entity's simple class name; classes without a filter
			// are always exported.
			FilterEntity filterEntity = StaticParametros.getFilter(obj.getClass().getSimpleName());
			if (filterEntity != null) {
			    if (filterEntity.filtra(obj)) {
				groupElement.addContent(processaCampos(obj));
			    }
			} else {
			    groupElement.addContent(processaCampos(obj));
			}
		    }
		} else {
		    handler.logInfo("==== Nenhum registro para o filtro =====");
		}
		root.addContent(groupElement);
	    }

	    Document doc = new Document();
	    doc.addContent(root);

	    verifyCancel();
	    // The XML is produced only after a final cancel check, so a late cancel still leads to
	    // onAbort rather than a result.
	    handler.onFinnish(elementWriter(doc));
	} catch (DDExportAbortException abort) {
	    handler.onAbort();
	} catch (Exception e) {
	    handler.onError(e);
	}
    }

    /**
     * Serialises with the raw format plus a two-space indent, and decodes the bytes with the same
     * ISO-8859-1 charset that the outputter declares in the XML header.
     */
    private static String elementWriter(Document doc) throws Exception {
	ByteArrayOutputStream bout = new ByteArrayOutputStream(6096);
	XMLOutputter outter = new XMLOutputter();
	Format format = Format.getRawFormat();
	format.setEncoding("ISO-8859-1");
	format.setIndent("  ");
	outter.setFormat(format);
	outter.output(doc, bout);
	return bout.toString("ISO-8859-1");
    }

    private static Timestamp getDBDateTime() throws Exception {
	String msgErro = "Não foi possível ler a data do banco de dados! Verifique as configurações do banco.";

	// A getBanco of 0 (or H2, in Oracle mode) reads SysDate from DUAL, and 1 calls STP_DATAHORA, which must return a
	// result set with a DATAHORA column. Any other value fails.
	if (ServiceLocator.getInstance().getConfig().getBanco() == DBConfig.ORACLE || ServiceLocator.getInstance().getConfig().getBanco() == DBConfig.H2) {
	    PreparedStatement pstm = null;
	    try {
		pstm = ServiceLocator.getInstance().getConnection().prepareStatement("SELECT SysDate AS DATAHORA FROM DUAL");

		ResultSet rset = pstm.executeQuery();
		if (rset.next()) {
		    return rset.getTimestamp("DATAHORA");
		}
		// An empty result is treated as a failure rather than returned as null.
		throw new Exception(msgErro);
	    } finally {
		if (pstm != null)
		    pstm.close();
	    }
	} else if (ServiceLocator.getInstance().getConfig().getBanco() == DBConfig.SQL_SERVER) {
	    CallableStatement cstm = null;
	    try {
		cstm = ServiceLocator.getInstance().getConnection().prepareCall("{call STP_DATAHORA}");

		// execute returns false when the procedure's first result is an update count, and that
		// case also ends in the error below.
		boolean thereIsRSet = cstm.execute();
		if (thereIsRSet) {
		    ResultSet rset = cstm.getResultSet();
		    if (rset.next()) {
			return rset.getTimestamp("DATAHORA");
		    }
		}
		throw new Exception(msgErro);
	    } finally {
		if (cstm != null)
		    cstm.close();
	    }
	}
	throw new Exception("Não foi possível ler a data do banco de dados! Tipo de banco desconhecido.");
    }

    /**
     * The map read by ControleDepsFilter is filled only while Controle and ControleFilho entities
     * are filtered. Those groups must therefore be fetched before the groups whose entities depend
     * on them.
     */
    private static Collection<ExportPropert> getPropert() {
	Collection<ExportPropert> props = new ArrayList<ExportPropert>();
	props.add(new TabelaPropert("tabelas", "exportTabela"));

	/**
	 * Opções de campos
	 */
	props.add(new OpcaoCampoPropert("opcoesCampos", "exportOpcaoCampo"));

	props.add(new DefaultPropert("scripts", "exportScripts"));

	props.add(new InstanciaPropert("instancias", "exportInstancia"));

	props.add(new LigInstanciaPropert("ligacoes", "exportLigInstancia"));

	props.add(new ControlePropert("controles", "exportControle"));

	props.add(new DefaultPropert("controlesFilhos", "exportControleFilho"));

	props.add(new DefaultPropert("controleEventos", "exportControleEvento"));

	props.add(new DefaultPropert("controlesCampos", "exportControleCampo"));

	props.add(new DefaultPropert("controlesGrids", "exportControleGrid"));

	props.add(new DefaultPropert("telas", "exportTela"));

	props.add(new DefaultPropert("filtros", "exportFiltro"));

	props.add(new DefaultPropert("itensAcesso", "exportItemAcesso"));

	props.add(new DefaultPropert("propriedadeCampo", "exportPropriedadeCampo"));

	props.add(new DefaultPropert("itemComumI18n", "exportTDDI18N"));

	return props;
    }

    @SuppressWarnings("unchecked")
    private static Element processaCampos(Object obj) throws DWFPersistenceException {
	/**
	 * Exporta todos os campos implementando um controle de exclusão por
	 * valor referencia
	 */
	Class classe = obj.getClass();
	// Only fields declared on the runtime class itself are read, not inherited ones. Each is
	// fetched through its getter, so a field without a matching getter exports as an empty
	// attribute.
	Field[] fields = classe.getDeclaredFields();
	Element master = new Element(classe.getSimpleName());
	for (Field field : fields) {
	    try {
		if (!StaticParametros.getExclude().containsKey(field.getName())) {

		    RenderPropert rp = RenderPropert.getInstance();
		    // Only fields declared exactly as Collection take this branch; a List or Set field
		    // falls through and is written with toString.
		    if (field.getType() == Collection.class) {
			Collection childs = (Collection) rp.getPropertValue(obj, field.getName());
			Element collection = new Element(field.getName());
			collection.setAttribute("type", "collection");
			if (childs != null) {
			    for (Object o : childs) {
				// Each child becomes a nested element named after its own class, built by
				// recursion.
				collection.addContent(processaCampos(o));
			    }
			}
			master.addContent(collection);
		    } else {
			Object valor = rp.getPropertValue(obj, field.getName());
			// Reference fields are flattened to one inner value, e.g. campoDest to its nuCampo. A
			// null inner value gives an empty attribute.
			if (StaticParametros.getSubstituiValor().containsKey(field.getName()) && valor != null) {
			    String fieldName = StaticParametros.getSubstituiValor(field.getName());
			    Object valorInterno = rp.getPropertValue(valor, fieldName);
			    if (valorInterno != null) {
				master.setAttribute(field.getName(), valorInterno.toString());
			    } else {
				master.setAttribute(field.getName(), "");
			    }
			} else if (valor != null) {
			    // A field named pk is treated as an embedded id: its own fields are exported as a
			    // nested element under a pk element marked type=id.
			    if ("pk".equals(field.getName())) {
				Element pk = new Element(field.getName());
				pk.setAttribute("type", "id");
				pk.addContent(processaCampos(valor));
				master.addContent(pk);
			    } else {
				String tipoCData = StaticParametros.getTipoCData(field.getName());
				// The CDATA section keeps script or event text containing markup characters intact
				// inside a field-value element.
				if (tipoCData != null && master.getName().equals(tipoCData)) {
				    Element elCData = new Element("field-value");
				    elCData.setAttribute("name", field.getName());
				    CDATA cdata = new CDATA(valor.toString());
				    elCData.addContent(cdata);
				    master.addContent(elCData);
				} else {
				    master.setAttribute(field.getName(), valor.toString());
				}
			    }
			} else {
			    master.setAttribute(field.getName(), "");
			}

		    }
		}
	    } catch (Exception e) {
		// Any reflection or nested failure aborts the whole entity, and with it run, which reports
		// it through onError.
		throw new DWFPersistenceException(e);
	    }
	}
	return master;

    }

    public static interface DDExportHandler {
	void onFinnish(String xml);

	void onError(Throwable e);

	void onAbort();

	void logInfo(String msg);
    }

    /**
     * Non-static inner class, so each instance is tied to an XMLExporterRunnable instance.
     */
    public class DDExportAbortException extends IllegalStateException {
	private static final long serialVersionUID = 1L;
    }

    public long getNumOs() {
        return numOs;
    }

    public void setNumOs(long numOs) {
        this.numOs = numOs;
    }

}
